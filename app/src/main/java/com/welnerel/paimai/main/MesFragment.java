package com.welnerel.paimai.main;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnerel.paimai.R;

/**
 * Hosts the message list and, above it on the back stack, the detail for one entry. The back
 * button is visible only while the detail is shown.
 */
public class MesFragment extends Fragment implements View.OnClickListener,View.OnKeyListener {

	private MesFirstFragment mesFirstFragment;
	private MesSecondFragment mesSecondFragment;
	private View back;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_messages, null);
		back = inflate.findViewById(R.id.back_btn);
		FragmentManager cfm = getChildFragmentManager();
		FragmentTransaction ft = cfm.beginTransaction();
		mesFirstFragment = new MesFirstFragment();
		ft.replace(R.id.containner_mes, mesFirstFragment);
		back.setVisibility(View.GONE);
		back.setOnClickListener(this);
		ft.commit();
		return inflate;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// Showing this page cancels the notification posted with id 1.
			nm.cancel(1);
		}
		super.onHiddenChanged(hidden);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			FragmentManager fragmentManager = getChildFragmentManager();
			fragmentManager.popBackStackImmediate();
			back.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	public void showFirst() {
		FragmentManager cfm = getChildFragmentManager();
		if (cfm.getBackStackEntryCount()>0) {
			cfm.popBackStack();
			back.setVisibility(View.GONE);
		}
		
	}
	public void secondMes(long id) {
		FragmentManager cfm = getChildFragmentManager();
		FragmentTransaction cft = cfm.beginTransaction();
		mesSecondFragment = new MesSecondFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("mes_id", id);
		mesSecondFragment.setArguments(bundle);
		// Hiding rather than replacing keeps the list fragment and its views alive under the
		// detail. The back-stack entry lets a pop show the list again.
		cft.hide(mesFirstFragment);
		cft.add(R.id.containner_mes, mesSecondFragment);
		cft.addToBackStack(null);
		cft.commit();
		back.setVisibility(View.VISIBLE);
		// Runs the transaction now, so the detail exists before this method returns.
		cfm.executePendingTransactions();
	}
		// Refresh the messages
		public void refreshMes() {
			if (mesFirstFragment != null) {
				mesFirstFragment.refreshMes();
			}
		}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// While the detail is on the back stack, both the down and up events of BACK are consumed.
		// Only the up event pops, so one press goes back once.
		FragmentManager cfm = getChildFragmentManager();
		if (cfm.getBackStackEntryCount()>0) {
			if (keyCode == KeyEvent.KEYCODE_BACK){
				if(event.getAction()==KeyEvent.ACTION_UP) {
					cfm.popBackStack();
					back.setVisibility(View.GONE);
				}
				return true;
			}
		}
		return false;
	}
}
