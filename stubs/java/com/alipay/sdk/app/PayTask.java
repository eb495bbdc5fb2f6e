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

import com.bribevio.stub.PaymentGateway;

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
		if (!PaymentGateway.notifyPaid(orderInfo)) {
			return "resultStatus={6002};memo={网络连接出错};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}
}
