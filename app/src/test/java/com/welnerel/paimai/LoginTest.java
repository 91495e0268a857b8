/*
 * Follows the path from the splash screen through sign-in to the main screen. A server version of
 * 2 makes the splash offer an upgrade; otherwise it goes on to login, or straight to main when a
 * user is stored. Account sign-in runs through signIn. Platform sign-in runs through
 * platformSignIn and browse, which fetch the page the dialog's WebView was given and hand the
 * redirect back to its WebView client, as a browser would. Tests wait for the next started
 * activity, then read the current user to check what was stored. MainTest reuses signIn.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.login.LoginActivity;
import com.welnerel.paimai.main.LoddingActivity;
import com.welnerel.paimai.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

public class LoginTest extends AppTest {

	/**
	 * Kept in a field so the upgrade tests can inspect the activity behind the dialog after
	 * versionDialog returns.
	 */
	private LoddingActivity splash;

	private AlertDialog versionDialog() throws Exception {
		setServerData("app.version", "2");
		splash = Robolectric.setupActivity(LoddingActivity.class);
		// The dialog appears only after the version answer arrives, so the test polls for it.
		waitFor("the version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void newerVersionOffersTheUpgrade() throws Exception {
		AlertDialog dialog = versionDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets the button's work run, so the started intent is recorded.
		shadowOf(splash.getMainLooper()).idle();
		Intent view = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shop.example:8000/download/paimai.apk", view.getDataString());
	}

	@Test
	public void laterGoesOnToLogin() throws Exception {
		// The negative button skips the upgrade and the splash carries on to login.
		versionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(follow(splash) instanceof LoginActivity);
	}

	@Test
	public void storedUserGoesToMain() throws Exception {
		// A user saved with id 1 before the splash starts is enough for the splash to skip login.
		new User(app(), 1).save();
		LoddingActivity splash = Robolectric.setupActivity(LoddingActivity.class);
		assertTrue(follow(splash) instanceof MainActivity);
	}

	@Test
	public void loginScreenPagesPicturesAndOpensAccountSignIn() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The pager is the first child of the login_pics group. After 6 seconds of looper time it
		// has turned from page 0 to page 1 of 4 on its own.
		ViewPager pager = (ViewPager) ((ViewGroup) login.findViewById(R.id.login_pics)).getChildAt(0);
		assertEquals(4, pager.getAdapter().getCount());
		shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, pager.getCurrentItem());

		// account_login swaps in the account form. Back removes it again and brings back the
		// platform buttons such as qq_login.
		login.findViewById(R.id.account_login).performClick();
		shadowOf(login.getMainLooper()).idle();
		assertNotNull(login.findViewById(R.id.name_in_login));
		login.findViewById(R.id.back_btn).performClick();
		shadowOf(login.getMainLooper()).idle();
		assertNull(login.findViewById(R.id.name_in_login));
		assertNotNull(login.findViewById(R.id.qq_login));
	}

	/** Opens the account sign-in and sends the name and password. */
	static LoginActivity signIn(String name, String password) throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// mingLogin opens the same account form directly. Idling attaches it before its fields are
		// looked up.
		login.mingLogin();
		shadowOf(login.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.name_in_login)).setText(name);
		((EditText) login.findViewById(R.id.password_in_login)).setText(password);
		login.findViewById(R.id.confirm_btn).performClick();
		return login;
	}

	@Test
	public void accountSignInStoresTheSellerAndOpensMain() throws Exception {
		LoginActivity login = signIn("star", "123456");
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		User user = app().getCurrentUser();
		assertEquals(1, user.getId());
		assertEquals("张明", user.getName());
		assertEquals("star", user.getXbaoName());
		// Verified 3 is the state MainTest treats as a verified seller.
		assertEquals(3, user.getVerified());
		assertEquals("签名球衣", user.getToSell().get(0).getName());
		assertEquals(1, user.getSelling().size());
		assertEquals(2, user.getSellOut().size());
		assertEquals(user.getDir(), user.getPhoto().getParentFile());
		assertTrue(user.getPhoto().length() > 0);
	}

	@Test
	public void accountSignInGoesOnToMainWhenAListCannotBeLoaded() throws Exception {
		// With the selling list failing, sign-in still reaches main. The sold list also drops from
		// 2 to 1, since one sold entry is the partly sold goods from the selling list.
		connectionFailsFor("/items/status/selling");
		LoginActivity login = signIn("star", "123456");
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		User user = app().getCurrentUser();
		assertEquals(1, user.getToSell().size());
		assertTrue(user.getSelling().isEmpty());
		assertEquals(1, user.getSellOut().size());
	}

	@Test
	public void accountSignInRefusesEmptyFieldsAndWrongPassword() throws Exception {
		// A blank password counts as empty. After 300 ms the latest toast is unchanged, so no
		// later message replaces the refusal.
		signIn("star", " ");
		assertEquals("请填写用户名和密码", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		shadowOf(app().getMainLooper()).idle();
		assertEquals("请填写用户名和密码", ShadowToast.getTextOfLatestToast());

		signIn("star", "wrong");
		waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Id -1 is the current user when no one is signed in.
		assertEquals(-1, app().getCurrentUser().getId());
	}

	/** Clicks the sign-in button, then acts as the dialog's browser on the stand-in's sign-in page. */
	static LoginActivity platformSignIn(int button) throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(button).performClick();
		browse(ShadowDialog.getLatestDialog());
		return login;
	}

	/** Loads the sign-in page as the dialog's WebView would, and follows its redirect. */
	static void browse(Dialog dialog) throws Exception {
		WebView web = (WebView) dialog.findViewById(com.welnerel.common.oauthv2.R.id.webView);
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		// The 302 is not followed, so its Location can be handed to the WebView client the way a
		// browser would meet it.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		// The client claims the redirect, taking the code from it, and closes the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void qqSignInLoadsTheGoodsListsAndOpensMain() throws Exception {
		LoginActivity login = platformSignIn(R.id.qq_login);
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		User user = app().getCurrentUser();
		assertEquals(1, user.getId());
		assertEquals("qq-user-1", user.getoAuthV2_QQ().getOpenid());
		assertTrue(user.getoAuthV2_QQ().isSessionValid());
		assertEquals(1, user.getToSell().size());
		// A goods still under review lands in the to-sell list with state AUDITTING.
		assertEquals(Goods.AUDITTING, user.getToSell().get(0).getState());
		assertEquals(1, user.getSelling().size());
		// sold: the sold-out goods and the partly sold one on sale
		assertEquals(2, user.getSellOut().size());
		assertEquals(Goods.SELL_OUT_UNPOST, user.getSellOut().get(1).getState());
		assertTrue(user.getPhoto().exists());
	}

	@Test
	public void sinaSignInKeepsTheSession() throws Exception {
		LoginActivity login = platformSignIn(R.id.sina_login);
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("sina-user-1", app().getCurrentUser().getoAuthV2_Sina().getUid());
		// A Sina sign-in stores only the Sina session; the QQ session stays null.
		assertNull(app().getCurrentUser().getoAuthV2_QQ());
	}

	@Test
	public void backInTheSignInDialogCancels() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.qq_login).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back in the dialog closes it without a redirect. After 300 ms and an idle, no user is
		// stored and no activity is started.
		dialog.findViewById(com.welnerel.common.oauthv2.R.id.back).performClick();
		assertFalse(dialog.isShowing());
		Thread.sleep(300);
		shadowOf(login.getMainLooper()).idle();
		assertEquals(-1, app().getCurrentUser().getId());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}
