package com.obmemex.mobile.ifmc.service;

import com.obmemex.mobile.ifmc.xml.ElementTextHandler;

import java.lang.reflect.Field;

/**
 * Reads the carrier's login answer into res: each element carries the LoginResponse field of its
 * name (tunnel_enable as "true" or "false"). Other elements are skipped.
 */
public class LoginXmlHandler extends ElementTextHandler {
	public LoginResponse res = new LoginResponse();

	@Override
	protected void element(String name, String text) {
		try {
			Field field = LoginResponse.class.getField(name);
			if (field.getType() == boolean.class) {
				field.setBoolean(res, Boolean.parseBoolean(text.trim()));
			} else {
				field.set(res, text.trim());
			}
		} catch (NoSuchFieldException e) {
			// not part of the answer's model
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
