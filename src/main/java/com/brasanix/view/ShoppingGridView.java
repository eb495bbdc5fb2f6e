/*
 * A GridView that measures to the full height of its content, so an enclosing scroll container
 * does the scrolling.
 */
package com.brasanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在可滚动的父控件中的GridView：高度按全部内容测量，自身不滚动
 */
public class ShoppingGridView extends GridView {

	public ShoppingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so Integer.MAX_VALUE shifted right by 2
		// is the largest size an AT_MOST spec can carry. With that limit the grid takes the height
		// of all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
