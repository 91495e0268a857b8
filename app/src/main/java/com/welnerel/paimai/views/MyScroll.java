/*
 * A ScrollView with a switch that turns off both interception and its own scrolling, so a child
 * can keep a gesture to itself.
 */
package com.welnerel.paimai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that its children (MyScrollSon, MyScrollSonHorizontal, myButton) can hold still:
 * while not scrollable it neither intercepts nor handles touches.
 */
public class MyScroll extends ScrollView {

	private boolean scrollable = true;

	public MyScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScroll(Context context) {
		super(context);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With scrolling off the short-circuit skips the super call, so no drag state is tracked
		// and touches stay with the child.
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}
}
