/*
 * Fills a ConferenceInfo from XML via CommonXMLContentHandler's same-named String setters.
 */
package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.ConferenceInfo;

public class ConferenceXMLContentHandler extends CommonXMLContentHandler {

	public ConferenceXMLContentHandler(ConferenceInfo result) {
		super(result);
	}
}
