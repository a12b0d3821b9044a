/*
 * A CommonXMLContentHandler that fills the given ActiveOrDeactiveResult, adding nothing of its
 * own.
 */
package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.ActiveOrDeactiveResult;

public class ActiveOrDeactiveXMLContentHandler extends CommonXMLContentHandler {

	public ActiveOrDeactiveXMLContentHandler(ActiveOrDeactiveResult result) {
		super(result);
	}
}
