/*
 * Classifies the active network as none, Wi-Fi or mobile through ConnectivityManager.
 */
package com.keepc.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class KcNetWorkInfo {
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	/**
	 * 当前网络类型：0 无网络，1 WIFI，2 移动网络
	 */
	public static int getSelfNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Every connected type other than TYPE_WIFI, Ethernet for example, is reported as
		// NETWORK_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
