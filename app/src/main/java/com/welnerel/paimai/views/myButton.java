/*
 * Button that calls setScrollable(false) on its nearest enclosing MyScroll while it is being
 * pressed. It calls setScrollable(true) again on release or cancel, and otherwise acts as a normal
 * button.
 */
package com.welnerel.paimai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.Button;

public class myButton extends Button {

	private MyScroll pScroll;

	public myButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public myButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public myButton(Context context) {
		super(context);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (pScroll != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// The press starts here, so the ancestor gets false before the button sees the
				// event.
				pScroll.setScrollable(false);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				// CANCEL is handled as well, so the ancestor gets true even when a touch is taken
				// away.
				pScroll.setScrollable(true);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		pScroll = findScroll(getParent());
		super.onAttachedToWindow();
	}

	private MyScroll findScroll(ViewParent viewParent) {
		// Returns the nearest MyScroll up the chain, or null.
		return viewParent == null ? null : (viewParent instanceof MyScroll) ? (MyScroll) viewParent
				: findScroll(viewParent.getParent());
	}

}
