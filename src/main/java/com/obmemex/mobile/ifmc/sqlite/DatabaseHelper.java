/*
 * Opens the app's SQLite database DB_IFMC at version 2 with two tables, TBL_PHONE_NUMBER and the
 * favoriteV2 table named in FavoritesDBAdapter. A fresh install builds both tables in onCreate. An
 * upgrade from version 1 creates favoriteV2, turns each phone-number favorite in the old table
 * into contact-based rows through the Contacts provider, and then drops the old table.
 */
package com.obmemex.mobile.ifmc.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DEFAULT_DB_NAME = "DB_IFMC";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, but onUpgrade only handles oldVersion
     * below 2, so a later version needs its own branch.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_TABLE = "TBL_PHONE_NUMBER";


    private Context appContext;

    public DatabaseHelper(Context context) {
        this(context, DEFAULT_DB_NAME, null, DB_VERSION);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Holds the application context rather than the one passed in; onUpgrade uses it for
        // ContentResolver queries.
        appContext = context.getApplicationContext();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append(" CREATE TABLE ");
        sql.append(DB_TABLE);
        sql.append(" (");
        sql.append(" ID INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(" PHONE_NUMBER TEXT NOT NULL,");
        sql.append(" DESCRIPTION TEXT");
        sql.append(" )");

        if (Constants.release == false) {
            System.out.println(sql.toString());
        }


        db.execSQL(sql.toString());


        // Same schema as the table built in onUpgrade; the two must stay identical so that fresh
        // and upgraded databases match.
        String CREATE_TABLE = "CREATE TABLE " + FavoritesDBAdapter.Table_Favorite + " ("
                + FavoritesDBAdapter.Column_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FavoritesDBAdapter.Column_Contact_ID + " INTEGER, "
                + FavoritesDBAdapter.Column_Contact_Lookup_Key + " TEXT NOT NULL, "
                + FavoritesDBAdapter.Column_Name + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String CREATE_TABLE = "";
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so a failure here rolls back the
        // new table, the migrated rows and the drop together.
        if (oldVersion < 2) {
            if (Constants.release == false) {
                Log.d("IFMC", "DatabaseHelper: onUpgrade oldVersion = " + oldVersion);
            }
            CREATE_TABLE = "CREATE TABLE " + FavoritesDBAdapter.Table_Favorite + " ("
                    + FavoritesDBAdapter.Column_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FavoritesDBAdapter.Column_Contact_ID + " INTEGER, "
                    + FavoritesDBAdapter.Column_Contact_Lookup_Key + " TEXT NOT NULL, "
                    + FavoritesDBAdapter.Column_Name + " TEXT)";
            db.execSQL(CREATE_TABLE);

            // Migrate the phone-number based favorites to contact lookup keys
            Cursor cursor = db.query(FavoritesDBAdapter.Table_Favorite_V1, new String[]{FavoritesDBAdapter.Column_ID, FavoritesDBAdapter.Column_Phone_Number}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String mobileNo = cursor.getString(cursor.getColumnIndex(FavoritesDBAdapter.Column_Phone_Number));
                    // PhoneLookup matches the stored number against contacts' numbers; a number
                    // that matches several contacts gives one row per match, and each is
                    // processed.
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNo));
                    Cursor phone = appContext.getContentResolver().query(lookupUri, new String[]{ContactsContract.Data._ID, ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                    if (phone != null && phone.moveToFirst()) {
                        do {
                            String key = phone.getString(phone.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                            String displayName = phone.getString(phone.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            // Resolves the contact through its lookup key to read its current _ID,
                            // which becomes the stored contact id.
                            Cursor dataCur = appContext.getContentResolver().query(ContactsContract.Contacts.getLookupUri(0, key), new String[]{ContactsContract.Data._ID}, null, null, null);
                            if (dataCur != null && dataCur.moveToFirst()) {
                                String aid = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data._ID));
                                boolean isFavDup = false;

                                Cursor fav = db.query(FavoritesDBAdapter.Table_Favorite, new String[]{FavoritesDBAdapter.Column_ID, FavoritesDBAdapter.Column_Contact_ID, FavoritesDBAdapter.Column_Contact_Lookup_Key, FavoritesDBAdapter.Column_Name}, FavoritesDBAdapter.Column_Contact_Lookup_Key + "=?", new String[]{key}, null, null, null);
                                // Checks for duplicates by lookup key, so two old numbers that
                                // belong to the same contact produce only one favoriteV2 row.
                                if (fav != null && fav.getCount() != 0) {
                                    isFavDup = true;
                                }
                                if (fav != null) fav.close();
                                if (!isFavDup) {
                                    ContentValues values = new ContentValues();
                                    values.put(FavoritesDBAdapter.Column_Contact_ID, aid);
                                    values.put(FavoritesDBAdapter.Column_Contact_Lookup_Key, key);
                                    values.put(FavoritesDBAdapter.Column_Name, displayName);
                                    // db.insert returns -1 on failure rather than throwing, so a
                                    // failed insert does not stop the migration.
                                    db.insert(FavoritesDBAdapter.Table_Favorite, null, values);
                                }
                            }

                            if (dataCur != null) {
                                dataCur.close();
                            }


                        } while (phone.moveToNext());
                    }

                    if (phone != null) {
                        phone.close();

                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            // Runs after the loop whether or not anything matched; numbers that matched no contact
            // get no favoriteV2 row.
            db.execSQL("DROP TABLE " + FavoritesDBAdapter.Table_Favorite_V1);

        }

    }


}
