/*
 * Tests the goods detail screen shown over the main tabs for a seller signed in with QQ or Sina:
 * what each goods state shows, editing and resubmitting a failed goods, deleting local and
 * uploaded goods, listing orders and shipping one, tracking a shipped order, and sharing to a
 * platform. Each test prepares server data first where needed, signs in, then drives views through
 * the fragment tagged nowF and waits for requests with waitFor. Results are checked both on screen
 * and in the server's data file.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.qq.InfoAPI;
import com.welnerel.common.oauthv2.dialog.WeiboException;
import com.welnerel.paimai.app.WebActivity;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.main.MainActivity;
import com.welnerel.paimai.newgoods.CameraFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DetailTest extends AppTest {
	/**
	 * Set by seller or by a test that signs in itself; the helpers below read it.
	 */
	private MainActivity main;

	private MainActivity seller() throws Exception {
		main = signedIn();
		final User user = app().getCurrentUser();
		// The first to-sell goods must have its pictures downloaded before detail screens are
		// opened.
		waitFor("the to-sell pictures", () -> user.getToSell().get(0).isDownloaded());
		return main;
	}

	/** A view of the screen shown over the main tabs. */
	private View v(int id) {
		// Needs a fragment tagged nowF to exist; with none open the lookup returns null and this
		// throws.
		return main.getSupportFragmentManager().findFragmentByTag("nowF").getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private void open(Goods goods) {
		main.ShowInfor(goods);
		shadowOf(main.getMainLooper()).idle();
	}

	private void positive() {
		// Clicks the confirm button of the most recent alert dialog and runs what it posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
	}

	@Test
	public void detailShowsWhatEachStateAllows() throws Exception {
		seller();
		User user = app().getCurrentUser();
		open(user.getSelling().get(0));
		assertEquals("库存：", text(R.id.goods_amount_name));
		assertEquals("2", text(R.id.goods_amount));
		// The selling goods has share buttons but no shelve button, and its check box is disabled.
		assertEquals(View.VISIBLE, v(R.id.qq_fen).getVisibility());
		assertEquals(View.GONE, v(R.id.hit_shelves).getVisibility());
		assertFalse(v(R.id.check).isEnabled());

		// under review: read-only
		open(user.getToSell().get(0));
		assertEquals(View.GONE, v(R.id.check).getVisibility());
		assertEquals(View.GONE, v(R.id.delete_goods).getVisibility());
		// A goods under review opens no editor when its fields are clicked.
		v(R.id.name).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void failedGoodsShowsWhyAndIsEditedAndResubmitted() throws Exception {
		// Server data is changed before sign-in so the goods and its review message are loaded as
		// the user is built.
		setServerData("item.1.status_code", "13");
		goodsMessage(1, "照片不清楚，请重拍", "2026-12-03 09:00:00");
		seller();
		final User user = app().getCurrentUser();
		// The list counts two goods messages once the new one is loaded.
		waitFor("the review message", () -> user.getMesList().size() == 2);
		final Goods goods = user.getToSell().get(0);
		open(goods);
		assertEquals("照片不清楚，请重拍", text(R.id.remain_mes));
		assertEquals(View.GONE, v(R.id.cancel_btn).getVisibility());
		// The editor's answer changes the goods object in memory at once.
		answer(main, v(R.id.name), new Intent().putExtra("result", "签名球衣（新）"));
		assertEquals("签名球衣（新）", goods.getName());
		((CheckBox) v(R.id.check)).setChecked(true);
		v(R.id.hit_shelves).performClick();
		positive();
		// The state reaching AUDITTING marks the request as answered; only then is the server data
		// read.
		waitFor("the resubmission", () -> goods.getState() == Goods.AUDITTING);
		assertEquals("签名球衣（新）", server("item.1.title"));
		assertTrue(server("item.1.pic1").startsWith("1_1_"));
		assertEquals("11", server("item.1.status_code"));
	}

	@Test
	public void editPicturesGoesToTheCameraStepAndBack() throws Exception {
		seller();
		open(app().getCurrentUser().getToSell().get(0));
		v(R.id.edit_pics).performClick();
		shadowOf(main.getMainLooper()).idle();
		Fragment detail = main.getSupportFragmentManager().findFragmentByTag("nowF");
		// Editing pictures swaps the camera step into the detail fragment's own container; cancel
		// brings the detail views back.
		assertTrue(detail.getChildFragmentManager().findFragmentById(R.id.containner) instanceof CameraFragment);
		v(R.id.cancle).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(v(R.id.hit_shelves) != null);
	}

	@Test
	public void deleteRemovesLocalGoodsAtOnceAndUploadedOnesOnTheServerFirst() throws Exception {
		seller();
		User user = app().getCurrentUser();
		open(user.getToSell().get(0));
		v(R.id.delete_goods).performClick();
		positive();
		// The uploaded goods must go on the server before the detail closes; its title key is then
		// absent, which server reads as empty.
		waitFor("the deletion", () -> main.getSupportFragmentManager().findFragmentByTag("nowF") == null);
		assertTrue(user.getToSell().isEmpty());
		assertEquals("", server("item.1.title"));

		// two goods never uploaded: deleting one leaves the other
		Goods other = new Goods(app());
		other.setName("旧唱片");
		other.setState(Goods.UNUPLOAD);
		other.getPics().add(jpeg(40, 40));
		// Only this one is saved to the database; local stays in memory, so the reload below can
		// show whether deleting local touched stored goods.
		other.save();
		Goods local = new Goods(app());
		local.setName("草稿");
		local.setState(Goods.UNUPLOAD);
		user.getToSell().add(other);
		user.getToSell().add(local);
		open(local);
		v(R.id.delete_goods).performClick();
		positive();
		// A goods never uploaded is removed at once, with no server request to wait for.
		assertEquals(1, user.getToSell().size());
		assertSame(other, user.getToSell().get(0));
		// Building a User reloads from the database and also makes it the application's current
		// user.
		List<Goods> stored = new User(app(), 1).getToSell();
		assertEquals(1, stored.size());
		assertEquals("旧唱片", stored.get(0).getName());
	}

	private ListView orders(Goods goods) {
		// Called on every waitFor turn, so the order screen is opened again until its adapter has
		// a row.
		main.ShowOrder(goods);
		shadowOf(main.getMainLooper()).idle();
		return (ListView) v(R.id.listview);
	}

	@Test
	public void soldGoodsShowsItsOrdersAndShipsOne() throws Exception {
		seller();
		User user = app().getCurrentUser();
		// Index 1 depends on load order, rows coming in goods id order.
		Goods guitar = user.getSellOut().get(1);
		waitFor("the orders", () -> orders(guitar).getAdapter().getCount() == 1);
		ListView list = (ListView) v(R.id.listview);
		assertEquals("旧吉他    ￥800", text(R.id.goods_name));
		assertEquals("售出1件", text(R.id.mes_num));
		assertEquals("订单号：XB20261201001", rowText(list, 0, R.id.order_alias));
		assertEquals("合计：￥800", rowText(list, 0, R.id.order_money));
		assertEquals("待发货", rowText(list, 0, R.id.state_text));

		list.performItemClick(null, 0, 0);
		shadowOf(main.getMainLooper()).idle();
		assertEquals("李四", text(R.id.name_of_buyyer));
		assertEquals("13900000002", text(R.id.phone_of_buyyer));
		v(R.id.send_btn).performClick();
		// With no express number the send press must write nothing; the short real pause gives any
		// request time to arrive.
		Thread.sleep(300);
		assertEquals("", server("order.1.express_no"));
		((EditText) v(R.id.mail_num_right)).setText("SF2002");
		((CheckBox) v(R.id.mail_sf_or_not)).setChecked(true);
		v(R.id.send_btn).performClick();
		// Shipping ends back on the order list, and a message about the shipment is appended to
		// the goods messages.
		waitFor("the order list again", () -> v(R.id.listview) != null && v(R.id.listview).isShown());
		assertEquals("SF2002", server("order.1.express_no"));
		assertEquals("2", server("order.1.express_type"));
		assertTrue(user.getMesList().get(user.getMesList().size() - 1).getMes().contains("已完成发货"));
		// its message opens the orders of the goods
		main.showMes();
		ListView messages = (ListView) main.findViewById(R.id.containner_mes).findViewById(R.id.listview);
		// The click passes the goods' server id as the row id.
		messages.performItemClick(null, 0, guitar.getServer_id());
		shadowOf(main.getMainLooper()).idle();
		main.findViewById(R.id.containner_mes).findViewById(R.id.image).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals("订单号：XB20261201001", rowText((ListView) v(R.id.listview), 0, R.id.order_alias));

		v(R.id.back_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
		// Back closes the detail and shows the message tab again.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("nowF"));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("mes").isVisible());
	}

	@Test
	public void shippedOrderShowsTrackingByDayAndOpensTheTrackingPage() throws Exception {
		// Order amount changed before sign-in, so the total reflects two pieces.
		setServerData("order.2.amount", "2");
		seller();
		Goods costume = app().getCurrentUser().getSellOut().get(0);
		waitFor("the orders", () -> orders(costume).getAdapter().getCount() == 1);
		assertEquals("合计：￥400", rowText((ListView) v(R.id.listview), 0, R.id.order_money));
		assertEquals("已发货", rowText((ListView) v(R.id.listview), 0, R.id.state_text));
		((ListView) v(R.id.listview)).performItemClick(null, 0, 0);
		// Tracking lines are grouped by day: a day header then its messages, giving four children
		// for these two days.
		waitFor("the tracking lines", () -> ((ViewGroup) v(R.id.mail_containner)).getChildCount() == 4);
		assertEquals("顺丰  SF1001", text(R.id.mail_type));
		ViewGroup lines = (ViewGroup) v(R.id.mail_containner);
		assertEquals("2026-12-02", ((TextView) lines.getChildAt(0).findViewById(R.id.mail_day)).getText().toString());
		assertEquals("卖家已发货，快件已揽收", ((TextView) lines.getChildAt(1).findViewById(R.id.mail_mes)).getText().toString());
		assertEquals("2026-12-03", ((TextView) lines.getChildAt(2).findViewById(R.id.mail_day)).getText().toString());

		v(R.id.trans_mes).performClick();
		// The tracking button starts WebActivity, which follow builds so the test can read the
		// page it loaded.
		WebActivity web = follow(main);
		assertEquals("http://m.kuaidi100.com/index_all.html?type=shunfeng&postid=SF1001",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void sellingGoodsIsSharedAfterSigningInAgainWhenTheSessionExpired() throws Exception {
		seller();
		User user = app().getCurrentUser();
		// An expiry of 0 makes the stored session invalid, so sharing must sign in again first.
		user.getoAuthV2_QQ().setExpiresIn("0");
		open(user.getSelling().get(0));
		v(R.id.qq_fen).performClick();
		// the authorize dialog comes first
		LoginTest.browse(ShadowDialog.getLatestDialog());
		shadowOf(main.getMainLooper()).idle();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("#张明星宝店#这是我的【演出服】给喜欢的你http://www.shop.example:8000/items/2",
				((EditText) share.findViewById(R.id.edit)).getText().toString());
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the share", () -> "成功分享到微薄".equals(text(R.id.remain_mes)));
		assertTrue(server("post.1.text").startsWith("#张明星宝店#"));
		// The fresh sign-in replaced the expired session on the same user.
		assertTrue(user.getoAuthV2_QQ().isSessionValid());
	}

	@Test
	public void sinaSellerSharesThroughStatuses() throws Exception {
		main = follow(LoginTest.platformSignIn(R.id.sina_login));
		User user = app().getCurrentUser();
		// After verified is set to 2 the test waits for a first post carrying a picture, on sina;
		// the goods share later becomes post 2.
		user.setVerified(2);
		waitFor("the splash picture shared on verification", () -> !server("post.1.pic").isEmpty());
		assertEquals("sina", server("post.1.platform"));
		open(user.getSelling().get(0));
		v(R.id.sina_fen).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the share", () -> "成功分享到微薄".equals(text(R.id.remain_mes)));
		assertTrue(server("post.2.text").contains("演出服"));
	}

	@Test
	public void platformApisAnswerThroughTheListener() throws Exception {
		seller();
		final List<Object> answers = new ArrayList<Object>();
		RequestListener listener = new RequestListener() {
			public void onAPIComplete(String response) {
				answers.add(response);
			}

			public void onAPIIOException(IOException e) {
				answers.add(e);
			}

			public void onAPIError(WeiboException e) {
				answers.add(e);
			}
		};
		// The first call, with the signed-in token, answers through onAPIComplete; after the token
		// is replaced the same call fails through onAPIError with status 401.
		new InfoAPI(app().getCurrentUser().getoAuthV2_QQ()).update("json", "1", "0", listener);
		waitFor("the answer", () -> answers.size() == 1);
		assertTrue(answers.get(0).toString().contains("\"ret\":0"));
		app().getCurrentUser().getoAuthV2_QQ().setAccessToken("forged");
		new InfoAPI(app().getCurrentUser().getoAuthV2_QQ()).update("json", "1", "0", listener);
		waitFor("the refusal", () -> answers.size() == 2);
		assertEquals(401, ((WeiboException) answers.get(1)).getStatusCode());
	}
}
