package org.linphone.core;

/**
 * Stand-in for Linphone's LinphoneCall (org.linphone.core): one call the engine keeps, with its
 * direction, remote address, state and parameters. No media flows.
 */
public class LinphoneCall {
	public enum State {
		OutgoingProgress, StreamsRunning, Paused, CallEnd
	}

	private final CallDirection direction;
	private final LinphoneAddress remoteAddress;
	private final boolean videoEnabled;
	State state;
	State stateBeforePause;

	LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress, boolean videoEnabled, State state) {
		this.direction = direction;
		this.remoteAddress = remoteAddress;
		this.videoEnabled = videoEnabled;
		this.state = state;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public synchronized State getState() {
		return state;
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		return new LinphoneCallParams(videoEnabled);
	}

	@Override
	public String toString() {
		return direction + " call " + remoteAddress + " " + getState();
	}
}
