/*
 * Downloads an APK behind a progress dialog and hands the finished file to the system installer.
 * DowndloadThread must run on the UI thread: it shows the dialog, then a worker thread runs
 * download(), which streams to the package-named file under KcCoreService.mWldhFilePath and posts
 * percentage updates through a main-looper Handler. The volatile mCanceled flag, set by the
 * dialog's cancel button, is checked for each chunk, and a final main-thread runnable dismisses
 * the dialog and then installs or reports failure.
 */
package com.keepc.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK（显示进度），下载完交给系统安装程序
 */
public class KcUpdateAPK {
	private static final String TAG = "KcUpdateAPK";
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the UI thread and read on the worker, hence volatile; nothing sets it back to
	 * false, so after one cancel a later download on the same instance stops at its first chunk.
	 */
	private volatile boolean mCanceled = false;

	public KcUpdateAPK(Context context) {
		mContext = context;
	}

	/**
	 * 在新线程中下载url，进度显示在对话框里，成功后启动安装
	 */
	public void DowndloadThread(final String url) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle("正在下载新版本");
		mProgressDialog.setMax(100);
		// Back and outside touches cannot dismiss the dialog, so the cancel button is the only way
		// to stop a download.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCanceled = true;
				dialog.dismiss();
			}
		});
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				final File apk = new File(KcCoreService.mWldhFilePath, mContext.getPackageName() + ".apk");
				boolean ok = false;
				try {
					ok = download(url, apk);
				} catch (IOException e) {
					CustomLog.e(TAG, "download failed: " + url, e);
				}
				// Copied into a final local so the main-thread runnable can capture it.
				final boolean success = ok;
				mHandler.post(new Runnable() {
					public void run() {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						if (success) {
							install(apk);
						} else if (!mCanceled) {
							Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/** 下载到文件，取消时返回false **/
	private boolean download(String url, File apk) throws IOException {
		apk.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(30 * 1000);
		InputStream in = null;
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length; the progress bar then never moves, but
			// the copy still runs.
			final int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int done = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(buf)) != -1) {
				if (mCanceled) {
					return false;
				}
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					// Multiplied as a long so a large file does not overflow int; 15,000,000 of
					// 30,000,000 bytes gives 50.
					final int percent = (int) (done * 100L / total);
					// Posts only when the whole percentage changes, so at most about 101 progress
					// updates reach the UI per download.
					if (percent == lastPercent) {
						continue;
					}
					lastPercent = percent;
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.setProgress(percent);
						}
					});
				}
			}
			// Checked once more after the last chunk, because cancel may have been pressed during
			// the final read.
			return !mCanceled;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			conn.disconnect();
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed when mContext is not an Activity, since starting an activity from another kind of
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
