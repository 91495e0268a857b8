/*
 * Lets the signed-in user view and edit their seller profile: photo, name, phone, intro, the
 * linked social account and its share switch, plus logout. Text fields are edited in
 * ChangeActivity and the photo in the system picker, and the results come back through
 * onActivityResult, keyed by request code. Once an edit leaves name, phone and intro all
 * non-blank, the three are sent through a shared HttpFragment and the account is marked as
 * awaiting review. The fields are then redrawn by onHiddenChanged(false), which onResume also
 * calls. The User object is edited in place and saved after every OK result.
 */
package com.welnerel.paimai.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.ChangeActivity;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.HttpFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.login.LoginActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, CompoundButton.OnCheckedChangeListener, HttpCallback {
	private ImageView photo;
	private User user;
	private TextView name, phone, person_infor, binded;
	private CheckBox switer;
	private TextView remain_mes;
	private View remain;
	private HttpFragment httpFragment;

	
	/**
	 * Set when a text field was edited in the current result and reset whenever the fields are
	 * redrawn. It is also cleared if any required field is blank, so it gates the upload.
	 */
	private boolean change;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		change = false;
		
		// The HttpFragment is looked up by tag first, so an existing instance in this
		// FragmentManager is reused and a new one is added only when none is found.
		httpFragment = (HttpFragment) getFragmentManager().findFragmentByTag("http");
		if (httpFragment == null) {
			FragmentTransaction t =getFragmentManager().beginTransaction();
			httpFragment = new HttpFragment();
			t.add(httpFragment, "http").commit();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, null);
		PaiMaiApplication app = (PaiMaiApplication) getActivity().getApplication();
		view.findViewById(R.id.logout).setOnClickListener(this);
		user = app.getCurrentUser();
		photo = (ImageView) view.findViewById(R.id.image);
		name = (TextView) view.findViewById(R.id.real_name);
		phone = (TextView) view.findViewById(R.id.phone);
		person_infor = (TextView) view.findViewById(R.id.person_infor);
		binded = (TextView) view.findViewById(R.id.binded);
		switer = (CheckBox) view.findViewById(R.id.binded_switcher);
		
		TextView chineseName = (TextView) view.findViewById(R.id.setting_name);
		TextView num_of_goods = (TextView) view.findViewById(R.id.num_of_goods);
		chineseName.setText(user.getXbaoName());
		// The goods count is the sum of the selling, to-sell and sold-out lists, e.g. 2 + 1 + 3
		// gives 6 in the formatted string.
		int n = user.getSelling().size() + user.getToSell().size() + user.getSellOut().size();
		num_of_goods.setText(getString(R.string.setting_num_of_goods, n));
		
		((View)name.getParent()).setOnClickListener(this);
		((View)phone.getParent()).setOnClickListener(this);
		((View)person_infor.getParent()).setOnClickListener(this);
		view.findViewById(R.id.about_xbao).setOnClickListener(this);
		view.findViewById(R.id.change_photo).setOnClickListener(this);
		switer.setOnCheckedChangeListener(this);
		
		remain_mes = (TextView) view.findViewById(R.id.remain_mes);
		remain = view.findViewById(R.id.infor_remain);
		
		view.findViewById(R.id.x).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onResume() {
		// The photo is decoded from its file only when the user has one; otherwise the layout's
		// own image stays.
		if(user.getPhoto() != null) {
			Bitmap bp = BitmapFactory.decodeFile(user.getPhoto().getAbsolutePath());
			photo.setImageBitmap(bp);
		}
		// Reuses the visible-state refresh so the fields reflect the User after returning from
		// ChangeActivity or the picker.
		onHiddenChanged(false);
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The views are refreshed only when the fragment becomes visible; hiding it leaves them
		// alone.
		if(hidden == false) {
			change = false;
			name.setText(user.getName());
			person_infor.setText(user.getInfor());
			phone.setText(user.getPhone());
			// A QQ binding takes precedence over a Sina one. With neither, both the binding row
			// and the share switch row are hidden.
			if(user.getoAuthV2_QQ() != null){
				binded.setText(R.string.binded_tencent);
			}else if(user.getoAuthV2_Sina() != null) {
				binded.setText(R.string.binded_sina);
			} else {
				((View)binded.getParent()).setVisibility(View.GONE);
				((View)switer.getParent()).setVisibility(View.GONE);
			}
			switer.setChecked(user.isShareInWeibo());
			
			remain.setVisibility(View.VISIBLE);
			// Verified state 2 keeps the banner with a pending-review message and state 3 hides
			// it. Any other value shows the banner with whatever text it already has.
			switch (user.getVerified()) {
			case 2:
				remain_mes.setText("您的帐号尚未审核通过。");
				break;
			case 3:
				remain.setVisibility(View.GONE);
				break;
			}
		}
		
		super.onHiddenChanged(hidden);
	}
	
	public void setPhoto(Bitmap pic) {
		// The picture is cropped and scaled to 180x180. OPTIONS_RECYCLE_INPUT recycles the passed
		// bitmap, so callers must not use it afterwards.
		Bitmap bm = ThumbnailUtils.extractThumbnail(pic, 180, 180, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		photo.setImageBitmap(bm);
		try {
			// The JPEG is written at quality 80 to the file returned by user.newPhoto. A write
			// failure is only logged, while the view already shows the new picture.
			FileOutputStream os = new FileOutputStream(user.newPhoto("jpg"));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.x:
			remain.setVisibility(View.GONE);
			break;
		case R.id.back_btn:
			MainActivity activity = (MainActivity)this.getActivity();
			activity.showMain();
			break;
		case R.id.change_photo:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Request codes 0 to 3 used in this switch must match the cases in onActivityResult.
			startActivityForResult(intent, 0);
			break;
		case R.id.change_name:
			Intent intent1 = new Intent(getActivity(), ChangeActivity.class);
			intent1.putExtra("title", "真实姓名");
			intent1.putExtra("infor", "请填写您的真实姓名。");
			intent1.putExtra("edit", name.getText().toString());
			startActivityForResult(intent1, 1);
			break;
		case R.id.change_infor:
			Intent intent4 = new Intent(getActivity(), ChangeActivity.class);
			intent4.putExtra("title", "认证信息");
			intent4.putExtra("infor", "例：香港著名演员。");
			// Requests multi-line input capped at 140 characters.
			intent4.putExtra("muti", true);
			intent4.putExtra("maxLength", 140);
			intent4.putExtra("edit", person_infor.getText().toString());
			startActivityForResult(intent4, 3);
			break;
		case R.id.change_phone:
			Intent intent2 = new Intent(getActivity(), ChangeActivity.class);
			intent2.putExtra("title", "联系方式");
			intent2.putExtra("infor", "请填写您或您助理的联系方式，以便星宝为您提供最及时便捷的服务。如果您使用助理的联系方式，请填写 助理姓名+联系方式。");
			intent2.putExtra("edit", phone.getText().toString());
			startActivityForResult(intent2, 2);
			break;
		case R.id.about_xbao:
			((MainActivity)getActivity()).showAbout();
			break;
		case R.id.logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("退出登录");
			builder.setMessage("是否退出登录？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((PaiMaiApplication) getActivity().getApplication()).logout();
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					user = ((PaiMaiApplication) getActivity().getApplication()).getCurrentUser();
					getActivity().finish();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results change nothing, and the save below is skipped too.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case 0:
				setPhoto(data);
				break;
			case 1:
				String result1 = data.getStringExtra("result");
				name.setText(result1);
				user.setName(result1);
				change = true;
				break;
			case 2:
				String result2 = data.getStringExtra("result");
				phone.setText(result2);
				user.setPhone(result2);
				change = true;
				break;
			case 3:
				String result3 = data.getStringExtra("result");
				// Newlines are replaced with spaces so the intro is stored and sent as one line.
				result3 = result3.replace('\n', ' ');
				person_infor.setText(result3);
				user.setInfor(result3);
				change = true;
			}
			// Any null or blank field cancels the upload, even if it is not the field just edited.
			if(change == true) {
				if(user.getName() == null || user.getName().trim().equalsIgnoreCase("")) {
					change = false;
				}
				if(user.getPhone() == null || user.getPhone().trim().equalsIgnoreCase("")) {
					change = false;
				}
				if(user.getInfor() == null || user.getInfor().trim().equalsIgnoreCase("")) {
					change = false;
				}
			}
			if(change == true) {
				// The profile endpoint is keyed by the user's numeric id, and name, phone and
				// intro are always sent together.
				String uri = "http://www.seller-api.example:8000" + String.format("/app/seller/%d", user.getId());
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("name", user.getName()));
				list.add(new BasicNameValuePair("phone", user.getPhone()));
				list.add(new BasicNameValuePair("intro", user.getInfor()));
				httpFragment.getHttpResource(uri, list, this, null, 2);
				((MainActivity) getActivity()).settingIsOrNot(2);
				// Setting state 2 and redrawing shows the pending-review banner straight away.
				// onCompleted does not read the result, so this local state is not revised from
				// the response.
				user.setVerified(2);
				onHiddenChanged(false);
			}
			if(user != null) {
				user.save();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setPhoto(Intent data) {
		Uri uri = data.getData();
		int r = 0;
		// Only content URIs are queried for the MediaStore orientation column; other schemes keep
		// a rotation of 0.
		if(uri.getScheme().equals("content")) {
			Cursor c = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			if(c != null) {
				if(c.moveToNext())
					r = c.getInt(0);
				c.close();
			}
		}
		System.out.println(uri.toString());
		InputStream is = null;
		try {
			is = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		// The bounds-only decode consumes the stream, which is why the stream is opened a second
		// time below for the real decode.
		BitmapFactory.decodeStream(is, null, op);
		System.out.println(op.outWidth);
		int w = op.outWidth / 180;
		int h = op.outHeight / 180;
		// The smaller of the two ratios against a 180 px target is used. For example, 1080x1920
		// gives w 6 and h 10, so sample size 6 is requested before the 180x180 thumbnail crop.
		op.inSampleSize = h > w ? w : h;
		op.inJustDecodeBounds = false;
		try {
			is = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		Bitmap temp = BitmapFactory.decodeStream(is, null, op);
		Bitmap rotated;
		// The orientation is in degrees. A nonzero value produces a rotated copy, and the
		// unrotated bitmap is then recycled.
		if(r == 0){
			rotated = temp;
		} else {
			Matrix m = new Matrix();
			m.setRotate(r);
			rotated = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), m, false);
			temp.recycle();
		}
		setPhoto(rotated);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
		case R.id.binded_switcher:
			// Only updates the in-memory User; it is written when user.save() next runs.
			user.setShareInWeibo(isChecked);
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The HTTP callbacks return true without acting on the request, result, progress or exception.
	 */
	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient client,
			Object arg) {
		return true;
	}

	@Override
	public boolean onCompleted(HttpUriRequest request, Object result, Object arg) {
		return true;
	}

	@Override
	public boolean onException(HttpUriRequest request, Exception e, Object arg) {
		return true;
	}

	@Override
	public boolean onTransport(long total, int percent, Object arg) {
		return true;
	}
}
