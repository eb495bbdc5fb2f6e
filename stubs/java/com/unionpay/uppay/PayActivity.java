/*
 * Stand-in for com.unionpay.uppay.PayActivity, the pay screen inside the UnionPay mobile payment SDK JAR (an outside
 * library that no package registry serves); started by com.unionpay.UPPayAssistEx.startPayByJAR.
 * It shows nothing and answers at once through setResult: extra "pay_result" = "cancel" (unpaid) by default.
 * Only after a test's UPPayAssistEx.setPaidForTest(true) it plays the gateway: it notifies the merchant backend that
 * the order is paid (HTTP GET to the notify_url carried in the tn, "...notify_url=<url-encoded url>...", as the
 * backend stand-in issues it), then answers "success"; "fail" if that notify cannot be delivered.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String tn = getIntent().getStringExtra("tn");
		final boolean paid = UPPayAssistEx.isPaidForTest();
		new Thread(new Runnable() {
			public void run() {
				final String result = !paid ? "cancel" : notifyPaid(tn) ? "success" : "fail";
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
						finish();
					}
				});
			}
		}).start();
	}

	/** The gateway's asynchronous notify to the merchant backend */
	private static boolean notifyPaid(String orderInfo) {
		String url = notifyUrl(orderInfo);
		if (url == null) {
			return false;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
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

	/** Value of notify_url=... (quotes stripped, url-decoded), or null */
	private static String notifyUrl(String orderInfo) {
		int start = orderInfo == null ? -1 : orderInfo.indexOf("notify_url=");
		if (start < 0) {
			return null;
		}
		String value = orderInfo.substring(start + "notify_url=".length());
		if (value.startsWith("\"")) {
			value = value.substring(1, Math.max(1, value.indexOf('"', 1)));
		} else if (value.indexOf('&') >= 0) {
			value = value.substring(0, value.indexOf('&'));
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
