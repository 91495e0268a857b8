/*
 * Shows the four login header images in a ViewPager that advances by itself every five seconds.
 * The handler's 0x101 message moves to the next page and wraps after the last one. That move fires
 * onPageSelected, which queues the next message, so every page change, automatic or swiped,
 * restarts the five-second wait. onStart begins the cycle and onStop removes the pending message.
 */
package com.welnerel.paimai.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.welnerel.paimai.R;

import java.util.ArrayList;
import java.util.List;

public class PicsFragment extends Fragment implements OnPageChangeListener {

	private ViewPager viewPager;
	private Handler handler;
	/**
	 * Index of the page being shown; onPageSelected keeps it in step with swipes.
	 */
	int currentIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentIndex = 0;
		viewPager = new ViewPager(getActivity());
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		arrayList.add(R.drawable.login_head_1);
		arrayList.add(R.drawable.login_head_2);
		arrayList.add(R.drawable.login_head_3);
		arrayList.add(R.drawable.login_head_4);
		PagerAdapter pagerAdapter = new MyPagerAdapter(arrayList);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(pagerAdapter);
		// Created without a Looper, so its messages are handled on the thread that runs
		// onCreateView.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x101:
					currentIndex++;
					// The 4 matches the four images: from page 3 the index becomes 0 and the pager
					// scrolls back to the first image.
					if (currentIndex >= 4) {
						currentIndex = 0;
					}
					viewPager.setCurrentItem(currentIndex,
							true);
					break;
				}
			}
			
		};
		return viewPager;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}


	public static class MyPagerAdapter extends PagerAdapter {

		private List<Integer> pics;

		public MyPagerAdapter(List<Integer> pics) {
			this.pics = pics;
		}

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// is the match.
			return (view == object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new ImageView is built each time the pager needs a page, and destroyItem removes
			// it again.
			ImageView img = new ImageView(container.getContext());
			img.setScaleType(ScaleType.CENTER_CROP);
			img.setImageResource(pics.get(position));

			container.addView(img, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			return img;
		}

	}

	@Override
	public void onPageSelected(int position) {
		currentIndex = position;
		// Removing first keeps only one message queued, so a swipe doesn't leave an earlier timer
		// that fires too soon.
		handler.removeMessages(0x101);
		handler.sendEmptyMessageDelayed(0x101, 5000);
	}
	@Override
	public void onStop() {
		handler.removeMessages(0x101);
		super.onStop();
	}
	
	@Override
	public void onStart() {
		handler.sendEmptyMessageDelayed(0x101, 5000);
		super.onStart();
	}

}
