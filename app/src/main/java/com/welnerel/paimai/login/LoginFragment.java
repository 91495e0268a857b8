/*
 * Drives platform sign-in: a button builds a QQ or Sina OAuthV2 object and starts its authorize
 * flow, onComplete sends the returned token to the shop server through the activity's
 * HttpFragment, and onCompleted handles two answers in turn. The seller answer builds and saves
 * the User with the bound session and queues the goods list, then asks for the profile picture;
 * the picture answer moves the downloaded file into the user's folder and lets the activity move
 * on. Answers are told apart by comparing the request URL with authUrl and photoUrl.
 */
package com.welnerel.paimai.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.OAuthV2Listener;
import com.welnerel.common.oauthv2.OAuthV2_QQ;
import com.welnerel.common.oauthv2.OAuthV2_Sina;
import com.welnerel.common.oauthv2.dialog.WeiboDialogError;
import com.welnerel.common.oauthv2.dialog.WeiboException;
import com.welnerel.paimai.R;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first login screen: the picture pager, then sign-in with QQ, with Sina, or with an account.
 */
public class LoginFragment extends Fragment implements View.OnClickListener,
		OAuthV2Listener, HttpCallback {
	private static final String QQ_CLIENT_ID = "paimai_android";
	private static final String QQ_REDIRECT_URI = "http://www.shop.example/oauth/qq";
	private static final String SINA_CLIENT_ID = "paimai_android";
	private static final String SINA_REDIRECT_URI = "http://www.shop.example/oauth/sina";

	private PaiMaiApplication mApp;
	private HttpFragment http;
	/**
	 * The session being authorized; onCompleted reads it to decide which platform to bind.
	 */
	private OAuthV2 oAuth;
	private String authUrl;
	private String photoUrl;
	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mApp = (PaiMaiApplication) getActivity().getApplication();
		View view = inflater.inflate(R.layout.fragment_login, null);
		view.findViewById(R.id.qq_login).setOnClickListener(this);
		view.findViewById(R.id.sina_login).setOnClickListener(this);
		view.findViewById(R.id.account_login).setOnClickListener(this);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.login_pics, new PicsFragment()).commit();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qq_login:
			// A fresh object per press, replacing any earlier one, so the last button pressed
			// decides the platform bound.
			oAuth = new OAuthV2_QQ(QQ_CLIENT_ID, null, QQ_REDIRECT_URI);
			oAuth.authorize(getActivity(), this);
			break;
		case R.id.sina_login:
			oAuth = new OAuthV2_Sina(SINA_CLIENT_ID, SINA_REDIRECT_URI);
			oAuth.authorize(getActivity(), this);
			break;
		case R.id.account_login:
			((LoginActivity) getActivity()).mingLogin();
			break;
		}
	}

	/**
	 * The platform's token goes to the shop server, which answers with the seller.
	 */
	@Override
	public void onComplete(OAuthV2 ret) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", ret.getAccessToken()));
		params.add(new BasicNameValuePair("expires_in", ret.getExpiresIn()));
		// QQ identifies the account by openid, Sina by uid; each goes to its own auth path.
		if (ret instanceof OAuthV2_QQ) {
			params.add(new BasicNameValuePair("openid", ((OAuthV2_QQ) ret).getOpenid()));
			authUrl = "http://www.auction-host.example:8000" + "/app/seller/auth/qq";
		} else {
			params.add(new BasicNameValuePair("uid", ((OAuthV2_Sina) ret).getUid()));
			authUrl = "http://www.auction-host.example:8000" + "/app/seller/auth/sina";
		}
		// LoginActivity adds it with this tag
		http = (HttpFragment) getFragmentManager().findFragmentByTag("http");
		// Kept in the field because onCompleted issues the picture request through the same
		// fragment.
		http.getHttpResource(authUrl, params, this, null, 1);
	}

	@Override
	public boolean onCompleted(HttpUriRequest uriRequest, Object result, Object extra) {
		final LoginActivity activity = (LoginActivity) getActivity();
		// authUrl is set before the request that answers to it, so an answer matching neither URL
		// falls through both branches and is ignored.
		if (uriRequest.getURI().toString().equals(authUrl)) {
			try {
				JSONObject resultJson = (JSONObject) result;
				// Constructing the User makes it the application's current user and loads any data
				// stored for this id before the server's fields overwrite them.
				user = new User(mApp, resultJson.getLong("id"));
				user.setName(resultJson.getString("name"));
				user.setPhone(resultJson.getString("phone"));
				user.setInfor(resultJson.getString("intro"));
				user.setXbaoName(resultJson.getString("account"));
				user.setVerified(resultJson.getInt("verified"));
				if (oAuth instanceof OAuthV2_QQ) {
					user.setoAuthV2_QQ((OAuthV2_QQ) oAuth);
				} else {
					user.setoAuthV2_Sina((OAuthV2_Sina) oAuth);
				}
				// Saved before the picture request, so profile and session are stored even if the
				// picture never arrives.
				user.save();
				photoUrl = resultJson.getString("profile_image_url");
				// Activity calls go through the HttpFragment's handler, using the activity
				// captured at the start of the callback.
				http.getHandler().post(new Runnable() {
					@Override
					public void run() {
						activity.getGoodsList();
					}
				});
				http.getHttpResource(photoUrl, null, this, null, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (uriRequest.getURI().toString().equals(photoUrl)) {
			// This branch runs only after the seller answer, which set user and issued this
			// request; newPhoto saves the new path before the file is moved there.
			File photo = (File) result;
			File newPhoto = user.newPhoto("jpg");
			photo.renameTo(newPhoto);
			http.getHandler().post(new Runnable() {
				@Override
				public void run() {
					activity.canMove();
				}
			});
		}
		return false;
	}

	@Override
	public boolean onException(HttpUriRequest uriRequest, Exception e, Object extra) {
		e.printStackTrace();
		return false;
	}

	@Override
	public boolean onPreConnection(HttpUriRequest uriRequest, HttpClient httpClient, Object extra) {
		return false;
	}

	@Override
	public boolean onTransport(long trafficData, int status, Object extra) {
		return false;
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
}
