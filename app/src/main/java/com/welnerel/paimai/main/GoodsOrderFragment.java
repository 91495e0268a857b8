/*
 * Shows the seller's order list and lets one order open as a detail view on top of it, both inside
 * R.id.order_container. The list is an OrderFragment tagged "order"; showOrderInfor records the
 * chosen order, hides the list and adds a MailFragment tagged "now", which can read the order
 * through getNowOrder. backStep undoes that or, with no detail open, returns to the sold-out tab.
 * Of the Step methods only backStep acts; the others do nothing and getBitmaps returns null.
 */
package com.welnerel.paimai.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Order;
import com.welnerel.paimai.newgoods.Step;

import java.util.ArrayList;

public class GoodsOrderFragment extends Fragment implements Step, OnKeyListener {

	/**
	 * Order whose detail is open; set by showOrderInfor or setNowOrder, null before either.
	 */
	private Order nowOrder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_goods_order, null);
		return inflate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list is added in onCreate, so it exists before any detail is shown. A recreated
		// fragment gets its list back from the saved state.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			return;
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		OrderFragment orderFrgment = new OrderFragment();
		bt.add(R.id.order_container, orderFrgment,"order");
		bt.commit();
	}

	@Override
	public void nextStep() {

	}

	@Override
	public void backStep() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		// With a detail open, back removes it and shows the list again, re-adding it if it is
		// gone. Otherwise the screen is left through backToMain(Goods.SELL_OUT).
		Fragment nowF = fm.findFragmentByTag("now");
		if (nowF != null) {
			bt.remove(nowF);
			Fragment order = fm.findFragmentByTag("order");
			if(order==null){
				OrderFragment orderFrgment = new OrderFragment();
				bt.add(R.id.order_container, orderFrgment,"order");
			}else{
				bt.show(order);
			}
			bt.commit();
		} else {
			MainActivity activity = (MainActivity) getActivity();
			activity.refreshStage();
			activity.backToMain(Goods.SELL_OUT);
		}
	}

	@Override
	public ArrayList<Bitmap> getBitmaps() {
		return null;
	}

	@Override
	public void edit_pics() {

	}

	/**
	 * Records the order before adding the detail so the MailFragment can read it. With a null
	 * order the list is not hidden, and the detail is still added under tag "now".
	 */
	public void showOrderInfor(Order o) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction bt = fm.beginTransaction();
		nowOrder = o;
		MailFragment mailFragment = new MailFragment();
		Fragment orderF = fm.findFragmentByTag("order");
		if (o != null) {
			bt.hide(orderF);
		}
		bt.add(R.id.order_container, mailFragment, "now");
		bt.commit();
	}

	@Override
	public void hitShleves() {

	}

	@Override
	public void deleteGoods() {
	}

	/**
	 * Read by the detail view to learn which order to show.
	 */
	public Order getNowOrder() {
		return nowOrder;
	}

	public void setNowOrder(Order nowOrder) {
		this.nowOrder = nowOrder;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the back key is consumed; backStep runs on ACTION_UP so one press closes one level.
		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (event.getAction() == KeyEvent.ACTION_UP) {
				backStep();
			}
			break;
		default:
			consume = false;
			break;
		}
		return consume;
	}

}
