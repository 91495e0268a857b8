/*
 * Draws the bottom navigation bar: messages, main and settings tabs, a badge counting new
 * messages, and a verification marker. The badge and marker are read from the current user in
 * PaiMaiApplication. Tab taps are passed to MainActivity. The show methods only change which icon
 * is lit, so the screen shown and the lit icon are set by separate calls.
 */
package com.welnerel.paimai.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Mes;

import java.util.ArrayList;

public class BottomBarFragment extends Fragment implements View.OnClickListener {

	private ImageView messages;
	private ImageView main;
	private ImageView settings;
	private TextView numOfMes;
	private View verified;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bottom_bar, null);
		messages = (ImageView) view.findViewById(R.id.messages_bottom_bar);
		numOfMes = (TextView) view.findViewById(R.id.num_of_messages);
		main = (ImageView) view.findViewById(R.id.main_bottom_bar);
		settings = (ImageView) view.findViewById(R.id.settings_bottom_bar);
		verified = view.findViewById(R.id.verify);
		// Runs only after numOfMes is found, since it writes to that view.
		setNewMesNum();
		messages.setOnClickListener(this);
		main.setOnClickListener(this);
		settings.setOnClickListener(this);
		PaiMaiApplication app = (PaiMaiApplication) getActivity().getApplication();
		// A verified value of 1 shows the verify view; any other value hides it.
		setVerified(app.getCurrentUser().getVerified() == 1 ? false : true);
		// Only a verified value of 3 starts with the main tab lit; any other value lights
		// settings.
		if(app.getCurrentUser().getVerified() != 3){
			showSettings();
		}else{
			showMain();
		}
		return view;
	}
	
	/**
	 * Counts messages marked new in both the user's message list and the system message list. For
	 * example, 2 new in the first and 1 in the second shows 3, and a count of 0 hides the badge.
	 * The count is also returned.
	 */
	public int setNewMesNum(){
		PaiMaiApplication app = (PaiMaiApplication) getActivity().getApplication();
		ArrayList<Mes> mesList = app.getCurrentUser().getMesList();
		int num = 0;
		for(int i = 0;i < mesList.size();i++){
			if(mesList.get(i).isNew_mes()){
				num += 1;
			}
		}
		mesList = app.getCurrentUser().getSysMesList();
		for(int i = 0;i < mesList.size();i++){
			if(mesList.get(i).isNew_mes()){
				num += 1;
			}
		}
		if(num == 0){
			numOfMes.setVisibility(View.GONE);
		}else{
			numOfMes.setVisibility(View.VISIBLE);
			numOfMes.setText(num + "");
		}
		return num;
	}
	
	public void setVerified(boolean b){
		if(b){
			verified.setVisibility(View.GONE);
		}else{
			verified.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps only forward to MainActivity; the cast needs that activity to be the host.
		MainActivity activity = (MainActivity) getActivity();
		switch(v.getId()){
		case R.id.messages_bottom_bar:
			activity.showMes();
			break;
		case R.id.main_bottom_bar:
			activity.showMain();
			break;
		case R.id.settings_bottom_bar:
			activity.showSetting();
			break;
		}
	}
	
	public void showMain(){
		// Every tab is reset to its plain icon before the chosen one is lit, so exactly one is lit
		// after the call. These views exist only after onCreateView.
		main.setImageResource(R.drawable.main_btn);
		settings.setImageResource(R.drawable.setting_btn);
		messages.setImageResource(R.drawable.mes_btn);
		main.setImageResource(R.drawable.main_btn_on);
	}
	
	public void showMes(){
		main.setImageResource(R.drawable.main_btn);
		settings.setImageResource(R.drawable.setting_btn);
		messages.setImageResource(R.drawable.mes_btn);
		messages.setImageResource(R.drawable.mes_btn_on);
	}
	
	public void showSettings(){
		main.setImageResource(R.drawable.main_btn);
		settings.setImageResource(R.drawable.setting_btn);
		messages.setImageResource(R.drawable.mes_btn);
		settings.setImageResource(R.drawable.setting_btn_on);
	}
	
	public void newGoods(){
		// Leaves all three tabs unlit.
		main.setImageResource(R.drawable.main_btn);
		settings.setImageResource(R.drawable.setting_btn);
		messages.setImageResource(R.drawable.mes_btn);
	}

}
