package com.obmemex.mobile.ifmc.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//create the database with the table called CallHistory if it does not exist
public class CallHistoryDatabaseHelper extends SQLiteOpenHelper{

	//the Database Name
	private static final String DATABASE_NAME = "CallHistory";
	
	//the Database version
	private static final int DATABASE_VERSION = 2;
	
	//the Table Name
	private static final String TABLE_NAME = "CallHistory";
	
	//Fields in Table
	/*
	 * Integer "_id"
	 * Integer "connection"
	 * Integer "duration"
	 * String "start_time"
	 * Integer "incoming"
	 * String "caller_id" 
	 * String "receiver_id"
	 * Integer "data_mode"*/
	
	// Database creation SQL statement
	  private static final String DATABASE_CREATE 
	    = "create table " 
		  + TABLE_NAME
	      + " ("
	      + "_id integer primary key autoincrement, "
	      + " connection integer not null, "
	      + "duration integer not null, "
	      + "start_time text not null, "
	      + "incoming integer not null, "
	      + "caller_id text not null, "
	      + "receiver_id text not null, "
	      + "data_mode integer not null"
	      + "); ";
	  
	//constructor
	public CallHistoryDatabaseHelper(Context context){
		// Raising DATABASE_VERSION triggers onUpgrade, which deletes every stored record.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);   
	}
	
	/**
	 * Even with a different name or version, onCreate still creates the table named CallHistory.
	 */
	public CallHistoryDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, name, factory, version);
	}
	

	//Called when no database exists on disk, creates the table
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL(DATABASE_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!Constants.release) Log.d("IFMC", "Upgrading database from version " + oldVersion + " to "
		        + newVersion + ", which will destroy all old data");
		// There is no migration: any upgrade drops the table and recreates it empty. Downgrades
		// are not overridden, so SQLiteOpenHelper's default of throwing applies.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
		onCreate(db);
		
	}

	
}
