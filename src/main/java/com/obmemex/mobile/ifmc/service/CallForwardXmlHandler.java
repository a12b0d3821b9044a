package com.obmemex.mobile.ifmc.service;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the carrier's call forwarding answer: elements resultCode, message, fw_status and
 * fw_number. Other elements are skipped.
 */
public class CallForwardXmlHandler extends DefaultHandler {
	private final CallForwardResponse response = new CallForwardResponse();
	private final StringBuilder text = new StringBuilder();

	public CallForwardResponse response() {
		return response;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		String value = text.toString().trim();
		if ("resultCode".equals(name)) {
			response.resultCode = value;
		} else if ("message".equals(name)) {
			response.message = value;
		} else if ("fw_status".equals(name)) {
			response.fw_status = value;
		} else if ("fw_number".equals(name)) {
			response.fw_number = value;
		}
		text.setLength(0);
	}
}
