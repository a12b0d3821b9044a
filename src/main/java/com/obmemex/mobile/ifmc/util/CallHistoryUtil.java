/*
 * Stores call history records in an SQLite table named CallHistory and reads them back, either as
 * raw cursors or as lists of CallHistory objects. open() must run first, because it builds the
 * helper and sets the database field that inserts, deletes and queries all use; close() releases
 * it through the same helper. The fetch methods order rows by start_time, newest first, and cap
 * them at a count. The getHistory methods wrap those fetches and turn each row into a CallHistory.
 * Every insert also records a data mode taken from the connection status at the moment the row is
 * saved.
 */
package com.obmemex.mobile.ifmc.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class CallHistoryUtil {
	/**
	 * Used twice: to build the database helper in open() and to read the current connection status
	 * in createContentValues.
	 */
	private Context context; 
	/**
	 * These column names are shared by the insert and every query, but the row readers further
	 * down use matching string literals, so renaming a column means changing both places.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONNECTION = "connection";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_INCOMING = "incoming";
	public static final String KEY_RECEIVER_ID= "receiver_id";
	public static final String KEY_CALLER_ID= "caller_id";
	public static final String KEY_DATA_MODE= "data_mode";
	private static final String DATABASE_TABLE = "CallHistory";
    /**
     * Both this field and database stay null until open() runs, and close() reaches the database
     * only through this helper.
     */
    private CallHistoryDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    public CallHistoryUtil(Context _context) {
    	this.context = _context;
	}

    //---opens the database---
    public CallHistoryUtil open() throws SQLException 
    {
    	// Each call to open() builds a fresh helper and replaces both fields.
    	dbHelper = new CallHistoryDatabaseHelper(context);
    	database = dbHelper.getWritableDatabase();
        return this;
    }

    //---inserts a call history entry into the database---
    public long createCallHistory(int connection, String duration, String startTime,
    		boolean incoming, String callerId, String receiverId) 
    {
        ContentValues initialValues = createContentValues(
        		connection, duration, startTime,incoming, callerId, receiverId);
        // The method returns 0 when open() has not run; SQLiteDatabase.insert itself returns -1
        // when the insert fails.
        long rowId = 0;
        if (database != null) {
            if (!Constants.release) Log.d("IFMC", "database.insert Call Log: Connection " + connection +
                    " Duration: " + duration + " SartTime " + startTime + " incoming " + incoming +
                    " callerid " + callerId + " receiverId " + receiverId);
            // The row id comes from SQLite's rowid, so callers can pass it on to fetchCallHistory
            // or deleteCallHistory.
            rowId = database.insert(DATABASE_TABLE, null, initialValues);
        }
        else {
            if (!Constants.release) Log.d("IFMC", "Database is null");
        }
        return rowId;
    }
    
    //---deletes a particular call history entry---
    public boolean deleteCallHistory(long rowId) 
    {
        // Returns true only when a row with this id existed and was removed.
        return database.delete(DATABASE_TABLE, KEY_ROWID + 
                "=" + rowId, null) > 0;
    }
    
    //---deletes all call history entries---
    public boolean deleteAllCallHistory() 
    {
        // A null where clause removes every row, so on an already empty table this returns false.
        return database.delete(DATABASE_TABLE, null, null) > 0;
    }

    //---retrieves all the callLogs---
    public Cursor fetchAllCallHistory() 
    {
        return database.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, 
        		KEY_CONNECTION, 
        		KEY_DURATION,
        		KEY_START_TIME,
        		KEY_INCOMING,
        		KEY_RECEIVER_ID,
        		KEY_CALLER_ID,
        		KEY_DATA_MODE
        		}, null, null, null, null, null);
    }
    
    /**
     * Matches rows where the number was either the receiver or the caller, so the number is bound
     * twice. The limit rides on the orderBy argument: with count 5 the query ends in "ORDER BY
     * start_time desc  LIMIT 5".
     */
    public Cursor fetchLastestCallHistoryByNumber(int count, String number) 
    {
        Cursor cursor = database.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, 
        		KEY_CONNECTION, 
        		KEY_DURATION,
        		KEY_START_TIME,
        		KEY_INCOMING,
        		KEY_RECEIVER_ID,
        		KEY_CALLER_ID,
        		KEY_DATA_MODE
        		}, 
        		KEY_RECEIVER_ID+" = ?"+" or "+KEY_CALLER_ID+" =?", 
        		new String[]{number,number}, 
        		null, 
        		null, 
        		KEY_START_TIME+" desc "+" LIMIT "+count);
        return cursor;
    }

    
    /**
     * Same ordering and limit trick with no filter, giving the newest count rows across all
     * connection types.
     */
    public Cursor fetchLastestCallHistory(int count) 
    {
        Cursor cursor = database.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, 
        		KEY_CONNECTION, 
        		KEY_DURATION,
        		KEY_START_TIME,
        		KEY_INCOMING,
        		KEY_RECEIVER_ID,
        		KEY_CALLER_ID,
        		KEY_DATA_MODE
        		}, 
        		null, 
        		null, 
        		null, 
        		null, 
        		KEY_START_TIME+" desc "+" LIMIT "+count);
        return cursor;
    }

    /**
     * The connection type is concatenated straight into the where clause, so only rows whose
     * connection column equals it, or both values in the callback case, are returned.
     */
    public Cursor fetchLastestCallHistory(int type, int count) 
    {
        Cursor cursor;
        // type 1006 also includes entries with connection 1008
    	if (type == Constants.CALLBACK_CALL) {
    		cursor = database.query(DATABASE_TABLE, new String[] {
            		KEY_ROWID, 
            		KEY_CONNECTION, 
            		KEY_DURATION,
            		KEY_START_TIME,
            		KEY_INCOMING,
            		KEY_RECEIVER_ID,
            		KEY_CALLER_ID,
            		KEY_DATA_MODE
            		}, 
            		KEY_CONNECTION + "=" + type + " OR "+ KEY_CONNECTION + "=" + Constants.CALLBACK_CALL_SMS, 
            		null, 
            		null, 
            		null, 
            		KEY_START_TIME+" desc "+" LIMIT "+count);
    	}
    	else {
            cursor = database.query(DATABASE_TABLE, new String[] {
            		KEY_ROWID, 
            		KEY_CONNECTION, 
            		KEY_DURATION,
            		KEY_START_TIME,
            		KEY_INCOMING,
            		KEY_RECEIVER_ID,
            		KEY_CALLER_ID,
            		KEY_DATA_MODE
            		}, 
            		KEY_CONNECTION + "=" + type, 
            		null, 
            		null, 
            		null, 
            		KEY_START_TIME+" desc "+" LIMIT "+count);
    	}
    	return cursor;
    }
    
    //---retrieves a particular call history entry---
    public Cursor fetchCallHistory(long rowId) throws SQLException 
    {
        // Distinct is true here and the match is on the primary key, so at most one row comes
        // back.
        Cursor mCursor =
                database.query(true, DATABASE_TABLE, new String[] {
                		KEY_ROWID,
                		KEY_CONNECTION,
                		KEY_DURATION,
                		KEY_START_TIME,
                		KEY_INCOMING,
                		KEY_RECEIVER_ID,
                		KEY_CALLER_ID,
                		KEY_DATA_MODE
                		}, 
                		KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            // Leaves the cursor on its row so callers can read columns right away; with no match
            // moveToFirst returns false and the cursor stays empty.
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * SQLiteOpenHelper.close closes the database it opened, so open() has to run again before
     * further use.
     */
    public void close() {
    	dbHelper.close();
    }

    private ContentValues createContentValues(int connection, String duration, 
    		String startTime, boolean incoming, String callerId, String receiverId) 
    {
        ContentValues values = new ContentValues();
        values.put(KEY_CONNECTION, connection);
        values.put(KEY_DURATION, duration);
        values.put(KEY_START_TIME, startTime);
        // The boolean goes in as a Boolean, which SQLite stores as 1 or 0; the readers turn it
        // back with getInt() > 0.
        values.put(KEY_INCOMING,incoming);
        values.put(KEY_CALLER_ID, callerId);
        values.put(KEY_RECEIVER_ID,receiverId); 
        // data mode 2002 when the data connection status is 1, otherwise 2001
        if (AppUtil.getDataConnectionStatus(this.context) 
        		== AppUtil.DATA_CONNECTION_WIFI) {
            values.put(KEY_DATA_MODE, Constants.DATA_WIFI);        	
        }
        else {
            values.put(KEY_DATA_MODE, Constants.DATA_3G);        	        	
        }
        return values;
    }
    /**
     * Returns the newest count calls involving the number as a list. The getCount check comes
     * first because the do-while below reads the first row before testing moveToNext.
     */
    public ArrayList<CallHistory> getHistoryByNumber(int count, String number) {    	
    	ArrayList<CallHistory> ori_history =new ArrayList<CallHistory>();
    	Cursor cursor = fetchLastestCallHistoryByNumber(count, number);
    	if (cursor.getCount() == 0) {
    		cursor.close();
    		return ori_history;
    	}
    	cursor.moveToFirst();
    	do {
    		int id = cursor.getInt(cursor.getColumnIndex("_id"));
    		int connection = cursor.getInt(cursor.getColumnIndex("connection"));
    		int duration = cursor.getInt(cursor.getColumnIndex("duration"));
    		boolean incoming = cursor.getInt(cursor.getColumnIndex("incoming")) > 0;
    		// The column is read as a long and passed to Date, which takes milliseconds since the
    		// epoch.
    		Date start_time = new Date(cursor.getLong(cursor.getColumnIndex("start_time")));
    		String receiver_id = cursor.getString(cursor.getColumnIndex("receiver_id"));
    		String caller_id = cursor.getString(cursor.getColumnIndex("caller_id"));
    		int data_mode = cursor.getInt(cursor.getColumnIndex("data_mode"));
    		CallHistory temp = new CallHistory(
    				id, connection, duration, start_time, 
    				incoming, caller_id, receiver_id,data_mode);
    		ori_history.add(temp);
    	}
    	while (cursor .moveToNext());
    	// The cursor is closed in both exit paths, and the caller owns the returned list.
    	cursor.close();
    	return ori_history;
    }

    
    /**
     * Same conversion as getHistoryByNumber, over the newest count calls of any type.
     */
    public ArrayList<CallHistory> getHistory(int count) {
    	ArrayList<CallHistory> ori_history =new ArrayList<CallHistory>();
    	Cursor cursor = fetchLastestCallHistory(count);
    	if (cursor.getCount() == 0) {
    		cursor.close();
    		return ori_history;
    	}
    	cursor.moveToFirst();
    	do {
    		int id = cursor.getInt(cursor.getColumnIndex("_id"));
    		int connection = cursor.getInt(cursor.getColumnIndex("connection"));
    		int duration = cursor.getInt(cursor.getColumnIndex("duration"));
    		boolean incoming = cursor.getInt(cursor.getColumnIndex("incoming")) > 0;
    		Date start_time = new Date(cursor.getLong(cursor.getColumnIndex("start_time")));
    		String receiver_id = cursor.getString(cursor.getColumnIndex("receiver_id"));
    		String caller_id = cursor.getString(cursor.getColumnIndex("caller_id"));
    		int data_mode = cursor.getInt(cursor.getColumnIndex("data_mode"));
    		CallHistory temp = new CallHistory(
    				id, connection, duration, start_time, 
    				incoming, caller_id, receiver_id,data_mode);
    		ori_history.add(temp);
    	}
    	while (cursor .moveToNext());
    	cursor.close();
    	return ori_history;
    }

    /**
     * Same conversion again, using the typed fetch, so passing Constants.CALLBACK_CALL also brings
     * in CALLBACK_CALL_SMS rows.
     */
    public ArrayList<CallHistory> getHistory(int type, int count) {
    	ArrayList<CallHistory> ori_history =new ArrayList<CallHistory>();
    	Cursor cursor = fetchLastestCallHistory(type, count);
    	if (cursor.getCount() == 0) {
    		cursor.close();
    		return ori_history;
    	}
    	cursor.moveToFirst();
    	do {
    		int id = cursor.getInt(cursor.getColumnIndex("_id"));
    		int connection = cursor.getInt(cursor.getColumnIndex("connection"));
    		int duration = cursor.getInt(cursor.getColumnIndex("duration"));
    		boolean incoming = cursor.getInt(cursor.getColumnIndex("incoming")) > 0;
    		Date start_time = new Date(cursor.getLong(cursor.getColumnIndex("start_time")));
    		String receiver_id = cursor.getString(cursor.getColumnIndex("receiver_id"));
    		String caller_id = cursor.getString(cursor.getColumnIndex("caller_id"));
    		int data_mode = cursor.getInt(cursor.getColumnIndex("data_mode"));
    		CallHistory temp = new CallHistory(
    				id, connection, duration, start_time, 
    				incoming, caller_id, receiver_id,data_mode);
    		ori_history.add(temp);
    	}
    	while (cursor .moveToNext());
    	cursor.close();
    	return ori_history;
    }

    /**
     * Logs each row's id, connection, duration, start time and receiver, and only when
     * Constants.release is false, though the cursor is still walked in release builds.
     */
    public void print() {
    	Cursor cursor = fetchAllCallHistory();
    	// moveToFirst returns false on an empty table, which ends the method after closing the
    	// cursor.
    	if (!cursor.moveToFirst()) {
    		cursor.close();
    		return;
    	}
    	do {
    		Date start_time = new Date(cursor.getLong(cursor.getColumnIndex("start_time")));
    		if (!Constants.release) Log.d("IFMC", "row = " + cursor.getString(cursor.getColumnIndex("_id")));
    		if (!Constants.release) Log.d("IFMC", cursor.getString(cursor.getColumnIndex("connection")));
    		if (!Constants.release) Log.d("IFMC", cursor.getInt(cursor.getColumnIndex("duration"))+"");
    		// toGMTString formats the start time in GMT rather than in the device's time zone.
    		if (!Constants.release) Log.d("IFMC", start_time.toGMTString());
    		if (!Constants.release) Log.d("IFMC", cursor.getString(cursor.getColumnIndex("receiver_id")));
    	}
    	while(cursor.moveToNext());
    	cursor.close();
    }


}
