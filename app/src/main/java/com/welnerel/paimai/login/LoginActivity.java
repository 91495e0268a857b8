/*
 * Drives the move from login to the main screen. It shows LoginFragment and attaches a headless
 * HttpFragment under the tag "http", and after sign-in it loads the seller's item lists.
 * getGoodsList fetches the pending, selling and sold lists one after another, and each completion
 * in onCompleted sends the next request and turns every "data" entry into a Goods. finishedCount
 * is shared with canMove, which the account login fragment calls once the profile photo is saved.
 * MainActivity opens only when all three list answers and that call have arrived, in any order.
 */
package com.welnerel.paimai.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.BaseActivity;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.main.MainActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements HttpCallback {

	private User user;
	private PaiMaiApplication app;

	/**
	 * WelnerelLoginFragment also uses this fragment, finding it by the "http" tag added in
	 * onCreate.
	 */
	private HttpFragment httpFragment;
	private String penddingUrl;
	private String sellingUrl;
	private String soldUrl;
	/**
	 * Counts finished steps up to 4: the three item lists plus one canMove call.
	 */
	private int finishedCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpFragment = new HttpFragment();
		finishedCount = 0;
		LoginFragment loginFragment = new LoginFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(android.R.id.content, loginFragment);
		transaction.add(httpFragment, "http").commit();
	}

	// 跳转到账号登录界面
	public void mingLogin() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The four animations cover enter and exit, and, because of the back stack entry, the
		// reverse pair used when the account screen is popped.
		ft.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in,
				R.anim.right_out);
		// Lets WelnerelLoginFragment's back button pop back to LoginFragment.
		ft.addToBackStack(null);
		Fragment mingjuliloginFragment = new WelnerelLoginFragment();
		ft.replace(android.R.id.content, mingjuliloginFragment);
		ft.commit();
	}

	public void getGoodsList() {
		app = (PaiMaiApplication) getApplication();
		// The current user must already be set on the application, since its id goes into all
		// three URLs.
		user = app.getCurrentUser();
		String urlFormat = "http://www.auction-host.example:8000"
				+ "/app/seller/%d/items/status/pending";
		penddingUrl = String.format(urlFormat, user.getId());
		urlFormat = "http://www.auction-host.example:8000"
				+ "/app/seller/%d/items/status/selling";
		sellingUrl = String.format(urlFormat, user.getId());
		urlFormat = "http://www.auction-host.example:8000" + "/app/seller/%d/items/status/sold";
		soldUrl = String.format(urlFormat, user.getId());
		// Only the pending list is requested here; selling and sold are requested from
		// onCompleted, so the three requests run strictly in sequence.
		httpFragment.getHttpResource(penddingUrl, null, this, null, 0);
	}

	@Override
	public boolean onPreConnection(HttpUriRequest uriRequest,
			HttpClient httpClient, Object param) {
		return true;
	}

	@Override
	public boolean onCompleted(HttpUriRequest uriRequest, Object o, Object param) {

		// Requests are told apart by comparing the full URI string with the stored URLs, so those
		// strings must match exactly what the request reports.
		if (uriRequest.getURI().toString().equals(penddingUrl)) {
			JSONObject result = (JSONObject) o;
			JSONArray jsonArray;
			try {
				jsonArray = result.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// The Goods reference isn't kept here; each element of "data" gets one, built
					// with app.
					new Goods(app, jsonObject);
				}
			} catch (JSONException e) {
				// A missing or malformed "data" still reaches the counter and the next request, so
				// one bad list doesn't stall the chain.
				e.printStackTrace();
			}
			finishedCount++;
			httpFragment.getHttpResource(sellingUrl, null, this, null, 0);
		} else if (uriRequest.getURI().toString().equals(sellingUrl)) {
			JSONObject result = (JSONObject) o;
			JSONArray jsonArray;
			try {
				jsonArray = result.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					new Goods(app, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finishedCount++;
			httpFragment.getHttpResource(soldUrl, null, this, null, 0);
		} else if (uriRequest.getURI().toString().equals(soldUrl)) {
			JSONObject result = (JSONObject) o;
			JSONArray jsonArray;
			try {
				jsonArray = result.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					new Goods(app, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finishedCount++;
		}
		// Checked after every answer. For example, pending, selling, canMove, sold gives 1, 2, 3,
		// 4, and the switch happens on the sold answer.
		if (finishedCount >= 4) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}

		return true;
	}

	@Override
	public boolean onException(HttpUriRequest uriRequest, Exception e,
			Object param) {
		e.printStackTrace();
		// A list that can't be loaded counts as an answer without data, so the next one is asked.
		return onCompleted(uriRequest, new JSONObject(), param);
	}

	@Override
	public boolean onTransport(long fileSize, int percent, Object param) {

		return true;
	}

	public void canMove() {
		finishedCount++;
		// Uses the same threshold as onCompleted, so whichever of the four steps arrives last
		// starts MainActivity.
		if (finishedCount >= 4) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		System.out.println("Loging is GC");
		super.finalize();
	}

}
