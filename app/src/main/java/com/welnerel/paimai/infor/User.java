/*
 * Holds one seller's state in three stores: profile and bank fields in a SharedPreferences file
 * named user_ plus the id, each bound QQ or Sina session as a serialized object in the user's
 * private folder, and goods and messages read from the application's goods database. The
 * constructor registers the object as the application's current user and then loads all three, so
 * building one replaces whichever user was current. Setters only change memory; save writes
 * preferences and sessions back, and newPhoto and setShareInWeibo call it themselves. The goods
 * and message lists are filled once at construction and handed out live.
 */
package com.welnerel.paimai.infor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.OAuthV2_QQ;
import com.welnerel.common.oauthv2.OAuthV2_Sina;
import com.welnerel.paimai.app.PaiMaiApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in seller: profile and bank fields kept in the app's preferences, the bound QQ or
 * Sina session in its own folder, and its goods and messages from the goods database.
 */
public class User {
	/**
	 * Used for the preferences, the user folder and the goods database, so it is set before any of
	 * them is read.
	 */
	private PaiMaiApplication mApp;
	private long id;
	private String name;
	private String phone;
	private String infor;
	private String xbaoName;
	/** 1 unverified, 2 waiting for review, 3 verified. */
	private int verified;
	private File photo;
	private int account;
	private String accountOwer;
	private String accountAdd;
	private String accountNum;
	private boolean shareInWeibo;
	private OAuthV2_QQ oAuthV2_QQ;
	private OAuthV2_Sina oAuthV2_Sina;
	/**
	 * Filled only by loadGoods; a goods can sit in toSell or selling and also in sellOut, so the
	 * three lists can overlap.
	 */
	private List<Goods> toSell = new ArrayList<Goods>();
	private List<Goods> selling = new ArrayList<Goods>();
	private List<Goods> sellOut = new ArrayList<Goods>();
	/**
	 * Messages tied to a goods; sysMesList holds those whose goods id is -1.
	 */
	private ArrayList<Mes> mesList = new ArrayList<Mes>();
	private ArrayList<Mes> sysMesList = new ArrayList<Mes>();

	/**
	 * Makes the user with this id the current one and loads what is stored of it.
	 */
	public User(PaiMaiApplication app, long id) {
		mApp = app;
		this.id = id;
		app.setUser(this);
		SharedPreferences sp = preferences();
		name = sp.getString("name", null);
		phone = sp.getString("phone", null);
		infor = sp.getString("infor", null);
		xbaoName = sp.getString("xbaoName", null);
		// Defaults for a user never saved: verified 1, account 0, no photo and sharing on.
		verified = sp.getInt("verified", 1);
		String photoPath = sp.getString("photo", null);
		photo = photoPath == null ? null : new File(photoPath);
		account = sp.getInt("account", 0);
		accountOwer = sp.getString("accountOwer", null);
		accountAdd = sp.getString("accountAdd", null);
		accountNum = sp.getString("accountNum", null);
		shareInWeibo = sp.getBoolean("shareInWeibo", true);
		// A missing or unreadable session file gives null, meaning that platform is not bound.
		oAuthV2_QQ = (OAuthV2_QQ) readOAuth("qq");
		oAuthV2_Sina = (OAuthV2_Sina) readOAuth("sina");
		loadGoods();
		loadMes();
	}

	private SharedPreferences preferences() {
		return mApp.getSharedPreferences("user_" + id, Context.MODE_PRIVATE);
	}

	/**
	 * Files each stored goods into the list of its state: not yet on sale, on sale, or sold
	 * (a partly sold goods also stands in the sold list). Unbuilt goods are left out.
	 */
	private void loadGoods() {
		// Reads under the application object's monitor, the same lock loadMes takes, and closes
		// the cursor before releasing it.
		synchronized (mApp) {
			Cursor cursor = mApp.getGoodsDatabase().query(Goods.GoodsColumns.TABLE_NAME, null,
					Goods.GoodsColumns.USER_ID + "=?", new String[] { String.valueOf(id) },
					null, null, Goods.GoodsColumns.ID);
			while (cursor.moveToNext()) {
				Goods goods = new Goods(mApp, cursor);
				// A case ending in continue skips the partial-sale check below; one ending in
				// break reaches it. Example: a SELLING goods with amount 3 and saving 2 lands in
				// selling and, through that check, in sellOut too.
				switch (goods.getState()) {
				case Goods.UNBUILD:
					continue;
				case Goods.SELLING:
					selling.add(goods);
					break;
				case Goods.SELL_OUT_UNPOST:
				case Goods.SELL_OUT_POSTED:
				case Goods.SELL_OUT:
				case Goods.ERROR:
					sellOut.add(goods);
					continue;
				default:
					toSell.add(goods);
					break;
				}
				if (goods.getAmount() > goods.getSaving()) {
					sellOut.add(goods);
				}
			}
			cursor.close();
		}
	}

	private void loadMes() {
		synchronized (mApp) {
			Cursor cursor = mApp.getGoodsDatabase().query(Mes.TABLE_NAME, null, "u_id=?",
					new String[] { String.valueOf(id) }, null, null, "l_id");
			while (cursor.moveToNext()) {
				Mes mes = new Mes(mApp, cursor);
				// A goods id of -1 marks a message not tied to any goods.
				if (mes.getGoodsId() == -1) {
					sysMesList.add(mes);
				} else {
					mesList.add(mes);
				}
			}
			cursor.close();
		}
	}

	public void save() {
		SharedPreferences.Editor editor = preferences().edit();
		editor.putString("name", name);
		editor.putString("phone", phone);
		editor.putString("infor", infor);
		editor.putString("xbaoName", xbaoName);
		editor.putInt("verified", verified);
		editor.putString("photo", photo == null ? null : photo.getAbsolutePath());
		editor.putInt("account", account);
		editor.putString("accountOwer", accountOwer);
		editor.putString("accountAdd", accountAdd);
		editor.putString("accountNum", accountNum);
		editor.putBoolean("shareInWeibo", shareInWeibo);
		// commit writes synchronously; a null photo passed to putString removes the key, so the
		// constructor reads null again.
		editor.commit();
		// Sessions go to files after the preferences are committed; a null session deletes its
		// file.
		writeOAuth("qq", oAuthV2_QQ);
		writeOAuth("sina", oAuthV2_Sina);
	}

	private OAuthV2 readOAuth(String name) {
		File file = new File(getDir(), name + ".oauth");
		if (!file.exists()) {
			return null;
		}
		// Any read or class failure is logged and also yields null, so a damaged file looks like
		// an unbound platform.
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (OAuthV2) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void writeOAuth(String name, OAuthV2 oAuth) {
		File file = new File(getDir(), name + ".oauth");
		// Unbinding deletes the file, so the next load reads null.
		if (oAuth == null) {
			file.delete();
			return;
		}
		try {
			// Overwrites any earlier session file; a write failure is only logged, and the
			// preferences stay committed.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(oAuth);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The user's own folder, for its photos, pictures and voice files.
	 */
	public File getDir() {
		// Context.getDir creates the folder when absent, so callers can put files in it straight
		// away.
		return mApp.getDir("user_" + id, Context.MODE_PRIVATE);
	}

	/**
	 * A new photo file in the user's folder, recorded as the user's photo.
	 */
	public File newPhoto(String ext) {
		// The millisecond time in the name gives each call a fresh file name; the path is saved at
		// once, before the caller has written anything to that file.
		photo = new File(getDir(), "photo_" + System.currentTimeMillis() + "." + ext);
		save();
		return photo;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getInfor() {
		return infor;
	}

	public void setInfor(String infor) {
		this.infor = infor;
	}

	public String getXbaoName() {
		return xbaoName;
	}

	public void setXbaoName(String xbaoName) {
		this.xbaoName = xbaoName;
	}

	public int getVerified() {
		return verified;
	}

	public void setVerified(int verified) {
		this.verified = verified;
	}

	public File getPhoto() {
		return photo;
	}

	public void setPhoto(File photo) {
		this.photo = photo;
	}

	public int getAccount() {
		return account;
	}

	public void setAccount(int account) {
		this.account = account;
	}

	public String getAccountOwer() {
		return accountOwer;
	}

	public void setAccountOwer(String accountOwer) {
		this.accountOwer = accountOwer;
	}

	public String getAccountAdd() {
		return accountAdd;
	}

	public void setAccountAdd(String accountAdd) {
		this.accountAdd = accountAdd;
	}

	public String getAccountNum() {
		return accountNum;
	}

	public void setAccountNum(String accountNum) {
		this.accountNum = accountNum;
	}

	public boolean isShareInWeibo() {
		return shareInWeibo;
	}

	/**
	 * Kept at once: the settings switch is its only caller, and nothing saves after it.
	 */
	public void setShareInWeibo(boolean shareInWeibo) {
		this.shareInWeibo = shareInWeibo;
		save();
	}

	public OAuthV2_QQ getoAuthV2_QQ() {
		return oAuthV2_QQ;
	}

	public void setoAuthV2_QQ(OAuthV2_QQ oAuthV2_QQ) {
		this.oAuthV2_QQ = oAuthV2_QQ;
	}

	public OAuthV2_Sina getoAuthV2_Sina() {
		return oAuthV2_Sina;
	}

	public void setoAuthV2_Sina(OAuthV2_Sina oAuthV2_Sina) {
		this.oAuthV2_Sina = oAuthV2_Sina;
	}

	/**
	 * Returns the list itself, not a copy, so callers' additions and removals show in every later
	 * read of it.
	 */
	public List<Goods> getToSell() {
		return toSell;
	}

	public List<Goods> getSelling() {
		return selling;
	}

	public List<Goods> getSellOut() {
		return sellOut;
	}

	public ArrayList<Mes> getMesList() {
		return mesList;
	}

	public ArrayList<Mes> getSysMesList() {
		return sysMesList;
	}
}
