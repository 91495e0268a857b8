/*
 * Messages are rows in the goods database's mes table and also HttpCallbacks. The public
 * constructor inserts a new row, marked new, for the current user. The cursor constructor rebuilds
 * a message from a stored row, and save writes back only the read flag. getOnlineGoods starts a
 * GET for the goods, and onCompleted builds a Goods from the JSON answer. Every database access
 * locks on the application object.
 */
package com.welnerel.paimai.infor;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.PaiMaiApplication;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the seller, kept in the mes table: a system message (goods id -1) or one about a
 * goods (by its server id). It stays new until read.
 */
public class Mes implements HttpCallback {
	static final String TABLE_NAME = "mes";
	private PaiMaiApplication mApp;
	/**
	 * The local row id returned by insert, which save uses to find the row; insert returns -1 when
	 * it fails.
	 */
	private long l_id;
	/**
	 * Stored in the _id column; save does not use it, since rows are keyed by l_id.
	 */
	private long id;
	private long goodsId;
	private String mes;
	private long time;
	private boolean new_mes;
	/**
	 * Set while a fetch is pending, so repeated getOnlineGoods calls start one request. Either
	 * onCompleted or onException clears it.
	 */
	private boolean fetching;

	public Mes(PaiMaiApplication app, String mes, long id, long time, long goodsId) {
		mApp = app;
		this.mes = mes;
		this.id = id;
		this.time = time;
		this.goodsId = goodsId;
		new_mes = true;
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("goods_id", goodsId);
		values.put("mes", mes);
		values.put("time", time);
		// The boolean is stored as 1, and the cursor constructor turns any non-zero value back
		// into true.
		values.put("is_new", new_mes);
		// Rows are tagged with the current user's id, which is -1 for a guest.
		values.put("u_id", app.getCurrentUser().getId());
		synchronized (mApp) {
			l_id = mApp.getGoodsDatabase().insert(TABLE_NAME, null, values);
		}
	}

	Mes(PaiMaiApplication app, Cursor cursor) {
		mApp = app;
		// The cursor must include l_id, _id, goods_id, mes, time and is_new; getColumnIndex
		// returns -1 for a missing column and the read then fails.
		l_id = cursor.getLong(cursor.getColumnIndex("l_id"));
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		goodsId = cursor.getLong(cursor.getColumnIndex("goods_id"));
		mes = cursor.getString(cursor.getColumnIndex("mes"));
		time = cursor.getLong(cursor.getColumnIndex("time"));
		new_mes = cursor.getInt(cursor.getColumnIndex("is_new")) != 0;
	}

	public void save() {
		ContentValues values = new ContentValues();
		// Only is_new is written; the text and time stay as first inserted.
		values.put("is_new", new_mes);
		synchronized (mApp) {
			mApp.getGoodsDatabase().update(TABLE_NAME, values, "l_id=?",
					new String[] { String.valueOf(l_id) });
		}
	}

	/**
	 * The user's goods that this message is about, or null when it is not stored.
	 */
	public Goods findGoods(User user) {
		Goods.GoodsFinder finder = new Goods.GoodsFinder(goodsId);
		// The lists are searched in the order to-sell, selling, sold, and the first list with a
		// match wins.
		for (java.util.List<Goods> list : java.util.Arrays.asList(user.getToSell(),
				user.getSelling(), user.getSellOut())) {
			int index = list.indexOf(finder);
			if (index >= 0) {
				return list.get(index);
			}
		}
		return null;
	}

	/**
	 * Fetches the goods from the server into the user's lists, once at a time.
	 */
	public void getOnlineGoods() {
		if (fetching) {
			return;
		}
		fetching = true;
		// With user 7 and goods 42 the path is "/app/seller/7/items/42".
		String url = "http://www.shop.example:8000"
				+ String.format("/app/seller/%d/items/%d", mApp.getCurrentUser().getId(), goodsId);
		// Method 0 is GET, so a file recorded earlier for this URL answers without a network call.
		mApp.getHttpSources(url, null, this, null, 0);
	}

	@Override
	public boolean onPreConnection(HttpUriRequest uriRequest, HttpClient httpClient, Object extra) {
		return false;
	}

	@Override
	public boolean onCompleted(HttpUriRequest uriRequest, Object httpResponse, Object extra) {
		try {
			// The new Goods is given the application and the JSON answer; the object itself is not
			// kept here.
			new Goods(mApp, (JSONObject) httpResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fetching = false;
		return false;
	}

	@Override
	public boolean onException(HttpUriRequest uriRequest, Exception e, Object extra) {
		e.printStackTrace();
		fetching = false;
		return false;
	}

	@Override
	public boolean onTransport(long trafficData, int status, Object extra) {
		return false;
	}

	/**
	 * A message matches a goods by the goods' server id, and another message by goods id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Goods) {
			return ((Goods) obj).getServer_id() == goodsId;
		} else if (obj instanceof Mes) {
			return ((Mes) obj).goodsId == goodsId;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Truncated to int; messages with the same goods id hash alike, which matches equals
		// between messages.
		return (int) goodsId;
	}

	public String getMes() {
		return mes;
	}

	public long getGoodsId() {
		return goodsId;
	}

	public long getTime() {
		return time;
	}

	public boolean isNew_mes() {
		return new_mes;
	}

	public void setNew_mes(boolean new_mes) {
		this.new_mes = new_mes;
	}
}
