package org.linphone;

/** Stand-in for Linphone's LinphoneException (org.linphone, not served by any registry). */
public class LinphoneException extends Exception {
	private static final long serialVersionUID = 1L;

	public LinphoneException(String message) {
		super(message);
	}
}
