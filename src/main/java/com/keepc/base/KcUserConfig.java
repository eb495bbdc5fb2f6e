/*
 * Wraps one private SharedPreferences file with typed getters and setters, and holds process-wide
 * static fields for recharge and upgrade results. Every setter writes one key and commits
 * synchronously, so it blocks until the value is stored. Getters fall back to "", 0 or the given
 * default when a key is missing.
 */
package com.keepc.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户配置，保存在SharedPreferences "PREFS_KC2011" 中
 */
public class KcUserConfig {
	public static final String PREFS_NAME = "PREFS_KC2011";

	/** 充值卡订单提示次数 **/
	public static int showOrderNum = 0;
	/** 充值卡提交结果 **/
	public static String return_UID_false = "";
	public static String return_UID_true = "";
	public static String return_UID_true_string = "";
	public static String return_UID_false_string = "";
	public static String return_PWD_false = "";
	public static String return_PWD_true = "";
	public static boolean successRegisterShow = false;
	/** 升级信息 **/
	public static String UpgradeUrl = "";
	public static String UpgradeInfo = "";
	public static String UpgradeMandatory = "";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getDataString(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static String getDataString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static boolean getDataBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static int getDataInt(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}

	public static void setData(Context context, String key, String value) {
		// commit() writes on the calling thread, so frequent calls from the UI thread cost time.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setData(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setData(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static boolean isInteger(String str) {
		// Accepts an optional minus sign followed by digits, so "-12" passes but "+12", "1.0" and
		// "" do not; very long digit strings also pass even though they overflow int.
		return str != null && str.matches("-?[0-9]+");
	}

	/**
	 * 是否已有帐号（帐号和密码都已保存）
	 */
	public static boolean checkHasAccount(Context context) {
		// Both values must be non-empty, so a saved ID with an empty password counts as no
		// account.
		return getDataString(context, "PREFS_ID_OF_KC").length() > 0
				&& getDataString(context, "PREFS_PASSWORD_OF_KC").length() > 0;
	}
}
