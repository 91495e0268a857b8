/*
 * Tests the settings tab and the screens it leads to (profile, photo, logout, about and feedback,
 * and the account with its withdrawals), plus the scroll lock under a pressed button. Each test
 * signs in, opens a screen, answers its field activities with answer() and compares what is shown
 * with what server() reads back. A 300 ms sleep before checking that a server value is still empty
 * gives a send that must not happen time to show up.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.login.LoginActivity;
import com.welnerel.paimai.main.AboutFragment;
import com.welnerel.paimai.main.FeedBackFragment;
import com.welnerel.paimai.main.LoddingActivity;
import com.welnerel.paimai.main.MainActivity;
import com.welnerel.paimai.views.MyScroll;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class SettingsTest extends AppTest {
	private MainActivity main;

	/** A view of the screen shown over the tabs, or of the settings tab. */
	private View v(int id) {
		// A screen shown over the tabs is tagged "nowF"; when there is none, views come from the
		// fragment tagged "settings".
		String tag = main.getSupportFragmentManager().findFragmentByTag("nowF") != null ? "nowF" : "settings";
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	/**
	 * The message of the latest alert dialog Robolectric recorded.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void settingsShowTheProfileBindingAndShareSwitch() throws Exception {
		main = signedIn();
		main.showSetting();
		assertEquals("张明", text(R.id.real_name));
		assertEquals("star", text(R.id.setting_name));
		assertEquals("共4件物品", text(R.id.num_of_goods));
		assertEquals("已绑定腾讯微博", text(R.id.binded));
		assertEquals(View.GONE, v(R.id.infor_remain).getVisibility());
		// Unticking the switch must be stored: a fresh User for id 1 reads it back as false.
		CheckBox share = (CheckBox) v(R.id.binded_switcher);
		assertTrue(share.isChecked());
		share.setChecked(false);
		assertFalse(new User(app(), 1).isShareInWeibo());
	}

	@Test
	public void profileIsSentOnceNamePhoneAndIntroAreAllFilled() throws Exception {
		main = follow(LoginTest.signIn("newbie", "654321"));
		// A new account shows the infor_remain notice and hides the binding row.
		assertEquals(View.VISIBLE, v(R.id.infor_remain).getVisibility());
		assertEquals(View.GONE, ((View) v(R.id.binded).getParent()).getVisibility());
		answer(main, (View) v(R.id.real_name).getParent(), new Intent().putExtra("result", "李雷"));
		answer(main, (View) v(R.id.phone).getParent(), new Intent().putExtra("result", "13700000000"));
		// With only name and phone filled, nothing has been sent, though the local user already
		// has the name.
		Thread.sleep(300);
		assertEquals("", server("seller.2.name"));
		assertEquals("李雷", new User(app(), 2).getName());

		// The intro's newline is shown and sent as a space. Once all three fields are filled, the
		// profile reaches the server with verified set to "2", the unverified message shows, and
		// the verify view is hidden.
		answer(main, (View) v(R.id.person_infor).getParent(), new Intent().putExtra("result", "歌手\n演员"));
		assertEquals("歌手 演员", text(R.id.person_infor));
		waitFor("the profile on the server", () -> server("seller.2.intro").equals("歌手 演员"));
		assertEquals("2", server("seller.2.verified"));
		assertEquals("您的帐号尚未审核通过。", text(R.id.remain_mes));
		assertEquals(View.GONE, main.findViewById(R.id.verify).getVisibility());
		// x closes the notice.
		v(R.id.x).performClick();
		assertEquals(View.GONE, v(R.id.infor_remain).getVisibility());
	}

	@Test
	public void pickedPhotoIsCroppedSavedAndShown() throws Exception {
		main = signedIn();
		main.showSetting();
		File file = jpeg(900, 600);
		File before = app().getCurrentUser().getPhoto();
		// A 900 by 600 pick must be saved as a new photo file of 180 by 180.
		answer(main, v(R.id.change_photo), new Intent().setData(Uri.fromFile(file)));
		File photo = app().getCurrentUser().getPhoto();
		assertFalse(photo.equals(before));
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(180, saved.getWidth());
		assertEquals(180, saved.getHeight());
	}

	@Test
	public void logoutForgetsTheUserAndTheNextLaunchAsksToSignIn() throws Exception {
		main = signedIn();
		main.showSetting();
		// Confirming logout leads to LoginActivity and sets the current user id to -1. A fresh
		// launch of LoddingActivity then also leads to login, so the user was not kept.
		v(R.id.logout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出登录", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(follow(main) instanceof LoginActivity);
		assertEquals(-1, app().getCurrentUser().getId());
		assertTrue(follow(Robolectric.setupActivity(LoddingActivity.class)) instanceof LoginActivity);
	}

	@Test
	public void aboutOpensOneSectionAtATimeCallsAndLeadsToFeedback() throws Exception {
		main = signedIn();
		main.showSetting();
		v(R.id.about_xbao).performClick();
		shadowOf(main.getMainLooper()).idle();
		// The about sections open one at a time: opening xbao_rules collapses step_in_xbao to
		// height 0.
		v(R.id.step_in_xbao).performClick();
		assertTrue(v(R.id.step_in_xbao_content).getLayoutParams().height != 0);
		v(R.id.xbao_rules).performClick();
		assertEquals(0, v(R.id.step_in_xbao_content).getLayoutParams().height);
		assertTrue(v(R.id.xbao_rules_content).getLayoutParams().height != 0);
		v(R.id.del_phone).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://4001234567", call.getDataString());

		v(R.id.feedback).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("nowF") instanceof FeedBackFragment);
		// Empty feedback is refused with a message and not sent. Once filled, it reaches the
		// server as advice 1 and the flow returns to about, whose back button leads to settings.
		v(R.id.send_btn).performClick();
		assertEquals("请不要发送没有内容的意见", text(R.id.remain_mes));
		Thread.sleep(300);
		assertEquals("", server("advice.1.comment"));
		((EditText) v(R.id.feedback_content)).setText("希望增加拍卖功能");
		v(R.id.send_btn).performClick();
		waitFor("back to about", () -> main.getSupportFragmentManager().findFragmentByTag("nowF") instanceof AboutFragment);
		assertEquals("希望增加拍卖功能", server("advice.1.comment"));
		v(R.id.back_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("settings").isVisible());
	}

	@Test
	public void accountShowsRecordsTakesBankFieldsAndWithdrawsWithinTheBalance() throws Exception {
		// One withdrawal record for seller 1 is stored before sign-in, so the list holds one row
		// and the next record is numbered 2.
		setServerData("withdraw.1.seller", "1");
		setServerData("withdraw.1.date", "2026-11-30");
		setServerData("withdraw.1.record", "提现100元");
		main = signedIn();
		waitFor("the balance", () -> app().getCurrentUser().getAccount() == 500);
		main.findViewById(R.id.sell_out).performClick();
		main.findViewById(R.id.xbao_account).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals("500", text(R.id.xbao_money));
		assertEquals("例：张三", text(R.id.name_of_account));
		final ListView records = (ListView) v(R.id.listview);
		waitFor("the records", () -> records.getAdapter().getCount() == 1);
		// a short list is spread over the list's height
		waitFor("the records laid out", () -> records.getChildCount() == 1);
		// With a single row, the divider fills the rest of the list: divider height = list height
		// minus row height.
		assertEquals(records.getHeight() - records.getChildAt(0).getHeight(), records.getDividerHeight());

		// The bank fields are sent only once all three are filled; after the name and bank, the
		// server's bank_name is still empty.
		answer(main, v(R.id.account_name), new Intent().putExtra("result", "张明"));
		answer(main, v(R.id.account_ad), new Intent().putExtra("result", "交通银行北京东三环支行"));
		Thread.sleep(300);
		assertEquals("", server("seller.1.bank_name"));
		answer(main, v(R.id.account_num), new Intent().putExtra("result", "6222000011112222"));
		waitFor("the bank fields", () -> server("seller.1.bank_account").equals("6222000011112222"));
		assertEquals("张明", server("seller.1.bank_name"));

		v(R.id.get_money).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText money = (EditText) dialog.findViewById(R.id.money);
		// 0 leaves the dialog open. 600 is more than the balance of 500 and fails. 100 succeeds
		// and leaves 400 both on the server and on screen.
		money.setText("0");
		dialog.findViewById(R.id.positive).performClick();
		assertTrue(dialog.isShowing());
		money.setText("600");
		dialog.findViewById(R.id.positive).performClick();
		assertTrue(alert().startsWith("提现失败"));
		money.setText("100");
		dialog.findViewById(R.id.positive).performClick();
		waitFor("the withdrawal", () -> alert().contains("3个工作日"));
		assertEquals("400", server("seller.1.xb_saving"));
		assertEquals("400", text(R.id.xbao_money));
		assertEquals("提现100元", server("withdraw.2.record"));

		// the shop holds less than the balance shown, and refuses
		setServerData("seller.1.xb_saving", "50");
		// The server balance is now 50 while 400 is shown; a request for 100 is refused and the
		// shown balance stays at 400.
		v(R.id.get_money).performClick();
		money.setText("100");
		dialog.findViewById(R.id.positive).performClick();
		waitFor("the refusal", () -> alert().equals("提现失败"));
		assertEquals("400", text(R.id.xbao_money));

		// the seller leaves the account before the answer comes
		final AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal dialog was kept so the wait can tell the new answer apart from it and from
		// the input dialog. The 20 is taken from 50, leaving 30, even though the account screen
		// was left before the answer came.
		v(R.id.get_money).performClick();
		money.setText("20");
		dialog.findViewById(R.id.positive).performClick();
		v(R.id.back_btn).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != refusal
				&& ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertTrue(alert().contains("3个工作日"));
		assertEquals("30", server("seller.1.xb_saving"));

		// the device loses its connection
		((android.net.http.AndroidHttpClient) ReflectionHelpers.getField(app(), "httpClient")).close();
		// With the app's HTTP client closed, the next withdrawal fails with the network message
		// and the server balance stays at 30.
		main.showAccount();
		shadowOf(main.getMainLooper()).idle();
		v(R.id.get_money).performClick();
		final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) again.findViewById(R.id.money)).setText("10");
		again.findViewById(R.id.positive).performClick();
		waitFor("the failure", () -> alert().equals("网络发生异常"));
		assertEquals("30", server("seller.1.xb_saving"));
	}

	@Test
	public void pressOnAButtonHoldsTheScrollUntilRelease() throws Exception {
		main = signedIn();
		main.showSetting();
		View logout = v(R.id.logout);
		MyScroll scroll = (MyScroll) main.getSupportFragmentManager().findFragmentByTag("settings").getView();
		long now = SystemClock.uptimeMillis();
		// A press on logout sets MyScroll's scrollable to false, so the scroll does not handle a
		// move; release sets it back to true.
		logout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(ReflectionHelpers.<Boolean>getField(scroll, "scrollable"));
		assertFalse(scroll.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 50, 0)));
		logout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(ReflectionHelpers.<Boolean>getField(scroll, "scrollable"));
	}
}
