/*
 * HorizontalScrollView that ties each touch sequence to its nearest MyScroll ancestor. It calls
 * setScrollable(false) on that ancestor when the touch starts and setScrollable(true) when it
 * ends, and then scrolls sideways itself.
 */
package com.welnerel.paimai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

public class MyScrollSonHorizontal extends HorizontalScrollView {

	/**
	 * Closest MyScroll above this view, set on attach; it stays null when there is none.
	 */
	private MyScroll pScroll;

	public MyScrollSonHorizontal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyScrollSonHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyScrollSonHorizontal(Context context) {
		super(context);

	}

	/**
	 * Keep the enclosing MyScroll from scrolling from ACTION_DOWN until ACTION_UP or ACTION_CANCEL;
	 * other actions leave it as it is.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Without a MyScroll ancestor, touches go straight to HorizontalScrollView.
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
		// Cached here so that the parent chain is not walked again for each touch event.
		pScroll = findScroll(getParent());
		super.onAttachedToWindow();
	}

	private MyScroll findScroll(ViewParent viewParent) {
		// Recursion stops at the first MyScroll or at a null parent.
		return viewParent == null ? null : (viewParent instanceof MyScroll) ? (MyScroll) viewParent
				: findScroll(viewParent.getParent());
	}

}
