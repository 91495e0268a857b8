/*
 * Draws a three-button tab bar for the to-be-sold, selling and sold-out stages inside a parent
 * MainFragment. The selected button gets its highlighted background and stops taking clicks or
 * focus. A click resets all three buttons, highlights the chosen one and asks the parent to show
 * that stage. The starting selection comes from the "state" argument, which defaults to 1.
 */
package com.welnerel.paimai.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.Goods;

public class TabBtnFragment extends Fragment implements View.OnClickListener {
	private View toBeSell;
	private View sellOut;
	private View selling;
	private MainFragment parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The parent fragment must be a MainFragment, or this cast throws.
		parent = (MainFragment) getParentFragment();
		View root = inflater.inflate(R.layout.fragment_tab_button, null);
		toBeSell = root.findViewById(R.id.to_be_sell);
		selling = root.findViewById(R.id.selling);
		sellOut = root.findViewById(R.id.sell_out);
		toBeSell.setOnClickListener(this);
		selling.setOnClickListener(this);
		sellOut.setOnClickListener(this);

		// A state other than the three stages leaves every button plain and clickable.
		int state = getArguments().getInt("state", 1);
		switch (state) {
		case Goods.TO_BE_SELL:
			toBeSell.setBackgroundResource(R.drawable.tab_left_on);
			toBeSell.setClickable(false);
			toBeSell.setFocusable(false);
			break;
		case Goods.SELLING:
			selling.setBackgroundResource(R.drawable.tab_mid_on);
			selling.setClickable(false);
			selling.setFocusable(false);
			break;
		case Goods.SELL_OUT:
			sellOut.setBackgroundResource(R.drawable.tab_right_on);
			sellOut.setClickable(false);
			sellOut.setFocusable(false);
			break;
		default:
			break;
		}

		return root;
	}

	/**
	 * All three buttons are reset first so the earlier selection is cleared before the new one is
	 * marked.
	 */
	private void click(int state) {
		toBeSell.setBackgroundResource(R.drawable.tab_left);
		selling.setBackgroundResource(R.drawable.tab_mid);
		sellOut.setBackgroundResource(R.drawable.tab_right);
		toBeSell.setClickable(true);
		selling.setClickable(true);
		sellOut.setClickable(true);
		toBeSell.setFocusable(true);
		selling.setFocusable(true);
		sellOut.setFocusable(true);
		switch (state) {
		case Goods.TO_BE_SELL:
			toBeSell.setBackgroundResource(R.drawable.tab_left_on);
			toBeSell.setClickable(false);
			toBeSell.setFocusable(false);
			break;
		case Goods.SELLING:
			selling.setBackgroundResource(R.drawable.tab_mid_on);
			selling.setClickable(false);
			selling.setFocusable(false);
			break;
		case Goods.SELL_OUT:
			sellOut.setBackgroundResource(R.drawable.tab_right_on);
			sellOut.setClickable(false);
			sellOut.setFocusable(false);
			break;
		default:
			break;
		}
		// Called even when the state matches none of the three buttons.
		parent.showStage(state);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.to_be_sell:
			click(Goods.TO_BE_SELL);
			break;
		case R.id.sell_out:
			click(Goods.SELL_OUT);
			break;
		case R.id.selling:
			click(Goods.SELLING);
			break;
		default:
			break;
		}
	}
}
