package org.linphone.core;

/** Stand-in for Linphone's LinphoneCallParams (org.linphone.core): the parameters a call runs with. */
public class LinphoneCallParams {
	private final boolean videoEnabled;

	LinphoneCallParams(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}
}
