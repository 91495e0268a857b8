/*
 * Shows the orders placed on the goods that the host MainActivity currently holds. The header
 * shows the goods picture, name, unit price and sold count, and the list below has one row per
 * order. Rows come from Order.getOrders for the goods' server id, and the nested adapter renders
 * them, reusing row views through a tag holder. Tapping a row or the back button hands control to
 * the parent GoodsOrderFragment, so this fragment must be nested inside one.
 */
package com.welnerel.paimai.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Order;

import java.io.File;
import java.util.List;

public class OrderFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Button back;
	private ListView list;
	private MainActivity activity;
	private Goods goods;
	private GoodsOrderFragment goodsOrderFragment;
	
	
	/**
	 * Binds each Order to an adapter_order row. The shared Goods is needed because a row's total
	 * is computed from the goods' unit price, not stored on the order.
	 */
	private static class OrderAdapter extends BaseAdapter {
		private Context _context;
		private List<Order> data;
		private Goods goods;
		
		/**
		 * Holder kept in each row's tag so that recycled rows skip the findViewById lookups.
		 */
		public static class ViewTag{
			public TextView alias, amount, money, sellTime;
			public TextView state;
		}

		public OrderAdapter(Context context, List<Order> data, Goods goods){
			_context = context;
			this.data = data;
			this.goods = goods;
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a fresh row is inflated and given a holder. A recycled convertView already
			// carries its ViewTag, which the cast below relies on.
			if(convertView == null) {
				convertView = LayoutInflater.from(_context).inflate(R.layout.adapter_order, null);
				ViewTag tag = new ViewTag();
				tag.alias = (TextView) convertView.findViewById(R.id.order_alias);
				tag.amount = (TextView) convertView.findViewById(R.id.order_amount);
				tag.money = (TextView) convertView.findViewById(R.id.order_money);
				tag.sellTime = (TextView) convertView.findViewById(R.id.order_time);
				tag.state = (TextView) convertView.findViewById(R.id.state_text);
				convertView.setTag(tag);
			}
			Order o = data.get(position);
			
			ViewTag tag = (ViewTag) convertView.getTag();
			tag.alias.setText("订单号：" + o.getAlias());
			String numString = String.valueOf(o.getAmount());
			// Only the quantity is wrapped in the red_num_text span, so the number changes
			// appearance while the labels around it keep the TextView's own style.
			TextAppearanceSpan redNumTextApp = new TextAppearanceSpan(_context, R.style.red_num_text);
			SpannableString num = new SpannableString(numString);
			num.setSpan(redNumTextApp, 0, numString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tag.amount.setText("数量：");
			tag.amount.append(num);
			tag.amount.append(" 件");
			// The total is quantity times the goods' unit price, e.g. 3 items at a price of 20
			// gives 60.
			tag.money.setText("合计：￥" + (o.getAmount() * goods.getPrice()));
			tag.sellTime.setText("成交时间：" + o.getSell_time());
			
			// Each state code maps to an icon drawn above the text plus a label: 3 shipped, 2
			// awaiting shipment, 7 and 8 abnormal trade, 4 and 5 completed. Any other code leaves
			// the state view as it was.
			switch (o.getState()) {
			case 3:
				tag.state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.posted, 0, 0);
				tag.state.setText("已发货");
				break;
			case 2:
				tag.state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unposted, 0, 0);
				tag.state.setText("待发货");
				break;
			case 7:
			case 8:
				tag.state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.error, 0, 0);
				tag.state.setText("交易异常");
				break;
			case 4:
			case 5:
				tag.state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sell_out, 0, 0);
				tag.state.setText("交易完成");
				break;
			}
			return convertView;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a MainActivity and the parent a GoodsOrderFragment, or these casts
		// throw. The goods shown is whichever one the activity holds at view creation.
		activity = (MainActivity) getActivity();
		goods = activity.getNowgood();
		goodsOrderFragment = (GoodsOrderFragment) getParentFragment();
		View view = inflater.inflate(R.layout.fragment_mes_second, null);
		list = (ListView) view.findViewById(R.id.listview);
		back = (Button) view.findViewById(R.id.back_btn);
		back.setOnClickListener(this);
		TextView goodsName = (TextView) view.findViewById(R.id.goods_name);
		TextView sellNum = (TextView) view.findViewById(R.id.mes_num);
		ImageView iv = (ImageView) view.findViewById(R.id.image);
		setImage(iv, goods);
		goodsName.setText(goods.getName() + "    ￥" + goods.getPrice());
		// The sold count is the total amount minus what remains, e.g. 10 listed with 4 left shows
		// 6.
		String numString = String.valueOf(goods.getAmount() - goods.getSaving());
		TextAppearanceSpan redNumTextApp = new TextAppearanceSpan(activity, R.style.red_num_text);
		SpannableString num = new SpannableString(numString);
		num.setSpan(redNumTextApp, 0, numString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		sellNum.setText("售出");
		sellNum.append(num);
		sellNum.append("件");
		PaiMaiApplication app = (PaiMaiApplication) activity.getApplication();
		// Orders are fetched once per view creation and handed straight to the adapter.
		List<Order> orders = Order.getOrders(app, goods.getServer_id());
		OrderAdapter adapter = new OrderAdapter(activity, orders, goods);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		return view;
	}
	
	/**
	 * Shows the goods' first picture, scaled down toward the selection image size, or clears the
	 * view when the goods has no pictures.
	 */
	private void setImage(ImageView image, Goods goods) {
		File img = goods.getPics().isEmpty() ? null : goods.getPics().get(0);
		if(img == null) {
			image.setImageDrawable(null);
		} else {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// A bounds-only decode reads the image's width and height without allocating pixels,
			// so the sample size can be chosen before the real decode.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(img.getAbsolutePath(), op);
			int h = op.outHeight / getResources().getDimensionPixelSize(R.dimen.image_select_height);
			int w = op.outWidth / getResources().getDimensionPixelSize(R.dimen.image_select_width);
			// The smaller ratio is used so that neither side is shrunk below the target. For
			// example, a 600x800 picture against a 200x200 target gives ratios 3 and 4, so sample
			// size 3 is requested.
			op.inSampleSize = h > w ? w : h;
			op.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(img.getAbsolutePath(), op);
			image.setImageBitmap(bm);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked Order is passed up to the parent, which decides how to show its details.
		goodsOrderFragment.showOrderInfor((Order) parent.getItemAtPosition(position));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Going back is delegated to the parent fragment instead of this fragment removing
			// itself.
			goodsOrderFragment.backStep();
			break;
		}
	}
}
