/*
 * Root screen base that provides a main-thread Handler and an optional broadcast receiver. Both
 * forward to overridable hooks that do nothing by default. A subclass creates a
 * KcBroadcastReceiver, stores it in kcBroadcastReceiver and registers it; onDestroy then
 * unregisters it.
 */
package com.brasanix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 所有界面的基类：主线程Handler和广播接收
 */
public abstract class KcBaseLibActivity extends Activity {
	/**
	 * Assigned at construction, before onCreate, so it refers to the activity itself.
	 */
	protected Context mContext = this;

	/**
	 * Bound to the main looper, so handleBaseMessage always runs on the UI thread, whichever
	 * thread sends the message.
	 */
	protected Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleBaseMessage(msg);
		}
	};

	protected BroadcastReceiver kcBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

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
				unregisterReceiver(kcBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// 未注册过
			}
			// Cleared even when unregistering failed, so a second call does nothing.
			kcBroadcastReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterKcBroadcast();
		super.onDestroy();
	}

	public class KcBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An inner class, so each instance forwards to the hook of the activity that created
			// it.
			handleKcBroadcast(context, intent);
		}
	}
}
