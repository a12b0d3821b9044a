/*
 * Adds one string field, cfuSessionID, to CommonXmlResult; its accessors store and return it
 * unchanged.
 */
package com.obmemex.mobile.ifmc.model;

public class ActiveOrDeactiveResult extends CommonXmlResult {

	private String cfuSessionID;

	public String getCfuSessionID() {
		return cfuSessionID;
	}

	public void setCfuSessionID(String cfuSessionID) {
		this.cfuSessionID = cfuSessionID;
	}
}
