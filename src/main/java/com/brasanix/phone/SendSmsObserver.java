/*
 * Watches the SMS provider. On each change notification it checks for any sent message dated after
 * the observer was created, and sets the shared static isSendSuc when one exists.
 */
package com.brasanix.phone;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.keepc.base.CustomLog;

/**
 * 监听短信库（content://sms）：有新的已发送短信时置isSendSuc，用于邀请短信发送后的提示
 */
public class SendSmsObserver extends ContentObserver {
	private static final String TAG = "SendSmsObserver";
	/** 待发送的邀请短信条数，由界面设置和清零 **/
	public static int sendSmsNumber = 0;
	/** 是否已有邀请短信发出 **/
	public static boolean isSendSuc = false;

	private Context mContext;
	/** 只算在此之后发出的短信 **/
	private long mStartTime;

	public SendSmsObserver(Handler handler, Context context) {
		super(handler);
		mContext = context;
		// The start time is taken at construction, so sent messages older than this observer are
		// never counted.
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// type 2 为已发送
			cursor = mContext.getContentResolver().query(Uri.parse("content://sms"), new String[] { "_id" },
					"type=? AND date>?", new String[] { "2", String.valueOf(mStartTime) }, null);
			if (cursor != null && cursor.getCount() > 0) {
				// This class only sets the flag and never clears it, so one sent message keeps it
				// true through all later changes.
				isSendSuc = true;
			}
		} catch (Exception e) {
			CustomLog.e(TAG, "query sms", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
