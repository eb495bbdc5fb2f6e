/*
 * A TextView forced into endless single-line marquee scrolling: the constructor sets the mode and
 * the focus override keeps it running.
 */
package com.brasanix.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行跑马灯文字，不需要获得焦点也一直滚动
 */
public class CBMarqueeText extends TextView {

	public CBMarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 makes the marquee loop without end.
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
	}

	/** 跑马灯只在有焦点时滚动，这里总是当作有焦点 **/
	@Override
	public boolean isFocused() {
		return true;
	}
}
