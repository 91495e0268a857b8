/*
 * Lets the signed-in seller type feedback and send it to the server, then returns to the about
 * screen. onCreate finds or adds the shared headless HttpFragment tagged "http" and reads the
 * current user from the application. onCreateView wires the back and send buttons to onClick.
 * Sending posts the text as a "comment" parameter to the seller's advices URL, and onCompleted
 * calls back() once the request finishes. The back key leads to the same back() when this fragment
 * receives key events.
 */
package com.welnerel.paimai.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.User;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class FeedBackFragment extends Fragment implements OnKeyListener,
		OnClickListener, HttpCallback {

	private HttpFragment httpFragment;
	private User user;

	private EditText comment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the activity-wide HttpFragment tagged "http" so screens share one request helper;
		// a new one is added only when none is registered.
		httpFragment = (HttpFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag("http");
		if (httpFragment == null) {
			FragmentTransaction beginTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			httpFragment = new HttpFragment();
			beginTransaction.add(httpFragment, "http").commit();
			// Runs the add at once, so a later findFragmentByTag("http") by another fragment finds
			// this instance instead of adding a second one.
			getActivity().getSupportFragmentManager()
					.executePendingTransactions();
		}
		PaiMaiApplication app = (PaiMaiApplication) getActivity()
				.getApplication();
		user = app.getCurrentUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent; the fragment manager attaches the returned view to its
		// container.
		View inflate = inflater.inflate(R.layout.fragment_feedback, null);
		comment = (EditText) inflate.findViewById(R.id.feedback_content);
		inflate.findViewById(R.id.back_btn).setOnClickListener(this);
		inflate.findViewById(R.id.send_btn).setOnClickListener(this);

		return inflate;
	}


	/**
	 * Requires the host to be MainActivity, whose showAbout switches to the about screen.
	 */
	private void back() {
		MainActivity activity = (MainActivity) getActivity();
		activity.showAbout();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the back key is consumed; both down and up events return true, but back() runs only
		// on ACTION_UP, so one press navigates once.
		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				back();
			}
			break;
		default:
			consume = false;
			break;
		}
		return consume;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		case R.id.send_btn:
			String comm = comment.getText().toString();
			// Blank or whitespace-only text shows a reminder and sends nothing; for example "   "
			// trims to "" and stops here.
			if (comm == null || comm.trim().equals("")) {
				((MainActivity) getActivity()).showRemain("请不要发送没有内容的意见");
				break;
			}
			// The seller id is boxed for %d; user id 42 gives the path /app/seller/42/advices/.
			String cmmentUrl = "http://api.auction.example:8000"
					+ String.format("/app/seller/%d/advices/",
							Long.valueOf(user.getId()));
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("comment", comm));
			// This fragment is the callback with no user data and request kind 1; the outcome
			// arrives in onCompleted or onException.
			httpFragment.getHttpResource(cmmentUrl, params, this, null, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPreConnection(HttpUriRequest request,
			HttpClient httpclient, Object userData) {
		return false;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, Object whatever,
			Object userData) {
		// Any completed send returns to the about screen; the response object is not read.
		back();
		return false;
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e,
			Object userData) {
		// On failure the screen stays open with the typed text kept.
		return false;
	}

	@Override
	public boolean onTransport(long total_size, int percent, Object userData) {
		return false;
	}

	

}
