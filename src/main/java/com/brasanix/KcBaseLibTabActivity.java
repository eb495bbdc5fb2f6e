/*
 * Gives a TabActivity the same Handler and receiver plumbing as KcBaseLibActivity, plus two
 * CustomDialog helpers. Subclasses store their receiver in kcBroadcastReceiver and register it,
 * and onDestroy unregisters it.
 */
package com.brasanix;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bribevio.R;

/**
 * 主界面（选项卡）的基类：主线程Handler、广播接收和提示框
 */
@SuppressWarnings("deprecation")
public abstract class KcBaseLibTabActivity extends TabActivity {

	/**
	 * Uses the main looper, so handleBaseMessage runs on the UI thread.
	 */
	protected Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleBaseMessage(msg);
		}
	};

	protected BroadcastReceiver kcBroadcastReceiver;

	/**
	 * 处理mBaseHandler收到的消息，由子类实现
	 */
	protected void handleBaseMessage(Message msg) {
	}

	/**
	 * 处理kcBroadcastReceiver收到的广播，由子类实现
	 */
	protected void handleKcBroadcast(Context context, Intent intent) {
	}

	protected void unregisterKcBroadcast() {
		if (kcBroadcastReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that was never
				// registered. The catch turns that case into a no-op.
				unregisterReceiver(kcBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// 未注册过
			}
			// Reset, so repeated calls and onDestroy do nothing further.
			kcBroadcastReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterKcBroadcast();
		super.onDestroy();
	}

	protected void showYesNoDialog(int titleRes, String msg, OnClickListener okListener,
			OnClickListener cancelListener, OnCancelListener onCancelListener) {
		// onCancelListener fires only when the dialog is cancelled, through the back key or the
		// close button. The ok and cancel buttons dismiss instead and do not fire it.
		new CustomDialog.Builder(this).setTitle(titleRes).setMessage(msg)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), cancelListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	protected void showMessageDialog(String title, String msg, OnClickListener okListener) {
		// okListener may be null, and the button then only closes the dialog.
		new CustomDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(getString(R.string.ok), okListener).create().show();
	}

	public class KcBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleKcBroadcast(context, intent);
		}
	}
}
