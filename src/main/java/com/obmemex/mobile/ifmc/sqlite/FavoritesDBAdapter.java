/*
 * Reads and writes favorites in the favoriteV2 table, where each row stores a contact id, a
 * contact lookup key and a name. Instance methods use the database that open() obtains, so open()
 * must be called before them and close() afterwards; deleteAllData opens and closes its own
 * connection. fetchAllData first runs updateFavData, which checks each row against the Contacts
 * provider: it refreshes the stored id and name, and deletes rows whose contact can no longer be
 * found or has no phone number. It then returns the rows sorted by name.
 */
package com.obmemex.mobile.ifmc.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

public class FavoritesDBAdapter {
    /**
     * The Constant Table_Favorite.
     */
    public static final String Table_Favorite = "favoriteV2";

    /**
     * The Constant Table_Favorite_V1.
     */
    public static final String Table_Favorite_V1 = "favorite";

    /**
     * The Constant Column_ID.
     */
    public static final String Column_ID = "_id";

    /**
     * The Constant Column_Contact_ID.
     */
    public static final String Column_Contact_ID = "fav_id";

    /**
     * The Constant Column_Contact_Lookup_Key.
     */
    public static final String Column_Contact_Lookup_Key = "fav_lookup_key";

    /**
     * The Constant Column_Name.
     */
    public static final String Column_Name = "name";

    /**
     * The Constant Column_Phone_Number.
     */
    public static final String Column_Phone_Number = "phone_number";

    /**
     * The Constant Column_Phone_Type.
     */
    public static final String Column_Phone_Type = "phone_type";

    /**
     * The Constant Fav_Flag.
     */
    public static final String Fav_Flag = "common.save favorite";

    /**
     * The debug_tag.
     */
    static final String debug_tag = "Favorites";

    /**
     * The Database Helper
     */
    private DatabaseHelper mDatabaseHelper;

    /**
     * The Sqlite Database
     */
    private SQLiteDatabase mSQLiteDatabase;

    /*
     * The Context
     */
    private Context mContext;

    /**
     * Instantiates a new favorites db adapter.
     *
     * @param context the context
     */
    public FavoritesDBAdapter(Context context) {
        // Only stores the context; no database is opened until open().
        mContext = context;
    }


    /**
     * Open.
     *
     * @throws SQLException the SQL exception
     */
    public void open() throws SQLException {
        if (Constants.release == false) {
            Log.d(debug_tag, "call open in FavoritesDBAdapter");
        }
        // Each call builds a new helper; getWritableDatabase may run DatabaseHelper.onCreate or
        // onUpgrade, including the contact migration, before it returns.
        mDatabaseHelper = new DatabaseHelper(mContext);
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Close.
     */
    public void close() {
        mDatabaseHelper.close();
        mSQLiteDatabase.close();
    }

    /**
     * Insert data.
     *
     * @param contact_id the contact_id
     * @param key        the contact lookup key
     * @param name       the name
     * @return the row id
     */
    public long insertData(long contact_id, String key, String name) {

        ContentValues values = new ContentValues();
        values.put(Column_Contact_ID, contact_id);
        values.put(Column_Contact_Lookup_Key, key);
        values.put(Column_Name, name);
        // insertOrThrow throws SQLException on failure instead of returning -1; the schema does
        // not make lookup keys unique, so fetchByLookupKey can be used to check for an existing
        // row first.
        return mSQLiteDatabase.insertOrThrow(Table_Favorite, null, values);
    }

    /**
     * Fetch all data.
     *
     * @param ctx the ctx
     * @return the cursor
     */
    public Cursor fetchAllData(Context ctx) {
        updateFavData(ctx);
        // Each call first syncs every row with the Contacts provider, so it costs one provider
        // query per favorite; the caller must close the returned cursor.
        return mSQLiteDatabase.query(Table_Favorite, new String[]{Column_ID, Column_Contact_ID, Column_Contact_Lookup_Key, Column_Name}, null, null, null, null, Column_Name);
    }


    /**
     * Delete data.
     *
     * @param _id the _id
     * @return true, if successful
     */
    public boolean deleteData(long _id) {
        // The id is a long, so only digits are placed in the where clause; returns true if at
        // least one row was removed.
        return mSQLiteDatabase.delete(Table_Favorite, Column_ID + "=" + _id, null) > 0;
    }


    /**
     * Delete all data.
     *
     * @param ctx the ctx
     */
    public static void deleteAllData(Context ctx) {
        DatabaseHelper dbHelper = new DatabaseHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every favorite row.
        db.delete(Table_Favorite, null, null);
        db.close();
    }


    //check if fav exists, and update
    public void updateFavData(Context ctx) {
        String lookupKey, strName;
        long pid = 0, aid = 0;
        Cursor c = mSQLiteDatabase.query(Table_Favorite, new String[]{Column_ID, Column_Contact_ID, Column_Contact_Lookup_Key, Column_Name}, null, null, null, null, null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                aid = c.getLong(c.getColumnIndex(Column_Contact_ID));
                //lookupKey
                lookupKey = c.getString(c.getColumnIndex(Column_Contact_Lookup_Key));
                strName = c.getString(c.getColumnIndex(Column_Name));

                // The HAS_PHONE_NUMBER = 1 selection treats a contact with no phone numbers like a
                // missing one, so its row goes to the delete branch.
                Cursor phone = ctx.getContentResolver().query(ContactsContract.Contacts.getLookupUri(aid, lookupKey), new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"1"}, null);
                if (phone.moveToFirst()) {
                    pid = phone.getLong(phone.getColumnIndex(ContactsContract.Contacts._ID));
                    String displayName = phone.getString(phone.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // A contact's _ID can change when contacts are merged or synced while its
                    // lookup key still finds it, so the stored id is updated to the current one.
                    if (pid != aid) {
                        ContentValues cv = new ContentValues();
                        cv.put(Column_Contact_ID, pid);
                        // The update is keyed on lookup key, so every row with the same key
                        // receives the new id.
                        mSQLiteDatabase.update(Table_Favorite, cv, Column_Contact_Lookup_Key + "=?", new String[]{lookupKey});
                    }
                    if (!displayName.equals(strName)) {
                        ContentValues cv = new ContentValues();
                        cv.put(Column_Name, displayName);
                        mSQLiteDatabase.update(Table_Favorite, cv, Column_Contact_Lookup_Key + "=?", new String[]{lookupKey});
                    }
                } else {
                    try {
                        // Removes the favorite because its contact was not found; the delete is
                        // keyed on lookup key, so duplicates with the same key go too.
                        mSQLiteDatabase.delete(Table_Favorite, Column_Contact_Lookup_Key + "=?", new String[]{lookupKey});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                phone.close();
                c.moveToNext();
            }
        }
        c.close();
    }


    public Cursor fetchByLookupKey(String lookupKey) {
        // Returns an empty cursor when no row has this key; the caller must close it.
        return mSQLiteDatabase.query(Table_Favorite, new String[]{Column_ID, Column_Contact_ID, Column_Contact_Lookup_Key, Column_Name}, Column_Contact_Lookup_Key + "=?", new String[]{lookupKey}, null, null, null);

    }

}
