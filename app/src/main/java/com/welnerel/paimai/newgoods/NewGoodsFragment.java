/*
 * Drives the flow for listing a new goods item: a child container shows a picture step, a preview
 * step and an information step in turn, and state and now track which one is showing and whether
 * it may advance. Child fragments call back through the Step interface (nextStep, backStep,
 * edit_pics, hitShleves) and share the thumbnail list returned by getBitmaps. onCreate creates the
 * goods and hands it to MainActivity, where the children fetch it. hitShleves starts a chain of
 * uploads through a headless HttpFragment: the item fields, then an optional audio file, then five
 * picture slots, each request started from onCompleted when the previous one finishes.
 */
package com.welnerel.paimai.newgoods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.main.InforFragment;
import com.welnerel.paimai.main.MainActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGoodsFragment extends Fragment implements
		View.OnKeyListener, Step, HttpCallback {

	public static final int STATE_SELECT_PIC = 0;
	public static final int STATE_SCAN = 1;
	public static final int STATE_INFOR = 2;

	private static final String SERVER_AUTHORITY = "http://api.example:8000";

	/**
	 * Holds one of the three STATE_ constants; nextStep, backStep and edit_pics read it to choose
	 * the next child, and update it together with now.
	 */
	private int state;

	/**
	 * Its canNext() gates nextStep, so every transaction that replaces the container's child also
	 * reassigns it.
	 */
	private CanNext now; // 当前的步骤

	/**
	 * Set once the information step has been reached; after edit_pics returns to the picture step,
	 * backStep uses it to reopen the information step instead of leaving the flow.
	 */
	private boolean infor;

	private ArrayList<Bitmap> bitmaps;

	private Goods goods;
	private User user;
	private HttpFragment httpFragment;
	/**
	 * The three URLs are kept so onCompleted can tell which request finished by comparing the
	 * request URI string with each; pic_id is the 1-based picture slot being uploaded.
	 */
	private String updateUrl;
	private String voiceUrl;
	private String picUrl;
	private int pic_id;

	private MainActivity activity;

	public interface CanNext {
		public boolean canNext();
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast means this fragment can only be attached to MainActivity; onCreate relies on
		// this field being set here.
		this.activity = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.infor = false;
		this.goods = new Goods(getActivity().getApplication()); // 创建一个新的商品对象
		// The children fetch this same goods through getNowgood.
		activity.setNowgood(goods);
		this.bitmaps = new ArrayList<Bitmap>();
		activity.hideBottom();
		PaiMaiApplication app = (PaiMaiApplication) this.getActivity()
				.getApplication();
		user = app.getCurrentUser();
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		CameraFragment camera = new CameraFragment();
		bt.replace(R.id.containner, camera, "selectPic");
		state = NewGoodsFragment.STATE_SELECT_PIC;
		this.now = camera;
		bt.commit();

		// http连接
		httpFragment = (HttpFragment) getFragmentManager().findFragmentByTag(
				"http");
		// The HttpFragment is looked up by tag in the parent manager first, so an existing
		// instance is reused instead of a second one being added.
		if (httpFragment == null) {
			FragmentTransaction beginTransaction = getFragmentManager()
					.beginTransaction();
			httpFragment = new HttpFragment();
			beginTransaction.add(httpFragment, "http").commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.activity_new_goods, null);
		return inflate;
	}

	public void nextStep() {
		// Does nothing while the current child refuses to advance.
		if (now.canNext()) {
			FragmentManager fm = this.getChildFragmentManager();
			FragmentTransaction bt = fm.beginTransaction();
			bt.setCustomAnimations(R.anim.right_in, R.anim.left_out);
			Fragment fragment = null;
			switch (state) {
			case STATE_SELECT_PIC:
				fragment = new ScanPicFragment();
				bt.replace(R.id.containner, fragment, "infor");
				state = STATE_SCAN;
				break;
			case STATE_SCAN:
				fragment = new InforFragment();
				bt.replace(R.id.containner, fragment, "price");
				state = STATE_INFOR;
				infor = true;
				break;
			case STATE_INFOR:
				// The info step commits no transaction: the goods is saved as UNUPLOAD, added to
				// the to-sell list, and the flow ends.
				goods.setState(Goods.UNUPLOAD);
				goods.save();
				PaiMaiApplication app = (PaiMaiApplication) this.getActivity()
						.getApplication();
				User user = app.getCurrentUser();
				user.getToSell().add(goods);
				finish();
				return;
			}
			// The INFOR case has already returned, so fragment is the newly created child;
			// executePendingTransactions makes it live before this method returns.
			now = (CanNext) fragment;
			// Forward moves go on the back stack, while backStep builds its own replace
			// transactions without it.
			bt.addToBackStack(null);
			bt.commit();
			fm.executePendingTransactions();
		}
	}

	/**
	 * Asks MainActivity to refresh, then return to its main screen with Goods.TO_BE_SELL.
	 */
	public void finish() {
		((MainActivity) getActivity()).refreshStage();
		((MainActivity) getActivity()).backToMain(Goods.TO_BE_SELL);
	}

	/**
	 * Moves one step back by replacing the child directly. From the preview step it shows a fresh
	 * picture step. From the picture step it reopens the information step if infor is set, and
	 * otherwise ends the flow. From the information step it ends the flow.
	 */
	public void backStep() {
		FragmentManager fm = NewGoodsFragment.this.getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		Fragment fragment = null;
		bt.setCustomAnimations(R.anim.left_in, R.anim.right_out);
		switch (state) {
		case STATE_SELECT_PIC:
			if (infor) {
				fragment = new InforFragment();
				bt.replace(R.id.containner, fragment, "price");
				state = STATE_INFOR;
				infor = true;
				break;
			} else {
				finish();
			}
			return;
		case STATE_SCAN:
			fragment = new CameraFragment();
			bt.replace(R.id.containner, fragment, "selectPic");
			state = STATE_SELECT_PIC;
			break;
		case STATE_INFOR:
			finish();
			return;
		}
		now = (CanNext) fragment;
		bt.commit();
	}

	@Override
	public void onDestroy() {
		System.out.println("de");
		// Goods still UNBUILD are dropped when the flow is destroyed; hitShleves moves them
		// off UNBUILD so they are kept.
		if (goods.getState() == Goods.UNBUILD) {
			goods.remove();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println(123321);
		// Results of activities started by a step arrive at this fragment, so they are passed on
		// to whichever child currently fills the container.
		this.getChildFragmentManager().findFragmentById(R.id.containner)
				.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Consumes both down and up back-key events but acts only on the release, so one press
		// moves back once; on the information step nothing happens. Other keys return false.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP
					&& state != NewGoodsFragment.STATE_INFOR) {
				backStep();
			}
		} else {
			b = false;
		}
		return b;
	}

	@Override
	public ArrayList<Bitmap> getBitmaps() {
		return bitmaps;
	}

	@Override
	public void edit_pics() {
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		Fragment fragment = new CameraFragment();
		bt.setCustomAnimations(R.anim.right_in, R.anim.left_out);
		bt.replace(R.id.containner, fragment, "selectPic");
		state = NewGoodsFragment.STATE_SELECT_PIC;
		now = (CanNext) fragment;
		bt.commit();
	}

	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient http,
			Object tag) {
		String url = request.getURI().toString();
		if (url.equals(updateUrl)) {

		}
		return false;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, final Object object,
			Object tag) {
		String url = request.getURI().toString();
		// The item-fields request has finished: store the server id, then upload the voice file if
		// one exists, otherwise go straight to picture slot 1.
		if (url.equals(updateUrl)) {
			// Only a goods still in UNUPLOAD moves to UPLODADING and records the "id" read from
			// the JSON reply.
			if (goods.getState() == Goods.UNUPLOAD) {
				goods.setState(Goods.UPLODADING);
				JSONObject obj = (JSONObject) object;
				try {
					long id = obj.getLong("id");
					goods.setServer_id(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 一项一项上传
			if (goods.getVoiceInfor() != null && goods.getVoiceInfor().exists()) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("length", goods
						.getVoice_duration() + ""));
				// Example: user id 7 and server id 42 give /app/seller/7/items/42/audio after
				// SERVER_AUTHORITY.
				voiceUrl = SERVER_AUTHORITY
						+ String.format("/app/seller/%d/items/%d/audio",
								user.getId(), goods.getServer_id());
				httpFragment.upLoadFile(voiceUrl, params, goods.getVoiceInfor(),
						"audio", this, null);
			} else {
				pic_id = 1;
				picUrl = SERVER_AUTHORITY
						+ String.format("/app/seller/%d/items/%d/pics/%d",
								user.getId(), goods.getServer_id(), pic_id);
				httpFragment.upLoadFile(picUrl, null,
						goods.getPics().get(pic_id - 1), "pic", this, null);
			}
			return true;
		} else if (url.equals(voiceUrl)) {
			pic_id = 1;
			picUrl = SERVER_AUTHORITY
					+ String.format("/app/seller/%d/items/%d/pics/%d",
							user.getId(), goods.getServer_id(), pic_id);
			httpFragment.upLoadFile(picUrl, null,
					goods.getPics().get(pic_id - 1), "pic", this, null);
			return true;
		} else if (url.equals(picUrl)) { // 一张图片上传完成
			// Slots run from 1 to 5 whatever the number of pictures: with 2 pictures, slots 3, 4
			// and 5 are sent with a null file, because pic_id then exceeds getPics().size().
			if (pic_id < 5) {
				pic_id++;
				picUrl = SERVER_AUTHORITY
						+ String.format("/app/seller/%d/items/%d/pics/%d",
								user.getId(), goods.getServer_id(), pic_id);
				httpFragment.upLoadFile(
						picUrl,
						null,
						(pic_id > goods.getPics().size()) ? null : goods
								.getPics().get(pic_id - 1), "pic", this, null);
				return true;
			} else {
				// After slot 5 the goods is saved as AUDITTING and a message is queued. The UI
				// calls run through the HttpFragment handler.
				goods.setState(Goods.AUDITTING);
				goods.save();
				user.getMesList()
						.add(new Mes(
								(PaiMaiApplication) getActivity()
										.getApplication(),
								"感谢您使用本应用，您上传的物品已进入审核阶段，我们将于1个工作日内完成审核并告知！",
								-1L, System.currentTimeMillis(),
								goods.getServer_id()));
				httpFragment.getHandler().post(new Runnable() {
					@Override
					public void run() {
						((MainActivity) getActivity()).setNewMesNum();
						finish();
					}
				});
			}
		}
		return false;
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e, Object tag) {
		return false;
	}

	@Override
	public boolean onTransport(long total, int progress, Object tag) {
		return true;
	}

	/**
	 * Only goods still UNBUILD join the to-sell list, so repeated calls do not add duplicates.
	 * UNUPLOAD lets onCompleted take the server id.
	 */
	public void hitShleves() {
		if(goods.getState()==Goods.UNBUILD)
			user.getToSell().add(goods);
		goods.setState(Goods.UNUPLOAD);
		goods.save();
		// The fields are posted to the seller's items URL; onCompleted takes the server id from
		// the reply and uses it in the audio and picture URLs.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", goods.getName()));
		params.add(new BasicNameValuePair("price", goods.getPrice()+""));
		params.add(new BasicNameValuePair("description", goods.getTextInfor()));
		params.add(new BasicNameValuePair("quality", goods.getGoodsType()+""));
		params.add(new BasicNameValuePair("amount", goods.getAmount()+""));
		updateUrl = SERVER_AUTHORITY + String.format("/app/seller/%s/items/", user.getId()+"");
		httpFragment.getHttpResource(updateUrl, params, this, null, 1);
	}

	@Override
	public void deleteGoods() {
		
	}

}
