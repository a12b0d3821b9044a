package org.linphone.core;

/** Stand-in for Linphone's LinphoneAddress (org.linphone.core): a SIP address user@domain. */
public class LinphoneAddress {
	private final String userName;
	private final String domain;

	LinphoneAddress(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		return "sip:" + userName + "@" + domain;
	}
}
