/*
 * Stand-in for the UnionPay payment SDK's DrawableUtils (com.unionpay.mpay.utils): the rounded
 * row backgrounds of its item lists and their pressed-state selector.
 */
package com.unionpay.mpay.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

	/** 圆角位：1 左上，2 右上，4 右下，8 左下(3 为上方两角，12 为下方两角) */
	private static final int CORNER_ALL = 15;
	private static final int COLOR_NORMAL = -787971;
	private static final int COLOR_PRESSED = -12607521;
	private static final float RADIUS = 8 * Resources.getSystem().getDisplayMetrics().density;

	/** 只有一行时四角都圆；normal 为 false 时是按下的颜色 */
	public static Drawable singleItemBackground(boolean normal) {
		return roundedBackground(normal ? COLOR_NORMAL : COLOR_PRESSED, CORNER_ALL);
	}

	public static Drawable roundedBackground(int argb, int cornerMask) {
		float tl = (cornerMask & 1) != 0 ? RADIUS : 0;
		float tr = (cornerMask & 2) != 0 ? RADIUS : 0;
		float br = (cornerMask & 4) != 0 ? RADIUS : 0;
		float bl = (cornerMask & 8) != 0 ? RADIUS : 0;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(argb);
		drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
		return drawable;
	}

	public static Drawable selector(Drawable normal, Drawable pressed) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[0], normal);
		return selector;
	}
}
