/*
 * Fetches a URL as JSON through KcHttpClient, using the system default proxy when not on Wi-Fi,
 * and counts the device's contacts. Both methods log failures and return null or 0 instead of
 * throwing.
 */
package com.keepc.base;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.keepc.json.me.JSONObject;

/**
 * GET请求JSON，统计联系人数
 */
public class KcHttpTools {
	private static final String TAG = "KcHttpTools";

	public KcHttpTools() {
	}

	/**
	 * GET请求，应答解析为JSON；非WIFI时走系统代理。失败返回null
	 */
	@SuppressWarnings("deprecation")
	public JSONObject doGetMethod(String url, boolean isWifi) {
		try {
			KcHttpClient client = new KcHttpClient(url);
			// On a mobile network the legacy system proxy settings are passed on; if the host is
			// null or the port is not positive, KcHttpClient still connects directly.
			if (!isWifi) {
				client.setProxyHost(android.net.Proxy.getDefaultHost());
				client.setProxyPort(android.net.Proxy.getDefaultPort());
			}
			return new JSONObject(client.excute());
		} catch (Exception e) {
			CustomLog.e(TAG, "doGetMethod failed: " + url, e);
			return null;
		}
	}

	/**
	 * 本机联系人数
	 */
	public static int getContactsCount(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID }, null, null, null);
			// Only the _ID column is requested because the row count is all that is used.
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			CustomLog.e(TAG, "getContactsCount", e);
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
