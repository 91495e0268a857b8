/*
 * Hosts the seller's screens in one container and polls the server for that seller's data.
 * onCreate shows the settings or main fragment depending on whether the current user's verified
 * value is 3. It also attaches a bottom bar and a headless HttpFragment tagged "http", then arms a
 * handler that fetches unread messages, the seller record and the account every five minutes.
 * onCompleted tells the three responses apart by exact URL string, folds each into the
 * application's current user, marks messages read and posts an unread-count notification. Tabs are
 * the fragments tagged "main", "mes" and "settings", shown or hidden, while detail screens go in
 * under the tag "nowF", and nowM names the tab to return to.
 */
package com.welnerel.paimai.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.OAuthV2Listener;
import com.welnerel.common.oauthv2.OAuthV2_QQ;
import com.welnerel.common.oauthv2.OAuthV2_Sina;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.qq.TAPI;
import com.welnerel.common.oauthv2.api.sina.StatusesAPI;
import com.welnerel.common.oauthv2.dialog.WeiboDialogError;
import com.welnerel.common.oauthv2.dialog.WeiboException;
import com.welnerel.paimai.R;
import com.welnerel.paimai.app.BaseActivity;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.newgoods.NewGoodsFragment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
		HttpCallback, View.OnClickListener, RequestListener,
		OAuthV2Listener {
	/**
	 * The handler re-sends this code to itself after each poll, so the single message posted in
	 * onCreate starts a repeating cycle.
	 */
	public static final int GET_MES = 0x1001;

	private BottomBarFragment bottmBarFragment;
	private MainFragment mainFragment;
	private MesFragment mesFragment;
	private SettingsFragment settingsFragment;

	private PaiMaiApplication mApp;
	private Goods nowgood;

	private TextView remain_mes;
	private View remain;

	/**
	 * nowF is the detail screen added under the tag "nowF"; each method that opens a detail screen
	 * removes it first. nowM holds the tag of the tab that backToMain re-shows.
	 */
	private Fragment nowF;
	private String nowM;

	private Handler handler;
	/**
	 * True between onStop and onStart, that is while the activity is not visible; only then does
	 * the unread notification get a sound.
	 */
	private boolean notify;

	/**
	 * Built in onCreate from the current user's id; onCompleted matches responses by exact string
	 * equality with these, so they must equal the URI the request reports.
	 */
	private String mesUrl;
	private String sellerUrl;
	private String accountUrl;

	protected static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated once with no parent and reused; showRemain and onClick detach it before it is
		// added or hidden.
		remain = LayoutInflater.from(this).inflate(R.layout.layout_top_remain,
				null);
		remain_mes = (TextView) remain.findViewById(R.id.remain_mes);
		remain.findViewById(R.id.x).setOnClickListener(this);

		// Created in onCreate on the main thread, so handleMessage and every runnable posted to it
		// run on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case GET_MES:
					Log.i(TAG, "轮询-----------");
					// Each poll fires three requests whose responses all come back to onCompleted
					// on this activity.
					HttpFragment httpFragment = getHttpFragment();
					httpFragment.getHttpResource(mesUrl, null, MainActivity.this, null,
							0);
					httpFragment.getHttpResource(accountUrl, null, MainActivity.this, null, 0);
					httpFragment.getHttpResource(sellerUrl, null, MainActivity.this, null,
							0);
					// Re-arms the poll for 5 * 60 * 1000 = 300000 ms later. onDestroy removes the
					// pending message, which is what ends the cycle.
					sendEmptyMessageDelayed(GET_MES, 5 * 60 * 1000);
					break;
				default:
					break;
				}
			};
		};

		mApp = (PaiMaiApplication) getApplication();

		setContentView(R.layout.activity_main);

		Fragment fragment;
		String tag;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		// A verified value of 3 opens the main tab and any other value opens settings; onCompleted
		// treats a change to 3 as the trigger for sharing.
		if (mApp.getCurrentUser().getVerified() != 3) {
			fragment = settingsFragment = new SettingsFragment();
			tag = "settings";
			nowM = "settings";
		} else {
			fragment = mainFragment = new MainFragment();
			tag = "main";
			nowM = "main";
		}
		bottmBarFragment = new BottomBarFragment();
		HttpFragment httpFragment = new HttpFragment();
		// The tag given here must match nowM, because backToMain finds the tab to re-show with
		// findFragmentByTag(nowM).
		bt.replace(R.id.containner, fragment, tag);
		bt.replace(R.id.containner_bottom, bottmBarFragment);
		bt.add(httpFragment, "http");
		bt.commit();
		// Runs the transaction at once so the fragments, including the one tagged "http", can be
		// found by tag straight away.
		fm.executePendingTransactions();
		mesUrl = "http://www.market.example:8000"
				+ String.format("/app/seller/%d/messages/unreads", mApp.getCurrentUser().getId());
		sellerUrl = "http://www.market.example:8000"
				+ String.format("/app/seller/%d",
						mApp.getCurrentUser().getId());
		accountUrl = "http://www.market.example:8000"
				+ String.format("/app/seller/%d/account",
						mApp.getCurrentUser().getId());
		// The first poll runs 5000 ms after creation; later ones follow every five minutes.
		handler.sendEmptyMessageDelayed(GET_MES, 5000);
	}

	/**
	 * Fetches unread messages outside the timer; the response is handled by onCompleted just like
	 * a polled one.
	 */
	public void getMes() {
		getHttpFragment().getHttpResource(mesUrl, null, MainActivity.this, null, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("New Intent");
		// The notification built in onCompleted carries type "mes". getFragments runs first so
		// that all three tab fields are non-null before the hide calls below.
		String type = intent.getStringExtra("type");
		getFragments();
		if ("mes".equals(type)) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction bt = fm.beginTransaction();
			bt.hide(mainFragment);
			bt.hide(settingsFragment);
			if (nowF != null) {
				bt.remove(nowF);
				nowF = null;
			}
			nowM = "mes";
			bt.show(mesFragment);
			// Allows state loss because a plain commit throws IllegalStateException once the
			// activity's state has been saved, which can already be the case when a new intent
			// arrives.
			bt.commitAllowingStateLoss();
			if (bottmBarFragment != null) {
				bottmBarFragment.showMes();
			}
		}
		super.onNewIntent(intent);
	}

	/**
	 * Reloads the three tab fields and nowF from their tags, and creates any missing tab added but
	 * hidden, so callers can hide or show all three without null checks.
	 */
	private void getFragments() {
		FragmentManager fm = getSupportFragmentManager();
		mainFragment = (MainFragment) fm.findFragmentByTag("main");
		mesFragment = (MesFragment) fm.findFragmentByTag("mes");
		settingsFragment = (SettingsFragment) fm.findFragmentByTag("settings");
		nowF = fm.findFragmentByTag("nowF");
		FragmentTransaction bt = fm.beginTransaction();
		if (mainFragment == null) {
			mainFragment = new MainFragment();
			bt.add(R.id.containner, mainFragment, "main");
			bt.hide(mainFragment);
		}

		if (mesFragment == null) {
			mesFragment = new MesFragment();
			bt.add(R.id.containner, mesFragment, "mes");
			bt.hide(mesFragment);
		}
		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
			bt.add(R.id.containner, settingsFragment, "settings");
			bt.hide(settingsFragment);
		}
		bt.commitAllowingStateLoss();
	}

	public void showRemain(String remains) {
		// A View can have only one parent and addView throws IllegalStateException otherwise, so
		// the banner is detached first. If the current layout has no title_tv, the banner stays
		// detached and its text is not updated.
		ViewGroup parent = (ViewGroup) remain.getParent();
		if (parent != null) {
			parent.removeView(remain);
		}
		View titleView = findViewById(R.id.title_tv);
		if (titleView != null) {
			remain_mes.setText(remains);
			RelativeLayout titleParent = (RelativeLayout) titleView.getParent();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, R.id.title_tv);
			// Index getChildCount() appends the banner as the last child, so it is placed below
			// the title and drawn over the earlier children.
			titleParent.addView(remain, titleParent.getChildCount(), params);
		}
	}

	@Override
	protected void onStart() {
		notify = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		notify = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending poll so the handler stops re-arming it once the activity is gone.
		handler.removeMessages(GET_MES);
		super.onDestroy();
	}

	/**
	 * Adds the messages tab if it is missing, removes the current detail screen, hides the other
	 * tabs and then shows messages.
	 */
	public void showMes() {
		FragmentManager fm = getSupportFragmentManager();
		mesFragment = (MesFragment) fm.findFragmentByTag("mes");
		FragmentTransaction bt = fm.beginTransaction();
		if (mesFragment == null) {
			mesFragment = new MesFragment();
			bt.add(R.id.containner, mesFragment, "mes");
		}
		if (nowF != null) {
			bt.remove(nowF);
		}
		if (mainFragment != null) {
			bt.hide(mainFragment);
		}
		if (settingsFragment != null) {
			bt.hide(settingsFragment);
		}
		bt.show(mesFragment);
		bt.commit();
		// Runs the transaction now, so the tab is visible before nowM and the bottom bar are
		// switched to it.
		fm.executePendingTransactions();
		nowM = "mes";
		bottmBarFragment.showMes();
	}

	// 隐藏底部
	public void hideBottom() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(bottmBarFragment);
		ft.commit();
	}

	// 显示底部
	public void showBottom() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		// The custom animations apply only to showing the bar; hideBottom hides it without them.
		bt.setCustomAnimations(R.anim.bottom_in, R.anim.top_out);
		bt.show(bottmBarFragment);
		bt.commit();
	}

	public void showSetting() {
		FragmentManager fm = getSupportFragmentManager();
		settingsFragment = (SettingsFragment) fm.findFragmentByTag("settings");
		FragmentTransaction bt = fm.beginTransaction();
		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
			bt.add(R.id.containner, settingsFragment, "settings");
		}
		if (nowF != null) {
			bt.remove(nowF);
		}
		if (mainFragment != null) {
			bt.hide(mainFragment);
		}
		if (mesFragment != null) {
			bt.hide(mesFragment);
		}
		bt.show(settingsFragment);
		bt.commit();
		fm.executePendingTransactions();
		nowM = "settings";
		bottmBarFragment.showSettings();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 监听按键事件
		View.OnKeyListener keyListener = (View.OnKeyListener) getSupportFragmentManager()
				.findFragmentById(R.id.containner);
		if (keyListener.onKey(null, event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns the count the bottom bar reports and refreshes the message list if that tab is
	 * attached; onCompleted posts a notification only when the count is above zero.
	 */
	public int setNewMesNum() {
		int count = bottmBarFragment.setNewMesNum();
		mesFragment = (MesFragment) getSupportFragmentManager().findFragmentByTag(
				"mes");
		if (mesFragment != null) {
			mesFragment.refreshMes();
		}
		return count;
	}

	public void backToMain(int state) {
		// Removes the detail screen and re-shows the tab named by nowM. getFragments first makes
		// sure that tag exists, and the bottom bar is shown in its own transaction.
		getFragments();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		showBottom();
		if (nowF != null) {
			bt.remove(nowF);
		}
		Fragment f = fm.findFragmentByTag(nowM);
		bt.show(f);
		bt.commit();
		fm.executePendingTransactions();
	}

	/**
	 * Switches to the main tab: removes any detail screen, hides settings and messages, and tells
	 * the bottom bar.
	 */
	public void showMain() {
		getFragments();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		if (nowF != null) {
			bt.remove(nowF);
		}
		bt.show(mainFragment);
		bt.hide(settingsFragment);
		bt.hide(mesFragment);
		bt.commit();
		fm.executePendingTransactions();
		nowM = "main";
		bottmBarFragment.showMain();
	}

	/**
	 * Unlike the other detail screens, this one is executed at once before the bottom bar is told.
	 */
	public void newGoods() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (nowF != null) {
			ft.remove(nowF);
		}
		hideMain(ft);
		nowF = new NewGoodsFragment();
		ft.add(R.id.containner, nowF, "nowF");
		ft.commit();
		fm.executePendingTransactions();
		bottmBarFragment.newGoods();
	}

	/**
	 * Sends the user to the home screen instead of finishing, so the activity and its polling stay
	 * alive in the background.
	 */
	@Override
	public void onBackPressed() {
		Intent MyIntent = new Intent(Intent.ACTION_MAIN);
		MyIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(MyIntent);
	}

	public void ShowInfor(Goods goods) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Stored before GoodsFragment is added; getNowgood hands the same Goods back to whoever
		// asks.
		setNowgood(goods);
		if (nowF != null) {
			ft.remove(nowF);
		}
		hideMain(ft);
		nowF = new GoodsFragment();
		ft.add(R.id.containner, nowF, "nowF");
		ft.commit();
	}

	public void ShowOrder(Goods goods) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		setNowgood(goods);
		if (nowF != null) {
			ft.remove(nowF);
		}
		hideMain(ft);
		nowF = new GoodsOrderFragment();
		ft.add(R.id.containner, nowF, "nowF");
		ft.commit();
	}

	public void showAbout() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (nowF != null) {
			ft.remove(nowF);
		}
		hideMain(ft);
		nowF = new AboutFragment();
		ft.add(R.id.containner, nowF, "nowF");
		ft.commit();
	}

	/**
	 * Re-reads the three tabs by tag and hides whichever are present within the caller's
	 * transaction; the caller commits it.
	 */
	private void hideMain(FragmentTransaction ft) {
		FragmentManager fm = getSupportFragmentManager();
		mainFragment = (MainFragment) fm.findFragmentByTag("main");
		mesFragment = (MesFragment) fm.findFragmentByTag("mes");
		settingsFragment = (SettingsFragment) fm.findFragmentByTag("settings");

		if (mainFragment != null) {
			ft.hide(mainFragment);
		}

		if (mesFragment != null) {
			ft.hide(mesFragment);
		}
		if (settingsFragment != null) {
			ft.hide(settingsFragment);
		}
	}

	public void showFeedBace() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (nowF != null) {
			ft.remove(nowF);
		}
		hideMain(ft);
		nowF = new FeedBackFragment();
		ft.add(R.id.containner, nowF, "nowF");
		ft.commit();
	}

	public void showAccount() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (nowF != null) {
			ft.remove(nowF);
		}
		hideMain(ft);
		nowF = new AccountFragment();
		ft.add(R.id.containner, nowF, "nowF");
		ft.commit();
	}

	public Goods getNowgood() {
		return nowgood;
	}

	public void setNowgood(Goods nowgood) {
		this.nowgood = nowgood;
	}

	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient client,
			Object object) {
		return true;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, Object response,
			Object object) {
		// The three polled URLs are told apart by string equality with the fields built in
		// onCreate.
		if (request.getURI().toString().equals(sellerUrl)) {
			JSONObject json = (JSONObject) response;
			try {
				final int verified = json.getInt("verified");
				// Sharing fires only when verified turns into 3 from another value. For example, a
				// stored 2 and a server value of 3 shares once, and after that the stored value is
				// 3, so it does not fire again.
				if (verified == 3 && mApp.getCurrentUser().getVerified() != 3) {
					fenxiang();
				}
				mApp.getCurrentUser().setVerified(verified);
				// The bottom bar update goes through the HttpFragment's handler rather than being
				// called directly from this callback.
				getHttpFragment().getHandler().post(new Runnable() {
					@Override
					public void run() {
						settingIsOrNot(verified);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (request.getURI().toString().equals(mesUrl)) {
			// The mark-read requests below report to this do-nothing callback, so their responses
			// never re-enter this onCompleted.
			HttpCallback httpCallback = new HttpCallback() {

				@Override
				public boolean onTransport(long step, int size, Object object) {
					return true;
				}

				@Override
				public boolean onPreConnection(HttpUriRequest request,
						HttpClient client, Object object) {
					return true;
				}

				@Override
				public boolean onException(HttpUriRequest request, Exception e,
						Object object) {
					return true;
				}

				@Override
				public boolean onCompleted(HttpUriRequest request,
						Object response, Object object) {
					return true;
				}

			};
			JSONObject json = (JSONObject) response;
			try {
				JSONArray data = json.getJSONArray("data");
				ArrayList<Long> goods_Ids = new ArrayList<Long>();
				// Walks the array from last to first, so messages are appended to the user's lists
				// in the reverse of the server's order.
				for (int i = data.length() - 1; i >= 0; i--) {
					JSONObject mes = data.getJSONObject(i);
					int type = mes.getInt("message_type");
					long id = mes.getLong("id");
					long goods_id = mes.getLong("item_id");
					String content = mes.getString("content");
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date date = null;
					try {
						date = sdf.parse(mes.getString("send_at"));
					} catch (ParseException e1) {
						e1.printStackTrace();
						// a send time that can't be read stands as the time it arrived
						date = new Date();
					}

					// Type 1 becomes a system message with item id -1L, and type 2 becomes an item
					// message. Any other type is not stored but is still marked read below.
					switch (type) {
					case 1:
						Mes sysMes = new Mes(mApp, content, id, date.getTime(),
								-1L);
						mApp.getCurrentUser().getSysMesList().add(sysMes);
						break;
					case 2:
						Mes goodMes = new Mes(mApp, content, id, date.getTime(),
								goods_id);
						mApp.getCurrentUser().getMesList().add(goodMes);
						// Looks up and updates each item id at most once per response; with item
						// ids 42, 42 and 7, two lookups run. When the lookup finds no goods, the
						// message that triggered it is taken off the list.
						if (!goods_Ids.contains(goods_id)) {
							goods_Ids.add(goods_id);
							Goods goods = goodMes.findGoods(mApp.getCurrentUser());
							if (goods == null) {
								mApp.getCurrentUser().getMesList().remove(goodMes);
							} else {
								goods.update(this);
							}
						}
						break;
					default:
						break;
					}
					// 标记该消息为已读
					String url = "http://www.market.example:8000"
							+ String.format("/app/seller/%d/messages/%d",
									mApp.getCurrentUser().getId(), id);
					// Each message, whatever its type, is marked read at its own URL with mode 2
					// and the no-op callback.
					getHttpFragment().getHttpResource(
							url, null, httpCallback, null, 2);
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						int num = setNewMesNum();
						// Notification id 1 means each new notification replaces the last one.
						// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
						// refreshes its extras.
						if (num > 0) {
							NotificationCompat.Builder build = new NotificationCompat.Builder(
									MainActivity.this);
							build.setAutoCancel(true);
							build.setContentTitle("您有新的消息");
							build.setContentText("共" + num + "条消息未读");
							build.setSmallIcon(R.drawable.ic_launcher);
							if (notify) {
								build.setSound(
										Settings.System.DEFAULT_NOTIFICATION_URI,
										5);
							}
							Intent intent = new Intent(MainActivity.this,
									MainActivity.class);
							intent.putExtra("type", "mes");
							PendingIntent pIntent = PendingIntent.getActivity(
									mApp, 1, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							build.setContentIntent(pIntent);
							NotificationManager notify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							notify.notify(1, build.build());
						}
					}
				});
				// Only the message branch returns here; the other branches fall through to the
				// true at the end.
				return true;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else if (request.getURI().toString().equals(accountUrl)) {
			JSONObject json = (JSONObject) response;
			try {
				// The balance is always overwritten. Each bank field is copied only when the
				// server value is not the literal string "null" and the stored value is null or
				// blank, so a value already stored is kept.
				int money = json.getInt("xb_saving");
				String owner = json.getString("bank_name");
				String add = json.getString("bank_site");
				String num = json.getString("bank_account");
				mApp.getCurrentUser().setAccount(money);
				if (!owner.equals("null")) {
					if (mApp.getCurrentUser().getAccountOwer() == null
							|| mApp.getCurrentUser().getAccountOwer().trim()
									.equals("")) {
						mApp.getCurrentUser().setAccountOwer(owner);
					}
				}
				if (!add.equals("null")) {
					if (mApp.getCurrentUser().getAccountAdd() == null
							|| mApp.getCurrentUser().getAccountAdd().trim()
									.equals("")) {
						mApp.getCurrentUser().setAccountAdd(add);
					}
				}
				if (!num.equals("null")) {
					if (mApp.getCurrentUser().getAccountNum() == null
							|| mApp.getCurrentUser().getAccountNum().trim()
									.equals("")) {
						mApp.getCurrentUser().setAccountNum(num);
					}
				}
				mApp.getCurrentUser().save();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	// 分享
	private void fenxiang() {
		final OAuthV2_QQ oAuthV2_QQ = mApp.getCurrentUser().getoAuthV2_QQ();
		final OAuthV2_Sina oAuthV2_Sina = mApp.getCurrentUser().getoAuthV2_Sina();
		handler.post(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The picture posted with the text comes from the application's stored file.
				String filePath = mApp.getLoddingPic().getAbsolutePath();
				System.out.println(filePath);

				if (oAuthV2_QQ != null && oAuthV2_QQ.isSessionValid()) {
					TAPI tapi = new TAPI(oAuthV2_QQ);
					tapi.addPic(
							"json",
							"@示例 #非一般的明星商城 #今天正式成为示例大咖,我是 @"
									+ mApp.getCurrentUser().getName()
									+ " !示例明星店同步上线，在那里你可以买到我的的私人物品UP! http://www.market.example/sellers/"
									+ mApp.getCurrentUser().getId(),
							oAuthV2_QQ.getClientIP(), filePath,
							MainActivity.this);
				} else if (oAuthV2_Sina != null && oAuthV2_Sina.isSessionValid()) {
					StatusesAPI statusesAPI = new StatusesAPI(oAuthV2_Sina);
					statusesAPI.upload(
							"@示例 #非一般的明星商城 #今天正式成为示例大咖,我是 @"
									+ mApp.getCurrentUser().getName()
									+ " !示例明星店同步上线，在那里你可以买到我的的私人物品UP! http://www.market.example/sellers/"
									+ mApp.getCurrentUser().getId(),
							filePath, "0.0", "0.0", MainActivity.this);
				} else if (oAuthV2_QQ != null && !oAuthV2_QQ.isSessionValid()) {
					oAuthV2_QQ.authorize(MainActivity.this, MainActivity.this);
				} else if (oAuthV2_Sina != null && !oAuthV2_Sina.isSessionValid()) {
					oAuthV2_Sina.authorize(MainActivity.this, MainActivity.this);
				}
			}
		});
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e,
			Object object) {
		return true;
	}

	@Override
	public boolean onTransport(long step, int size, Object object) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Called from the banner's close button, it detaches the banner if it is attached.
		ViewGroup parent = (ViewGroup) remain.getParent();
		if (parent != null) {
			parent.removeView(remain);
		}
	}

	public void refreshStage() {
		// Runs the refresh on the handler's thread, the main one, because this method may be
		// called from elsewhere.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mainFragment != null) {
					mainFragment.refreshGrid();
				}
			}
		});
	}

	public void settingIsOrNot(int verified) {
		// Any value other than 1 passes true; for example, both 2 and 3 pass true and only 1
		// passes false.
		bottmBarFragment.setVerified(verified != 1);
	}

	/**
	 * Returns the headless fragment tagged "http". If it is missing it is re-added and executed at
	 * once, so the caller can issue requests straight away.
	 */
	private HttpFragment getHttpFragment() {
		FragmentManager fm = getSupportFragmentManager();
		HttpFragment httpFragment = (HttpFragment) fm
				.findFragmentByTag("http");
		if (httpFragment == null) {
			FragmentTransaction bt = fm.beginTransaction();
			httpFragment = new HttpFragment();
			bt.add(httpFragment, "http");
			bt.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		return httpFragment;
	}
	
	@Override
	protected void finalize() throws Throwable {
		System.out.println("Main is GC");
		super.finalize();
	}

	@Override
	public void onWeiboException(WeiboException exception) {
	}

	@Override
	public void onError(WeiboDialogError e) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(OAuthV2 oauth) {
		fenxiang();
	}

	@Override
	public void onAPIComplete(String result) {
	}

	@Override
	public void onAPIIOException(IOException exception) {
	}

	@Override
	public void onAPIError(WeiboException exception) {
	}
}
