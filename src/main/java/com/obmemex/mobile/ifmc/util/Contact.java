/*
 * Plain mutable holder for a contact's display name, photo Drawable and the label of the matched
 * phone number.
 */
package com.obmemex.mobile.ifmc.util;

import android.graphics.drawable.Drawable;

public class Contact {
	public String displayName;
	public Drawable photo;
	public String label; // the phone label, e.g. mobile
	
	public Contact(String name, Drawable photo, String label) {
		this.displayName = name;
		this.photo = photo;
		this.label = label;
	}
	
}
