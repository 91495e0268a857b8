/*
 * Covers the main screen a signed-in seller sees. It has three goods grids behind tabs, and a
 * bottom bar that swaps the fragments tagged "main", "mes" and "settings". It also shows a
 * one-time mask and downloads goods pictures, and it reacts to polled messages, verification and
 * goods review. shown, grid and cellText read state through the fragment manager and the adapters,
 * so hidden tabs can be inspected too. Values set with setServerData and read back with server()
 * let tests check both what the app receives and what it sends back.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.login.LoginActivity;
import com.welnerel.paimai.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;


public class MainTest extends AppTest {

	/**
	 * A fragment that is added but hidden does not count, because isVisible is false.
	 */
	private static boolean shown(MainActivity main, String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isVisible();
	}

	/**
	 * Grid indexes follow the child order of containner_main: 0 is sold, 1 is selling, 2 is to
	 * sell.
	 */
	private static GridView grid(MainActivity main, int index) {
		ViewGroup stages = (ViewGroup) main.findViewById(R.id.containner_main);
		return (GridView) stages.getChildAt(index).findViewById(R.id.goods_grid);
	}

	private static String cellText(GridView grid, int position, int id) {
		// A null convertView makes the adapter build a fresh cell, so reading does not depend on
		// which children are laid out.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void verifiedSellerSeesTabsOfGoodsAndTheBottomBar() throws Exception {
		MainActivity main = signedIn();
		assertTrue(shown(main, "main"));
		// the stages are added last first: sold, selling, to sell
		GridView toSell = grid(main, 2);
		assertEquals(2, toSell.getAdapter().getCount());
		// Position 0 of the to-sell grid holds no goods. The one goods sits at position 1, so the
		// count is 2.
		assertNull(toSell.getAdapter().getItem(0));
		assertEquals("签名球衣", cellText(toSell, 1, R.id.name));
		assertEquals("300", cellText(toSell, 1, R.id.price));
		assertEquals("审核中", cellText(toSell, 1, R.id.state_t));
		main.findViewById(R.id.selling).performClick();
		assertTrue(grid(main, 1).isShown());
		// Selling cells show the number left, and sold cells show the number sold.
		assertEquals("剩余2件", cellText(grid(main, 1), 0, R.id.state_t));
		main.findViewById(R.id.sell_out).performClick();
		GridView sold = grid(main, 0);
		assertTrue(sold.isShown());
		assertEquals("售出1件", cellText(sold, 0, R.id.state_t));
		assertEquals(View.VISIBLE, main.findViewById(R.id.xbao_account).getVisibility());

		main.findViewById(R.id.messages_bottom_bar).performClick();
		assertTrue(shown(main, "mes"));
		main.findViewById(R.id.settings_bottom_bar).performClick();
		assertTrue(shown(main, "settings"));
		assertFalse(shown(main, "main"));
		main.findViewById(R.id.main_bottom_bar).performClick();
		assertTrue(shown(main, "main"));

		// Back on main sends the user to the home screen rather than finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void unverifiedSellerStartsOnSettingsWithTheMark() throws Exception {
		// An unverified account opens on settings, with the verify mark shown.
		LoginActivity login = LoginTest.signIn("newbie", "654321");
		MainActivity main = follow(login);
		assertTrue(shown(main, "settings"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.verify).getVisibility());
	}

	@Test
	public void firstRunMaskShowsOncePerVersionAndGoesOnATap() throws Exception {
		MainActivity main = signedIn();
		FrameLayout content = (FrameLayout) main.findViewById(android.R.id.content);
		// The mask is added as the last child of the content frame, and a tap removes it.
		View mask = content.getChildAt(content.getChildCount() - 1);
		assertTrue(mask instanceof ImageView);
		mask.performClick();
		assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);

		// A second MainActivity does not add the mask again.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		content = (FrameLayout) again.findViewById(android.R.id.content);
		assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
	}

	/**
	 * Returns 0 when the cell has no drawable or no bitmap yet, so waits can poll it before
	 * decoding ends.
	 */
	private static int thumbnailWidth(View cell) {
		Drawable image = ((ImageView) cell.findViewById(R.id.image)).getDrawable();
		Bitmap bitmap = image == null ? null : ((BitmapDrawable) image).getBitmap();
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Test
	public void goodsPicturesAreDownloadedShownAndKeptAfterARestart() throws Exception {
		// the first picture can't be had for a while: the download ends without it, and starts again
		File picture = new File(DATA.getParentFile(), "files/item2.png");
		File away = new File(DATA.getParentFile(), "files/away.png");
		// The picture is moved away for the first download and always restored in finally, so
		// later requests and tests find it.
		picture.renameTo(away);
		MainActivity main;
		User user;
		final Goods goods;
		try {
			main = signedIn();
			user = app().getCurrentUser();
			goods = user.getSelling().get(0);
			goods.download(new Handler(main.getMainLooper()));
			// The picture comes back only after these requests end, so this download misses it and
			// the goods stays not downloaded.
			requestsDone();
		} finally {
			away.renameTo(picture);
		}
		assertFalse(goods.isDownloaded());
		// Opening the selling tab starts the download again, and this time it gets both pictures.
		main.findViewById(R.id.selling).performClick();
		waitFor("the pictures", goods::isDownloaded);
		assertEquals(2, goods.getPics().size());
		assertTrue(goods.getPics().get(0).length() > 0);
		GridView selling = grid(main, 1);
		waitFor("the thumbnail", () -> ((ImageView) selling.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);

		// A User rebuilt with id 1 reads back the downloaded flag and the picture list from
		// storage.
		User restarted = new User(app(), 1);
		Goods stored = restarted.getSelling().get(0);
		assertTrue(stored.isDownloaded());
		assertEquals(goods.getPics(), stored.getPics());
		assertEquals(2, restarted.getSellOut().size());

		// a cell reused for another goods while its thumbnail is decoded keeps the other's
		List<Goods> shown = user.getSelling();
		Goods added = new Goods(app());
		added.getPics().add(jpeg(40, 40));
		shown.add(added);
		View cell = selling.getChildAt(0);
		// The cell is bound to the added goods and straight back to goods 0. After the decodes
		// settle it must show goods 0's 400-wide thumbnail, not the 40-wide one.
		selling.getAdapter().getView(1, cell, selling);
		selling.getAdapter().getView(0, cell, selling);
		Thread.sleep(500);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(400, thumbnailWidth(cell));
		// each goods keeps its thumbnail when the list changes
		shown.remove(added);
		shown.add(0, added);
		// Moving the added goods to the front and refreshing must give cell 0 the 40-wide picture
		// and cell 1 the 400-wide one.
		main.refreshStage();
		waitFor("the moved thumbnails", () -> thumbnailWidth(selling.getChildAt(0)) == 40
				&& thumbnailWidth(selling.getChildAt(1)) == 400);
	}

	@Test
	public void pollingTurnsUnreadMessagesIntoMesMarksThemReadAndNotifies() throws Exception {
		setServerData("seller.1.bank_name", "张明");
		// a send time that can't be read
		goodsMessage(2, "有人出价", "");
		// The message with an unreadable send time is still listed: two goods messages for goods 2
		// arrive beside the one system message.
		MainActivity main = signedIn();
		final User user = app().getCurrentUser();
		waitFor("the messages", () -> user.getSysMesList().size() == 1 && user.getMesList().size() == 2);
		assertEquals("欢迎入驻星宝", user.getSysMesList().get(0).getMes());
		assertEquals(2, user.getMesList().get(0).getGoodsId());
		assertEquals(2, user.getMesList().get(1).getGoodsId());
		waitFor("the balance", () -> user.getAccount() == 500);
		assertEquals("张明", user.getAccountOwer());
		assertNull(user.getAccountNum());
		// Every fetched message is marked read on the server, yet the badge still counts all 3,
		// one system and two goods.
		waitFor("marked read", () -> server("message.1.read").equals("true") && server("message.2.read").equals("true")
				&& server("message.3.read").equals("true"));
		assertEquals("3", ((TextView) main.findViewById(R.id.num_of_messages)).getText().toString());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("您有新的消息", shadowOf(notification).getContentTitle().toString());

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// onNewIntent is protected, so it is called by reflection with the notification's saved
		// intent. It opens the "mes" fragment.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, tap));
		shadowOf(main.getMainLooper()).idle();
		assertTrue(shown(main, "mes"));
	}

	@Test
	public void firstVerificationSharesTheSplashPicture() throws Exception {
		MainActivity main = signedIn();
		// Dropping the local state to 2 lets polling bring back 3 from the server. That counts as
		// a first verification, hides the mark and posts the splash picture to "qq".
		app().getCurrentUser().setVerified(2);
		waitFor("the seller's verification", () -> app().getCurrentUser().getVerified() == 3);
		assertEquals(View.GONE, main.findViewById(R.id.verify).getVisibility());
		waitFor("the shared picture", () -> !server("post.1.pic").isEmpty());
		assertEquals("qq", server("post.1.platform"));
	}

	@Test
	public void goodsMessageRefreshesTheGoodsIntoSellingAndSharesIt() throws Exception {
		MainActivity main = signedIn();
		final User user = app().getCurrentUser();
		final Goods goods = user.getToSell().get(0);
		waitFor("the pictures", goods::isDownloaded);
		// the goods passes review and a message tells of it
		setServerData("item.1.status_code", "21");
		goodsMessage(1, "审核通过，已上架", "2026-12-03 09:00:00");
		main.getMes();
		waitFor("the goods on sale", () -> goods.getState() == Goods.SELLING);
		assertTrue(user.getSelling().contains(goods));
		assertFalse(user.getToSell().contains(goods));
		// The count falls to 1, leaving the position that holds no goods.
		waitFor("the to-sell grid without it", () -> grid(main, 2).getCount() == 1);
		waitFor("the share", () -> server("post.1.text").contains("签名球衣"));
		assertFalse(server("post.1.pic").isEmpty());
	}
}
