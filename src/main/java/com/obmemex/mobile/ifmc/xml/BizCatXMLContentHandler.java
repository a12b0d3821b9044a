/*
 * Fills a BizCatInfo from XML via CommonXMLContentHandler's same-named String setters.
 */
package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.BizCatInfo;

public class BizCatXMLContentHandler extends CommonXMLContentHandler {

	public BizCatXMLContentHandler(BizCatInfo result) {
		super(result);
	}
}
