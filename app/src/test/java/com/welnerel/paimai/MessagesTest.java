/*
 * Tests the messages tab, the goods database upgrade and the download cache. Messages are shown
 * one row per goods after a system row. Opening a row lists its messages and marks them read both
 * in memory and in storage. A message about a goods the user lacks makes the app fetch that goods.
 * The upgrade test builds a version-1 goods table by hand and compares it with a fresh database.
 * The download test collects HttpCallback answers to show that a fetched file is reused once its
 * source is gone, and that a missing source gives an exception.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.paimai.app.GoodsDatabaseHelper;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.main.GoodsFragment;
import com.welnerel.paimai.main.MainActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessagesTest extends AppTest {

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.containner_mes).findViewById(R.id.listview);
	}

	@Test
	public void messagesListOneRowPerGoodsAndOpenTheirDetail() throws Exception {
		// Adds a second message for goods 2, so its row must show the newer one and its detail
		// must count two.
		goodsMessage(2, "您的演出服有人出价", "2026-12-02 12:00:00");
		final MainActivity main = signedIn();
		final User user = app().getCurrentUser();
		waitFor("the messages", () -> user.getMesList().size() == 2);
		main.showMes();
		ListView list = list(main);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("系统消息", rowText(list, 0, R.id.goods_name));
		assertEquals("1", rowText(list, 0, R.id.mes_num));
		assertEquals("演出服", rowText(list, 1, R.id.goods_name));
		// the newer of the goods' two messages
		assertEquals("您的演出服有人出价", rowText(list, 1, R.id.goods_mes));

		// The row is clicked with its adapter id. The detail marks the first message read, and the
		// badge drops from 2 to 1.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		shadowOf(main.getMainLooper()).idle();
		assertEquals("共2条消息", ((TextView) main.findViewById(R.id.containner_mes)
				.findViewById(R.id.mes_num)).getText().toString());
		assertFalse(user.getMesList().get(0).isNew_mes());
		assertEquals("1", ((TextView) main.findViewById(R.id.num_of_messages)).getText().toString());
		// Reloading the user shows that the read flag was stored.
		assertFalse(new User(app(), 1).getMesList().get(0).isNew_mes());

		main.findViewById(R.id.back_btn).performClick();
		assertTrue(list(main).isShown());
		// Item id 2 is the goods' id. The picture in the detail then opens a GoodsFragment tagged
		// "nowF" for that goods.
		list(main).performItemClick(null, 1, 2);
		shadowOf(main.getMainLooper()).idle();
		main.findViewById(R.id.containner_mes).findViewById(R.id.image).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("nowF") instanceof GoodsFragment);
		assertEquals("演出服", main.getNowgood().getName());
	}

	@Test
	public void messageAboutAnUnstoredGoodsFetchesIt() throws Exception {
		// Goods 4 exists only on the server, owned by seller 1 and on sale. Showing the messages
		// makes the app fetch it into selling, taking that list from 1 to 2.
		setServerData("item.4.seller", "1");
		setServerData("item.4.title", "老唱片");
		setServerData("item.4.price", "50");
		setServerData("item.4.status_code", "21");
		MainActivity main = signedIn();
		final User user = app().getCurrentUser();
		app().getCurrentUser().getMesList().add(new Mes(app(), "已上架", 9, System.currentTimeMillis(), 4));
		// and one about a goods that the shop no longer has
		app().getCurrentUser().getMesList().add(new Mes(app(), "已下架", 11, System.currentTimeMillis(), 99));
		main.showMes();
		waitFor("the fetched goods", () -> user.getSelling().size() == 2);
		// findGoods looks up goods 4 in the user's lists, so it finds the fetched one.
		assertEquals("老唱片", new Mes(app(), "", 10, 0, 4).findGoods(user).getName());

		ListView list = list(main);
		int fetched = -1, missing = -1;
		// Rows are found by item id, as their order is not asserted.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			fetched = list.getAdapter().getItemId(i) == 4 ? i : fetched;
			missing = list.getAdapter().getItemId(i) == 99 ? i : missing;
		}
		// its row, bound on a reused row of another goods, shows none of that goods
		View row = list.getAdapter().getView(fetched, null, list);
		list.getAdapter().getView(missing, row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.goods_name)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.goods_mes)).getText().toString());
		// Goods 99 has no row text, yet its detail still opens as the last child of the messages
		// container, with its one message.
		list.performItemClick(null, missing, 99);
		shadowOf(main.getMainLooper()).idle();
		ViewGroup messages = (ViewGroup) main.findViewById(R.id.containner_mes);
		View detail = messages.getChildAt(messages.getChildCount() - 1);
		assertEquals("共1条消息", ((TextView) detail.findViewById(R.id.mes_num)).getText().toString());
	}

	@Test
	public void upgradeFromVersion1GivesTheSchemaOfVersion2() throws Exception {
		// The helper creates this database at the current schema, which gives the version-2
		// columns to compare against.
		SQLiteDatabase fresh = new GoodsDatabaseHelper(app()).getReadableDatabase();
		File v1File = app().getDatabasePath("v1.db");
		v1File.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(v1File, null);
		v1.execSQL("CREATE TABLE goods(_id INTEGER PRIMARY KEY AUTOINCREMENT,server_id INTEGER,name TEXT,"
				+ "infor TEXT,voice_infor TEXT,text_infor TEXT,goods_type INTEGER,pics TEXT,price INTEGER,"
				+ "voice_duration INTEGER,state INTEGER,downloaded INTEGER,u_id INTEGER,b_ad TEXT,"
				+ "b_name TEXT,b_phone TEXT,mail_id INTEGER,web_url TEXT)");
		v1.setVersion(1);
		// onUpgrade is called directly on the hand-built database, so only the migration steps
		// from 1 to 2 shape it.
		new GoodsDatabaseHelper(app()).onUpgrade(v1, 1, 2);
		assertEquals(columns(fresh, "goods"), columns(v1, "goods"));
		assertEquals(columns(fresh, "orders"), columns(v1, "orders"));
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			columns.add(c.getString(1) + " " + c.getString(2));
		}
		c.close();
		return columns;
	}

	@Test
	public void downloadedFileIsRecordedAndReused() throws Exception {
		final List<Object> answers = new ArrayList<Object>();
		// Records either the response or the exception, in call order, so answers shows each
		// outcome.
		HttpCallback callback = new HttpCallback() {
			public boolean onCompleted(HttpUriRequest r, Object response, Object extra) {
				answers.add(response);
				return false;
			}

			public boolean onException(HttpUriRequest r, Exception e, Object extra) {
				answers.add(e);
				return false;
			}

			public boolean onTransport(long data, int status, Object extra) {
				return false;
			}

			public boolean onPreConnection(HttpUriRequest r, HttpClient client, Object extra) {
				return false;
			}
		};
		String url = "http://www.shop.example:8000/upload/items/pics/item1.png";
		app().getHttpSources(url, null, callback, null, 0);
		waitFor("the picture", () -> answers.size() == 1);
		// With the source file moved away, the second request can only answer from the recorded
		// download.
		new File(DATA.getParentFile(), "files/item1.png").renameTo(new File(DATA.getParentFile(), "files/moved.png"));
		try {
			app().getHttpSources(url, null, callback, null, 0);
			waitFor("the picture again", () -> answers.size() == 2);
		} finally {
			new File(DATA.getParentFile(), "files/moved.png").renameTo(new File(DATA.getParentFile(), "files/item1.png"));
		}
		assertTrue(answers.get(0) instanceof File);
		// Both answers are equal File objects, so the recorded file is reused rather than fetched
		// again.
		assertEquals(answers.get(0), answers.get(1));
		((File) answers.get(0)).delete();
		app().getHttpSources("http://www.shop.example:8000/upload/items/pics/none.png", null, callback, null, 0);
		waitFor("a missing picture", () -> answers.size() == 3);
		assertTrue(answers.get(2) instanceof Exception);
	}
}
