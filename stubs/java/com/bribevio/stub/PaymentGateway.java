/*
 * Part of the payment stand-ins (com.unionpay.uppay.PayActivity and com.alipay.sdk.app.PayTask): what a payment
 * gateway does once an order is paid, which is to notify the merchant backend. The order string carries the backend's
 * notify_url, either quoted (notify_url="<url>") or url-encoded up to the next '&' (notify_url=<url-encoded url>).
 */
package com.bribevio.stub;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class PaymentGateway {

	/** HTTP GET to the order's notify_url; false when there is none or it cannot be delivered */
	public static boolean notifyPaid(String orderInfo) {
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
