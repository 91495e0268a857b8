/*
 * Shows an about screen with three collapsible sections, a feedback link, a call button and a back
 * button. The state field remembers which section is open, or -1 for none. Every title tap first
 * runs reset, which collapses all sections and scrolls to the top, and then opens the tapped
 * section. Back, by button or key, goes to MainActivity's settings screen.
 */
package com.welnerel.paimai.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welnerel.paimai.R;

public class AboutFragment extends Fragment implements View.OnKeyListener,
		View.OnClickListener {

	/**
	 * Title views are the tap targets and show a right or down arrow. The fields ending in C hold
	 * each section's text, whose height switches between zero and wrap-content.
	 */
	private TextView stepIn;
	private TextView rules;
	private TextView seller;
	private TextView feedback;
	private TextView stepInC;
	private TextView rulesC;
	private TextView sellerC;
	private ScrollView scroll;
	
	/**
	 * Holds one of the three section constants or -1. Only one value is kept, so at most one
	 * section is open at a time.
	 */
	private int state;
	public static final int STEP_IN_XBAO = 0;
	public static final int XBAO_RULES = 1;
	public static final int SELLER = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aboutxbao, null);
		stepIn = (TextView) view.findViewById(R.id.step_in_xbao);
		stepInC = (TextView) view.findViewById(R.id.step_in_xbao_content);
		seller = (TextView) view.findViewById(R.id.seller);
		sellerC = (TextView) view.findViewById(R.id.seller_content);
		rules = (TextView) view.findViewById(R.id.xbao_rules);
		rulesC = (TextView) view.findViewById(R.id.xbao_rules_content);
		feedback = (TextView) view.findViewById(R.id.feedback);
		scroll = (ScrollView) view.findViewById(R.id.scrollview);
		
		view.findViewById(R.id.del_phone).setOnClickListener(this);
		stepIn.setOnClickListener(this);
		rules.setOnClickListener(this);
		seller.setOnClickListener(this);
		feedback.setOnClickListener(this);
		
		state = -1;
		
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		return view;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Any key event, whatever its code or action, returns to settings and is reported as
		// handled.
		back();
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			back();
			break;
		case R.id.step_in_xbao:
			// Because reset runs first, tapping the open title closes it. With state at
			// STEP_IN_XBAO, reset hides all content and the else branch sets -1. From any other
			// state, this section reopens with a down arrow.
			reset();
			if(state != STEP_IN_XBAO){
				stepIn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0);
				// Wrap-content height shows the full text; reset gives the same views a height of
				// 0 to hide them.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				stepInC.setLayoutParams(params);
				stepInC.requestLayout();
				state = STEP_IN_XBAO;
			}else{
				state = -1;
			}
			break;
		case R.id.xbao_rules:
			reset();
			if(state != XBAO_RULES){
				rules.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0);
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				rulesC.setLayoutParams(params);
				state = XBAO_RULES;
			}else{
				state = -1;
			}
			break;
		case R.id.seller:
			reset();
			if(state != SELLER){
				seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0);
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				sellerC.setLayoutParams(params);
				state = SELLER;
			}else{
				state = -1;
			}
			break;
		case R.id.feedback:
			MainActivity activity = (MainActivity) getActivity();
			activity.showFeedBace();
			break;
		case R.id.del_phone:
			// ACTION_CALL places the call at once instead of opening the dialer, which Android
			// permits only with the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL); 
            intent.setData(Uri.parse("tel://4001234567")); 
            startActivity(intent); 
			break;
		}
	}
	
	private void reset(){
		scroll.smoothScrollTo(0, 0);
		rules.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
		seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
		stepIn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
		// Each content view gets its own params with wrap-content width and zero height, which
		// hides the text but keeps the view in the layout.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		stepInC.setLayoutParams(params1);
		sellerC.setLayoutParams(params2);
		rulesC.setLayoutParams(params3);
	}
	
	private void back(){
		MainActivity activity = (MainActivity) getActivity();
		activity.showSetting();
	}

}
