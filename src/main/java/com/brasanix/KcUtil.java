/*
 * Static helpers used across the app. They validate and classify phone numbers, keep two strings
 * in SharedPreferences, query the call log and build dialogs. They also highlight search matches,
 * format date labels, and route link codes to main-screen tabs through KC2011.changeTab using the
 * tab index constants. Background work is requested by starting KcCoreService with an "action"
 * string in the intent bundle, and user actions are recorded through Resource.appendJsonAction
 * with a timestamp in seconds. The class keeps no instance state, and its public static fields are
 * shared by every caller.
 */
package com.brasanix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;

import com.bribevio.R;
import com.brasanix.service.CBSettingActivity;
import com.brasanix.service.KcLoginActivity;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcHttpTools;
import com.keepc.base.KcLocalNameFinder;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KcUtil {
	public static final String TAG = "KcUtil";
	/**
	 * Matches digits only; because of the star it also matches an empty string, which is why
	 * validate rejects "" before applying it.
	 */
	private static String REG_EXP = "[0-9]*";
	// 主界面选项卡下标
	private static final int TAB_RECORD = 0;
	private static final int TAB_CONTACT = 1;
	private static final int TAB_DIAL = 2;
	private static final int TAB_CHARGE = 3;
	private static final int TAB_MORE = 4;
	
	/**
	 * Parsed once when the class loads, from the string form of the SDK level.
	 */
	public static int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	public static Map<String, String> _id_map = new HashMap<String, String>();
	public static boolean title_info = false;

	/**
	 * 校验号码，非法时返回null
	 * 
	 * @param tempStr
	 * @return String
	 */
	public static String getValidPhoneNumber(Context mContext, String tempStr) {
		CustomLog.i(TAG,
				"Entering KcUtil.getValidPhoneNumber(Context context,String tempStr)...");
		// An empty string or one longer than 24 characters fails, as does anything containing a
		// non-digit, so "+8613812345678" gives null while "13812345678" is returned unchanged.
		if (!validate(tempStr))
			return null;
		return tempStr;
	}

	private static boolean validate(String ss) {

		if ("".equals(ss) || ss.length() > 24) {
			return false;
		}
		return ss.matches(REG_EXP);
	}

	/** 获取手机号码 **/
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// May return null or an empty string when the SIM does not expose its number, so callers
		// must handle both.
		return tm.getLine1Number();
	}

	public static void removeFavourableInfo(Context context) {
		CustomLog.i(TAG, "Entering UserInfo.removeFavourableInfo()...");
		SharedPreferences settings = context.getSharedPreferences(
				Resource.PREFS_NAME_FAVOURABLE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only the "content" key is removed, so other keys in the same preferences file survive;
		// commit writes synchronously before returning.
		editor.remove("content");
		editor.commit();
	}

	public static void saveFavourableInfo(Context context, String content) {
		CustomLog.i(TAG, "Entering UserInfo.saveFavourableInfo(Context context, String content)...");
		SharedPreferences settings = context.getSharedPreferences(
				Resource.PREFS_NAME_FAVOURABLE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("content", content);
		editor.commit();
	}
	public static String getFavourableInfo(Context context){
		CustomLog.i(TAG,
				"Entering KcUtil.getFavourableInfo(Context context)...");
		// Returns "" when nothing has been saved or after removeFavourableInfo has run.
		return context.getSharedPreferences(Resource.PREFS_NAME_FAVOURABLE_INFO,Context.MODE_PRIVATE).getString("content", "");
	}
	
	public static void removePayInfo(Context context) {
		CustomLog.i(TAG, "Entering KcUtil.removePayInfo(Context mContext)...");
		SharedPreferences settings = context.getSharedPreferences(
				Resource.PREFS_NAME_PAY_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Uses the same "content" key as the favourable info, but in a separate preferences file,
		// so the two values never overwrite each other.
		editor.remove("content");
		editor.commit();
	}
	public static void savePayInfo(Context context, String content) {
		CustomLog.i(TAG, "Entering UserInfo.savePayInfo(Context mContext, String string)...");
		SharedPreferences settings = context.getSharedPreferences(
				Resource.PREFS_NAME_PAY_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("content", content);
		editor.commit();
	}
	
	public static String getPayInfo(Context context){
		CustomLog.i(TAG,
				"Entering KcUtil.getFavourableInfo(Context context)...");
		// Returns "" when no pay info is stored.
		return context.getSharedPreferences(Resource.PREFS_NAME_PAY_INFO,Context.MODE_PRIVATE).getString("content", "");
	}

	public static Cursor getCallLogCursor(Context context, long time) {
		// Selects calls whose date is strictly later than time (epoch milliseconds), oldest first;
		// the caller owns the returned cursor and must close it.
		return context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, "date>?", new String[] { String.valueOf(time) }, "date");
	}

	/**
	 * 提示框
	 */
	public static void showMessageDialog(int titleResId, String message,
			int dialogId, OnClickListener okBtmListener,
			OnClickListener cancelBtnListener, Context mContext) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(titleResId));
		builder.setMessage(message);
		// Button labels are fixed here; use the overload that takes okbutton and cancelButton for
		// other labels.
		builder.setPositiveButton("确定", okBtmListener);
		builder.setNegativeButton("取消", cancelBtnListener);
		final CustomDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 提示框
	 */
	public static void showMessageDialog(int titleResId, String message,
			int dialogId, OnClickListener okBtmListener,
			OnClickListener cancelBtnListener, Context mContext,
			String okbutton, String cancelButton) {
		// Any failure while building or showing the dialog, such as an unknown titleResId, is
		// caught and printed, so the caller gets no dialog and no exception.
		try {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(titleResId));
			builder.setMessage(message);
			builder.setPositiveButton(okbutton, okBtmListener);
			builder.setNegativeButton(cancelButton, cancelBtnListener);
			final CustomDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void showMessageDialog(int titleResId, String message,
			int dialogId, OnClickListener okBtmListener, Context mContext,
			String okbutton, OnCancelListener onCancelListener) {
		try {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(titleResId));
			builder.setMessage(message);
			builder.setPositiveButton(okbutton, okBtmListener);
			// This variant has only a positive button; dismissing by back key goes to
			// onCancelListener instead of a negative button.
			builder.setOnCancelListener(onCancelListener);
			final CustomDialog dialog = builder.create();
			// Unlike the other overloads, the dialog id is stored on the dialog itself.
			dialog.setDialogId(dialogId);
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * 为搜索结果设定颜色
	 * 
	 * @param formatString
	 * @param input
	 * @param pyToNumber
	 * @param index
	 * @return 高亮后的文本，出错时为null
	 */
	public static Spanned formatHtml(String formatString, String py,
			String input, String pyToNumber, int index) {
		try {
			Spanned spanned = null;
			// Index selects the highlight mode; any value other than 0 to 3 leaves spanned null,
			// which is returned as is.
			switch (index) {
			case 0:
			case 1:
				// 逐字高亮拼音中与匹配部分相同的字符
				int i = pyToNumber.indexOf(input);
				char[] chars = (formatString.substring(i, i + input.length()))
						.toCharArray();
				int charsIndex = 0;
				StringBuffer sbf = new StringBuffer();
				char[] pyChar = py.toCharArray();
				// Walks py once and bolds each character that equals the next pending character of
				// the matched span. Example: pyToNumber "94264", input "426", formatString "zhang"
				// gives span "han"; walking "zhang" bolds h, a and n and leaves z and g plain.
				for (int n = 0; n < py.length(); n++) {
					if (charsIndex < chars.length) {
						if (pyChar[n] == chars[charsIndex]) {
							charsIndex++;
							sbf.append("<b><font color=#32b7e8>" + pyChar[n]
									+ "</font></b>");

						} else {
							sbf.append(pyChar[n]);
						}
					} else {
						sbf.append(pyChar[n]);
					}
				}
				spanned = Html.fromHtml(sbf.toString());
				break;
			case 2:
				// 按键数字转换为对应字母的正则
				StringBuffer regxString = new StringBuffer();
				try {
					for (int j = 0; j < input.length(); j++) {
						// Each dial key becomes one character class taken from keyLetters, indexed
						// from key '2' at 0, so input "26" builds "[letters of 2][letters of 6]".
						regxString.append("[" + KcSearchSql.keyLetters
								[input.charAt(j) - '2']
								+ "]");
					}
				} catch (Exception ex) {
				}
				// Only the first match is wrapped, and $1 refers to the group added around the
				// whole pattern.
				spanned = Html.fromHtml(formatString.replaceFirst("("
						+ regxString + ")",
						"<b><font color=#32b7e8>$1</font></b>"));
				break;
			case 3:
				// Input is used as a regular expression as given; this mode colours without bold.
				spanned = Html.fromHtml(formatString.replaceFirst("(" + input
						+ ")", "<font color=#32b7e8>$1</font>"));
			}

			return spanned;

		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Dialog OK handler used by isLogin: it records action 1011 and opens the login screen from
	 * the application context.
	 */
	private static class LoginBtnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Resource.appendJsonAction(1011, System
					.currentTimeMillis() / 1000);
			Intent intent = new Intent();
			intent.setClass(KcApplication.getContext(), KcLoginActivity.class);
			// Needed because the application context is not an activity, and Android requires a
			// new task when starting an activity from such a context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			KcApplication.getContext().startActivity(intent);
		}
	}

	public static String isFixedPhone(String num) {

		String retStr;

		// Dashes and plus signs are removed before any pattern is checked, so "+86-010-12345678"
		// becomes "8601012345678" and then "01012345678" after the 86 strip.
		String oldString = num.replace("-", "").replace("+", "");
		if (oldString.matches("^86.*")) {
			oldString = oldString.substring("86".length());
		}
		// Each alternative matches a whole string starting with a five-digit prefix, and exactly
		// five characters are cut off.
		if (oldString.matches("^12593.*|17951.*|17909.*|17911.*"))
			oldString = oldString.substring("12593".length());

		// A leading zero with digits only counts as a fixed line when it has 8 to 12 digits in
		// total, so "01012345678" (11 digits) is a phone number. Other lengths fall back to
		// KcLocalNameFinder.isITT.
		if (oldString.matches("^(0){1}[0-9]*$")) {
			if (oldString.matches("[0-9]{8,12}")) {
				CustomLog.v(TAG, "isFixedPhone5");
				retStr = "is_phone_number";
			} else if (KcLocalNameFinder.isITT(oldString)) {
				retStr = "is_phone_number";
			} else {
				CustomLog.v(TAG, "isFixedPhone6");
				retStr = "invalid_phone_number";
			}
		} else {
			CustomLog.v(TAG, "isFixedPhone7");

			// Anything not starting with 0 is classed only by length: 9 or more characters is
			// mobile, whatever the characters are.
			if (oldString.length()>=9)
				retStr = "is_mobile_phone_number";
			else
				retStr = "invalid_phone_number";

		}
		return retStr;

	}

	public static String formatFreeCallNum(String num) {
		String retStr=null;
		String oldString = num.replace("-", "").replace("+", "");
		// Inputs shorter than three characters after stripping return null without further checks.
		if (oldString.length() >= 3) {
			if (oldString.matches("^86.*")) {
				oldString = oldString.substring("86".length());
			}
			if (oldString.matches("^12593.*|17951.*|17909.*|17911.*"))
				oldString = oldString.substring("12593".length());
			
			// After a leading 0, only digits 1 to 9 are allowed; a match is accepted only with 8
			// to 12 digits in total, otherwise retStr stays null.
			if (oldString.matches("^(0){1}[1-9]*$")) {
				if (oldString.matches("[0-9]{8,12}")) {
					CustomLog.v("devtag","match 0****"+oldString);
					retStr=oldString;
				}
				else
				{
					CustomLog.v("devtag","not macth 0****"+oldString);
				}
			} else if (oldString.startsWith("1")) {
				// A number starting with 1 must start with 13, 14, 15 or 18 and have exactly 11
				// digits. Example: "+86 138..." stripped to "13812345678" is returned;
				// "17012345678" gives null.
				if (oldString.matches("^13.*|14.*|15.*|18.*")) {
					if (oldString.matches("[0-9]{11}")) {
						CustomLog.v("devtag","macth 13 14 15 18****"+oldString);
						retStr=oldString;
					}
				} 
			} else {
				// Numbers that fit neither branch are returned after stripping, with no further
				// check.
				retStr=oldString;
			}
		}
		return retStr;
	}

	public static void sendSpecialBroadcast(Context context, String broadName) {
		// 发送广播。
		Intent intent = new Intent(broadName);
		context.sendBroadcast(intent);
	}


	public static String kc_times_conversion(Long oldtime) {

		CustomLog.i(TAG, "timestamp=" + oldtime + "=");
		String showTime;
		Calendar cal = Calendar.getInstance();// 获取当前日期
		SimpleDateFormat sdf;
		// Today and yesterday are formatted with the same pattern as the timestamp, so matching
		// day strings means the same calendar day in the default time zone.
		String Tday = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		cal.add(Calendar.DATE, -1);
		String Yday = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		String OldDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(oldtime));
		
		if (OldDay.equals(Tday)) {
			sdf = new SimpleDateFormat("HH:mm");
			showTime = "今天 " + sdf.format(new Date(oldtime));
		} else if (OldDay.equals(Yday)) {
			sdf = new SimpleDateFormat("HH:mm");
			showTime = "昨天 " + sdf.format(new Date(oldtime));
		} else {

			sdf = new SimpleDateFormat("MM月dd日 HH:mm");
			showTime = sdf.format(new Date(oldtime));
			// Index 3 is the tens digit of the day in "MM月dd日". It is removed before the month's
			// leading zero, because removing the month zero first would shift the day's position.
			// Example: "03月05日 09:07" becomes "3月5日 09:07".
			if ('0' == showTime.charAt(3)) {
				showTime = showTime.substring(0, 3) + showTime.substring(4);
			}
			if ('0' == showTime.charAt(0)) {
				showTime = showTime.substring(1);
			}
		}

		return showTime;
	}

	public static String kc_times_conversion_forcallog(Long oldtime) {

		CustomLog.i(TAG, "timestamp=" + oldtime + "=");
		String showTime;
		Calendar cal = Calendar.getInstance();// 获取当前日期
		SimpleDateFormat sdf;
		String Tday = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		cal.add(Calendar.DATE, -1);
		String Yday = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		String OldDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(oldtime));
		
		if (OldDay.equals(Tday)) {
			sdf = new SimpleDateFormat("HH:mm");
			showTime =  sdf.format(new Date(oldtime));
		} else if (OldDay.equals(Yday)) {
			// Yesterday shows only the label, without a time, unlike kc_times_conversion.
			showTime = "昨天 ";
		} else {

			sdf = new SimpleDateFormat("MM/dd");
			showTime = sdf.format(new Date(oldtime));
			// Index 3 is the tens digit of the day in "MM/dd", so "03/05" becomes "03/5" and then
			// "3/5".
			if ('0' == showTime.charAt(3)) {
				showTime = showTime.substring(0, 3) + showTime.substring(4);
			}
			if ('0' == showTime.charAt(0)) {
				showTime = showTime.substring(1);
			}
		}

		return showTime;
	}
	
		

	public static boolean ismobile(Context mContext)
	{
		boolean hasgprs=false;
		TelephonyManager telManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();
		// Returns false only when the SIM operator code equals one of the two listed values; any
		// other code, including an empty one, gives true.
		if (operator != null) {
			if (operator.equals("46001") || operator.equals("46003")) {
				hasgprs=false;
			} else {
				hasgprs=true;
			}
		} else {
			hasgprs=true;
		}
		return  hasgprs;
	}
	
	public static void showActivity_nostart(String link, Context mContext) {
		// Changes tabs on the already running main screen without starting it; "000", "001" and
		// unknown codes do nothing.
		if (link.equals("000") || link.equals("001")) {
			//ignore
		} else if (link.equals("100")) {
			KC2011.changeTab(TAB_CONTACT);
			Resource.appendJsonAction(1051, System
							.currentTimeMillis() / 1000);
		} else if (link.equals("200")) {
			KC2011.changeTab(TAB_CHARGE);
			Resource.appendJsonAction(1061, System
							.currentTimeMillis() / 1000);
		} else if (link.equals("300")) {
			KC2011.changeTab(TAB_MORE);
		} else if (link.equals("400")) {

			// The More tab is selected first so the settings screen opens on top of it.
			KC2011.changeTab(TAB_MORE);
			Intent intent = new Intent(mContext, CBSettingActivity.class);
			mContext.startActivity(intent);

		}

	}
	
	public static void showActivity_Start(String link, Context mContext) {
		if (link.equals("000") || link.equals("001")) {
			Intent intent = new Intent(mContext, KC2011.class);
			mContext.startActivity(intent);
		} else if (link.equals("100")) {
			Intent intent = new Intent(mContext, KC2011.class);
			// For "100" and "200" the code is passed as the "messagelink" extra rather than by
			// calling changeTab, so the started screen can pick the tab itself.
			mContext.startActivity(intent.putExtra("messagelink", link));
			Resource.appendJsonAction(1051, System
							.currentTimeMillis() / 1000);
		} else if (link.equals("200")) {
			Intent intent = new Intent(mContext, KC2011.class);
			mContext.startActivity(intent.putExtra("messagelink", link));
			Resource.appendJsonAction(1061, System
							.currentTimeMillis() / 1000);
		} else if (link.equals("300")) {
			// "300" only switches tabs and starts nothing, even in this starting variant.
			KC2011.changeTab(TAB_MORE);
		} else if (link.equals("400")) {

			Intent intent = new Intent(mContext, CBSettingActivity.class);
			mContext.startActivity(intent);
			KC2011.changeTab(TAB_MORE);
		}
	}
	
	public static boolean isLogin(int msgid,
			Context mContext) {
		boolean retbool = true;
		// When no account is stored, a prompt whose OK opens the login screen is shown, and false
		// is returned at once without waiting for the user's choice.
		if (!KcUserConfig.checkHasAccount(mContext)) {
			retbool = false;
			showYesNoDialog(
					R.string.lb_alter,
					msgid,
					new LoginBtnClickListener(), null,mContext);
			
		}
		return retbool;
	}

	/**
	 * Takes string resource ids for title and message, unlike showMessageDialog, which takes the
	 * message text.
	 */
	protected static void showYesNoDialog(int titleResId , int messageId, OnClickListener okBtmListener, OnClickListener cancelBtnListener,Context mContext) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(titleResId);
		builder.setMessage(messageId);

		builder.setPositiveButton("确定", okBtmListener);
		builder.setNegativeButton("取消", cancelBtnListener);
		CustomDialog dialog = builder.create();
		dialog.show();
	}
	
	public static void StartfeedBack(Context mContext,String push_id) {
		// A null or empty push_id sends nothing.
		if (push_id != null && push_id.length() > 0) {
			Intent intent = new Intent(mContext, KcCoreService.class);
			Bundle bundle = new Bundle();
		    String sn=KcCoreService.generateSID(mContext);
			bundle.putString("action", "com.kc.logic.feedback");
			bundle.putString("uid", KcUserConfig.getDataString(mContext,"PREFS_ID_OF_KC"));
			bundle.putString("key", KcUserConfig.getDataString(mContext,"DfineKey"));
			// Only the MD5 of the stored password goes into the bundle.
			bundle.putString("pwd", KcMd5.md5(KcUserConfig.getDataString(mContext,"PREFS_PASSWORD_OF_KC")));
			bundle.putString("push_id", push_id);
			bundle.putString("sn", sn);
			// The signature is the MD5 of brand id, user id, push_id, sn and key joined in this
			// order, so reordering or changing any part changes the sign value.
			bundle.putString("sign", KcMd5.md5(KcUserConfig.getDataString(mContext,"DfineBrandid")+KcUserConfig.getDataString(mContext,"PREFS_ID_OF_KC")+ push_id+sn+ KcUserConfig.getDataString(mContext,"DfineKey")));
			intent.putExtras(bundle);
			// KcCoreService reads the "action" entry to decide what to do with the rest of the
			// bundle.
			mContext.startService(intent);
		}
		
	}
	public static void PostCountAction(final Context mContext) {
	}
	
	public static void StartAutoRegister(Context mContext) {

		Intent intent = new Intent(mContext, KcCoreService.class);
		Bundle bundle = new Bundle();
		bundle.putString("action", "com.kc.logic.autoregister");
		intent.putExtras(bundle);
		mContext.startService(intent);
	}
	
	public static void startHomeActivity(Context mContext) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK lets this run from a non-activity context; together with ACTION_MAIN and
		// CATEGORY_HOME it brings up the home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		mContext.startActivity(intent);
	}
	
	public static void startLoadSm(final Context mContext) {

		// Runs the startup requests off the caller's thread, in this order: call log load,
		// contacts count saved as "ContactLocalNum", default config, notices, then install
		// recording.
		new Thread(new Runnable() {
			public void run() {
				loadCallLog(mContext);
				KcUserConfig.setData(mContext, "ContactLocalNum", KcHttpTools
						.getContactsCount(mContext));
				loadDefaultConfigInfo(mContext);
				loadNotice(mContext);
				
				// The "recordinstall" flag defaults to true, so recording runs unless that flag
				// has been stored as false.
				if (KcUserConfig.getDataBoolean(mContext, "recordinstall", true)) {
					KcCoreService.recordinstall(mContext);
				}
			}

		}).start();

	}
	
	private static void loadNotice(Context mContext) {

			// Only queues the request with KcCoreService; loading happens in the service, not on
			// this thread.
			Intent intent = new Intent(mContext,
					KcCoreService.class);
			Bundle bundle = new Bundle();
			bundle.putString("action", "com.kc.logic.loadnotice");

			intent.putExtras(bundle);
			mContext.startService(intent);
	}
	
	private static void loadCallLog(Context mContext) {

		Intent intent = new Intent(mContext,
				KcCoreService.class);
		Bundle bundle = new Bundle();
		bundle.putString("action", "com.kc.logic.loadcalllog");

		intent.putExtras(bundle);
		mContext.startService(intent);
		
	}
	
	public static void loadDefaultConfigInfo(Context context) {
		// Passes the config name, server key and broadcast action to ServiceTools, which performs
		// the load.
		ServiceTools.loadCofigInfo("default_config", "appserver",
				"com.eliao.action.appserver_default_config",context);
	}
	
	public static void showActivity(String link, boolean isstart, Context mContext) {
		// isstart decides whether the main screen is launched before the tab change; for "000" and
		// "001" nothing happens unless isstart is true.
		if (link.equals("000") || link.equals("001")) {
			if (isstart) {
				Intent intent = new Intent(mContext, KC2011.class);
				mContext.startActivity(intent);
				KC2011.changeTab(TAB_DIAL);
			} 
		} else if (link.equals("100")) {
			if (isstart) {
				Intent intent = new Intent(mContext, KC2011.class);
				mContext.startActivity(intent);
			}
			
			// The tab change and action record run whether or not the screen was started here.
			KC2011.changeTab(TAB_CONTACT);
			Resource.appendJsonAction(1051, System
							.currentTimeMillis() / 1000);
		} else if (link.equals("200")) {
			if (isstart) {
				Intent intent = new Intent(mContext, KC2011.class);
				mContext.startActivity(intent);
			}
			KC2011.changeTab(TAB_CHARGE);
			Resource.appendJsonAction(1061, System
							.currentTimeMillis() / 1000);
		} 
	}

	/**
	 * 利用正则判断号码的前几位是否是电话号码
	 * 	
	 * @param phoneNum
	 *            the number you want to detect
	 * @return 
	 * 		  return true if it's a phone number, 
	 */
	public static boolean checkPhoneNum(String phoneNum) {
		boolean ret = true;
		// Numbers with these mobile prefixes are valid only with exactly 11 characters.
		if (phoneNum.startsWith("18") || phoneNum.startsWith("15")
				|| phoneNum.startsWith("13") || phoneNum.startsWith("14")
				|| phoneNum.startsWith("17")) {
			if (phoneNum.length() != 11) {
				ret = false;
			}
		} else if (phoneNum.startsWith("0") && phoneNum.length() >= 4) {
			// A number starting with "00" passes at any length; a number starting with 0 followed
			// by another digit passes only with 10 to 12 characters, so "02112345" (8 characters)
			// fails.
			if (phoneNum.charAt(1) != phoneNum.charAt(0)
					&& (phoneNum.length() < 10 || phoneNum.length() > 12)) {
				ret = false;
			}
		} else if (phoneNum.startsWith("+86")) {
			// Checks the remainder after "+86", so "+8613812345678" is accepted because
			// "13812345678" has 11 characters. Any number matching no branch, including those
			// shorter than four characters starting with 0, returns true.
			ret = checkPhoneNum(phoneNum.substring(3));
		} else if (phoneNum.startsWith("+860")) {
			ret = checkPhoneNum(phoneNum.substring(4));
		}
		return ret;
	}

	public static void setImageDownloadConfigs(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,
				"DORLATEC/ImageCache");
		DisplayImageOptions options = KcUtil.getDefaultImageOptions();
		// Uses two loader threads at priority NORM_PRIORITY - 2 and LIFO order, so the newest
		// requests load first. Images are decoded to at most 480x800 and kept in one size each in
		// a weak-reference memory cache of 8 * 1048576 = 8388608 bytes. The disc cache is
		// unlimited and uses MD5 file names, with 5000 ms connect and 25000 ms read timeouts.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheExtraOptions(480, 800)
				.memoryCacheSize(8 * 1048576).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options)
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 25 * 1000))
				.discCache(new UnlimitedDiscCache(cacheDir))
				.build();
		// ImageLoader must be initialised before any display call, so this has to run before
		// images are loaded.
		ImageLoader.getInstance().init(config);
	}

	public static DisplayImageOptions getDefaultImageOptions() {
		// The loading drawable shows while a request runs; image_failed covers an empty URI, a
		// stub and a failure. Images are cached in memory and on disk, EXIF orientation is
		// applied, and each image is stretched to the exact target size; with
		// resetViewBeforeLoading off, the view keeps its old image until the new one loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(
				R.drawable.image_loading).showImageForEmptyUri(R.drawable.image_failed)
				.showStubImage(R.drawable.image_failed).showImageOnFail(
						R.drawable.image_failed)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).resetViewBeforeLoading(
						false).build();
		return options;
	}
}
