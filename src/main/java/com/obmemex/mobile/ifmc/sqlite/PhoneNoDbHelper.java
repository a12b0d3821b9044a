/*
 * Reads and writes rows of TBL_PHONE_NUMBER as PhoneNo objects through static methods. Each query
 * or update method first calls setDatabaseHelper and then opens a database from the shared helper.
 * It then runs one parameterised statement, or a loop of them inside a transaction, and closes the
 * database at the end. The helper and the database handle are static fields, so every call reuses
 * the helper built from the first Context passed. Write methods turn a caught exception into a
 * false result. Reads return null, or zero for the count, when nothing matches.
 */
package com.obmemex.mobile.ifmc.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class PhoneNoDbHelper {
	/**
	 * Reassigned at the start of every method and closed at its end, so between calls it refers to
	 * a closed database.
	 */
	private static SQLiteDatabase sqLiteDatabase;
	/**
	 * Built once by setDatabaseHelper; because it is static, Context arguments passed on later
	 * calls are not used to rebuild it.
	 */
	private static DatabaseHelper databaseHelper;
	
	/**
	 * ID is passed as null and the other two columns are bound as parameters. Returns true only if
	 * execSQL throws no SQLException, and closes the database on both outcomes.
	 */
	public static boolean insert(Context context, PhoneNo phoneNo) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getWritableDatabase();

		boolean flag=false;
		
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ");
		sql.append("TBL_PHONE_NUMBER");
		sql.append(" (ID, PHONE_NUMBER, DESCRIPTION) VALUES (null, ?, ?) ");
		
		if (!Constants.release) System.out.println(sql.toString());
		
		Object[] params = {
				phoneNo.getPhoneNumber(), phoneNo.getDescription()
			};
		
		try {
			sqLiteDatabase.execSQL(sql.toString(), params);
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally{
			sqLiteDatabase.close();
		}
		return flag;
	}
	
	public static boolean insertList(Context context, ArrayList<PhoneNo> list) {
		// A null or empty list returns false before any database is opened.
		if(list==null || list.size() <=0){
			return false;
		}
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getWritableDatabase();

		boolean flag=false;
		
		int count = list.size();

		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ");
		sql.append("TBL_PHONE_NUMBER");
		sql.append(" (ID, PHONE_NUMBER, DESCRIPTION) VALUES (null, ?, ?) ");
		
		if (!Constants.release) System.out.println(sql.toString());
		// Begun before the try so that the endTransaction in finally always has a matching begin.
		sqLiteDatabase.beginTransaction();
		try {
			for (int i = 0; i < count; i++) {
				Object[] params = {
						list.get(i).getPhoneNumber(), list.get(i).getDescription()
					};
				sqLiteDatabase.execSQL(sql.toString(), params);
			}
			// Reached only after every row is inserted. If the third of five inserts throws, this
			// is skipped, and endTransaction discards the first two rows as well.
			sqLiteDatabase.setTransactionSuccessful();
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally{
			sqLiteDatabase.endTransaction();
			sqLiteDatabase.close();
		}
		return flag;
	}
	
	/**
	 * Returns true even when no row has this ID, because execSQL does not report how many rows it
	 * changed.
	 */
	public static boolean delete(Context context, int id) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getWritableDatabase();

		boolean flag=false;

		if (!Constants.release) System.out.println("DELETE FROM TBL_PHONE_NUMBER WHERE ID = ? ");
		
		try {
			sqLiteDatabase.execSQL("DELETE FROM TBL_PHONE_NUMBER WHERE ID = ? ", new Object[] {id});
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally{
			sqLiteDatabase.close();
		}
		return flag;
	}

	/**
	 * Catches any Exception rather than only SQLException, so any failure here becomes a false
	 * result.
	 */
	public static boolean deleteAll(Context context) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getWritableDatabase();

		boolean flag=false;
		if (!Constants.release) System.out.println("DELETE FROM TBL_PHONE_NUMBER");
		
		try {
			sqLiteDatabase.execSQL("DELETE FROM TBL_PHONE_NUMBER", new Object[] {});
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally{
			sqLiteDatabase.close();
		}
		return flag;
	}

	public static boolean update(Context context, PhoneNo phoneNo) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getWritableDatabase();

		boolean flag=false;
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE ");
		sql.append("TBL_PHONE_NUMBER");
		sql.append(" SET ");
		sql.append(" PHONE_NUMBER = ?, DESCRIPTION = ? WHERE ID = ? ");
		
		if (!Constants.release) System.out.println(sql.toString());
		
		try {
			// Values are bound in placeholder order: PHONE_NUMBER, DESCRIPTION, then the ID used
			// in the WHERE clause.
			Object[] params = {
					phoneNo.getPhoneNumber(), phoneNo.getDescription(), 
					phoneNo.getId()
				};
			sqLiteDatabase.execSQL(sql.toString(), params);
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally{
			sqLiteDatabase.close();
		}
		return flag;
	}
	
	/**
	 * Returns the first matching row as a PhoneNo, or null when no row has this ID.
	 */
	public static PhoneNo queryById(Context context, int id) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getReadableDatabase();
		
		PhoneNo phoneNo = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT ");
		sql.append("ID" + ", ");
		sql.append("PHONE_NUMBER" + ", ");
		sql.append("DESCRIPTION");
		sql.append(" FROM ");
		sql.append("TBL_PHONE_NUMBER");
		sql.append(" WHERE ");
		sql.append("ID" + " = ? ");
		
		if (!Constants.release) System.out.println(sql.toString());
		// rawQuery binds only String arguments, so the int ID is converted to text, for example 7
		// becomes "7".
		Cursor cursor = sqLiteDatabase.rawQuery(sql.toString(), new String [] {""+id});
		
		if (cursor.moveToNext()) {
			phoneNo = new PhoneNo();
			phoneNo.setId(cursor.getInt(cursor.getColumnIndex("ID")));
			phoneNo.setPhoneNumber(cursor.getString(cursor.getColumnIndex("PHONE_NUMBER")));
			phoneNo.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
		}
		
		cursor.close();
		sqLiteDatabase.close();
		return phoneNo;
	}
	
	public static List<PhoneNo> queryAll(Context context) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getReadableDatabase();
		
		List<PhoneNo> phoneNoList = new ArrayList<PhoneNo>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT ");
		sql.append("ID" + ", ");
		sql.append("PHONE_NUMBER" + ", ");
		sql.append("DESCRIPTION");
		sql.append(" FROM ");
		sql.append("TBL_PHONE_NUMBER");

		if (!Constants.release) System.out.println(sql.toString());
		Cursor cursor = sqLiteDatabase.rawQuery(sql.toString(), null);
		
		while (cursor.moveToNext()) {
			PhoneNo phoneNo = new PhoneNo();
			phoneNo.setId(cursor.getInt(cursor.getColumnIndex("ID")));
			phoneNo.setPhoneNumber(cursor.getString(cursor.getColumnIndex("PHONE_NUMBER")));
			phoneNo.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
			phoneNoList.add(phoneNo);
		}
		cursor.close();
		sqLiteDatabase.close();
		// An empty table yields null rather than an empty list, so callers must check for null
		// before iterating.
		return phoneNoList.size()<=0?null:phoneNoList;
	}
	
	public static void setDatabaseHelper(Context context) {
		// Only the first call creates the helper; later calls leave the existing instance in
		// place.
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
		}
	}
	
	public static int getTotalCount(Context context) {
		setDatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getReadableDatabase();
		
		int totalCount = 0;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT ");
		sql.append("COUNT(*)");
		sql.append(" FROM ");
		sql.append("TBL_PHONE_NUMBER");
		
		if (!Constants.release) System.out.println(sql.toString());
		Cursor c = sqLiteDatabase.rawQuery(sql.toString(), null);
		
		// COUNT(*) returns exactly one row; column 0 holds the count, and totalCount stays 0 if no
		// row is read.
		if (c.moveToNext()) {
			totalCount = c.getInt(0);
		}
		c.close();
		sqLiteDatabase.close();
		
		return totalCount;
	}
}
