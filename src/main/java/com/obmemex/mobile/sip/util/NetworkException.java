package com.obmemex.mobile.sip.util;

/**
 * The server could not be reached or did not answer with a page.
 */
public class NetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkException(String message) {
		super(message);
	}
}
