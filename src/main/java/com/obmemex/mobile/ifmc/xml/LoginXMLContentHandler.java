/*
 * Fills a LoginInfo from XML through CommonXMLContentHandler's String setters.
 */
package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.LoginInfo;

public class LoginXMLContentHandler extends CommonXMLContentHandler {

	public LoginXMLContentHandler(LoginInfo result) {
		super(result);
	}
}
