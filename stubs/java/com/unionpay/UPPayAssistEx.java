/*
 * Stand-in for com.unionpay.UPPayAssistEx of the UnionPay mobile payment SDK (UPPayPlugin JAR), an outside library
 * that no package registry serves. Same public shape as the SDK: startPayByJAR(...) opens the SDK's pay screen
 * (the payActivityClass the app passes, com.unionpay.uppay.PayActivity) for a result, and the app reads
 * data.getExtras().getString("pay_result") = "success" | "fail" | "cancel" in onActivityResult.
 * The stand-in never takes money: it answers "cancel" unless a test calls setPaidForTest(true).
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	/** requestCode the SDK uses for its pay screen */
	public static final int REQUEST_CODE = 10;

	private static volatile boolean paidForTest = false;

	/**
	 * Opens the pay screen for the transaction number tn; mode "00" = live, "01" = test.
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivityClass, String spId, String sysProvider,
			String tn, String mode) {
		Intent intent = new Intent(activity, payActivityClass);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** Test hook only: make the stand-in gateway answer paid. Nothing in the app calls it. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public static boolean isPaidForTest() {
		return paidForTest;
	}
}
