/*
 * Creates a version 1 SQLite database with one table, httpResources, that maps an HTTP URL to a
 * local file path and a timestamp; onUpgrade changes nothing.
 */
package com.welnerel.paimai.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HttpDatabaseHelper extends SQLiteOpenHelper {

	public static final int VERSION = 1;
	public static final String NAME = "Paimai Http DB";

	public HttpDatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql_httpResources = "CREATE TABLE " + httpResources.Table_name
				+ "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "http_url TEXT," + "file_path TEXT," + "timestamp INTEGER" + ")";
		db.execSQL(sql_httpResources);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * These names must match the column names written in the CREATE TABLE string in onCreate.
	 */
	public interface httpResources {
		String ID = "_id";
		String Http_url = "http_url";
		String Table_name = "httpResources";
		String File_path = "file_path";
		String Timestamp = "timestamp";
	}
}
