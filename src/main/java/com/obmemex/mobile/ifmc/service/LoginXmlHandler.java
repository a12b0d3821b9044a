package com.obmemex.mobile.ifmc.service;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Field;

/**
 * Reads the carrier's login answer into res: each element carries the LoginResponse field of its
 * name (tunnel_enable as "true" or "false"). Other elements are skipped.
 */
public class LoginXmlHandler extends DefaultHandler {
	public LoginResponse res = new LoginResponse();
	private final StringBuilder text = new StringBuilder();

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
		try {
			Field field = LoginResponse.class.getField(name);
			if (field.getType() == boolean.class) {
				field.setBoolean(res, Boolean.parseBoolean(text.toString().trim()));
			} else {
				field.set(res, text.toString().trim());
			}
		} catch (NoSuchFieldException e) {
			// not part of the answer's model
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		text.setLength(0);
	}
}
