/*
 * Vertical ScrollView that finds its nearest MyScroll ancestor on attach, then calls
 * setScrollable(false) on it at ACTION_DOWN and setScrollable(true) at ACTION_UP or ACTION_CANCEL
 * before scrolling itself.
 */
package com.welnerel.paimai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

public class MyScrollSon extends ScrollView {

	private MyScroll pScroll;

	public MyScrollSon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyScrollSon(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyScrollSon(Context context) {
		super(context);

	}

	// Keep the enclosing MyScroll from scrolling while this view is touched
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (pScroll != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				pScroll.setScrollable(false);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				pScroll.setScrollable(true);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		// The lookup runs on every attach, so a view moved under another parent picks up its new
		// ancestor.
		pScroll = findScroll(getParent());
		super.onAttachedToWindow();
	}

	private MyScroll findScroll(ViewParent viewParent) {
		// Walks up the parents one step per call and returns the closest MyScroll, or null once
		// the chain runs out.
		return viewParent == null ? null : (viewParent instanceof MyScroll) ? (MyScroll) viewParent
				: findScroll(viewParent.getParent());
	}

}
