/*
 * Shows the shipping page for one sold order inside GoodsOrderFragment. onCreate collects the
 * user, current goods and current order, and builds the seller's express-submission URL.
 * onCreateView then either shows the entry form (order state 2) or hides it and asks kuaidi100 for
 * tracking. Both requests go through a shared headless HttpFragment and come back in onCompleted,
 * which tells them apart by comparing the request URI with postMail or kuaidi100Url and posts view
 * changes through that fragment's handler.
 */
package com.welnerel.paimai.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.app.WebActivity;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.infor.Order;
import com.welnerel.paimai.infor.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailFragment extends Fragment implements HttpCallback ,View.OnClickListener{

	private LinearLayout mails;
	private GoodsOrderFragment goodsOrderFragment;
	private HttpFragment httpFragment;
	private User user;
	private View typeInTop;
	private View typeInInfor;
	private TextView b_name;
	private TextView b_ad;
	private TextView b_phone;
	private View transMes;
	private View transMesInfor;
	private View sendZhu;
	private Goods goods;
	private TextView mailType;
	/**
	 * Date part of the last tracking entry shown. It starts null, so the first entry always gets a
	 * day header, and it stays set across callbacks.
	 */
	private String day;
	private Button sendBtn;
	private Order order;
	private String mailInforUrl;
	private EditText mailNum;
	private CheckBox mailSF;
	//提交发货快递信息的url
	private String postMail;
	//查询物流信息Url
	private String kuaidi100Url;
	private String shippingUrl;
	private String expressType;
	private String postId;
	private MainActivity activity;
	private TextView seller;
	private View seller_content;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		goodsOrderFragment=(GoodsOrderFragment) getParentFragment();
		// Reuses the activity-wide fragment tagged "http" if there is one; otherwise adds one and
		// runs executePendingTransactions so it is attached before getHttpResource is called.
		httpFragment=(HttpFragment) getActivity().getSupportFragmentManager().findFragmentByTag("http");
		if(httpFragment==null){
			FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
			httpFragment=new HttpFragment();
			ft.add(httpFragment, "http").commit();
			getActivity().getSupportFragmentManager().executePendingTransactions();
		}
		PaiMaiApplication app=(PaiMaiApplication) getActivity().getApplication();
		user=app.getCurrentUser();
		activity=(MainActivity) getActivity();
		goods=activity.getNowgood();
		order=goodsOrderFragment.getNowOrder();
		// Path segments are user id, goods server id and order id, in that order; onCompleted
		// needs this exact string to recognise the reply to the submit request.
		postMail="http://www.app-server.example:8000"+String.format("/app/seller/%d/items/%d/sorders/%d/express",user.getId(),goods.getServer_id(),order.getId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_goods_mail, null);
		typeInTop=view.findViewById(R.id.typein_order);
		typeInInfor=view.findViewById(R.id.typein_order_infor);
		transMes=view.findViewById(R.id.trans_mes);
		transMesInfor=view.findViewById(R.id.tran_mes_infor);
		mails=(LinearLayout) view.findViewById(R.id.mail_containner);
		mailType=(TextView) view.findViewById(R.id.mail_type);
		sendBtn=(Button) view.findViewById(R.id.send_btn);
		b_name=(TextView) view.findViewById(R.id.name_of_buyyer);
		b_ad=(TextView) view.findViewById(R.id.AD_of_buyyer);
		b_phone=(TextView) view.findViewById(R.id.phone_of_buyyer);
		mailNum=(EditText) view.findViewById(R.id.mail_num_right);
		sendZhu=view.findViewById(R.id.send);
		seller=(TextView) view.findViewById(R.id.seller);
		seller_content=view.findViewById(R.id.seller_content);
		mailSF=(CheckBox) view.findViewById(R.id.mail_sf_or_not);
		TextView goods_name=(TextView) view.findViewById(R.id.name_of_goods);
		goods_name.setText(goods.getName());
		b_name.setText(order.getB_name());
		b_ad.setText(order.getB_ad());
		b_phone.setText(order.getB_phone());
		seller.setOnClickListener(this);
		transMes.setOnClickListener(this);
		view.findViewById(R.id.send_btn).setOnClickListener(this);
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		// State 2 is the only state that shows the input form; every other state is treated as
		// already shipped.
		if(order.getState()==2){
			beforeType();
		}else{
			afterType();
			// express_type 1 maps to the kuaidi100 code shunfeng and any other value to ems.
			// expressType and postId are set only here, which is why beforeType hides the
			// trans_mes button in state 2.
			String nowMailType=order.getExpress_type()==1? "顺丰" : "EMS";
			mailType.setText(nowMailType+"  "+order.getExpress_no());
			expressType=order.getExpress_type()==1? "shunfeng":"ems";
			postId=order.getExpress_no();
			kuaidi100Url=String.format("http://m.kuaidi100.com/query?type=%s&postid=%s", expressType,postId);
			httpFragment.getHttpResource(kuaidi100Url, null, this, null, 0);
		}
		return view;
	}
	private void beforeType(){
		transMes.setVisibility(View.GONE);
		transMesInfor.setVisibility(View.GONE);
	}
	private void afterType()
	{
		sendZhu.setVisibility(View.GONE);
		sendBtn.setVisibility(View.GONE);
		typeInTop.setVisibility(View.GONE);
		typeInInfor.setVisibility(View.GONE);
	}
	private void addMesDay(String day)
	{
		LayoutInflater inflater=LayoutInflater.from(activity);
		View view=inflater.inflate(R.layout.layout_mail_day, null);
		TextView te=(TextView) view.findViewById(R.id.mail_day);
		te.setText(day);
		mails.addView(view);
	}
	private void addMesTime(String time,String mes){
		LayoutInflater inflater=LayoutInflater.from(activity);
		View view=inflater.inflate(R.layout.layout_mail_time, null);
		TextView timeText=(TextView) view.findViewById(R.id.mail_time);
		TextView mesText=(TextView) view.findViewById(R.id.mail_mes);
		timeText.setText(time);
		mesText.setText(mes);
		mails.addView(view);
	}
	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient client,
			Object obj) {
		return false;
	}
	@Override
	public void onStop() {
		InputMethodManager input=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard raised by the tracking-number field before the fragment stops.
		input.hideSoftInputFromWindow(mailNum.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onStop();
	}
	@Override
	public boolean onCompleted(HttpUriRequest request, Object response,Object obj) {
		// Replies are routed by URI string, so postMail and kuaidi100Url must not be equal.
		if(request.getURI().toString().equals(postMail)){
			JSONObject responseJson=(JSONObject) response;
			try {
				// Any reply on this URL marks the order state 3 and saves it before the request
				// type is checked; the message and count update happen only for a POST.
				order.setState(3);
				order.save();
				if(request instanceof HttpPost){
					user.getMesList().add(new Mes((PaiMaiApplication) getActivity().getApplication(),
							"您的"+goods.getName()+"已完成发货，可在“售出”板块点击该物品随时关注物品的行踪。", -1L, System.currentTimeMillis(), goods.getServer_id()));
					httpFragment.getHandler().post(new Runnable() {
						@Override
						public void run() {
							((MainActivity)getActivity()).setNewMesNum();
							// setNewMesNum refreshes the unread count for the Mes just added, then
							// backStep leaves this page.
							goodsOrderFragment.backStep();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(request.getURI().toString().equals(kuaidi100Url)){
			System.out.println("快递kuaidi100Url"+kuaidi100Url);
			System.out.println("response:"+response.toString());
			JSONObject json=(JSONObject) response;
			try {
				JSONArray data=json.getJSONArray("data");
				// Entries are walked from the last index down, and a day header is added only when
				// the date part before the first space changes. For example, consecutive times "A
				// 10:00" and "A 12:00" give one header A and two time rows.
				for(int i=data.length()-1;i>=0;i--){
					JSONObject mes=data.getJSONObject(i);
					String time=mes.getString("time");
					final String[] times=time.split(" ");
					final String dayNow=times[0];
					if(!dayNow.equals(day)){
						day=dayNow;
						// Each row is posted separately to the handler, so headers and rows are
						// added to mails in the order they were queued.
						httpFragment.getHandler().post(new Runnable() {
							@Override
							public void run() {
								addMesDay(dayNow);
							}
						});
					}
					final String message=mes.getString("context");
					httpFragment.getHandler().post(new Runnable() {
						@Override
						public void run() {
							// times[1] is the time of day after the first space; the whole context
							// text becomes the row's message.
							addMesTime(times[1],message);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return false;
	}
	@Override
	public boolean onException(HttpUriRequest request, Exception e, Object obj) {
		return false;
	}
	@Override
	public boolean onTransport(long transfferd, int total, Object obj) {
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			goodsOrderFragment.backStep();
			break;
		case R.id.seller:
			// Toggles the seller section between GONE and VISIBLE and swaps the arrow icon to
			// match; INVISIBLE is left as it is.
			if(seller_content.getVisibility()==View.GONE){
				seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0);
				seller_content.setVisibility(View.VISIBLE);
			}else if(seller_content.getVisibility()==View.VISIBLE){
				seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
				seller_content.setVisibility(View.GONE);
			}
			break;
		case R.id.send_btn:
			// A blank or whitespace-only number is ignored, but the untrimmed text is what is sent
			// and stored on the order.
			if(!mailNum.getText().toString().trim().equals("")){
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				// A checked box sends express_type 2 and an unchecked one sends 1, and the order
				// gets the same value so the local copy matches what was submitted.
				params.add(new BasicNameValuePair("express_type", mailSF.isChecked()? "2":"1"));
				params.add(new BasicNameValuePair("express_no", mailNum.getText().toString()));
				order.setExpress_type(mailSF.isChecked()==false?1:2);
				order.setExpress_no(mailNum.getText().toString());
				httpFragment.getHttpResource(postMail, params, this, null, 1);
			}
			break;
		case R.id.trans_mes:
			Intent intent=new Intent(getActivity(),WebActivity.class);
			// Passes the carrier code and tracking number worked out in onCreateView to
			// WebActivity.
			intent.putExtra("express_type", expressType);
			intent.putExtra("post_id",postId);
			startActivity(intent);
			break;
		}
		
	}
	

}
