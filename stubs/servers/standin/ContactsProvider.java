/*
 * Serves only the URIs added to MATCHER and throws IllegalArgumentException for any other, over
 * two SQLite tables with one raw contact per contact, whereas Android's contacts provider answers
 * many more URIs and can join several raw contacts into one contact.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.UUID;

import org.robolectric.Robolectric;

/**
 * Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. SQLite-backed; one raw contact per contact. It answers what the app asks: the contacts
 * list and its search, lookup URIs (query and delete), a contact's photo, data rows (phones,
 * organisation), phone lookup by number and data updates (applyBatch); and, as the contacts app
 * does when the user saves a contact, inserts into raw_contacts and data.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, LOOKUP = 4, LOOKUP_ID = 5, DATA = 6,
			PHONES = 7, PHONE_LOOKUP = 8, RAW_CONTACTS = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
	}
	private static final String[] LOOKUP_COLUMNS = { "_id", "lookup", "display_name", "number", "type", "label" };

	private SQLiteOpenHelper helper;

	/** Registers a new provider for com.android.contacts with the running Robolectric host. */
	public static ContactsProvider register() {
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Saves a contact as the contacts app would: a name, a company (or null) and phones written
	 * "type:number", where a type that is not a number is a custom label. Returns its lookup URI.
	 */
	public static Uri addContact(ContentResolver cr, String name, String company, String... phones) {
		long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addData(cr, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		if (company != null)
			addData(cr, id, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, company);
		for (String phone : phones) {
			String type = phone.substring(0, phone.indexOf(':'));
			boolean custom = !type.matches("\\d+");
			addData(cr, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone.substring(type.length() + 1), Phone.TYPE,
					custom ? String.valueOf(Phone.TYPE_CUSTOM) : type, Phone.LABEL, custom ? type : null);
		}
		Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
				new String[] { "lookup" }, null, null, null);
		c.moveToFirst();
		String key = c.getString(0);
		c.close();
		return ContactsContract.Contacts.getLookupUri(id, key);
	}

	private static void addData(ContentResolver cr, long id, String mimetype, String... columnsAndValues) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, mimetype);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			v.put(columnsAndValues[i], columnsAndValues[i + 1]);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT NOT NULL,"
						+ " display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT,"
						+ " data3 TEXT, data4 TEXT, data5 TEXT, data15 BLOB)");
				// raw_contact_id is simply contact_id here, so a raw contact's id is also its
				// contact's id; Android keeps separate id sequences for raw contacts and contacts.
				db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id, d.contact_id AS contact_id,"
						+ " d.contact_id AS raw_contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
						+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5,"
						+ " d.data15 AS data15, c.display_name AS display_name, c.lookup AS lookup"
						+ " FROM data d JOIN contacts c ON c._id = d.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT:
			return db.query("contacts", projection, where("_id = ?", selection), args(uri.getLastPathSegment(),
					selectionArgs), null, null, sortOrder);
		case LOOKUP:
		case LOOKUP_ID:
			// For LOOKUP_ID the trailing id segment is ignored and only the lookup key is matched,
			// whereas Android's provider also uses that id to find the contact.
			return db.query("contacts", projection, where("lookup = ?", selection), args(uri.getPathSegments().get(2),
					selectionArgs), null, null, sortOrder);
		case PHOTO:
			return db.query("data_view", projection, "contact_id = ? AND mimetype = ?", new String[] {
					uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null, null, null);
		case DATA:
			return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("data_view", projection, where("mimetype = ?", selection), args(Phone.CONTENT_ITEM_TYPE,
					selectionArgs), null, null, sortOrder);
		case PHONE_LOOKUP:
			// numbers are matched as the platform does, loosely (separators and trunk/IDD forms)
			String number = uri.getLastPathSegment();
			String[] columns = projection == null ? LOOKUP_COLUMNS : projection;
			MatrixCursor result = new MatrixCursor(columns);
			Cursor c = db.query("data_view", new String[] { "contact_id AS _id", "lookup", "display_name",
					"data1 AS number", "data2 AS type", "data3 AS label" }, "mimetype = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, sortOrder);
			while (c.moveToNext()) {
				if (!PhoneNumberUtils.compare(number, c.getString(3)))
					continue;
				MatrixCursor.RowBuilder row = result.newRow();
				for (String column : columns)
					row.add(c.getString(c.getColumnIndexOrThrow(column)));
			}
			c.close();
			return result;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			ContentValues contact = new ContentValues();
			// The inserted values are ignored and the lookup key is a random UUID, unlike Android,
			// which stores the given raw contact columns and builds the key from the raw contacts.
			contact.put("lookup", UUID.randomUUID().toString());
			return ContentUris.withAppendedId(uri, db.insertOrThrow("contacts", null, contact));
		case DATA:
			ContentValues row = new ContentValues(values);
			row.remove(ContactsContract.Data.RAW_CONTACT_ID);
			row.put("contact_id", values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			long id = db.insertOrThrow("data", null, row);
			refresh(db);
			return ContentUris.withAppendedId(uri, id);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != DATA)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.update("data", values, selection, selectionArgs);
		refresh(db);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match != LOOKUP && match != LOOKUP_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] key = { uri.getPathSegments().get(2) };
		db.delete("data", "contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)", key);
		return db.delete("contacts", "lookup = ?", key);
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, unlike Android's provider, which returns the MIME type of the
		// rows or item a URI names.
		return null;
	}

	/** Keeps each contact's display name and has_phone_number in step with its data rows. */
	private static void refresh(SQLiteDatabase db) {
		db.execSQL("UPDATE contacts SET display_name = (SELECT data1 FROM data WHERE data.contact_id = contacts._id"
				+ " AND mimetype = ? ORDER BY _id LIMIT 1), has_phone_number = EXISTS (SELECT 1 FROM data"
				+ " WHERE data.contact_id = contacts._id AND mimetype = ?)",
				new Object[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE });
	}

	private static String where(String own, String selection) {
		return DatabaseUtils.concatenateWhere(own, selection);
	}

	private static String[] args(String own, String[] selectionArgs) {
		return selectionArgs == null ? new String[] { own }
				: DatabaseUtils.appendSelectionArgs(new String[] { own }, selectionArgs);
	}
}
