/*
 * Shows the seller's balance, past withdrawals and bank details, and lets the user edit those
 * details and request a withdrawal. Network calls go through one shared HttpFragment, found or
 * added under the tag "http". All replies come back to the HttpCallback methods here, which tell
 * the requests apart by comparing the request URI with the stored URL fields. Bank details are
 * edited in ChangeActivity, saved to the User, and uploaded only once all three are filled in.
 * Work that touches views is posted through the HttpFragment's handler.
 */
package com.welnerel.paimai.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.ChangeActivity;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnKeyListener, View.OnClickListener,HttpCallback{
	
	private User user;
	
	private ListView listview;
	private MyAdapter adapter;
	private MainActivity activity;
	/**
	 * Pairs the date and record lists by index, so both must stay the same length; getCount
	 * follows the date list alone.
	 */
	public static class MyAdapter extends BaseAdapter{
		
		Context context;
		
		ArrayList<String> date;
		ArrayList<String> record;
		
		public MyAdapter(Context context,ArrayList<String> date,ArrayList<String> record) {
			super();
			this.context = context;
			this.date = date;
			this.record = record;
		}

		@Override
		public int getCount() {
			return date.size();
		}

		@Override
		public Object getItem(int position) {
			return date.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given; a recycled row has both texts
			// set again below.
			convertView = (convertView == null ? LayoutInflater.from(context).inflate(R.layout.adapter_record, null):convertView);
			TextView left = (TextView) convertView.findViewById(R.id.left);
			TextView right = (TextView) convertView.findViewById(R.id.right);
			left.setText(date.get(position));
			SpannableString span = new SpannableString(record.get(position));
			// Colors everything after the first two characters, so each record needs at least two.
			// For a six-character record, characters 2 to 5 turn pink.
			span.setSpan(new ForegroundColorSpan(0xffd33384), 2, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			right.setText(span);
			return convertView;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host must be a MainActivity. The User read here is shared through PaiMaiApplication
		// and is changed in place by this fragment.
		activity = (MainActivity) getActivity();
		change = false;
		PaiMaiApplication app = (PaiMaiApplication) activity.getApplication();
		user = app.getCurrentUser();
		
		// Reuses the HttpFragment tagged "http" if one exists, so only one is ever added by this
		// code.
		httpFragment = (HttpFragment) getFragmentManager().findFragmentByTag("http");
		if(httpFragment == null){
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			httpFragment = new HttpFragment();
			transaction.add(httpFragment, "http").commit();
		}
		
		// The seller id fills the path, so id 42 gives /app/seller/42/withdraw_records. The full
		// URL is kept so the callbacks can recognize the reply.
		recordsUrl = "http://www.auction-host.example:8000"
				+ String.format("/app/seller/%d/withdraw_records", user.getId());
		httpFragment.getHttpResource(recordsUrl, null, this, null, 0);
		
		timeSs = new ArrayList<String>();
		recordSs = new ArrayList<String>();
		super.onCreate(savedInstanceState);
	}
	
	private TextView money;
	
	private TextView ad;
	private TextView name;
	private TextView num;
	
	private EditText d_m;
	private AlertDialog _dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, null);
		money = (TextView) view.findViewById(R.id.xbao_money);
		
		view.findViewById(R.id.get_money).setOnClickListener(this);
		
		listview = (ListView) view.findViewById(R.id.listview);
		
		ad = (TextView) view.findViewById(R.id.ad_of_account);
		name = (TextView) view.findViewById(R.id.name_of_account);
		num = (TextView) view.findViewById(R.id.account_number);
		
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		
		view.findViewById(R.id.get_money).setOnClickListener(this);
		
		// Appending an empty string turns the balance into text; an int passed to setText would be
		// read as a resource id.
		money.setText(user.getAccount() + "");
		
		// The adapter shares the list objects that onCompleted fills, so notifyDataSetChanged is
		// enough to show new rows.
		adapter = new MyAdapter(getActivity(), timeSs, recordSs);
		listview.setAdapter(adapter);
		
		// A missing or blank field shows a sample value, while the User field itself stays blank.
		if(user.getAccountAdd() == null || user.getAccountAdd().trim().equals("")){
			ad.setText("例：交通银行北京东三环支行");
		}else{
			ad.setText(user.getAccountAdd());
		}
		if(user.getAccountOwer() == null || user.getAccountOwer().trim().equals("")){
			name.setText("例：张三");
		}else{
			name.setText(user.getAccountOwer());
		}
		if(user.getAccountNum() == null || user.getAccountNum().trim().equals("")){
			num.setText("例：6222XXXXXXXXXXX");
		}else{
			num.setText(user.getAccountNum());
		}
		
		((View)ad.getParent()).setOnClickListener(this);
		((View)name.getParent()).setOnClickListener(this);
		((View)num.getParent()).setOnClickListener(this);
		
		View dialog = inflater.inflate(R.layout.dialog_getmoney, null);
		dialog.findViewById(R.id.positive).setOnClickListener(this);
		dialog.findViewById(R.id.negative).setOnClickListener(this);
		d_m = (EditText) dialog.findViewById(R.id.money);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The withdrawal dialog is built once and reused. Its show listener clears the amount each
		// time it opens.
		_dialog = builder.create();
		_dialog.setView(dialog, 0, 0, 0, 0);
		_dialog.setOnShowListener(new DialogInterface.OnShowListener(){

			@Override
			public void onShow(DialogInterface dialog) {
				d_m.setText("");
			}
			
		});
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			back();
			break;
		case R.id.get_money:
			_dialog.show();
			break;
		case R.id.positive:
			try{
				// Text that is not a whole number throws; the exception is caught below, the
				// dialog stays open and nothing is sent. With a balance of 100, entering 150
				// closes the dialog and shows the failure message, while entering 80 is sent.
				int m = Integer.parseInt(d_m.getText().toString());
				if(m <= 0){
				}else if(m > user.getAccount()){
					_dialog.dismiss();
					new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("提现失败，提现金额应小于等于星宝账户余额")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else{
					getMoneyUrl = "http://www.auction-host.example:8000"
							+ String.format("/app/seller/%d/withdraw", user.getId());
					
					
					ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
					// The amount is sent as the exact text the user typed, which parseInt has just
					// accepted.
					pairs.add(new BasicNameValuePair("amount",d_m.getText().toString()));
					httpFragment.getHttpResource(getMoneyUrl, pairs, this, null, 1);
					
					_dialog.dismiss();
				}
			}catch(Exception e){
			}
			break;
		case R.id.negative:
			_dialog.dismiss();
			break;
		// Request codes 0, 1 and 2 tell onActivityResult which field a result belongs to. The
		// current value is passed in for editing.
		case R.id.account_ad:
			Intent intent = new Intent(getActivity(), ChangeActivity.class);
			intent.putExtra("title", "更改开户行");
			intent.putExtra("infor", "例如：交通银行北京东三环支行");
			intent.putExtra("edit", user.getAccountAdd());
			intent.putExtra("isNum", false);
			intent.putExtra("muti", true);
			startActivityForResult(intent, 0);
			break;
		case R.id.account_name:
			Intent intent1 = new Intent(getActivity(), ChangeActivity.class);
			intent1.putExtra("title", "更改开户人名称");
			intent1.putExtra("infor", "例如：张三");
			intent1.putExtra("edit", user.getAccountOwer());
			intent1.putExtra("isNum", false);
			intent1.putExtra("muti", false);
			startActivityForResult(intent1, 1);
			break;
		case R.id.account_num:
			Intent intent2 = new Intent(getActivity(), ChangeActivity.class);
			intent2.putExtra("title", "更改帐号");
			intent2.putExtra("infor", "例如：6222XXXXXXXXX");
			intent2.putExtra("edit", user.getAccountNum());
			intent2.putExtra("isNum", true);
			intent2.putExtra("muti", false);
			startActivityForResult(intent2, 2);
			break;
		}
	}
	
	/**
	 * Set when an edit returns RESULT_OK and cleared again if any bank field is blank, so it
	 * decides whether the details are uploaded.
	 */
	private boolean change;
	
	private String upBankUrl;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted edit changes the User, and each one is saved locally at once, before
		// any upload.
		if(resultCode == Activity.RESULT_OK){
			change = true;
			switch(requestCode){
			case 0:
				String result0 = data.getStringExtra("result");
				user.setAccountAdd(result0);
				ad.setText(result0);
				break;
			case 1:
				String result1 = data.getStringExtra("result");
				user.setAccountOwer(result1);
				name.setText(result1);
				break;
			case 2:
				String result2 = data.getStringExtra("result");
				user.setAccountNum(result2);
				num.setText(result2);
				break;
			}
			user.save();
		}
		// The upload waits until owner, branch and account number are all non-blank; otherwise the
		// edit stays local.
		if(change){
			if(user.getAccountOwer() == null || user.getAccountOwer().trim().equals("")){
				change = false;
			}
			if(user.getAccountAdd() == null || user.getAccountAdd().trim().equals("")){
				change = false;
			}
			if(user.getAccountNum() == null || user.getAccountNum().trim().equals("")){
				change = false;
			}
		}
		
		if(change){
			upBankUrl = "http://www.auction-host.example:8000"
					+ String.format("/app/seller/%d/bank", user.getId());
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// bank_name carries the account owner and bank_site the branch, the fields edited
			// under request codes 1 and 0.
			pairs.add(new BasicNameValuePair("bank_name",user.getAccountOwer()));
			pairs.add(new BasicNameValuePair("bank_site",user.getAccountAdd()));
			pairs.add(new BasicNameValuePair("bank_account",user.getAccountNum()));
			
			System.out.println(user.getAccountOwer()
					+ "  " + user.getAccountAdd() + "  ");
			
			httpFragment.getHttpResource(upBankUrl, pairs, this, null, 2);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void back(){
		MainActivity activity = (MainActivity) getActivity();
		activity.backToMain(Goods.SELL_OUT);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean t = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP){
				back();
			}
		}else{
			t = false;
		}
		return t;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private HttpFragment httpFragment;
	private String getMoneyUrl;
	private String recordsUrl;
	
	private ArrayList<String> timeSs;
	private ArrayList<String> recordSs;
	
	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient client,
			Object obj) {
		// Returns true only for the bank update; the records and withdrawal requests get false.
		boolean t = false;
		if((request.getURI().toString()).equals(upBankUrl)){
			t = true;
		}else if((request.getURI().toString()).equals(recordsUrl)){
		}
		return t;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, Object result,
			Object obj) {
		boolean t = false;
		// Matching compares full URI strings, so a URL field that is still null never matches. The
		// bank update needs nothing beyond returning true.
		if((request.getURI().toString()).equals(upBankUrl)){
			t = true;
		}else if((request.getURI().toString()).equals(recordsUrl)){
			JSONObject json = (JSONObject) result;
			try {
				// Each entry needs the string keys date and record; a missing key throws
				// JSONException and skips the refresh below.
				JSONArray records = json.getJSONArray("withdraw_records");
				for(int i = 0;i < records.length();i++){
					JSONObject record = records.getJSONObject(i);
					String date = record.getString("date");
					String recordS = record.getString("record");
					
					timeSs.add(date);
					recordSs.add(recordS);
				}
				// The list refresh is posted to the HttpFragment's handler instead of running
				// inside this callback.
				httpFragment.getHandler().post(new Runnable(){

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
					
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if((request.getURI().toString()).equals(getMoneyUrl)){
			// A withdrawal that is taken answers with the balance left; a refusal has none.
			JSONObject answer = (JSONObject) result;
			// Success is decided by whether xb_saving is present; optInt gives 0 if that value is
			// not a number.
			final boolean done = answer.has("xb_saving");
			if(done){
				user.setAccount(answer.optInt("xb_saving"));
				user.save();
			}
			httpFragment.getHandler().post(new Runnable(){

				@Override
				public void run() {
					// The activity kept in onCreate, since the user may have left this screen.
					money.setText(user.getAccount() + "");
					new AlertDialog.Builder(activity).setTitle("提示").setMessage(done ? "如确认银行账户信息无误，该笔提现将于3个工作日内到账" : "提现失败")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
				
			});
		}
		return t;
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e, Object obj) {
		boolean t = false;
		if((request.getURI().toString()).equals(upBankUrl)){
			t = true;
		}else if((request.getURI().toString()).equals(recordsUrl)){
		}else if((request.getURI().toString()).equals(getMoneyUrl)){
			// Only a failed withdrawal reports the network error; failures of the other two
			// requests show nothing.
			httpFragment.getHandler().post(new Runnable(){

				@Override
				public void run() {
					new AlertDialog.Builder(activity).setTitle("提示").setMessage("网络发生异常")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
				
			});
		}
		return t;
	}

	@Override
	public boolean onTransport(long need, int nowN, Object obj) {
		return false;
	}
}
