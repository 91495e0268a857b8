/*
 * Models one item a seller lists, kept as a row of the local "goods" table and synchronised with
 * the shop server. An object comes from one of three constructors: a new blank row, a stored row
 * read back through a Cursor, or a server JSON record that is inserted only if its server id is
 * not stored yet. The downloaded flag decides whether picsUrl and voiceUrl hold remote addresses
 * or pics and voice hold local files, and createContentValues and the Cursor constructor both
 * follow it. update() and download() send HTTP requests whose replies return through onCompleted
 * or onException, told apart by the request URL. A reply turns the server status code into a state
 * and moves the goods between the current user's to-sell, selling and sold lists, while the goods
 * database is always used under a lock on the application object.
 */
package com.welnerel.paimai.infor;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.OAuthV2Listener;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.qq.TAPI;
import com.welnerel.common.oauthv2.api.sina.StatusesAPI;
import com.welnerel.common.oauthv2.dialog.WeiboDialogError;
import com.welnerel.common.oauthv2.dialog.WeiboException;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives HTTP replies for item refreshes and file downloads, share-post results, and OAuth
 * results, which retry sharing once authorization finishes.
 */
public class Goods implements HttpCallback, RequestListener,
		OAuthV2Listener {
	/**
	 * Negative states are local only; 0 to 6 mirror server status codes, which come in groups of
	 * ten (1x review, 2x selling, 3x sold) and are mapped in the JSON constructor and onCompleted.
	 */
	public static final int UNUPLOAD = -1;
	public static final int AUDITTING_FAILED = -2;
	public static final int AUDITTING = 0;
	public static final int TO_BE_SELL = 1;
	public static final int SELLING = 2;
	public static final int SELL_OUT_UNPOST = 3;
	public static final int SELL_OUT_POSTED = 4;
	public static final int SELL_OUT = 5;
	public static final int ERROR = 6;
	public static final int UPLODADING = -3;
	public static final int UNBUILD = -10;
	/**
	 * Stored in goodsType; a JSON record without "quality" gives 0, which matches none of these
	 * values.
	 */
	public static final int GOODS_TYPE_N = 1;
	public static final int GOODS_TYPE_S = 2;
	public static final int GOODS_TYPE_A = 3;
	public static final int GOODS_TYPE_AB = 4;
	public static final int GOODS_TYPE_B = 5;
	private static final String TAG = "Goods";
	private int state;
	private String name;
	private File voice;
	/**
	 * 0 means the media are remote URLs still to be fetched, and any other value means pics and
	 * voice point at local files.
	 */
	private int downloaded;
	private List<File> pics;
	private long id;
	private long mail_id;
	/**
	 * Stays -1 until the item is known to the server; equals relies on -1 to mean "no server id".
	 */
	private long server_id;
	private String b_name;
	private String b_phone;
	private String b_ad;
	private int price;
	private int voice_duration;
	private PaiMaiApplication mApp;
	private List<String> picsUrl;
	private String voiceUrl;
	private String goods_url;
	private MainActivity activity;
	/**
	 * Blocks a second download() while one is running; it is cleared when the download finishes or
	 * fails.
	 */
	private boolean downloading = false;
	private Handler handler;
	private String web_url;
	private String textInfor;
	private int goodsType;
	private int amount;
	private int saving;

	public static final int HANDLER_DOWNLOADED = 0x3001;

	/**
	 * Inserts the row at once so the goods has a local id before anything else is saved. With
	 * downloaded 1 and no media yet, the row gets an empty pics string and the voice marker
	 * "NULL". A current user must already be set, because createContentValues stores its id.
	 */
	public Goods(Application app) {
		mApp = (PaiMaiApplication) app;
		state = UNBUILD;
		server_id = -1;
		downloaded = 1;
		mail_id = -1;
		goodsType = 0;
		amount = 1;
		saving = 1;
		ContentValues value = createContentValues();
		value.put(GoodsColumns.STATE, UNBUILD);
		synchronized (mApp) {
			id = mApp.getGoodsDatabase().insert(GoodsColumns.TABLE_NAME, null,
					value);
		}
	}

	/**
	 * The cursor must already sit on a row, and its pics column must not be null because split is
	 * called on it directly.
	 */
	public Goods(Application app, Cursor cursor) {
		mApp = (PaiMaiApplication) app;
		id = cursor.getLong(cursor.getColumnIndex(GoodsColumns.ID));
		server_id = cursor.getLong(cursor
				.getColumnIndex(GoodsColumns.SERVIER_ID));
		state = cursor.getInt(cursor.getColumnIndex(GoodsColumns.STATE));
		name = cursor.getString(cursor.getColumnIndex(GoodsColumns.NAME));
		price = cursor.getInt(cursor.getColumnIndex(GoodsColumns.PRICE));
		downloaded = cursor.getInt(cursor
				.getColumnIndex(GoodsColumns.DOWN));
		b_ad = cursor.getString(cursor.getColumnIndex(GoodsColumns.B_AD));
		b_name = cursor.getString(cursor.getColumnIndex(GoodsColumns.B_NAME));
		b_phone = cursor
				.getString(cursor.getColumnIndex(GoodsColumns.B_PHONE));
		textInfor = cursor.getString(cursor
				.getColumnIndex(GoodsColumns.TEXT_INFOR));
		goodsType = cursor.getInt(cursor
				.getColumnIndex(GoodsColumns.GOODS_TYPE));
		mail_id = cursor.getLong(cursor.getColumnIndex(GoodsColumns.MAIL_ID));
		amount = cursor.getInt(cursor
				.getColumnIndex(GoodsColumns.AMOUNT));
		saving = cursor.getInt(cursor
				.getColumnIndex(GoodsColumns.SAVING));
		web_url = cursor.getString(cursor.getColumnIndex(GoodsColumns.WEB_URL));
		String voiceStr = cursor.getString(cursor
				.getColumnIndex(GoodsColumns.VOICE_PATH));
		Log.i(TAG,
				"商品" + name + "图片："
						+ cursor.getString(cursor
								.getColumnIndex(GoodsColumns.PICS_PATH)));
		// Both stored forms give the same paths, e.g. "u1;u2;" and "/a;/b" split into two entries
		// each, while an empty column gives one empty entry.
		String[] picsStr = cursor.getString(
				cursor.getColumnIndex(GoodsColumns.PICS_PATH)).split(";");
		if (cursor.getShort(cursor.getColumnIndex(GoodsColumns.DOWN)) == 0) {
			voiceUrl = voiceStr;
			voice_duration = cursor.getInt(cursor
					.getColumnIndex(GoodsColumns.VOICE_DURATION));
			picsUrl = new ArrayList<String>();
			for (int i = 0; i < picsStr.length; i++) {
				picsUrl.add(picsStr[i]);
			}
		} else {
			// The "NULL" marker that createContentValues writes does not equal "null", so it
			// becomes a File that does not exist and is then set back to null below.
			if (voiceStr != null && !voiceStr.equals("null")) {
				voice = new File(voiceStr);
				if (!voice.exists()) {
					voice = null;
				}
				// The duration is read even when the file has gone missing.
				voice_duration = cursor.getInt(cursor
						.getColumnIndex(GoodsColumns.VOICE_DURATION));
			}
			pics = new ArrayList<File>();
			for (int i = 0; i < picsStr.length; i++) {
				File pic = new File(picsStr[i]);
				pics.add(pic);
			}
		}
	}

	/**
	 * If a row with this server id already exists, the constructor returns at once and leaves
	 * every other field at its default, including id 0 and state 0. Such an object is not added to
	 * any list and is not inserted.
	 */
	public Goods(Application app, JSONObject inform) throws JSONException {
		mApp = (PaiMaiApplication) app;
		server_id = inform.getLong("id");
		Cursor cursor;
		synchronized (mApp) {
			cursor = mApp.getGoodsDatabase().query(GoodsColumns.TABLE_NAME,
					null, "server_id=" + server_id, null, null, null, null);
			if (cursor.moveToNext()) {
				cursor.close();
				return;
			}
			cursor.close();
		}
		web_url = inform.optString("web_url");
		name = inform.getString("title");
		price = inform.getInt("price");
		voice_duration = inform.getInt("voice_length");
		textInfor = inform.optString("description", "");
		goodsType = inform.optInt("quality", 0);
		downloaded = 0;
		amount = inform.optInt("amount");
		saving = inform.optInt("saving");
		// Fewer in stock than listed means at least one unit sold, so the goods is filed as sold
		// (a sold status code files it there below) and its orders are refreshed.
		if (amount > saving) {
			// For a selling code such as 22, 22/10 is 2, so an item with units sold ends up in
			// both the sold list and, below, the selling list.
			if (inform.getInt("status_code") / 10 != 3)
				mApp.getCurrentUser().getSellOut().add(this);
			Order.updateOrders(mApp, server_id);
		}
		mail_id = -1;
		List<String> picsUrl = new ArrayList<String>();
		// Reads pic_main_url and then pic2_url to pic5_url, so at most five pictures. A missing
		// key throws JSONException, while a JSON null comes back as the text "null" and is
		// skipped.
		for (int i = 1; i < 6; i++) {
			String url;
			if (i == 1) {
				url = inform.getString("pic_main_url");
			} else {
				url = inform.getString("pic" + i + "_url");
			}
			if (url != null && !url.equals("null")) {
				String urlStr = "http://www.shop.example:8000/upload/items/pics/"
						+ url;
				picsUrl.add(urlStr);
			}
		}
		// With no voice the value stays the text "null", which onCompleted checks to skip the
		// voice download.
		String voiceUrl = inform.getString("voice_url");
		if (voiceUrl != null && !voiceUrl.equals("null")) {
			System.out.println(voiceUrl);
			voiceUrl = "http://www.shop.example:8000/upload/items/audios/"
					+ voiceUrl;
		}
		setUrl(picsUrl, voiceUrl);
		// An unknown code leaves state at 0, which equals AUDITTING, and adds the goods to no
		// list.
		int status = inform.getInt("status_code");
		switch (status) {
		case 11:
		case 12:
			state = AUDITTING;
			mApp.getCurrentUser().getToSell().add(this);
			break;
		case 13:
			state = AUDITTING_FAILED;
			mApp.getCurrentUser().getToSell().add(this);
			break;
		case 14:
			state = TO_BE_SELL;
			mApp.getCurrentUser().getToSell().add(this);
			break;
		case 21:
		case 22:
			state = SELLING;
			mApp.getCurrentUser().getSelling().add(this);
			break;
		case 31:
			state = SELL_OUT_UNPOST;
			mApp.getCurrentUser().getSellOut().add(this);
			break;
		case 32:
			state = SELL_OUT_POSTED;
			mApp.getCurrentUser().getSellOut().add(this);
			break;
		case 33:
			state = SELL_OUT;
			mApp.getCurrentUser().getSellOut().add(this);
			break;
		case 34:
			state = ERROR;
			mApp.getCurrentUser().getSellOut().add(this);
			break;
		default:
			break;
		}
		// The row is inserted only after the state is known, so the stored state matches the
		// switch above.
		ContentValues value = createContentValues();
		value.put(GoodsColumns.STATE, state);
		synchronized (mApp) {
			id = mApp.getGoodsDatabase().insert(GoodsColumns.TABLE_NAME, null,
					value);
		}
	}

	/**
	 * The row is deleted first. The voice file is deleted on the calling thread and the pictures
	 * on a new thread that locks the list, so the caller is not blocked by the file deletions.
	 */
	public void remove() {
		synchronized (mApp) {
			mApp.getGoodsDatabase().delete(GoodsColumns.TABLE_NAME,
					GoodsColumns.ID + "=" + id, null);
		}
		if (voice != null) {
			voice.delete();
		}
		if (pics != null) {
			new Thread() {
				@Override
				public void run() {
					synchronized (pics) {
						for (int i = 0; i < pics.size(); i++) {
							pics.get(i).delete();
						}
					}
				}

			}.start();
		}
	}

	/**
	 * Rewrites every column of the row with this local id. In remote mode picsUrl must be set, or
	 * createContentValues fails.
	 */
	public void save() {
		ContentValues value = createContentValues();
		synchronized (mApp) {
			mApp.getGoodsDatabase().update(GoodsColumns.TABLE_NAME, value,
					GoodsColumns.ID + "=" + id, null);
		}
	}

	/**
	 * Remote mode joins URLs with a trailing ";" ([u1,u2] gives "u1;u2;"). Local mode drops the
	 * last ";" ([/a,/b] gives "/a;/b"), and the Cursor constructor splits both forms the same way.
	 */
	private ContentValues createContentValues() {
		String picsStr = "";
		ContentValues value = new ContentValues();
		if (downloaded == 0) {
			for (int i = 0; i < picsUrl.size(); i++) {
				picsStr += picsUrl.get(i) + ";";
			}
			value.put(GoodsColumns.VOICE_PATH, voiceUrl);
			value.put(GoodsColumns.VOICE_DURATION, voice_duration);
		} else {
			if (pics != null && pics.size() > 0) {
				for (int i = 0; i < pics.size(); i++) {
					picsStr += pics.get(i).getAbsolutePath() + ";";
				}
				picsStr = picsStr.substring(0, picsStr.length() - 1);
			}
			if (voice != null) {
				value.put(GoodsColumns.VOICE_PATH, voice.getAbsolutePath());
				value.put(GoodsColumns.VOICE_DURATION, voice_duration);
			} else {
				value.put(GoodsColumns.VOICE_PATH, "NULL");
				value.put(GoodsColumns.VOICE_DURATION, voice_duration);
			}
		}
		value.put(GoodsColumns.NAME, name);
		value.put(GoodsColumns.SERVIER_ID, server_id);
		value.put(GoodsColumns.PRICE, price);
		value.put(GoodsColumns.STATE, state);
		value.put(GoodsColumns.DOWN, downloaded);
		value.put(GoodsColumns.B_AD, b_ad);
		value.put(GoodsColumns.B_NAME, b_name);
		value.put(GoodsColumns.B_PHONE, b_phone);
		value.put(GoodsColumns.PICS_PATH, picsStr);
		// A current user must exist when any save or insert runs.
		value.put(GoodsColumns.USER_ID, mApp.getCurrentUser().getId());
		value.put(GoodsColumns.MAIL_ID, mail_id);
		value.put(GoodsColumns.WEB_URL, web_url);
		value.put(GoodsColumns.TEXT_INFOR, textInfor);
		value.put(GoodsColumns.GOODS_TYPE, goodsType);
		value.put(GoodsColumns.AMOUNT, amount);
		value.put(GoodsColumns.SAVING, saving);
		return value;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getVoiceInfor() {
		return voice;
	}

	public void setVoiceInfor(File voiceInfor) {
		this.voice = voiceInfor;
	}

	/**
	 * Creates the list on first use, so callers can add pictures to a goods that has none yet.
	 */
	public List<File> getPics() {
		if (pics == null) {
			pics = new ArrayList<File>();
		}
		return pics;
	}

	public void setPics(List<File> pics) {
		this.pics = pics;
	}

	public long getId() {
		return id;
	}

	/**
	 * Two goods match on either the local id or the server id. Goods never uploaded all have
	 * server id -1, so they match on the local id only. Matching a Mes or a GoodsFinder by server id lets the
	 * user's lists be searched and edited with those objects.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Goods) {
			return ((Goods) obj).getId() == this.getId()
					|| ((Goods) obj).getServer_id() == this.getServer_id() && this.getServer_id() != -1;
		} else if (obj instanceof Mes) {
			// A Mes matches when its goods id is this goods' server id.
			return ((Mes) obj).getGoodsId() == this.getServer_id();
		} else if (obj instanceof GoodsFinder) {
			return ((GoodsFinder) obj).id == this.getServer_id();
		}
		return super.equals(obj);
	}

	public int getVoice_duration() {
		return voice_duration;
	}

	public void setVoice_duration(int soundTime) {
		this.voice_duration = soundTime;
	}

	public long getServer_id() {
		return server_id;
	}

	public void setServer_id(long server_id) {
		this.server_id = server_id;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setVoiceUrl(String voiceUrl) {
	}

	/**
	 * Switches the goods to remote mode; download() later turns the URLs into files.
	 */
	public void setUrl(List<String> picsUrl, String voiceUrl) {
		this.picsUrl = picsUrl;
		this.voiceUrl = voiceUrl;
		downloaded = 0;
	}

	public boolean isDownloaded() {
		return downloaded != 0;
	}

	/**
	 * Clears pics and sends every picture request at once. Pictures are added in the order they
	 * arrive, and the voice request is sent only when the last listed URL has been answered.
	 */
	public void download(Handler handler) {
		if (downloading) {
			return;
		}
		this.handler = handler;
		pics = new ArrayList<File>();
		downloading = true;
		for (int i = 0; i < picsUrl.size(); i++) {
			mApp.getHttpSources(picsUrl.get(i), null, this, null, 0);
		}
	}

	/**
	 * The reply is recognised in onCompleted by comparing its URI with goods_url exactly. The
	 * activity reference is kept only until that reply or its failure.
	 */
	public void update(MainActivity activity) {
		this.activity = activity;
		goods_url = "http://www.shop.example:8000"
				+ String.format("/app/seller/%d/items/%d", mApp.getCurrentUser().getId(),
						server_id);
		Log.i(TAG, "更新订单---->>;server_id:" + server_id);
		Order.updateOrders(mApp, server_id);
		Log.i(TAG, "更新商品信息---->>" + goods_url);
		mApp.getHttpSources(goods_url, null, this, null, 0);
	}

	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient client,
			Object tag) {
		return false;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, Object response,
			Object tag) {
		// Replies for the item record are told apart from media downloads by URL, so goods_url
		// must be the exact string that was requested.
		if (request.getURI().toString().equals(goods_url)) {
			try {
				JSONObject result = (JSONObject) response;
				web_url = result.optString("web_url");
				int statusCode = result.getInt("status_code");
				int _saving = result.optInt("saving");
				int _amount = result.optInt("amount");
				// Every unit sold (e.g. amount 3, saving 0), so the goods leaves the to-sell and
				// selling lists.
				if (_amount != 0 && _saving == 0) {
					mApp.getCurrentUser().getToSell().remove(this);
					mApp.getCurrentUser().getSelling().remove(this);
				}
				// contains uses the equals above, so a copy with the same local or server id
				// counts as already listed.
				if (_amount > _saving
						&& !mApp.getCurrentUser().getSellOut().contains(this)) {
					mApp.getCurrentUser().getSellOut().add(this);
				}
				// Orders are fetched again only when the stock count has changed since the last
				// known value.
				if (_saving != saving) {
					Order.updateOrders(mApp, server_id);
				}
				saving = _saving;
				amount = _amount;
				switch (statusCode) {
				case 11:
				case 12:
					state = AUDITTING;
					break;
				case 13:
					state = AUDITTING_FAILED;
					break;
				case 14:
					state = TO_BE_SELL;
					break;
				case 21:
				case 22:
					// Only a move from a pre-sale state shares the item and moves it between
					// lists; a goods that was already SELLING is left where it is.
					switch (state) {
					case AUDITTING_FAILED:
					case TO_BE_SELL:
					case UPLODADING:
					case AUDITTING:
						fenxiang();
						mApp.getCurrentUser().getToSell().remove(this);
						mApp.getCurrentUser().getSelling().add(this);
						break;
					}
					state = SELLING;
					break;
				// Codes 32 to 34 reach the default branch and leave the current state unchanged.
				case 31:
					switch (state) {
					case AUDITTING_FAILED:
					case TO_BE_SELL:
					case UPLODADING:
					case AUDITTING:
						mApp.getCurrentUser().getToSell().remove(this);
						break;
					case SELLING:
						mApp.getCurrentUser().getSelling().remove(this);
						break;
					}
					state = SELL_OUT_UNPOST;
					break;
				default:
					break;
				}
				// The activity set by update() must still be present here, and it is cleared
				// afterwards so each refresh is used once.
				save();
				activity.refreshStage();
				activity = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A reply of a download that failed or ended is dropped.
			if (!downloading) {
				return false;
			}
			// The voice is requested only after the pictures, so its reply completes the download.
			if (request.getURI().toString().equals(voiceUrl)) {
				File file = (File) response;
				this.setVoiceInfor(file);
				downloaded = 1;
				downloading = false;
				save();
				handler.sendEmptyMessage(HANDLER_DOWNLOADED);
				handler = null;
				return false;
			}
			for (int i = 0; i < picsUrl.size(); i++) {
				Log.i(TAG, "picsUrl.size()----->>" + picsUrl.size());
				Log.i(TAG, "request.getURI().toString()----->>"
						+ request.getURI().toString());
				Log.i(TAG, "picsUrl.get(" + i + ")----->>" + picsUrl.get(i));

				if (request.getURI().toString().equals(picsUrl.get(i))) {
					File file = (File) response;
					pics.add(file);
					// The last picture triggers the voice download, if any
					if (i == picsUrl.size() - 1) {
						// Finishes without a voice when the URL is empty or the JSON null text.
						if (voiceUrl.equals("") || voiceUrl.equals("null")) {
							downloaded = 1;
							downloading = false;
							save();
							handler.sendEmptyMessage(HANDLER_DOWNLOADED);
							handler = null;
						} else {
							mApp.getHttpSources(voiceUrl, null, this, null,
									0);
						}
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Shares the first local picture, with a message containing the item name and web link. The QQ
	 * session is used if one exists, and otherwise the Sina session. If the session has expired,
	 * authorize is started and onComplete calls this method again.
	 */
	private void fenxiang() {
		User user = mApp.getCurrentUser();
		// getPics never returns null, so only the size check limits sharing to goods with a
		// picture.
		if (getPics() != null && getPics().size() > 0) {
			String picsPath = getPics().get(0).getAbsolutePath();
			if (user.isShareInWeibo()) {
				String mes = "#" + user.getName() + "星宝店#" + "这是我的【"
						+ this.getName() + "】给喜欢的你" + this.getWeb_url();
				if (user.getoAuthV2_QQ() != null) {
					if (user.getoAuthV2_QQ().isSessionValid()) {
						TAPI tAPI = new TAPI(user.getoAuthV2_QQ());
						tAPI.addPic("json", mes, user
								.getoAuthV2_QQ().getClientIP(), picsPath, this);
					} else {
						user.getoAuthV2_QQ().authorize(mApp, this);
					}
				} else if (user.getoAuthV2_Sina() != null) {
					if (user.getoAuthV2_Sina().isSessionValid()) {
						StatusesAPI statusesAPI = new StatusesAPI(user
								.getoAuthV2_Sina());
						statusesAPI.upload(mes, picsPath, "0.0", "0.0", this);
					} else {
						user.getoAuthV2_Sina().authorize(mApp, this);
					}
				}
			}
		}
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e, Object tag) {
		e.printStackTrace();
		// A failed item refresh only drops the activity, so a later update() can run again.
		if (request.getURI().toString().equals(goods_url)) {
			activity = null;
		} else {
			// A failed picture or voice ends the download, so the next call starts it again.
			downloading = false;
			handler = null;
		}
		return false;
	}

	@Override
	public boolean onTransport(long finished, int total_size, Object tag) {
		return false;
	}

	public String getB_name() {
		return b_name;
	}

	public void setB_name(String b_name) {
		this.b_name = b_name;
	}

	public String getB_phone() {
		return b_phone;
	}

	public void setB_phone(String b_phone) {
		this.b_phone = b_phone;
	}

	public String getB_ad() {
		return b_ad;
	}

	public void setB_ad(String b_ad) {
		this.b_ad = b_ad;
	}

	public long getMail_id() {
		return mail_id;
	}

	public void setMail_id(long mail_id) {
		this.mail_id = mail_id;
	}

	public String getWeb_url() {
		// Returns "" in place of null so that the share message never contains the text "null".
		return web_url == null ? "" : web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}

	/**
	 * Search key built from a server id only, so lists of goods can be searched with contains,
	 * indexOf or remove without a full Goods. It matches a Goods on server id, as Goods.equals
	 * does in the other direction.
	 */
	public static class GoodsFinder {
		public long id;

		public GoodsFinder(long id) {
			this.id = id;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Goods) {
				return ((Goods) obj).getServer_id() == this.id;
			} else if (obj instanceof GoodsFinder) {
				return ((GoodsFinder) obj).id == this.id;
			}
			return super.equals(obj);
		}
	}

	@Override
	public void onAPIComplete(String response) {

	}

	@Override
	public void onAPIIOException(IOException e) {
		e.printStackTrace();
	}

	@Override
	public void onAPIError(WeiboException e) {
		e.printStackTrace();
	}

	@Override
	public void onComplete(OAuthV2 mOAuth) {
		fenxiang();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		e.printStackTrace();
	}

	@Override
	public void onError(WeiboDialogError e) {
		e.printStackTrace();
	}

	@Override
	public void onCancel() {

	}

	public String getTextInfor() {
		return textInfor;
	}

	public void setTextInfor(String textInfor) {
		this.textInfor = textInfor;
	}

	public int getGoodsType() {
		return goodsType;
	}

	public void setGoodsType(int goodsType) {
		this.goodsType = goodsType;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amout) {
		this.amount = amout;
	}

	public int getSaving() {
		return saving;
	}

	public void setSaving(int saving) {
		this.saving = saving;
	}

	/**
	 * Column names of the goods table. USER_ID is written by createContentValues but not read back
	 * by the Cursor constructor.
	 */
	public static interface GoodsColumns {
		String TABLE_NAME = "goods";
		String ID = "_id";
		String NAME = "name";
		String SERVIER_ID = "server_id";
		String PRICE = "price";
		String STATE = "state";
		String VOICE_PATH = "voice_infor";
		String PICS_PATH = "pics";
		String MAIL_ID = "mail_id";
		String DOWN = "downloaded";
		String VOICE_DURATION = "voice_duration";
		String B_PHONE = "b_phone";
		String B_AD = "b_ad";
		String B_NAME = "b_name";
		String USER_ID = "u_id";
		String WEB_URL = "web_url";
		String TEXT_INFOR = "text_infor";
		String GOODS_TYPE = "goods_type";
		String AMOUNT = "amount";
		String SAVING = "saving";
	}
}
