package com.welnerel.paimai.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.infor.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Detail list for one goods id, or for the system messages when the id is -1.
 */
public class MesSecondFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private SecondMesAdapter adapter;
	private ArrayList<Mes> arrayList;
	private ListView list;
	private Goods goods;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_mes_second, null);
		View viewById = inflate.findViewById(R.id.title_tv);
		viewById.setVisibility(View.GONE);
		inflate.findViewById(R.id.back_btn).setVisibility(View.GONE);
		list = (ListView) inflate.findViewById(R.id.listview);

		Bundle arguments = getArguments();
		// -1 selects the system messages; a missing argument reads as -2.
		long id = arguments.getLong("mes_id", -2);
		PaiMaiApplication app = (PaiMaiApplication) getActivity().getApplication();
		User user = app.getCurrentUser();
		// initData clears the new flag on these messages and saves them before setNewMesNum runs,
		// so the activity's count already reflects them.
		ArrayList<Mes> arrayList = initData(id,user);
		((MainActivity)getActivity()).setNewMesNum();
		ImageView image = (ImageView) inflate.findViewById(R.id.image);
		image.setOnClickListener(this);
		TextView name =  (TextView) inflate.findViewById(R.id.goods_name);
		// At least one message must match the id; the header image and name come from the first
		// one, and stay empty while its goods is not stored.
		if (arrayList.get(0).getGoodsId() == -1) {
			image.setImageResource(R.drawable.xbao_mes);
			name.setText("系统消息");
		}else if (goods != null) {
			setImage(image,goods);
			name.setText(goods.getName());
		}
		TextView num = (TextView) inflate.findViewById(R.id.mes_num);
		// N in "共N条消息" is the number of messages listed.
		num.setText("共"+arrayList.size()+"条消息");
		
		adapter = new SecondMesAdapter(getActivity(), arrayList,goods);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return inflate;
	}
	private void setImage(ImageView image,Goods goods) {
		File file = goods.getPics().isEmpty() ? null : goods.getPics().get(0);
		if (file == null) {
			image.setImageDrawable(null);
			return;
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), op);

		// 获取分辨率
		float height = op.outHeight
				/ getResources().getDimensionPixelSize(
						R.dimen.image_select_height);
		float width = op.outWidth
				/ getResources().getDimensionPixelSize(
						R.dimen.image_select_width);
		int num = (int) (height < width ? height : width);
		op.inSampleSize = num;
		op.inJustDecodeBounds = false;

		Bitmap bitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath(), op);
		image.setImageBitmap(bitmap2);
	}
	/**
	 * Collects the messages whose goodsId equals id, newest first, clearing and saving each new
	 * flag as it goes. goods comes from the newest message and stays null for system messages.
	 */
	private ArrayList<Mes> initData(long id,User user) {
		ArrayList<Mes> mesList;
		if (id == -1) {
			mesList  = user.getSysMesList();
		}else {
			mesList  = user.getMesList();
		}
		arrayList = new ArrayList<Mes>();
		for (int i = mesList.size()-1;i>=0;i--) {
			Mes mes = mesList.get(i);
			if (mes.getGoodsId() == id) {
				arrayList.add(mes);
				if (mes.isNew_mes()) {
					mes.setNew_mes(false);
					mes.save();
				}
			}
		}
		if (id == -1) {
			goods = null;
		}else {// The goods is shown in detail when the image or an item is clicked.
			goods = arrayList.get(0).findGoods(user);
		}
		return arrayList;
	}

	/**
	 * Does nothing while goods is null, so system messages open nothing. A sold goods waiting
	 * for or in shipping opens its orders, whose shipping screens need one.
	 */
	private void showInfor() {
		if (goods != null) {
			MainActivity activity = (MainActivity) getActivity();
			if (goods.getState() == Goods.SELL_OUT_UNPOST || goods.getState() == Goods.SELL_OUT_POSTED)
				activity.ShowOrder(goods);
			else
			activity.ShowInfor(goods);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showInfor();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			showInfor();
			break;

		default:
			break;
		}
	}
	public static class SecondMesAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Mes> dataList;
		private Goods goods;

		public SecondMesAdapter(Context context, ArrayList<Mes> dataList,Goods goods) {
			super();
			this.dataList = dataList;
			this.context = context;
			this.goods = goods;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same goods id.
			return dataList.get(position).getGoodsId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.adapter_mes2, null);
				ViewTag2 viewTag = new ViewTag2();
				viewTag.mes = (TextView) convertView.findViewById(R.id.goods_mes);
				viewTag.time = (TextView) convertView.findViewById(R.id.mes_time);
				convertView.setTag(viewTag);
			}
			
			ViewTag2 tag = (ViewTag2) convertView.getTag();
			Mes mes = dataList.get(position);
			if (mes.getGoodsId() == -1) {
				
				tag.mes.setText(mes.getMes());
			}else {
				// With no goods, a goods message row gets no text or time in this pass;
				// getOnlineGoods is called instead.
				if (goods == null) {
					mes.getOnlineGoods();
					return convertView;
				}else {
					tag.mes.setText(mes.getMes());
				}
			}
			Date date = new Date(mes.getTime());
			// Format the date. 时间格式化
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String timestring = format.format(date);
			tag.time.setText(timestring);
			return convertView;
		}
		public static class ViewTag2 {
			public TextView mes;
			public TextView time;
		}
	}
	
}
