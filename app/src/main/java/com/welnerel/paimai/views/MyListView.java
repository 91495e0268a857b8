package com.welnerel.paimai.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context) {
		super(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The first child's height stands in for every row; an empty list keeps its default
		// divider.
		int count = getChildCount();
		if (count == 0)
		{
			return;
		}
		int c_height = getChildAt(0).getHeight();
		int height = getHeight();
		// Spread the children over the full height when they don't fill it
		if(count*c_height<height)
		{
			// The gap gives each row an equal slot of height/count, the pitch drawChild uses, so the
			// last gap falls below the last row. For example, height 1000 with 4 rows of 200 gives
			// 1000/4-200 = 50, and the rows end at 950.
			int divider = height/count-c_height;
			setDivider(new ColorDrawable(0xffff0000));
			setDividerHeight(divider);
		}
		
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		int index = getChildIndex(child);
		int count = getChildCount();
		int height = getHeight();
		int c_height = child.getHeight();
		
		if(count*c_height<height)
		{
			// index now holds the row's top offset in pixels, using the same row pitch that
			// onLayout set.
			index = index*(height/count);
		}else
		{
			index = index*c_height;
		}
		// Shift each child horizontally depending on its vertical position
		double ddd =height*height/4.0 - index*index + index*height;
		int dd = (int) (Math.sqrt(ddd)-height/2.0);
		System.out.println("....ddd--"+dd+"...index--"+index+"...cont--"+getChildCount());
		child.layout(getLeft()+dd, child.getTop(), getRight(), child.getBottom());
		return super.drawChild(canvas, child, drawingTime);
	}
	
	private int getChildIndex(View child)
	{
		for(int i=0;i < getChildCount(); i++)
		{
			if(child == getChildAt(i))
				return i;
		}
		return -1;
	}

}
