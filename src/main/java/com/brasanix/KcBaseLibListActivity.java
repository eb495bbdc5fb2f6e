/*
 * Minimal base with a context field and a main-looper Handler whose messages go to
 * handleBaseMessage, which is empty unless a subclass overrides it.
 */
package com.brasanix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 列表类主页面的基类：主线程Handler
 */
public abstract class KcBaseLibListActivity extends Activity {
	protected Context mContext = this;

	protected Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleBaseMessage(msg);
		}
	};

	/**
	 * 处理mBaseHandler收到的消息，由子类实现
	 */
	protected void handleBaseMessage(Message msg) {
	}
}
