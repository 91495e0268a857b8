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
 * Top-level message list: one row for the system messages and one per distinct message, each with
 * a count of new messages.
 */
public class MesFirstFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView list;
	private ArrayList<Mes> dataList;
	private FirstMesAdapter adapter;
	private ArrayList<Myint> newNum;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_mes_first, null);
		list = (ListView) inflate.findViewById(R.id.listview);
		newNum = new ArrayList<Myint>();
		dataList = new ArrayList<Mes>();
		initdata();
		PaiMaiApplication app = (PaiMaiApplication) getActivity().getApplication();
		User user = app.getCurrentUser();
		// The adapter holds these same dataList and newNum objects. initdata must refill them, not
		// replace them, or notifyDataSetChanged shows stale rows.
		adapter = new FirstMesAdapter(getActivity(), dataList,newNum,user);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return inflate;
	}
	// Refresh the messages
		public void refreshMes() {
			if (adapter != null) {
				initdata();
				adapter.notifyDataSetChanged();
			}
		}
	/**
	 * Rebuilds the rows. newNum runs parallel to dataList: index i holds the new-message count for
	 * row i.
	 */
	public void initdata() {
		dataList.clear();
		newNum.clear();
		PaiMaiApplication app = (PaiMaiApplication) getActivity().getApplication();
		User user = app.getCurrentUser();
		ArrayList<Mes> mesList = user.getMesList();
		if (user.getSysMesList().size()>0) {
			// The newest system message stands for all of them. Its counter counts every new
			// system message, e.g. [a, b(new), c(new)] gives row 0 = c with count 2.
			Mes mes =  user.getSysMesList().get(user.getSysMesList().size()-1);
			dataList.add(mes);
			newNum.add(new Myint().setValue(0));
			for (Mes mess : user.getSysMesList()) {
				if (mess.isNew_mes()) {
					Myint num = newNum.get(0);
					num.setValue(num.getValue()+1);
				}
			}
			
		}
		// This walks newest first, so each row shows the latest message. contains and indexOf use
		// Mes.equals, and a message equal to an existing row only raises that row's counter.
		for (int i = mesList.size()-1;i>=0;i--) {
			Mes mes = mesList.get(i);
			if (!dataList.contains(mes)) {
				dataList.add(mes);
				Myint num;
				if (mes.isNew_mes()) {
					num = new Myint().setValue(1);
					newNum.add(num);
				}else {
					newNum.add(new Myint().setValue(0));
				}
			}else {
				if (mes.isNew_mes()) {
					Myint myint = newNum.get(dataList.indexOf(mes));
					myint.setValue(myint.getValue()+1);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The parent must be MesFragment. The id is the row's goods id from getItemId, -1 for the
		// system row.
		MesFragment parentF = (MesFragment) getParentFragment();
		parentF.secondMes(id);
	}
	/**
	 * A mutable box, so a count already stored in newNum can be raised in place.
	 */
	public static class Myint{
		private int value;

		public int getValue() {
			return value;
		}

		public Myint setValue(int value) {
			this.value = value;
			return this;
		}
		
	}
	public static class FirstMesAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Mes> dataList;
		private ArrayList<Myint> newNum;
		private User user;

		public FirstMesAdapter(Context context, ArrayList<Mes> dataList,ArrayList<Myint> newNum,User user) {
			super();
			this.dataList = dataList;
			this.newNum = newNum;
			this.context = context;
			this.user = user;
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
			return dataList.get(position).getGoodsId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.adapter_mes, null);
				ViewTag viewTag = new ViewTag();
				viewTag.image = (ImageView) convertView.findViewById(R.id.image);
				viewTag.name =  (TextView) convertView.findViewById(R.id.goods_name);
				viewTag.mes = (TextView) convertView.findViewById(R.id.goods_mes);
				viewTag.bkg = (ImageView) convertView.findViewById(R.id.xbao_mes_bk);
				viewTag.time = (TextView) convertView.findViewById(R.id.mes_time);
				viewTag.num = (TextView) convertView.findViewById(R.id.mes_num);
				viewTag.mes.setSingleLine(true);
				convertView.setTag(viewTag);
			}
			
			ViewTag tag = (ViewTag) convertView.getTag();
			Mes mes = dataList.get(position);
			// Relies on newNum being exactly as long as dataList.
			if (newNum.get(position).getValue()>0) {
				tag.num.setVisibility(View.VISIBLE);
				tag.num.setText(""+newNum.get(position).getValue());
			}else {
				tag.num.setVisibility(View.INVISIBLE);
			}
			// goodsId -1 marks the system-message row.
			if (mes.getGoodsId() == -1) {
				
				tag.image.setImageResource(R.drawable.xbao_mes);
				tag.name.setText("系统消息");
				tag.mes.setText(mes.getMes());
				tag.bkg.setVisibility(View.VISIBLE);
				Date date = new Date(mes.getTime());
				// Format the date. 时间格式化
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String timestring = format.format(date);
				tag.time.setText(timestring);
			}else {
				tag.bkg.setVisibility(View.INVISIBLE);
				Goods goods = mes.findGoods( user);
				System.out.println(mes.getGoodsId());
				// When the goods isn't found locally, getOnlineGoods is called, and this row's
				// image, name, text and time are cleared in this pass.
				if (goods == null) {
					mes.getOnlineGoods();
					tag.image.setImageDrawable(null);
					tag.name.setText("");
					tag.mes.setText("");
					tag.time.setText("");
				}else {
					setImage(tag,goods);
					Date date = new Date(mes.getTime());
					// Format the date. 时间格式化
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String timestring = format.format(date);
					tag.time.setText(timestring);
					tag.name.setText(goods.getName());
					tag.mes.setText(mes.getMes());
				}
			}
			
			return convertView;
		}
		private void setImage(ViewTag tag, Goods goods) {
			// With no picture yet (not downloaded), the image is cleared.
			File file = goods.getPics().isEmpty() ? null : goods.getPics().get(0);
			if (file == null) {
				tag.image.setImageDrawable(null);
				return;
			}
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), op);

			// 获取分辨率
			float height = op.outHeight
					/ context.getResources().getDimensionPixelSize(
							R.dimen.image_select_height);
			float width = op.outWidth
					/ context.getResources().getDimensionPixelSize(
							R.dimen.image_select_width);
			// The smaller ratio keeps both sides at or above the target size. A ratio below 1
			// gives 0, which BitmapFactory treats as 1. It also rounds down to a power of two, so
			// 3 decodes at half size.
			int num = (int) (height < width ? height : width);
			op.inSampleSize = num;
			op.inJustDecodeBounds = false;

			Bitmap bitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath(), op);
			tag.image.setImageBitmap(bitmap2);
		}
		public static class ViewTag {
			public ImageView image;
			public TextView name;
			public TextView mes;
			public TextView time;
			public ImageView bkg;
			public TextView num;
		}

	}
	
}
