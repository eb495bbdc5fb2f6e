/*
 * A multi-line TextView whose line height is 1.2 times normal, with no fixed extra spacing.
 */
package com.brasanix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 多行说明文字（来电显示说明），行距稍大便于阅读
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLineSpacing(0, 1.2f);
	}
}
