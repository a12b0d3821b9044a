package com.obmemex.mobile.ifmc.service;

/**
 * An audio codec the SIP engine offers: its MIME name and clock rate.
 */
public class Codec {
	public final String name;
	public final int rate;

	public Codec(String name, int rate) {
		this.name = name;
		this.rate = rate;
	}
}
