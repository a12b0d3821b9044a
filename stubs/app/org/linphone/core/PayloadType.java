package org.linphone.core;

/** Stand-in for Linphone's PayloadType (org.linphone.core): an audio codec the engine offers. */
public class PayloadType {
	private final String mime;
	private final int rate;

	PayloadType(String mime, int rate) {
		this.mime = mime;
		this.rate = rate;
	}

	public String getMime() {
		return mime;
	}

	public int getRate() {
		return rate;
	}
}
