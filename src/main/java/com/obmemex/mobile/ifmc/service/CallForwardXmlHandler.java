package com.obmemex.mobile.ifmc.service;

import com.obmemex.mobile.ifmc.xml.ElementTextHandler;

/**
 * Reads the carrier's call forwarding answer: elements resultCode, message, fw_status and
 * fw_number. Other elements are skipped.
 */
public class CallForwardXmlHandler extends ElementTextHandler {
	private final CallForwardResponse response = new CallForwardResponse();

	public CallForwardResponse response() {
		return response;
	}

	@Override
	protected void element(String name, String text) {
		String value = text.trim();
		if ("resultCode".equals(name)) {
			response.resultCode = value;
		} else if ("message".equals(name)) {
			response.message = value;
		} else if ("fw_status".equals(name)) {
			response.fw_status = value;
		} else if ("fw_number".equals(name)) {
			response.fw_number = value;
		}
	}
}
