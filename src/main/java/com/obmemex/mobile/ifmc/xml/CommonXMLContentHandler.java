package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.CommonXmlResult;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Method;

/**
 * Fills a result model from the platform's plain XML answer: each element carries one field of
 * the model and is handed to the setter of that name (resultCode, message, and the model's own
 * fields). Elements the model has no setter for are skipped.
 */
public class CommonXMLContentHandler extends DefaultHandler {
	private final CommonXmlResult result;
	private final StringBuilder text = new StringBuilder();

	public CommonXMLContentHandler(CommonXmlResult result) {
		this.result = result;
	}

	public CommonXmlResult getResult() {
		return result;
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
		for (Method method : result.getClass().getMethods()) {
			if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0] == String.class) {
				try {
					method.invoke(result, text.toString());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				break;
			}
		}
		text.setLength(0);
	}
}
