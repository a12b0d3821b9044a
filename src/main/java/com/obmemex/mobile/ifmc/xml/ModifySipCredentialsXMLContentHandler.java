/*
 * Fills a ModifySipCredentials model from XML, each element's text going to its same-named String
 * setter.
 */
package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.ModifySipCredentials;

public class ModifySipCredentialsXMLContentHandler extends CommonXMLContentHandler {

	public ModifySipCredentialsXMLContentHandler(ModifySipCredentials result) {
		super(result);
	}
}
