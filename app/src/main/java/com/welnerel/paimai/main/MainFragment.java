package com.welnerel.paimai.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.Goods;

public class MainFragment extends Fragment implements  View.OnKeyListener {

	private StageFragment stageFragment1;
	private StageFragment stageFragment2;
	private StageFragment stageFragment3;
	private View inflate;
	private FrameLayout content;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	      
		// Inflate the layout for this fragment
		inflate = inflater.inflate(R.layout.fragment_main, null);
		FragmentManager cfm;
		cfm = getChildFragmentManager();
		FragmentTransaction bt = cfm.beginTransaction();

		Bundle bundle = getArguments();

		stageFragment1 = new StageFragment();
		stageFragment2 = new StageFragment();
		stageFragment3 = new StageFragment(); 
		TabBtnFragment tabBtnFragment = new TabBtnFragment();
		// A missing bundle, or a missing "state" key (read as -100), falls back to state 1. That
		// same bundle then goes to both the tab buttons and stageFragment1.
		if (bundle == null || bundle.getInt("state", -100) == -100) {
			bundle = new Bundle();
			bundle.putInt("state", Goods.TO_BE_SELL);
		}
		Bundle bundle3 = new Bundle();
		bundle3.putInt("state", Goods.SELLING);
		Bundle bundle4 = new Bundle();
		bundle4.putInt("state", Goods.SELL_OUT);
		bundle4.putBoolean("order", true);
		tabBtnFragment.setArguments(bundle);
		stageFragment1.setArguments(bundle);
		stageFragment2.setArguments(bundle3);
		stageFragment3.setArguments(bundle4);
		bt.replace(R.id.containner_top_main, tabBtnFragment);
		// replace clears whatever is already in containner_main, so the later adds sit on top of
		// stageFragment3 and don't pile onto an earlier set.
		bt.replace(R.id.containner_main,stageFragment3);
		bt.add(R.id.containner_main, stageFragment2);// States: 1 is first tab and 2 is second tab and 5 is third tab.
		bt.add(R.id.containner_main, stageFragment1);
		// Only the first tab is visible at start
		bt.hide(stageFragment2);
		bt.hide(stageFragment3);
		bt.commit();
		// Add mask view, shown once per app version
		SharedPreferences sp = getActivity().getSharedPreferences("first_time", Activity.MODE_PRIVATE);
		PackageManager pm = getActivity().getPackageManager();
    	int version = -1;
    	try {
    	    PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
    	    version = packageInfo.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    	    e.printStackTrace();
    	}
    	content = (FrameLayout) getActivity().findViewById(android.R.id.content);
    	// Both the stored default 0 and the fallback -1 differ from a real versionCode, so the
    	// mask shows on the first run. After it shows, the current version is stored, and it stays
    	// away until versionCode changes.
    	int mengban = sp.getInt("mengban", 0);
		if (mengban != version) {
			final ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.mengban);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					content.removeView(imageView);
					
				}
			});
			// It is added to the activity's content frame, so it covers the whole screen, not just
			// this fragment, until tapped.
			content.addView(imageView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			sp.edit().putInt("mengban", version).commit();
		}
		
		return inflate;
		
	}
	@Override
	public void onPause() {
		super.onPause();

	}
	
	/**
	 * A zero width or height makes createBitmap throw; that is caught and null is returned. The
	 * view is laid out at 0,0 with its current size before drawing.
	 */
	public static Bitmap loadBitmapFromView(View v) {  
        
        Bitmap bitmap = null;
        try {  
            bitmap = Bitmap.createBitmap(v.getWidth(),  
                    v.getHeight(), Bitmap.Config.ARGB_8888);  
            Canvas c = new Canvas(bitmap);  
            v.layout(0, 0, v.getWidth(), v.getHeight());  
            v.draw(c);  
              
        } catch (Exception e) {  
            e.printStackTrace();  
            bitmap = null;
        }  
        return bitmap;     
    }  
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		System.out.println("main destory");
		super.onDestroy();
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
	/**
	 * Any state other than 1, 2 or 5 commits an empty transaction and nothing changes.
	 * executePendingTransactions applies the switch before this returns.
	 */
	public void showStage(int state) {
		FragmentTransaction bt = getChildFragmentManager().beginTransaction();
		switch (state) {
		case Goods.TO_BE_SELL:
			bt.hide(stageFragment2);
			bt.hide(stageFragment3);
			bt.show(stageFragment1);
			break;
		case Goods.SELLING:
			bt.hide(stageFragment1);
			bt.hide(stageFragment3);
			bt.show(stageFragment2);
			break;
		case Goods.SELL_OUT: 
			bt.hide(stageFragment1);
			bt.hide(stageFragment2);
			bt.show(stageFragment3);
			break;
		}
		bt.commit();

		getChildFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Needs onCreateView to have run; before that the stage fields are null.
	 */
	public void refreshGrid() {
		stageFragment1.refreshGrid();
		stageFragment2.refreshGrid();
		stageFragment3.refreshGrid();
		
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The null check covers onHiddenChanged arriving before onCreateView created the stages.
		if (!hidden && stageFragment3 != null){
			stageFragment3.refreshMoney();
		}
		super.onHiddenChanged(hidden);
	}
	
}
