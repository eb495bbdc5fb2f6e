/*
 * A thin wrapper over android.util.Log; setPrintlog switches off info, debug and verbose output
 * all at once.
 */
package com.keepc.base;

import android.util.Log;

/**
 * 日志输出，可整体开关
 */
public class CustomLog {
	private static boolean printlog = true;

	public static void setPrintlog(boolean print) {
		printlog = print;
	}

	public static void i(String tag, String msg) {
		if (printlog)
			Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (printlog)
			Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (printlog)
			Log.v(tag, msg);
	}

	/**
	 * Errors are written even when the switch is off, so failures still reach the log.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
