package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.CommonXmlResult;

import java.lang.reflect.Method;

/**
 * Fills a result model from the platform's plain XML answer: each element carries one field of
 * the model and is handed to the setter of that name (resultCode, message, and the model's own
 * fields). Elements the model has no setter for are skipped.
 */
public class CommonXMLContentHandler extends ElementTextHandler {
	private final CommonXmlResult result;

	public CommonXMLContentHandler(CommonXmlResult result) {
		this.result = result;
	}

	public CommonXmlResult getResult() {
		return result;
	}

	@Override
	protected void element(String name, String text) {
		for (Method method : result.getClass().getMethods()) {
			if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0] == String.class) {
				try {
					method.invoke(result, text);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				break;
			}
		}
	}
}
