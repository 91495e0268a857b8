/*
 * Handles account and password login for sellers. login checks that both fields are non-blank,
 * then posts them with the device type, device id and OS version to the auth URL through the
 * shared HttpFragment. A successful answer fills in a User, starts LoginActivity's item-list chain
 * and downloads the profile photo. When the photo is saved, canMove on the host supplies the last
 * of the steps it waits for. The host activity must be LoginActivity.
 */
package com.welnerel.paimai.login;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.BaseActivity;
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

public class WelnerelLoginFragment extends Fragment implements
		OnClickListener, HttpCallback {

	private EditText name;
	private EditText password;
	private HttpFragment http;
	private PaiMaiApplication mApp;
	private String loginUrl;
	private String photoUrl;
	private User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept so the User can be built once the login answer arrives.
		mApp = (PaiMaiApplication) getActivity().getApplication();
		View view = inflater.inflate(
				R.layout.fragment_welnerel_login, null);
		view.findViewById(R.id.confirm_btn).setOnClickListener(
				this);
		name = (EditText) view.findViewById(R.id.name_in_login);
		password = (EditText) view.findViewById(R.id.password_in_login);
		view.findViewById(R.id.back_btn).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			login();
			break;
		case R.id.back_btn:
			// Returns to LoginFragment, because mingLogin added this screen to the back stack.
			getFragmentManager().popBackStack();
			break;
		}

	}

	private void login() {
		
		http = getHttpFragment();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String nameString = name.getText().toString();
		String passwordString = password.getText().toString();
		
		// Whitespace-only input is rejected, but the values are sent untrimmed, so " bob " goes
		// out with its spaces.
		if (nameString.trim().equals("")||passwordString.trim().equals("")) {
			((BaseActivity) getActivity()).showToastLong("请填写用户名和密码");
		}else {
			params.add(new BasicNameValuePair("account",nameString));
			params.add(new BasicNameValuePair("password",passwordString));
			
			TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			String deviceOSVersion = Build.VERSION.RELEASE;
			params.add(new BasicNameValuePair("device_type", "1"));
			params.add(new BasicNameValuePair("device_id", deviceId));
			params.add(new BasicNameValuePair("device_os_version", deviceOSVersion));
			// Stored so onCompleted can recognise this request's answer by its URI.
			loginUrl = "http://www.auction-host.example:8000"+"/app/seller/auth/xbao";
			http.getHttpResource(loginUrl, params, this, null, 1);
		}	
	}

	private HttpFragment getHttpFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Normally finds the fragment LoginActivity added in onCreate. If it has to be created,
		// executePendingTransactions attaches it before it is used.
		HttpFragment http = (HttpFragment) fm.findFragmentByTag("http");
		if (http == null) {
			http = new HttpFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(http, "http");
			ft.commit();
			fm.executePendingTransactions();
		}
		return http;
	}

	@Override
	public boolean onPreConnection(HttpUriRequest uriRequest,
			HttpClient httpClient, Object object) {

		return false;
	}

	@Override
	public boolean onCompleted(HttpUriRequest uriRequest, Object result,
			Object object) {
		
		if (uriRequest.getURI().toString().equals(loginUrl)) {

			try {
				JSONObject resultJson = (JSONObject) result;
				// A missing key among these throws JSONException, so the catch handles both a
				// refused login and an incomplete reply with the same toast.
				long userId = resultJson.getLong("id");
				user = new User(mApp, userId);
				user.setName(resultJson.getString("name"));
				user.setPhone(resultJson.getString("phone"));
				user.setInfor(resultJson.getString("intro"));
				user.setXbaoName(resultJson.getString("account"));
				user.setVerified(resultJson.getInt("verified"));
				photoUrl = resultJson.getString("profile_image_url");
				((LoginActivity) getActivity()).getGoodsList();
				// Runs alongside the item-list requests; its answer is expected to be a downloaded
				// File.
				http.getHttpResource(photoUrl, null, this, null, 0);
				
				return true;
			} catch (JSONException e) {
				// The toast runs through the HttpFragment's handler rather than inside this
				// callback.
				http.getHandler().post(new Runnable() {

					@Override
					public void run() {
						((BaseActivity) getActivity()).showToastLong("用户名或密码错误");
					}
				});
				e.printStackTrace();
			}
		
		} else if (uriRequest.getURI().toString().equals(photoUrl)) {
			File photo = (File) result;
			// Moves the download to a path the user object provides with a "jpg" suffix, then
			// records it as the user's photo.
			File newPhoto = user.newPhoto("jpg");
			photo.renameTo(newPhoto);
			user.setPhoto(newPhoto);
			// This canMove is the fourth step LoginActivity counts before opening MainActivity.
			http.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					((LoginActivity) getActivity()).canMove();
				}
			});
		}
		// Only a parsed login answer returns true; the photo path and a failed parse return false.
		return false;
	}

	@Override
	public boolean onException(HttpUriRequest uriRequest, Exception e,
			Object object) {

		// A failed request shows nothing and never reaches canMove.
		return false;
	}

	@Override
	public boolean onTransport(long fileSize, int percent, Object object) {

		return false;
	}

}
