package com.obmemex.mobile.ifmc.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a plain XML answer: hands each element's name and text to element() when the element ends.
 */
public abstract class ElementTextHandler extends DefaultHandler {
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
		element(localName.length() > 0 ? localName : qName, text.toString());
		text.setLength(0);
	}

	protected abstract void element(String name, String text);
}
