/*
 * Shows the current user's goods for one sale stage as a grid, with the stage and an order flag
 * read from the fragment arguments. The user comes from the application in onAttach, and
 * onCreateView picks that user's list for the stage and wraps it in a GoodsAdapter. The adapter
 * decodes thumbnails on a thread pool, caches them weakly by goods id and starts downloads for
 * goods not yet on disk. A download result comes back through MyHandler, which refreshes the grid.
 * Clicks go to MainActivity, as does a click on the account panel that only the sold-out stage
 * shows.
 */
package com.welnerel.paimai.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StageFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * When true, a goods click opens its order instead of its details.
	 */
	private boolean order;
	private GridView grid;
	private User user;
	private GoodsAdapter adapter;
	private TextView money;

	public void onAttach(Activity activity) {
		// Read before onCreateView runs, which uses it to pick the goods list.
		user = ((PaiMaiApplication) activity.getApplication()).getCurrentUser();
		super.onAttach(activity);
	};

	public void onCreate(Bundle savedInstanceState) {
		// The arguments must be set: a null bundle throws here, and onCreateView also reads
		// "state" from them.
		Bundle arg = getArguments();
		order = arg.getBoolean("order", false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_goods, null);
		grid = (GridView) root.findViewById(R.id.goods_grid);
		int state;
		View xbao;

		// Only the three listed stages get an adapter; any other state leaves the grid with no
		// adapter.
		adapter = null;
		state = getArguments().getInt("state");
		switch (state) {
		case Goods.TO_BE_SELL:
			adapter = new GoodsAdapter(getActivity(), user.getToSell(), state);
			break;
		case Goods.SELLING:
			adapter = new GoodsAdapter(getActivity(), user.getSelling(), state);
			break;
		case Goods.SELL_OUT:
			// Only the sold-out stage shows the account panel, so money stays null in the other
			// stages and refreshMoney does nothing there.
			xbao = root.findViewById(R.id.xbao_account);
			money = (TextView) xbao.findViewById(R.id.account_remain);
			money.setText(user.getAccount() + "");
			xbao.setVisibility(View.VISIBLE);
			xbao.setOnClickListener(this);
			adapter = new GoodsAdapter(getActivity(), user.getSellOut(), state);
			break;
		default:
			break;
		}
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		return root;
	}

	public void refreshMoney() {
		if (money != null) {
			money.setText(user.getAccount() + "");
		}
	}

	/**
	 * Needs the adapter built in onCreateView.
	 */
	public void refreshGrid() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Redraws on return so that changes to the user's lists made elsewhere show up.
		GoodsAdapter adapter = (GoodsAdapter) grid.getAdapter();
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Goods g = (Goods) parent.getItemAtPosition(position);
		// An id of -1 only comes from the leading add cell of the to-be-sold stage, where g is
		// null.
		if (id == -1) {
			((MainActivity) getActivity()).newGoods();
		} else {
			if (!order)
				((MainActivity) getActivity()).ShowInfor(g);
			else {
				((MainActivity) getActivity()).ShowOrder(g);
			}
		}
	}

	/**
	 * Maps grid positions to goods, shifting by one in the to-be-sold stage to make room for the
	 * add cell, and fills each row with the thumbnail, name, price and a state label.
	 */
	public static class GoodsAdapter extends BaseAdapter {
		public static class ViewTag {
			public TextView state;
			public TextView price;
			public TextView name;
			public ImageView image;
		}

		private int state;
		private Context mContext;
		private List<Goods> mData;
		ExecutorService mExecutor;
		/**
		 * Thumbnails keyed by goods id; weak values so memory pressure can free them.
		 */
		SparseArray<WeakReference<Bitmap>> mBitmaps;
		/**
		 * Handed to Goods.download so that a finished download redraws this grid.
		 */
		private Handler handler;

		public GoodsAdapter(Context context, List<Goods> data, int state) {
			mContext = context;
			mData = data;
			this.state = state;
			// A cached pool, so each uncached thumbnail decode can get its own thread.
			mExecutor = Executors.newCachedThreadPool();
			mBitmaps = new SparseArray<WeakReference<Bitmap>>(data.size());
			// A Handler built with no Looper binds to the constructing thread, which must have
			// one; here that is the UI thread.
			handler = new MyHandler(this);
		}

		@Override
		public int getCount() {
			int num = 0;
			// state 1 has an extra leading cell for adding new goods
			switch (state) {
			case Goods.TO_BE_SELL:
				num = mData.size() + 1;
				break;
			default:
				num = mData.size();
				break;
			}
			return num;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			switch (state) {
			case Goods.TO_BE_SELL:
				if (position == 0) {
					item = null;
				} else {
					item = mData.get(position - 1);
				}
				break;
			default:
				item = mData.get(position);
				break;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			long id = 0;
			switch (state) {
			case Goods.TO_BE_SELL:
				if (position == 0) {
					// Marks the add cell for onItemClick; the other ids are indexes into mData.
					id = -1;
				} else {
					id = position - 1;
				}
				break;
			default:
				id = position;
				break;
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			switch (state) {
			case Goods.TO_BE_SELL:
				// The add cell is built fresh every time and never reuses convertView.
				if (position == 0) {
					final ImageView newGoods = new ImageView(mContext);
					newGoods.setBackgroundResource(R.drawable.new_good);
					newGoods.setScaleType(ImageView.ScaleType.CENTER_CROP);
					v = new LinearLayout(mContext);
					((LinearLayout) v).addView(newGoods,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					break;
				} else {
					// Turns the grid position into a data index, then falls through into the
					// shared row code.
					position--;
				}
			default:
				// A LinearLayout convertView, such as a recycled add cell, is not reused as a
				// goods row, and a fresh row is inflated instead.
				if (convertView == null || (convertView instanceof LinearLayout)) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.goods_infor_stage, null);
					ViewTag viewTag = new ViewTag();
					viewTag.image = (ImageView) convertView
							.findViewById(R.id.image);
					viewTag.name = (TextView) convertView
							.findViewById(R.id.name);
					viewTag.price = (TextView) convertView
							.findViewById(R.id.price);
					viewTag.state = (TextView) convertView
							.findViewById(R.id.state_t);
					convertView.setTag(viewTag);
				}
				final ViewTag tag = (ViewTag) convertView.getTag();
				final Goods goods = mData.get(position);
				// The image is tagged with the goods it shows, so a decode that ends after the view
				// was reused for another goods leaves it alone.
				tag.image.setTag(goods);
				if (goods.isDownloaded()) {
					// The cache key is the goods' local id, which stays with it when the list
					// changes. Weak references let bitmaps be collected, and the thumbnail is then
					// decoded again.
					final int key = (int) goods.getId();
					WeakReference<Bitmap> ref = mBitmaps.get(key);
					if (ref == null || ref.get() == null) {
						// Clears the old bitmap so a recycled row does not show another goods'
						// image while decoding.
						tag.image.setImageBitmap(null);
						// The first picture is the thumbnail, so pics must not be empty.
						final File file = goods.getPics().get(0);
						Runnable task = new Runnable() {
							@Override
							public void run() {
								BitmapFactory.Options justBounds = new BitmapFactory.Options();
								justBounds.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(
										file.getAbsolutePath(), justBounds);
								int height = justBounds.outHeight;
								int width = justBounds.outWidth;
								// For example, a 1200x900 picture gives ratios 4 and 3, so
								// inSampleSize is 3 and the decode is 400x300; a picture under 300
								// on a side gives 0, which BitmapFactory treats as 1.
								int RequiredWidth = 300;
								int RequiredHeight = 300;
								// sample by the smaller of the two size ratios
								final int heightRatio = height / RequiredHeight;
								final int widthRatio = width / RequiredWidth;
								int inSampleSize = heightRatio <= widthRatio ? heightRatio
										: widthRatio;
								justBounds.inSampleSize = inSampleSize;
								justBounds.inJustDecodeBounds = false;
								final Bitmap bitmap = BitmapFactory
										.decodeFile(file.getAbsolutePath(),
												justBounds);
								// The result goes to the UI thread, where both the view and the
								// SparseArray are touched, so the cache is only written from one
								// thread.
								tag.image.post(new Runnable() {
									@Override
									public void run() {
										if (tag.image.getTag() == goods)
											tag.image.setImageBitmap(bitmap);
										mBitmaps.append(key,
												new WeakReference<Bitmap>(
														bitmap));
									}

								});
							}
						};
						mExecutor.execute(task);
					} else {
						tag.image.setImageBitmap(ref.get());
					}
				} else {
					tag.image.setImageBitmap(null);
					// The row stays blank until the handler's refresh draws it again with the
					// downloaded goods.
					goods.download(handler);
				}
				tag.name.setText(goods.getName());
				tag.price.setText(goods.getPrice() + "");
				switch (goods.getState()) {
				case Goods.SELLING:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.selling, 0, 0, 0);
					tag.state.setText("剩余" + goods.getSaving() + "件");
					break;
				case Goods.SELL_OUT:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.sell_out, 0, 0, 0);
					tag.state.setText("售出" + (goods.getAmount() - goods.getSaving()) + "件");
					break;
				case Goods.AUDITTING:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.admitting, 0, 0, 0);
					tag.state.setText("审核中");
					break;
				case Goods.TO_BE_SELL:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.to_be_sell, 0, 0, 0);
					tag.state.setText("审核通过");
					break;
				case Goods.AUDITTING_FAILED:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.admit_failed, 0, 0, 0);
					tag.state.setText("审核失败");
					break;
				case Goods.SELL_OUT_POSTED:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.posted, 0, 0, 0);
					tag.state.setText("物流中");
					break;
				case Goods.ERROR:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.error, 0, 0, 0);
					tag.state.setText("交易异常");
					break;
				case Goods.SELL_OUT_UNPOST:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.unposted, 0, 0, 0);
					tag.state.setText("等待发货");
					break;
				case Goods.UPLODADING:
				case Goods.UNUPLOAD:
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.unupload, 0, 0, 0);
					tag.state.setText("未上传");
					break;
				default:
					break;
				}
				// In the sold-out stage each row shows the sold count whatever the goods state is,
				// e.g. amount 10 and saving 3 give 7.
				if (state == Goods.SELL_OUT) {
					tag.state.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.sell_out, 0, 0, 0);
					tag.state.setText("售出"
							+ (goods.getAmount() - goods.getSaving()) + "件");
				}
				v = convertView;
				break;
			}
			return v;
		}
	}

	/**
	 * Static, holding only the adapter, so it keeps no reference to the fragment.
	 */
	private static class MyHandler extends Handler {

		private BaseAdapter adapter;

		public MyHandler(BaseAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// sent back by Goods.download
			case Goods.HANDLER_DOWNLOADED:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The account panel is the only view given this listener.
		case R.id.xbao_account:
			((MainActivity) getActivity()).showAccount();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// A fragment shown again after being hidden does not get onResume, so the balance is
		// refreshed here.
		if (!hidden) {
			refreshMoney();
		}
		super.onHiddenChanged(hidden);
	}

}
