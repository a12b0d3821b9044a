/*
 * Fills a UserProfile from XML via CommonXMLContentHandler's same-named String setters.
 */
package com.obmemex.mobile.ifmc.xml;

import com.obmemex.mobile.ifmc.model.UserProfile;

public class UserProfileXMLContentHandler extends CommonXMLContentHandler {

	public UserProfileXMLContentHandler(UserProfile result) {
		super(result);
	}
}
