/*
 * Opens the local SQLite file holding rows waiting to be uploaded to the cloud service. Each row
 * stores a service name, its parameter text and a repeat count.
 */
package com.callevo.electriccloset.sqlitedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//待上传云端数据的本地库
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sendcloud.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onCreate be called again from onUpgrade after the drop without
		// failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS sendcloud(_id INTEGER PRIMARY KEY AUTOINCREMENT, servicename VARCHAR, serviceparm TEXT, repeatcount INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every queued row instead of migrating it; this runs only after
		// DATABASE_VERSION is raised above 1.
		db.execSQL("DROP TABLE IF EXISTS sendcloud");
		onCreate(db);
	}
}
