package org.linphone;

/** Stand-in for Linphone's LinphoneConfigException: the stored SIP account is incomplete. */
public class LinphoneConfigException extends LinphoneException {
	private static final long serialVersionUID = 1L;

	public LinphoneConfigException(String message) {
		super(message);
	}
}
