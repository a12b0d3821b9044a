package org.linphone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for Linphone's LinphoneCore (org.linphone.core, not served by any registry): the SIP
 * engine's core. No SIP stack: it keeps the account LinphoneService registered (auth info and
 * proxy config), the audio codecs it offers, and the calls it is asked to place until they are
 * terminated. The current call is the one not paused; being in a call means having one.
 */
public class LinphoneCore {
	private static final Pattern USER = Pattern.compile("[0-9A-Za-z*#+._-]+");

	private final List<PayloadType> payloadTypes = Arrays.asList(
			new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000), new PayloadType("iLBC", 8000));
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private String domain;
	private String password;

	/** Keeps the account LinphoneService registered: its proxy config's domain and its auth info. */
	public synchronized void setAccount(String domain, String password) {
		this.domain = domain;
		this.password = password;
	}

	public synchronized boolean isRegistered() {
		return domain != null && password != null;
	}

	public synchronized void clearAuthInfos() {
		password = null;
	}

	public synchronized void clearProxyConfigs() {
		domain = null;
	}

	public PayloadType findPayloadType(String mime, int clockRate) {
		for (PayloadType pt : payloadTypes) {
			if (pt.getMime().equalsIgnoreCase(mime) && pt.getRate() == clockRate) {
				return pt;
			}
		}
		return null;
	}

	public List<PayloadType> getAudioCodecs() {
		return payloadTypes;
	}

	/** A number or user (with or without sip: and @domain) becomes an address on the proxy's domain. */
	public synchronized LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
		if (domain == null) {
			throw new LinphoneCoreException("no proxy config to complete " + destination);
		}
		String user = destination == null ? "" : destination.trim();
		if (user.startsWith("sip:")) {
			user = user.substring(4);
		}
		String host = domain;
		int at = user.indexOf('@');
		if (at >= 0) {
			host = user.substring(at + 1);
			user = user.substring(0, at);
		}
		if (!USER.matcher(user).matches() || host.length() == 0) {
			throw new LinphoneCoreException("not a SIP address: " + destination);
		}
		return new LinphoneAddress(user, host);
	}

	/** Places an outgoing call; it is kept, in progress, until terminated. */
	public synchronized LinphoneCall invite(LinphoneAddress address, boolean videoEnabled) throws LinphoneCoreException {
		if (!isRegistered()) {
			throw new LinphoneCoreException("no registered account to call " + address);
		}
		LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, address, videoEnabled,
				LinphoneCall.State.OutgoingProgress);
		calls.add(call);
		return call;
	}

	public synchronized LinphoneCall getCurrentCall() {
		for (LinphoneCall call : calls) {
			if (call.getState() != LinphoneCall.State.Paused) {
				return call;
			}
		}
		return null;
	}

	public synchronized boolean isIncall() {
		return getCurrentCall() != null;
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public synchronized void terminateCall(LinphoneCall call) {
		if (calls.remove(call)) {
			synchronized (call) {
				call.state = LinphoneCall.State.CallEnd;
			}
		}
	}

	public synchronized boolean pauseCall(LinphoneCall call) {
		synchronized (call) {
			if (!calls.contains(call) || call.state == LinphoneCall.State.Paused) {
				return false;
			}
			call.stateBeforePause = call.state;
			call.state = LinphoneCall.State.Paused;
			return true;
		}
	}

	public synchronized boolean resumeCall(LinphoneCall call) {
		synchronized (call) {
			if (!calls.contains(call) || call.state != LinphoneCall.State.Paused) {
				return false;
			}
			call.state = call.stateBeforePause;
			return true;
		}
	}

	/** Ends every call, as the engine does when it stops. */
	public synchronized void destroy() {
		for (LinphoneCall call : getCalls()) {
			terminateCall(call);
		}
		domain = null;
		password = null;
	}
}
