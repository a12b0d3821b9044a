/*
 * Declares phone-book lookups keyed by a phone number or contact ID, and picks a concrete
 * implementation at runtime by platform API level.
 */
package com.obmemex.mobile.ifmc.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;

public abstract class ContactUtilBridge {
	public static final String LOG_TAG = "ContactUtilBridge";
	public abstract String getLocalDisplayName(Activity activity,String phoneNumber);
	public abstract String getPhoneLabel(Activity activity,String phoneNumber);
	public abstract String getLocalContactID(Activity activity,String phoneNumber);
	public abstract String getLocalContactLookupkey(Activity activity,String phoneNumber);
	public abstract Bitmap loadContactPhoto(Activity activity, long contactId);	
	public abstract boolean isLocalNumber(Activity activity,String phoneNumber);
	
	public static final int PHOTO_SIZE = 44;
	public static final ContactUtilBridge getInstance(){
		// Build.VERSION.SDK holds the API level as a string. new Integer parses it, and the
		// comparison unboxes it. Levels below 5 get ContactUtilOldAPI, and 5 or above get
		// ContactUtilNewAPI, with a new instance on each call.
		Integer sdkVersion = new Integer(Build.VERSION.SDK);// Android API level
		if(sdkVersion < 5)//原API  
		{
			return new ContactUtilOldAPI();
		}
		else //新API
		{
			return new ContactUtilNewAPI();
		}
	
	}
	
}
