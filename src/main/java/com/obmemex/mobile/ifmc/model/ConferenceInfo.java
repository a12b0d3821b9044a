package com.obmemex.mobile.ifmc.model;

/**
 * Dial answer: the id of the call the server placed, which hold, talk and drop act on.
 */
public class ConferenceInfo extends CommonXmlResult {
	private String callid;

	public String getCallid() {
		return callid;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}
}
