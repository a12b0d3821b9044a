/*
 * Answers phone-book questions about a phone number through the ContactsContract PhoneLookup
 * filter URI, which matches the given number against stored phone entries. The four string getters
 * run the same managed query sorted by display name, walk every matching row and return the
 * requested column from the last row, or null when nothing matches. isLocalNumber runs the same
 * lookup through an unmanaged ContentResolver query and only checks whether any row came back.
 * loadContactPhoto instead works from a contact ID and falls back to a bundled placeholder image
 * when no photo exists.
 */
package com.obmemex.mobile.ifmc.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.obmemex.mobile.ifmc.R;

import java.io.InputStream;

public class ContactUtilNewAPI extends ContactUtilBridge {
	public static final String LOG_TAG = "ContactUtilNewAPI";
	@Override
	public String getLocalDisplayName(Activity activity, String phoneNumber) {
		// Uri.encode escapes characters such as '+' or '#', so the whole number stays one path
		// segment of the filter URI.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = null;
		// The sort order decides which match wins. With two contacts "Alice" and "Bob" sharing the
		// number, the loop below ends on Bob, and Bob's name is returned.
		String sortOrder = PhoneLookup.DISPLAY_NAME + " ASC";  
		Cursor cursor = activity.managedQuery(uri,  
				projection,   // Which columns to return  
				null,         // WHERE clause.  
				null,         // WHERE clause value substitution  
				sortOrder);   // Sort order.
		String displayName = null;
		// With no matching rows moveToFirst returns false, the loop is skipped and null is
		// returned.
		if (cursor.moveToFirst()) {  
			int nameId = cursor.getColumnIndex( PhoneLookup.DISPLAY_NAME ); 
			do {
				displayName = cursor.getString( nameId );
			} while (cursor.moveToNext()); // 有可能对应着多个名字
			// Releasing the cursor from the activity's management before closing it keeps the
			// activity from later requerying or closing a cursor that is already closed.
			activity.stopManagingCursor(cursor);
			cursor.close();
		}
		return displayName;
	}
	
	@Override
	public Bitmap loadContactPhoto(Activity activity, long contactId) {
		Uri uri = ContentUris.withAppendedId( Contacts.CONTENT_URI, contactId );  
		// Returns null when the contact has no photo.
		InputStream input = Contacts.openContactPhotoInputStream( activity.getContentResolver(), uri );  
		if ( input == null ) {  
			// A contact without a photo gets the contacts_unknown drawable instead of null.
			return BitmapFactory.decodeResource( activity.getApplicationContext().getResources(), R.drawable.contacts_unknown);  
		}  
		return BitmapFactory.decodeStream( input );
	}
	
	@Override
	public String getLocalContactID(Activity activity,String phoneNumber){
		
		// Same filter lookup as getLocalDisplayName, so the same "last row after sorting by name"
		// rule picks the ID when several contacts share the number.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));//只查询phone下的contact信息
		String[] projection = null;
		String sortOrder = PhoneLookup.DISPLAY_NAME + " ASC";
		Cursor cursor = activity.managedQuery(uri,
				projection, // Which columns to return
				null, // WHERE clause.
				null, // WHERE clause value substitution
				sortOrder); // Sort order.
		String contactID = null;
		if (cursor.moveToFirst()) {
			// In PhoneLookup rows, the _id column is the ID of the matched contact, returned here
			// as a string.
			int contactIdId = cursor.getColumnIndex(ContactsContract.Contacts._ID ); 
			do {
				contactID = cursor.getString( contactIdId );
			} while (cursor.moveToNext()); // 有可能对应着多个联系人
			activity.stopManagingCursor(cursor);
			cursor.close();
		}

		return contactID;
	
	}

	@Override
	public String getPhoneLabel(Activity activity, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = null;
		String sortOrder = PhoneLookup.DISPLAY_NAME + " ASC";  
		Cursor cursor = activity.managedQuery(uri,  
				projection,   // Which columns to return  
				null,         // WHERE clause.  
				null,         // WHERE clause value substitution  
				sortOrder);   // Sort order.
		String phoneTypeStr = null;
		if (cursor.moveToFirst()) { 
			// TYPE holds the numeric phone-type code. It is read here in its string form, not as a
			// localized label text.
			int phoneTypeId = cursor.getColumnIndex( PhoneLookup.TYPE ); 
			do {
				phoneTypeStr = cursor.getString( phoneTypeId );
			} while (cursor.moveToNext()); // 有可能对应着多个label
			activity.stopManagingCursor(cursor);
			cursor.close();
		}
		return phoneTypeStr;
	}

	@Override
	public boolean isLocalNumber(Activity activity, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		ContentResolver cr = activity.getContentResolver();
		// No projection, selection or sort order is given, since only the row count matters.
		Cursor cursor = cr.query(uri, null, null, null, null);
		if(cursor.getCount()>0){ // found a possible phone-book entry
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	@Override
	public String getLocalContactLookupkey(Activity activity, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = null;
		String sortOrder = PhoneLookup.DISPLAY_NAME + " ASC";
		Cursor cursor = activity.managedQuery(uri,
				projection, // Which columns to return
				null, // WHERE clause.
				null, // WHERE clause value substitution
				sortOrder); // Sort order.
		String contactLookupKey = null;
		if (cursor.moveToFirst()) {
			// The lookup key stays valid for a contact even when its row ID changes, so it suits
			// later re-finding of the contact.
			int contactLookupKeyId = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY); 
			do {
				contactLookupKey = cursor.getString( contactLookupKeyId );
			} while (cursor.moveToNext()); // 有可能对应着多个联系人
			activity.stopManagingCursor(cursor);
			cursor.close();
		}

		return contactLookupKey;
	}
	

}
