/*
 * Shows the current goods' pictures at full size in a ViewPager above a row of thumbnails from the
 * parent's shared bitmap list, and keeps the highlighted thumbnail and the shown page in step
 * whichever one the user changes. Thumbnail i is matched to page i, so the two lists must hold the
 * same pictures in the same order. The back and next buttons hand control to the parent Step, and
 * canNext returns true, so this step never blocks advancing.
 */
package com.welnerel.paimai.newgoods;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanPicFragment extends Fragment implements
		NewGoodsFragment.CanNext, ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Background of the selected thumbnail; unselected ones use white.
	 */
	private static final int color = 0xFFFF3366;
	private ViewPager image;
	private LinearLayout hscroll_c;
	private ArrayList<Bitmap> bitmaps;
	private Goods goods;
	private Step step;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent fragment must implement Step; the goods comes from MainActivity rather than
		// from arguments.
		step = (Step)getParentFragment();
		goods=((MainActivity)this.getActivity()).getNowgood();
		View inflate = inflater.inflate(R.layout.fragment_scan, null);
		inflate.findViewById(R.id.back_btn).setOnClickListener(this);
		inflate.findViewById(R.id.next_btn).setOnClickListener(this);
		image=(ViewPager) inflate.findViewById(R.id.image);
		image.setOnPageChangeListener(this);
		image.setAdapter(new MyPagerAdapter(goods.getPics()));
		bitmaps=step.getBitmaps();
		hscroll_c = (LinearLayout) inflate.findViewById(R.id.hscroll_c);
		for(int i=0;i<bitmaps.size();i++){
			final ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(bitmaps.get(i));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.image_select_width),getResources().getDimensionPixelSize(R.dimen.image_select_height));
			params.setMargins(10, 0, 0, 0);
			// The 2-pixel padding lets the background color show as a frame around the image,
			// which is how selection is marked; the first thumbnail starts highlighted to match
			// page 0.
			imageView.setPadding(2, 2, 2, 2);
			imageView.setBackgroundColor(Color.WHITE);
			if(i==0)
				imageView.setBackgroundColor(color);
			hscroll_c.addView(imageView, params);
			// j holds this loop's index for the click listener, which scrolls the pager to the
			// matching page.
			final int j=i;
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					reset();
					imageView.setBackgroundColor(color);
					image.setCurrentItem(j, true);
				}
			});
		}
		return inflate;
	}

	@Override
	public boolean canNext() {
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Clears every frame, then highlights the thumbnail whose index equals the selected page.
		reset();
		hscroll_c.getChildAt(position).setBackgroundColor(color);
	}

	private void reset() {
		for(int i=0;i<hscroll_c.getChildCount();i++){
			hscroll_c.getChildAt(i).setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			step.backStep();
			break;
		case R.id.next_btn:
			step.nextStep();
			break;
		}
	}

	public static class MyPagerAdapter extends PagerAdapter{

		private List<File> pics;
		
		public MyPagerAdapter(List<File> pics){
			this.pics=pics;
		}
		
		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a view matches a
			// page only by identity.
			return view==object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView imageView = new ImageView(container.getContext());
			// Each page decodes its file at full size when the pager creates it; destroyItem
			// removes the view when the page leaves the pager's range.
			Bitmap decodeFile = BitmapFactory.decodeFile(pics.get(position).getAbsolutePath());
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageBitmap(decodeFile);
			container.addView(imageView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}
		
	}

}
