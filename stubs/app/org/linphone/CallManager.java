package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCoreException;

/**
 * Stand-in for Linphone's CallManager (not served by any registry): places a call on the running
 * engine's core, which keeps it until it is terminated.
 */
public class CallManager {
	private static final CallManager instance = new CallManager();

	public static CallManager getInstance() {
		return instance;
	}

	/** Low bandwidth changes only the media, which this stand-in does not carry. */
	public void inviteAddress(LinphoneAddress address, boolean videoEnabled, boolean lowBandwidth)
			throws LinphoneCoreException {
		if (!LinphoneService.isready()) {
			throw new LinphoneCoreException("the SIP engine is not running");
		}
		LinphoneService.getLc().invite(address, videoEnabled);
	}
}
