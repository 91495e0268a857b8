/*
 * Serves as the launch screen: onCreate asks the server for its published version, and the HTTP
 * callback that fires decides what happens next. If the installed versionCode is lower than the
 * server's app_version, a dialog offers to open the download URL or carry on. Otherwise, and on
 * JSON or network errors, loadding routes to login or the main screen after a one-second delay.
 * The Handler created in onCreate is shared by the dialog post and the delayed navigation.
 */
package com.welnerel.paimai.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.BaseActivity;
import com.welnerel.paimai.app.HttpCallback;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.login.LoginActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class LoddingActivity extends BaseActivity implements HttpCallback{
	private PaiMaiApplication app;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lodding);
		app=(PaiMaiApplication) getApplication();
		handler=new Handler();
		String url="http://www.app-server.example:8000/app/seller/version/android";
		// Passes this activity as the callback, so the reply arrives in onCompleted or onException
		// below.
		app.getHttpSources(url, null, LoddingActivity.this ,null, 0);
	}
	private void loadding()
	{
		User user=app.getCurrentUser();
		// An id of -1 means no user is signed in, so the login screen opens; any other id goes
		// straight to MainActivity. Both paths wait 1000 ms and finish this activity so Back does
		// not return here.
		if(user.getId()==-1){
			handler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					Intent intent=new Intent(LoddingActivity.this,LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
		}else{
			handler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					Intent intent=new Intent(LoddingActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
		}
	}
	@Override
	public boolean onPreConnection(HttpUriRequest request, HttpClient client,
			Object obj) {
		return false;
	}
	@Override
	public boolean onCompleted(HttpUriRequest request, Object response,Object obj) {
		try {
			JSONObject json=(JSONObject) response;
			int app_version=json.getInt("app_version");
			PackageManager packageManager=getPackageManager();
			PackageInfo packInfo=packageManager.getPackageInfo(getPackageName(),0);
			int version=packInfo.versionCode;
			// For example, installed versionCode 3 with app_version 5 shows the upgrade dialog; an
			// equal or higher installed version continues at once.
			if(version<app_version){
				final String url=json.getString("app_download_url");
				// Posting to the Handler built in onCreate creates the dialog on that handler's
				// thread, whichever thread delivers this callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder=new AlertDialog.Builder(LoddingActivity.this);
						builder.setTitle("发现新版本");
						builder.setMessage("星宝有新的版本，建议您升级！");
						builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadding();	
							}
						});
						builder.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent=new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url=Uri.parse(url);
								intent.setData(content_url);
								startActivity(intent);
								finish();
							}
						});
						AlertDialog alertDialog=builder.create();
						// Dismissing with Back cancels the dialog, which also continues to
						// loadding, so Back acts like the later button.
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								loadding();	
							}
						});
						alertDialog.show();
					}
				});			
			}else{
				loadding();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loadding();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}				
		return false;
	}
	@Override
	public boolean onException(HttpUriRequest request, Exception e,Object obj) {
		e.printStackTrace();
		// A failed version request does not block start-up; navigation goes ahead as if there were
		// no update.
		loadding();
		return false;
	}
	@Override
	public boolean onTransport(long transfferd, int total, Object obj) {
		return false;
	}

}
