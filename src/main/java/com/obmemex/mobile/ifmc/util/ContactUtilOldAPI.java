/*
 * Answers caller-lookup questions from the pre-API-5 Contacts provider. Each lookup runs the
 * provider's phone filter for the number, and the name, label, id and lookup-key methods each read
 * one column from the last row of that filter, in name order.
 */
package com.obmemex.mobile.ifmc.util;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.obmemex.mobile.ifmc.R;

/**
 * The same lookups as ContactUtilNewAPI for releases before API 5, through the old Contacts
 * provider's phone filter. That provider has no lookup key; the person id stands in for it.
 */
@SuppressWarnings("deprecation")
public class ContactUtilOldAPI extends ContactUtilBridge {
	public static final String LOG_TAG = "ContactUtilOldAPI";

	/** The last matching row's value of column, in name order, or null when nothing matches. */
	private String lastMatch(Activity activity, String phoneNumber, String column) {
		// The number is URI-encoded so that characters such as '+' or '#' reach the filter as part
		// of the path segment.
		Uri uri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber));
		Cursor cursor = activity.managedQuery(uri, null, null, null, Phones.NAME + " ASC");
		String value = null;
		// Each row overwrites value, so with matches named Alice and Bob the result comes from
		// Bob's row.
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(column);
			do {
				value = cursor.getString(index);
			} while (cursor.moveToNext());
			// The cursor came from managedQuery, so the activity stops managing it before it is
			// closed here. This keeps the activity from later touching a closed cursor.
			activity.stopManagingCursor(cursor);
			cursor.close();
		}
		return value;
	}

	@Override
	public String getLocalDisplayName(Activity activity, String phoneNumber) {
		return lastMatch(activity, phoneNumber, Phones.NAME);
	}

	@Override
	public String getPhoneLabel(Activity activity, String phoneNumber) {
		return lastMatch(activity, phoneNumber, Phones.TYPE);
	}

	@Override
	public String getLocalContactID(Activity activity, String phoneNumber) {
		return lastMatch(activity, phoneNumber, Phones.PERSON_ID);
	}

	@Override
	public String getLocalContactLookupkey(Activity activity, String phoneNumber) {
		// Returns the person id, the same value as getLocalContactID.
		return lastMatch(activity, phoneNumber, Phones.PERSON_ID);
	}

	@Override
	public Bitmap loadContactPhoto(Activity activity, long contactId) {
		Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, contactId);
		return People.loadContactPhoto(activity, uri, R.drawable.contacts_unknown, null);
	}

	@Override
	public boolean isLocalNumber(Activity activity, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber));
		// This is a plain resolver query, not a managed one, so it is closed here; a null cursor
		// counts as no match.
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return false;
		}
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}
}
