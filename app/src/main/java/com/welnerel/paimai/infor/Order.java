/*
 * Orders for one goods are read with getOrders from the local orders table, filtered by goods
 * server id and current user and sorted by _id. updateOrders fetches the server's list with a GET
 * on the shared request thread and writes each entry into the same table. save writes back the
 * fields a seller changes. Every database use locks on the application object, the same lock Mes
 * uses.
 */
package com.welnerel.paimai.infor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.PaiMaiApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A buyer's order of a sold goods, kept in the orders table under the server's order id.
 */
public class Order {
	private static final String TABLE_NAME = "orders";
	private PaiMaiApplication mApp;
	private long id;
	private String b_ad;
	private String b_name;
	private String b_phone;
	private int express_type;
	private String express_no;
	private String alias;
	private String sell_time;
	private int amount;
	private int state;

	/**
	 * Private because orders are built only from the cursor in getOrders.
	 */
	private Order(PaiMaiApplication app, Cursor cursor) {
		mApp = app;
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		b_ad = cursor.getString(cursor.getColumnIndex("b_ad"));
		b_name = cursor.getString(cursor.getColumnIndex("b_name"));
		b_phone = cursor.getString(cursor.getColumnIndex("b_phone"));
		express_type = cursor.getInt(cursor.getColumnIndex("express_type"));
		express_no = cursor.getString(cursor.getColumnIndex("express_no"));
		alias = cursor.getString(cursor.getColumnIndex("alias"));
		sell_time = cursor.getString(cursor.getColumnIndex("sell_time"));
		amount = cursor.getInt(cursor.getColumnIndex("amount"));
		state = cursor.getInt(cursor.getColumnIndex("state"));
	}

	/**
	 * The stored orders of the goods with this server id.
	 */
	public static List<Order> getOrders(PaiMaiApplication app, long goodsServerId) {
		// Stays empty when nothing is stored.
		List<Order> orders = new ArrayList<Order>();
		synchronized (app) {
			// Both filters apply, so another user's orders for the same goods are not returned.
			Cursor cursor = app.getGoodsDatabase().query(TABLE_NAME, null,
					"goods_id=? AND u_id=?", new String[] { String.valueOf(goodsServerId),
							String.valueOf(app.getCurrentUser().getId()) }, null, null, "_id");
			while (cursor.moveToNext()) {
				orders.add(new Order(app, cursor));
			}
			cursor.close();
		}
		return orders;
	}

	/**
	 * Fetches the goods' orders from the server and stores them over the old ones.
	 */
	public static void updateOrders(final PaiMaiApplication app, final long goodsServerId) {
		// Read once, at call time, so the answer is stored under the user who asked even if
		// someone else signs in before it arrives.
		final long userId = app.getCurrentUser().getId();
		// With user 7 and goods 42 the path is "/app/seller/7/items/42/sorders".
		String url = "http://www.shop.example:8000"
				+ String.format("/app/seller/%d/items/%d/sorders", userId, goodsServerId);
		// Method 0 sends a GET with no parameters; extra is null because the callback captures
		// app, goodsServerId and userId itself.
		app.getHttpSources(url, null, new HttpCallback() {
			@Override
			public boolean onPreConnection(HttpUriRequest uriRequest, HttpClient httpClient,
					Object extra) {
				return false;
			}

			@Override
			public boolean onCompleted(HttpUriRequest uriRequest, Object httpResponse, Object extra) {
				try {
					// The answer must be a JSON object holding a "data" array; without one,
					// JSONException is caught below and nothing is stored.
					JSONArray data = ((JSONObject) httpResponse).getJSONArray("data");
					synchronized (app) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject json = data.getJSONObject(i);
							ContentValues values = new ContentValues();
							// getLong, not optLong: an entry without _id throws and stops the
							// loop, while entries written before it stay stored.
							values.put("_id", json.getLong("_id"));
							values.put("goods_id", goodsServerId);
							values.put("u_id", userId);
							// The opt reads fill missing fields with "" or 0 instead of failing.
							values.put("b_ad", json.optString("b_ad"));
							values.put("b_name", json.optString("b_name"));
							values.put("b_phone", json.optString("b_phone"));
							values.put("express_id", json.optLong("express_id"));
							values.put("express_type", json.optInt("express_type"));
							values.put("express_no", json.optString("express_no"));
							values.put("alias", json.optString("alias"));
							values.put("sell_time", json.optString("sell_time"));
							values.put("amount", json.optInt("amount"));
							values.put("state", json.optInt("state"));
							// CONFLICT_REPLACE deletes a conflicting stored row and inserts the
							// new one; stored orders that the answer leaves out stay as they were.
							app.getGoodsDatabase().insertWithOnConflict(TABLE_NAME, null, values,
									SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			public boolean onException(HttpUriRequest uriRequest, Exception e, Object extra) {
				e.printStackTrace();
				return false;
			}

			@Override
			public boolean onTransport(long trafficData, int status, Object extra) {
				return false;
			}
		}, null, 0);
	}

	/**
	 * Only express_type, express_no and state are written, matched by _id; the buyer's details
	 * stay as fetched.
	 */
	public void save() {
		ContentValues values = new ContentValues();
		values.put("express_type", express_type);
		values.put("express_no", express_no);
		values.put("state", state);
		synchronized (mApp) {
			mApp.getGoodsDatabase().update(TABLE_NAME, values, "_id=?",
					new String[] { String.valueOf(id) });
		}
	}

	public long getId() {
		return id;
	}

	public String getB_ad() {
		return b_ad;
	}

	public String getB_name() {
		return b_name;
	}

	public String getB_phone() {
		return b_phone;
	}

	public int getExpress_type() {
		return express_type;
	}

	public void setExpress_type(int express_type) {
		this.express_type = express_type;
	}

	public String getExpress_no() {
		return express_no;
	}

	public void setExpress_no(String express_no) {
		this.express_no = express_no;
	}

	public String getAlias() {
		return alias;
	}

	public String getSell_time() {
		return sell_time;
	}

	public int getAmount() {
		return amount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
