/*
 * Creates and upgrades the local SQLite database, at schema version 2, with three tables: goods,
 * mes and orders. A fresh install runs onCreate with every column. A version 1 database reaches
 * version 2 by adding goods.saving and goods.amount at the end of goods and creating orders,
 * giving the same columns onCreate produces.
 */
package com.welnerel.paimai.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GoodsDatabaseHelper extends SQLiteOpenHelper {
	public static final int VERSION = 2;
	public static final String NAME = "Paimai Goods DB";

	public GoodsDatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql_goods = "CREATE TABLE goods("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "server_id INTEGER"
				+ "," + "name TEXT" + "," + "infor TEXT" + ","
				+ "voice_infor TEXT" + "," + "text_infor TEXT" + ","
				+ "goods_type INTEGER" + "," + "pics TEXT" + "," + "price INTEGER"
				+ "," + "voice_duration INTEGER" + "," + "state INTEGER" + ","
				+ "downloaded INTEGER" + "," + "u_id INTEGER" + "," + "b_ad TEXT"
				+ "," + "b_name TEXT" + "," + "b_phone TEXT" + ","
				+ "mail_id INTEGER" + "," + "web_url TEXT" + "," + "saving INTEGER"+","+"amount INTEGER" + ")";
		db.execSQL(sql_goods);

		// In mes the autoincrement key is l_id; its _id column is a plain integer.
		String sql_mes = "CREATE TABLE mes("
				+ "l_id INTEGER PRIMARY KEY AUTOINCREMENT," + "_id INTEGER "
				+ "," + "goods_id INTEGER" + "," + "mes TEXT" + "," + "time INTEGER"
				+ "," + "is_new BOOL" + "," + "u_id INTEGER" + ")";
		db.execSQL(sql_mes);

		String sql_order = "CREATE TABLE orders("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "goods_id INTEGER"
				+ "," + "u_id INTEGER" + "," + "b_ad TEXT" + "," + "b_name TEXT"
				+ "," + "b_phone TEXT" + "," + "express_id INTEGER" + ","
				+ "express_type INTEGER" + "," + "express_no TEXT" + ","
				+ "alias TEXT" + "," + "sell_time TEXT" + "," + "amount INTEGER"
				+ "," + "state INTEGER" + ")";
		db.execSQL(sql_order);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only oldVersion 1 is handled; any other old version leaves the tables unchanged.
		switch (oldVersion) {
		case 1:
			// SQLite adds only one column per ALTER TABLE statement
			db.execSQL("ALTER TABLE goods ADD saving INTEGER");
			db.execSQL("ALTER TABLE goods ADD amount INTEGER");
			
			// This must stay identical to the orders definition in onCreate, so upgraded and fresh
			// databases match.
			String sql_order = "CREATE TABLE orders("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "goods_id INTEGER"
					+ "," + "u_id INTEGER" + "," + "b_ad TEXT" + "," + "b_name TEXT"
					+ "," + "b_phone TEXT" + "," + "express_id INTEGER" + ","
					+ "express_type INTEGER" + "," + "express_no TEXT" + ","
					+ "alias TEXT" + "," + "sell_time TEXT" + "," + "amount INTEGER"
					+ "," + "state INTEGER" + ")";
			db.execSQL(sql_order);
			break;
		}
	}

}
