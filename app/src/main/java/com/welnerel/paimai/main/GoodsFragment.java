/*
 * Shows one of the seller's items and drives its editing, upload, delete and mail views as a small
 * state machine over child fragments in R.id.containner. onActivityCreated picks the first child
 * from the item's state; nextStep, backStep and edit_pics move between GOODS_INFOR, SELECT_PIC,
 * SCAN_PIC and MAIL, replacing the child each time, and children call these through the Step
 * interface. hitShleves sends the item's fields to the server, and onCompleted chains the
 * follow-up uploads: audio if present, then picture slots 1 to 5, after which the item is marked
 * AUDITTING and saved. finish() refreshes MainActivity and returns to the list tab kept in
 * backState.
 */
package com.welnerel.paimai.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.newgoods.CameraFragment;
import com.welnerel.paimai.newgoods.ScanPicFragment;
import com.welnerel.paimai.newgoods.Step;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsFragment extends Fragment implements Step, OnKeyListener,
		HttpCallback {

	/**
	 * Values of state, naming which child view is shown.
	 */
	public static final int GOODS_INFOR = 1;
	public static final int SELECT_PIC = 2;
	public static final int SCAN_PIC = 3;
	public static final int MAIL = 4;

	/**
	 * Holds a Goods state constant naming the list tab finish() returns to.
	 */
	private int backState;

	private int state;
	/**
	 * 1-based picture slot currently uploading, from 1 to 5.
	 */
	private int pic_id;

	/**
	 * Thumbnails built lazily by getBitmaps; null until the first call.
	 */
	private ArrayList<Bitmap> bitmaps;

	private HttpFragment httpFragment;
	private Goods goods;
	private User user;
	/**
	 * Each holds the exact full URL of the last request of its kind; onCompleted tells which
	 * request finished by comparing the request URI against these strings.
	 */
	private String updateUrl;
	private String deleteUrl;
	private String voiceUrl;
	private String picUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shares the headless HttpFragment tagged "http" with other screens, adding one only if
		// none is registered.
		httpFragment = (HttpFragment) getFragmentManager().findFragmentByTag(
				"http");
		if (httpFragment == null) {
			FragmentTransaction beginTransaction = getFragmentManager()
					.beginTransaction();
			httpFragment = new HttpFragment();
			beginTransaction.add(httpFragment, "http").commit();
		}

		PaiMaiApplication app = (PaiMaiApplication) getActivity()
				.getApplication();
		user = app.getCurrentUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View inflate = inflater.inflate(R.layout.activity_new_goods, null);
		return inflate;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reads the item from MainActivity's current selection; the host is attached by this
		// point, so getActivity is usable.
		goods = ((MainActivity) getActivity()).getNowgood();

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();

		Fragment fragment;
		// Sold goods waiting for or in shipping open MailFragment; any other opens InforFragment.
		// backState is the tab of its list: selling, sold out, or to sell.
		switch (goods.getState()) {
		case Goods.SELLING:
			fragment = new InforFragment();
			state = GOODS_INFOR;
			backState = Goods.SELLING;
			break;
		case Goods.SELL_OUT_UNPOST:
		case Goods.SELL_OUT_POSTED:
			fragment = new MailFragment();
			state = MAIL;
			backState = Goods.SELL_OUT;
			break;
		case Goods.SELL_OUT:
			fragment = new InforFragment();
			state = GOODS_INFOR;
			backState = Goods.SELL_OUT;
			break;
		default:
			fragment = new InforFragment();
			state = GOODS_INFOR;
			backState = Goods.TO_BE_SELL;
			break;
		}
		bt.replace(R.id.containner, fragment);
		bt.commit();
	}

	@Override
	public void nextStep() {
		FragmentTransaction bt = getChildFragmentManager().beginTransaction();
		Fragment f = null;
		switch (state) {
		case SELECT_PIC:
			state = SCAN_PIC;
			f = new ScanPicFragment();
			bt.replace(R.id.containner, f);
			break;
		case GOODS_INFOR:
			goods.save();
			finish();
			return;
		case SCAN_PIC:
			state = GOODS_INFOR;
			((MainActivity) getActivity()).showBottom();
			f = new InforFragment();
			bt.replace(R.id.containner, f);
			break;
		case MAIL:
			finish();
			return;
		}
		bt.commit();
	}

	@Override
	public void backStep() {
		FragmentTransaction bt = getChildFragmentManager().beginTransaction();
		Fragment f = null;
		switch (state) {
		case SCAN_PIC:
			state = SELECT_PIC;
			f = new CameraFragment();
			bt.replace(R.id.containner, f);
			break;
		case GOODS_INFOR:
			finish();
			return;
		case SELECT_PIC:
			state = GOODS_INFOR;
			((MainActivity) getActivity()).showBottom();
			f = new InforFragment();
			bt.replace(R.id.containner, f);
			break;
		case MAIL:
			finish();
			return;
		}
		bt.commit();
	}

	@Override
	public ArrayList<Bitmap> getBitmaps() {
		// Built once from goods.getPics() at the select size, then the same list is returned on
		// later calls even if the item's pictures change.
		if (bitmaps == null) {
			int w = getResources().getDimensionPixelSize(
					R.dimen.image_select_width);
			int h = getResources().getDimensionPixelSize(
					R.dimen.image_select_height);
			bitmaps = new ArrayList<Bitmap>();
			for (File image : goods.getPics()) {
				bitmaps.add(getBitmapFromFile(image, w, h));
			}
		}
		return bitmaps;
	}

	@Override
	public void edit_pics() {
		// Enters picture selection from any state; the bottom bar stays hidden until nextStep or
		// backStep return to GOODS_INFOR.
		state = SELECT_PIC;
		((MainActivity) getActivity()).hideBottom();
		FragmentTransaction bt = getChildFragmentManager().beginTransaction();
		Fragment f = new CameraFragment();
		bt.replace(R.id.containner, f);
		bt.commit();
	}

	/**
	 * The first decode with inJustDecodeBounds reads only the dimensions. inSampleSize is the
	 * smaller of the height and width ratios, so a 2000x1500 file for a 200x150 target gives
	 * min(10, 10) = 10, and the decoder rounds that to a power of two. extractThumbnail then
	 * centre-crops to exactly inWidth by inHeight and recycles the intermediate bitmap.
	 */
	private Bitmap getBitmapFromFile(File file, int inWidth, int inHeight) {
		Bitmap bm;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int scale = Math.min(options.outHeight / inHeight, options.outWidth
				/ inWidth);

		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;

		bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		bm = ThumbnailUtils.extractThumbnail(bm, inWidth, inHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return bm;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println(123321);
		// Passes activity results to the child currently shown in containner.
		Fragment fragment = getChildFragmentManager().findFragmentById(
				R.id.containner);
		fragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the back key is consumed; backStep runs on ACTION_UP so one press moves one step.
		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (event.getAction() == KeyEvent.ACTION_UP) {
				backStep();
			}
			break;
		default:
			consume = false;
			break;
		}
		return consume;
	}

	@Override
	public boolean onPreConnection(HttpUriRequest request,
			HttpClient httpclient, Object userData) {
		// Returns false for every request whatever its URL.
		String url = request.getURI().toString();
		if (url.equals(updateUrl)) {

		} else if (url.equals(deleteUrl)) {

		}
		return false;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, Object whatever,
			Object userData) {
		String url = request.getURI().toString();
		// Becomes true whenever this callback starts another upload.
		boolean b = false;
		if (url.equals(updateUrl)) {
			// A new item (UNUPLOAD) becomes UPLODADING and takes its server id from the
			// response's "id". This must happen before the audio or picture URLs are built,
			// because those URLs contain that id.
			if (goods.getState() == Goods.UNUPLOAD) {
				goods.setState(Goods.UPLODADING);
				JSONObject mess = (JSONObject) whatever;
				try {
					long id = mess.getLong("id");
					goods.setServer_id(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Audio is sent only if the file exists, with its duration as "length"; user 42 and
			// server id 7 give /app/seller/42/items/7/audio.
			if (goods.getVoiceInfor() != null && goods.getVoiceInfor().exists()) {
				ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				arrayList.add(new BasicNameValuePair("length", goods
						.getVoice_duration() + ""));
				voiceUrl = String
						.format("/app/seller/%d/items/%d/audio", user.getId(),
								goods.getServer_id());
				voiceUrl = "http://api.auction.example:8000" + voiceUrl;

				httpFragment.upLoadFile(voiceUrl, arrayList,
						goods.getVoiceInfor(), "audio", this, null);
				b = true;
			} else {
				// Without audio the chain starts directly at picture slot 1.
				pic_id=1;
				picUrl = String.format("/app/seller/%d/items/%d/pics/%d", user.getId(),
						goods.getServer_id(), pic_id);
				picUrl = "http://api.auction.example:8000" + picUrl;
				httpFragment.upLoadFile(picUrl, null, goods.getPics().get(
						pic_id - 1), "pic", this, null);
				b = true;
			}
		} else if (url.equals(deleteUrl)) {
			// After the server delete, the item leaves the to-sell list and local storage; finish
			// is posted through HttpFragment's handler rather than called here.
			user.getToSell().remove(goods);
			goods.remove();
			httpFragment.getHandler().post(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}else if (url.equals(voiceUrl)) {
			// Once the audio upload completes, picture slot 1 starts, as on the no-audio path.
			pic_id=1;
			picUrl = String.format("/app/seller/%d/items/%d/pics/%d", user.getId(),
					goods.getServer_id(), pic_id);
			picUrl = "http://api.auction.example:8000" + picUrl;
			httpFragment.upLoadFile(picUrl, null, goods.getPics().get(
					pic_id - 1), "pic", this, null);
			b = true;
		}else if(url.equals(picUrl)){
			// pictures go up one slot at a time, slots past the last picture get no file
			if(pic_id<5){
				pic_id++;
				picUrl = String.format("/app/seller/%d/items/%d/pics/%d", user.getId(),
						goods.getServer_id(), pic_id);
				picUrl = "http://api.auction.example:8000" + picUrl;
				// With two pictures, slots 1 and 2 carry files and slots 3 to 5 are requested with
				// a null file; when slot 5 completes, the else branch runs.
				httpFragment.upLoadFile(picUrl, null, pic_id>goods.getPics().size()?null:goods.getPics().get(
						pic_id - 1), "pic", this, null);
				b = true;
			}else{
				// Only after slot 5 is the item set to AUDITTING and saved, and the review message
				// added before the unread count refreshes.
				goods.setState(Goods.AUDITTING);
				goods.save();
				// The review message is tied to the item's server id and timestamped now.
				user.getMesList().add(
						new Mes(
								(PaiMaiApplication) getActivity()
										.getApplication(),
								"感谢您使用星宝，您上传的物品已进入审核阶段，我们将于1个工作日内完成审核并告知！",
								-1, System.currentTimeMillis(), goods
										.getServer_id()));
				// Updates the unread count before finish leaves the screen.
				httpFragment.getHandler().post(new Runnable() {

					@Override
					public void run() {
						MainActivity activity = (MainActivity) getActivity();
						activity.setNewMesNum();
						finish();
					}
				});
			}

		}
		return b;
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e,
			Object userData) {
		// A failed request stops the upload chain without changing the item's state.
		return false;
	}

	@Override
	public boolean onTransport(long total_size, int percent, Object userData) {
		return false;
	}

	@Override
	public void deleteGoods() {
		goods.save();
		if (goods.getState() == Goods.UNUPLOAD) {
			user.getToSell().remove(goods);
			goods.remove();
			finish();
		} else {
			deleteUrl = String
					.format("/app/seller/%d/items/%d", user.getId(), goods.getServer_id());
			deleteUrl = "http://api.auction.example:8000" + deleteUrl;
			httpFragment.getHttpResource(deleteUrl, null, this, null, 3);
		}

	}

	/**
	 * refreshStage runs before backToMain so the list shown reflects the change just made.
	 */
	private void finish() {
		MainActivity activity = (MainActivity) getActivity();
		activity.refreshStage();
		activity.backToMain(backState);
	}

	@Override
	public void hitShleves() {
		// Saves locally before sending; numeric fields become strings by concatenation.
		goods.save();
		PaiMaiApplication app = (PaiMaiApplication) getActivity()
				.getApplication();
		// This local user hides the field, which onCompleted uses later when it builds the upload
		// URLs.
		User user = app.getCurrentUser();
		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
		arrayList.add(new BasicNameValuePair("title", goods.getName()));
		arrayList.add(new BasicNameValuePair("price", goods.getPrice() + ""));
		arrayList.add(new BasicNameValuePair("description", goods
				.getTextInfor()));
		arrayList
				.add(new BasicNameValuePair("quality", goods.getGoodsType()
						+ ""));
		arrayList.add(new BasicNameValuePair("amount", goods.getAmount() + ""));
		// UNUPLOAD posts to the seller's item list as request type 1; any other state targets the
		// item's own URL as type 2. Both continue in onCompleted's updateUrl branch.
		if (goods.getState() == Goods.UNUPLOAD) {
			// 发送给服务器同步数据
			updateUrl = String.format("/app/seller/%s/items/", user.getId()
					+ "");
			updateUrl = "http://api.auction.example:8000" + updateUrl;
			httpFragment.getHttpResource(updateUrl, arrayList, this, null, 1);
		} else {
			updateUrl = String.format("/app/seller/%s/items/%d", user.getId(),
					goods.getServer_id());
			updateUrl = "http://api.auction.example:8000" + updateUrl;
			httpFragment.getHttpResource(updateUrl, arrayList, this, null, 2);
		}
	}

}
