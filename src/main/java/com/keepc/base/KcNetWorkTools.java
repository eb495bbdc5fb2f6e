/*
 * Reports whether the device has an active, connected network, and returns false when the
 * connectivity service is unavailable.
 */
package com.keepc.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class KcNetWorkTools {
	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
