/*
 * Stand-in for com.alipay.sdk.app.PayTask of the Alipay mobile payment SDK (alipaySdk JAR), an outside library that
 * no package registry serves. Same public shape: new PayTask(activity).pay(orderInfo, showLoading) runs blocking (call
 * it off the UI thread) and returns "resultStatus={9000};memo={...};result={...}" (9000 paid, 8000 being processed,
 * 4000 failed, 6001 cancelled by the user, 6002 network error).
 * The stand-in never takes money: it answers 6001 unless a test calls setPaidForTest(true). Then it plays the
 * gateway: it notifies the merchant backend that the order is paid (HTTP GET to the order string's
 * notify_url="<url>"), and answers 9000, or 6002 when that notify cannot be delivered.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class PayTask {
	private static volatile boolean paidForTest = false;

	public PayTask(Activity activity) {
	}

	/** Test hook only: make the stand-in gateway answer paid. Nothing in the app calls it. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (!paidForTest) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		if (!notifyPaid(orderInfo)) {
			return "resultStatus={6002};memo={网络连接出错};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}

	/** The gateway's asynchronous notify to the merchant backend */
	private static boolean notifyPaid(String orderInfo) {
		int start = orderInfo == null ? -1 : orderInfo.indexOf("notify_url=");
		if (start < 0) {
			return false;
		}
		String value = orderInfo.substring(start + "notify_url=".length());
		if (value.startsWith("\"")) {
			value = value.substring(1, Math.max(1, value.indexOf('"', 1)));
		} else if (value.indexOf('&') >= 0) {
			value = value.substring(0, value.indexOf('&'));
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(URLDecoder.decode(value, "UTF-8")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			while (in.read() != -1) {
			}
			in.close();
			return conn.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
