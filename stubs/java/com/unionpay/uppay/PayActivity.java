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

import com.bribevio.stub.PaymentGateway;
import com.unionpay.UPPayAssistEx;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String tn = getIntent().getStringExtra("tn");
		final boolean paid = UPPayAssistEx.isPaidForTest();
		new Thread(new Runnable() {
			public void run() {
				final String result = !paid ? "cancel" : PaymentGateway.notifyPaid(tn) ? "success" : "fail";
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
						finish();
					}
				});
			}
		}).start();
	}
}
