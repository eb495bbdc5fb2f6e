/*
 * Shows one toast at a time: each new message cancels the previous toast before showing its own.
 */
package com.keepc.base;

import android.content.Context;
import android.widget.Toast;

/**
 * 只保留一个Toast，新的提示替换旧的
 */
public class CustomToast {
	private Context mContext;
	private Toast mToast;

	public CustomToast(Context context) {
		mContext = context;
	}

	public void show(String text, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
		// Any duration other than LENGTH_SHORT, including a raw number of milliseconds, is treated
		// as LENGTH_LONG.
		mToast = Toast.makeText(mContext, text, duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		mToast.show();
	}
}
