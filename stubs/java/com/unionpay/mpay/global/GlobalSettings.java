/*
 * Stand-in for the UnionPay payment SDK's GlobalSettings (com.unionpay.mpay.global): the default
 * row height of its item lists, 48dp in pixels of this screen.
 */
package com.unionpay.mpay.global;

import android.content.res.Resources;

public class GlobalSettings {

	public static int itemHeight = (int) (48 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
}
