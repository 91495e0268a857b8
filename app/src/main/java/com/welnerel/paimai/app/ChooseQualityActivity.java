/*
 * Lets the user pick one of five goods quality grades. The grade passed in the "goodsType" extra
 * is highlighted on open. Tapping a grade highlights it and returns it at once as the "goodsType"
 * result extra with RESULT_OK; back returns RESULT_CANCELED. Each grade is a ViewGroup whose first
 * two children are TextViews, recoloured white when selected and black otherwise.
 */
package com.welnerel.paimai.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.Goods;

public class ChooseQualityActivity extends BaseActivity implements View.OnClickListener {
	private ViewGroup qN;
	private ViewGroup qS;
	private ViewGroup qA;
	private ViewGroup qB;
	private ViewGroup qAB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_choose_quality);
		super.onCreate(savedInstanceState);
		qN = (ViewGroup) findViewById(R.id.quality_n);
		qS = (ViewGroup) findViewById(R.id.quality_s);
		qA = (ViewGroup) findViewById(R.id.quality_a);
		qAB = (ViewGroup) findViewById(R.id.quality_ab);
		qB = (ViewGroup) findViewById(R.id.quality_b);
		findViewById(R.id.back_btn).setOnClickListener(this);
		// A value matching none of the GOODS_TYPE cases leaves every grade unselected.
		int intExtra = getIntent().getIntExtra("goodsType", 0);
		switch (intExtra) {
		case Goods.GOODS_TYPE_N:
			select(qN);
			break;
		case Goods.GOODS_TYPE_S:
			select(qS);
			break;
		case Goods.GOODS_TYPE_A:
			select(qA);
			break;
		case Goods.GOODS_TYPE_AB:
			select(qAB);
			break;
		case Goods.GOODS_TYPE_B:
			select(qB);
			break;
		default:
			break;
		}
		qN.setOnClickListener(this);
		qS.setOnClickListener(this);
		qA.setOnClickListener(this);
		qAB.setOnClickListener(this);
		qB.setOnClickListener(this);
	}

	/**
	 * Clears all five grades first, so exactly one stays selected. vg needs at least two TextView
	 * children, or the cast or the setTextColor call fails.
	 */
	public void select(ViewGroup vg) {
		unselect(qN);
		unselect(qS);
		unselect(qA);
		unselect(qAB);
		unselect(qB);
		vg.setSelected(true);
		TextView text1 = (TextView) vg.getChildAt(0);
		TextView text2 = (TextView) vg.getChildAt(1);
		text1.setTextColor(Color.WHITE);
		text2.setTextColor(Color.WHITE);
	}

	public void unselect(ViewGroup vg) {
		vg.setSelected(false);
		TextView text1 = (TextView) vg.getChildAt(0);
		TextView text2 = (TextView) vg.getChildAt(1);
		text1.setTextColor(Color.BLACK);
		text2.setTextColor(Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.quality_n:
			select(qN);
			back(Goods.GOODS_TYPE_N);
			break;
		case R.id.quality_s:
			select(qS);
			back(Goods.GOODS_TYPE_S);
			break;
		case R.id.quality_a:
			select(qA);
			back(Goods.GOODS_TYPE_A);
			break;
		case R.id.quality_ab:
			select(qAB);
			back(Goods.GOODS_TYPE_AB);
			break;
		case R.id.quality_b:
			select(qB);
			back(Goods.GOODS_TYPE_B);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the chosen grade to the caller and closes; the caller reads it from the "goodsType"
	 * extra.
	 */
	private void back(int i) {
		Intent data = new Intent();
		data.putExtra("goodsType", i);
		this.setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs the exit animation for the back button and for every grade choice alike.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
