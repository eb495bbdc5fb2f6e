/*
 * Static helpers for placing calls and opening the call record page. callNumber checks login, then
 * chooses direct or callback dialing from a saved setting. Direct dialing opens the in-call
 * screen. Callback sends a request to KcCoreService with the saved account, the hashed password
 * and the caller number. QueyAllCallLog builds a page URL from the same account data and opens it
 * in KcHtmlActivity. Every screen is started through a helper that adds FLAG_ACTIVITY_NEW_TASK
 * when the context is not an activity.
 */
package com.brasanix.commonlyused;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.KcHtmlActivity;
import com.brasanix.KcUtil;
import com.gl.softphone.CBInCallActivity;
import com.keepc.base.CustomLog;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;

/**
 * 拨打电话和查询话单的公共方法
 */
public class KcCommStaticFunction {
	private static final String TAG = "KcCommStaticFunction";

	/**
	 * 按设置的拨打方式（默认回拨，勾选直拨时直拨）用电话宝拨打
	 * 
	 * @return 已发起呼叫时为true；未登录时提示登录并返回false
	 */
	public static boolean callNumber(String name, String number, String local, Context context) {
		if (!KcUtil.isLogin(R.string.s_setting_acount_tips, context)) {
			return false;
		}
		// The setting defaults to false, so callback dialing is used until direct dialing is
		// turned on.
		boolean direct = KcUserConfig.getDataBoolean(context, DfineAction.DialDirectCheckBoxState, false);
		CustomLog.i(TAG, (direct ? "direct call " : "back call ") + number);
		if (direct) {
			startDirectCall(name, number, local, context);
		} else {
			startBackCall(name, number, local, context);
		}
		return true;
	}

	/**
	 * 直拨：打开通话界面
	 */
	public static void startDirectCall(String name, String number, String local, Context context) {
		Intent intent = new Intent(context, CBInCallActivity.class);
		intent.putExtra("called_name", name);
		intent.putExtra("called_num", number);
		intent.putExtra("local_name", local);
		startActivity(context, intent);
	}

	/**
	 * 回拨：请求服务器先后呼叫主叫和被叫，结果以广播com.kc.logic.callback返回
	 */
	public static void startBackCall(String name, String number, String local, Context context) {
		String uid = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		Intent intent = new Intent(context, KcCoreService.class);
		intent.putExtra("action", "com.kc.logic.callback");
		intent.putExtra("uid", uid);
		// Only the md5 of the stored password is put in the intent.
		intent.putExtra("pwd", KcMd5.md5(KcUserConfig.getDataString(context, "PREFS_PASSWORD_OF_KC")));
		intent.putExtra("caller", KcUserConfig.getDataString(context, "PREFS_PHONE_NUMBER"));
		// Whitespace and dashes are removed, so "138 1234-5678" is sent as "13812345678".
		intent.putExtra("callee", number.replaceAll("[\\s\\-]", ""));
		intent.putExtra("sign", KcMd5.md5(uid + "SIGN_SALT_PLACEHOLDER"));
		context.startService(intent);
	}

	/**
	 * 用手机自带的电话拨打
	 */
	public static void startSystemCall(String number, Context context) {
		// ACTION_CALL places the call at once, without the dialer's confirmation, and needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		startActivity(context, intent);
	}

	/**
	 * 查询帐号的通话话单（网页）
	 */
	public static void QueyAllCallLog(Context context) {
		if (!KcUtil.isLogin(R.string.seach_bill_login_prompt, context)) {
			return;
		}
		String uid = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		String pwd = KcMd5.md5(KcUserConfig.getDataString(context, "PREFS_PASSWORD_OF_KC"));
		// Only the uid goes through Uri.encode. The hashes are appended as they are.
		String url = DfineAction.uri_prefix + "/mobile/call_records?uid=" + Uri.encode(uid) + "&pwd=" + pwd
				+ "&sign=" + KcMd5.md5(uid + "SIGN_SALT_PLACEHOLDER");
		Intent intent = new Intent(context, KcHtmlActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", "查询话单");
		intent.putExtra("flag", "false");
		startActivity(context, intent);
	}

	private static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an activity, such as a service,
			// requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
