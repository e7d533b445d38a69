/*
 * Keeps the queue of pending cloud calls in the sendcloud table through one writable database
 * handle. It supports batch or single inserts, each inside a transaction, and a repeatcount update
 * and delete keyed by _id. It also reads the full table into SendCloudData objects.
 */
package com.callevo.electriccloset.sqlitedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private static final String TAG = DBManager.class.getSimpleName();
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	public DBManager(Context context) {
		Log.d(TAG, "DBManager --> Constructor");
		helper = new DatabaseHelper(context);
		// The handle opened here serves every method until closeDB closes it.
		db = helper.getWritableDatabase();
	}
    //事務形式
	public void addlist(List<SendCloudData> senddatalist) 
	{
		// The whole batch shares one transaction: if any insert throws, endTransaction runs
		// without success being set and rolls back every row.
		db.beginTransaction();
		try {
			for (SendCloudData item : senddatalist) {
				// Passes null for the first column, then the three fields in the table's column
				// order.
				db.execSQL(
						"INSERT INTO sendcloud VALUES(null, ?, ?, ?)",
						new Object[] { item.servicename, item.serviceparm , item.repeatcount});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts a single row, using the same transaction pattern as the batch insert.
	 */
	public void add(SendCloudData sdata) {
		db.beginTransaction();
		try {

			db.execSQL(
					"INSERT INTO sendcloud VALUES(null, ?, ?, ?)",
					new Object[] { sdata.servicename, sdata.serviceparm , sdata.repeatcount});
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public void updaterepeatcount(SendCloudData senddata)
	{
		ContentValues cv=new ContentValues();
		cv.put("repeatcount", senddata.repeatcount);
		// Only repeatcount is written, matched by id, so the record must carry the id that query
		// read.
		db.update("sendcloud", cv, "_id = ?", new String[] {String.valueOf(senddata.id)});
	}

	public void delete(SendCloudData senddata) {
		// Deletes by id alone; an id with no matching row deletes nothing.
		db.delete("sendcloud", "_id = ?", new String[] {String.valueOf(senddata.id)});
	}
	
	/**
	 * query all pending send records, return list
	 * @return List<SendCloudData>
	 */
	public List<SendCloudData> query() {
		// An empty table gives an empty list, not null.
		ArrayList<SendCloudData> sendlist = new ArrayList<SendCloudData>(); 
		SendCloudData senddata=null;
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			senddata = new SendCloudData();
			senddata.id = c.getInt(c.getColumnIndex("_id"));
			senddata.servicename = c.getString(c.getColumnIndex("servicename"));
			senddata.serviceparm = c.getString(c.getColumnIndex("serviceparm"));
			senddata.repeatcount =  c.getInt(c.getColumnIndex("repeatcount"));
			sendlist.add(senddata);
		} 
		// The cursor is closed once every row has been copied into objects.
		c.close();
		return sendlist;
	}

	/**
	 * query all pending send records, return cursor
	 * @return	Cursor
	 */
	public Cursor queryTheCursor() {
		return db.rawQuery("SELECT * FROM sendcloud", null);
	}
	
	
	/**
	 * close database
	 */
	public void closeDB() {
		Log.d(TAG, "DBManager --> closeDB");
		db.close();
	}
}
