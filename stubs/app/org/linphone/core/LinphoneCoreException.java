package org.linphone.core;

/** Stand-in for Linphone's LinphoneCoreException (org.linphone.core, not served by any registry). */
public class LinphoneCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public LinphoneCoreException(String message) {
		super(message);
	}
}
