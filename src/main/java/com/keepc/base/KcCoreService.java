/*
 * A background service that turns start intents into server calls and keeps the shared contact and
 * call-log data. onStartCommand hands each intent's "action" extra to a new thread. There
 * handleAction maps the action to a path through ACTION_PATHS, builds query parameters from the
 * extras plus account credentials, calls request and broadcasts the reply. Screens read the static
 * lists directly, so loadContacts swaps CONTACTLIST and sContactNames as whole objects and refills
 * allContactsPhone in place under its lock.
 */
package com.keepc.base;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brasanix.DfineAction;
import com.brasanix.ServiceTools;
import com.brasanix.data.KcCallLogManagement;
import com.brasanix.ui.KcDialogActivity;
import com.keepc.json.me.JSONObject;

import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 后台服务：在工作线程中执行各个action的服务器请求，结果以广播Intent(action)的extra "msg"发出
 */
public class KcCoreService extends Service {
	private static final String TAG = "KcCoreService";

	/** 各action在服务器上的路径（DfineAction.uri_prefix之下） **/
	private static final Map<String, String> ACTION_PATHS = new HashMap<String, String>();
	static {
		// An action missing from this map sends no request; handleAction answers it with the
		// stored default result.
		ACTION_PATHS.put("com.kc.logic.sysmsg", "/mobile/sysmsg");
		ACTION_PATHS.put("com.kc.logic.login", "/mobile/login");
		ACTION_PATHS.put("com.kc.logic.register", "/mobile/register");
		ACTION_PATHS.put("com.kc.logic.findpassword", "/mobile/find_pwd");
		ACTION_PATHS.put("com.kc.logic.sign_in", "/mobile/sign_in");
		ACTION_PATHS.put("com.kc.logic.openservice", "/mobile/call_display");
		ACTION_PATHS.put("com.kc.logic.feedback", "/mobile/feedback");
		ACTION_PATHS.put("com.kc.logic.autoregister", "/mobile/auto_register");
		ACTION_PATHS.put("com.kc.logic.loadnotice", "/mobile/push_notice");
		ACTION_PATHS.put("com.dorlatec.submitScore", "/mobile/submit_score");
		ACTION_PATHS.put("com.kc.logic.updatepwd", "/mobile/update_pwd");
		ACTION_PATHS.put("com.kc.logic.bindcode", "/mobile/bind_code");
		ACTION_PATHS.put("com.kc.logic.rebind", "/mobile/rebind");
		ACTION_PATHS.put("com.kc.logic.contactinfo", "/mobile/contact_info");
		ACTION_PATHS.put("com.kc.logic.contactbackup", "/mobile/contact_backup");
		ACTION_PATHS.put("com.kc.logic.contactrestore", "/mobile/contact_restore");
		ACTION_PATHS.put("com.kc.logic.callback", "/mobile/callback");
		ACTION_PATHS.put("com.kc.logic.createorder", "/mobile/createorder");
		ACTION_PATHS.put("com.kc.logic.cardrecharge", "/mobile/cardrecharge");
	}

	/** 程序的文件夹 **/
	public static String mWldhFilePath = Environment.getExternalStorageDirectory().getPath() + "/dorlatec";

	// ---- 联系人和通话记录 ----
	/*
	 * 联系人和通话记录在action "com.kc.logic.loadcalllog"（启动时KcUtil.startLoadSm发出）的工作线程里读入，
	 * 手机的联系人或通话记录改变时（mPhoneDataObserver）再读一次：
	 * 先读联系人（CONTACTLIST整体替换），再由KcCallLogManagement读通话记录并按号码分组，然后广播
	 * com.bribevio.show.calllog；通话记录界面收到后在UI线程调用KcCallLogManagement.copyStaticCallLogsToViewList()
	 * 把分组拷进callLogViewList（只在UI线程改它）。联系人界面直接读CONTACTLIST，读入之前是空表；
	 * findNameByPhoneNum在联系人还没读入时先同步读一次。本程序的直拨通话存在KcCallLogManagement的数据库里。
	 */
	/** 所有联系人，按首字母排序 **/
	public static volatile List<KcContactItem> CONTACTLIST = new ArrayList<KcContactItem>();
	/** 每个联系人的第一个号码，与CONTACTLIST同序；原地更新，因为界面保留了这个引用 **/
	public static final List<String> allContactsPhone = Collections
			.synchronizedList(new ArrayList<String>());
	/** 通话记录界面显示的分组（每个号码一组，最新在前），只在UI线程修改 **/
	public static final List<KcCallLogListItem> callLogViewList = new ArrayList<KcCallLogListItem>();
	/** 号码（KcLocalNameFinder.formatNumber之后）-> 联系人姓名 **/
	private static volatile Map<String, String> sContactNames = new HashMap<String, String>();
	/**
	 * Set after the first load finishes, even when the phonebook is empty, so findNameByPhoneNum
	 * never triggers a second on-demand load.
	 */
	private static volatile boolean sContactsLoaded = false;

	/**
	 * 记录一次本程序拨出的通话（保存到数据库），并通知通话记录界面刷新
	 */
	public static void addCallLog(Context context, KcCallLogItem item) {
		// The call is saved before the broadcast, so a refresh triggered by the broadcast already
		// sees it.
		KcCallLogManagement.addCallLog(context, item);
		context.sendBroadcast(new Intent("com.bribevio.show.calllog"));
	}

	/**
	 * 删除该号码的所有通话记录（系统通话记录在有权限时一并删除），并通知界面刷新
	 */
	public static void delCallLog(Context context, String number) {
		KcCallLogManagement.delCallLog(context, number);
		context.sendBroadcast(new Intent("com.bribevio.show.calllog"));
	}

	/**
	 * 联系人中该号码的姓名，没有时返回""
	 */
	public static String findNameByPhoneNum(Context context, String number) {
		// When nothing has been loaded, contacts are read on the caller's thread, so a first call
		// can take as long as a full phonebook read.
		if (!sContactsLoaded && CONTACTLIST.isEmpty()) {
			loadContacts(context);
		}
		// This lookup and loadContacts both key numbers through formatNumber, so the two agree on
		// format.
		String name = sContactNames.get(KcLocalNameFinder.formatNumber(number));
		return name == null ? "" : name;
	}

	/**
	 * 是否手机号码（可以收短信）
	 */
	public static boolean isPhoneNumber(String number) {
		// The number must be exactly 11 digits: a 1, a digit from 3 to 9, then nine more. For
		// example, "13912345678" matches and "01012345678" does not.
		return KcLocalNameFinder.formatNumber(number).matches("1[3-9][0-9]{9}");
	}

	/**
	 * 从通讯录读入联系人：每人一项，号码去掉空格和横线，带归属地和姓名的拼音首字母（按首字母分组排序）
	 */
	public static void loadContacts(Context context) {
		// LinkedHashMap merges all rows of one contact id into one item and keeps contacts in the
		// order their first row arrives.
		Map<String, KcContactItem> contacts = new LinkedHashMap<String, KcContactItem>();
		Map<String, String> names = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID,
							Phone.DISPLAY_NAME,
							Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				// A null number becomes "" and is skipped below; other numbers lose spaces and
				// hyphens, so "139 1234-5678" is stored as "13912345678".
				String number = cursor.getString(2) == null ? "" : cursor.getString(2).replaceAll("[\\s\\-]", "");
				if (number.length() == 0) {
					continue;
				}
				KcContactItem item = contacts.get(id);
				if (item == null) {
					item = new KcContactItem();
					item.mContactId = id;
					// A blank or missing name is replaced by the number, so every item has a name
					// to sort and show.
					item.mContactName = (name == null || name.trim().length() == 0) ? number : name.trim();
					item.mContactFirstLetter = getFirstLetter(item.mContactName);
					// Only the first row seen sets the main number and its place; later rows only
					// add to the lists.
					item.mContactPhoneNumber = number;
					item.mContactBelongTo = KcLocalNameFinder.findLocalName(number, false, context);
					contacts.put(id, item);
				}
				// A number repeated on one contact is listed once, and both lists grow together so
				// their indexes stay aligned.
				if (!item.phoneNumList.contains(number)) {
					item.phoneNumList.add(number);
					item.localNameList.add(KcLocalNameFinder.findLocalName(number, false, context));
				}
				// When two contacts share a number, the one read later owns it in the name map.
				names.put(KcLocalNameFinder.formatNumber(number), item.mContactName);
			}
		} catch (Exception e) {
			// Rows read before the failure are still sorted and published below.
			CustomLog.e(TAG, "loadContacts", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		List<KcContactItem> list = new ArrayList<KcContactItem>(contacts.values());
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(list, new Comparator<KcContactItem>() {
			public int compare(KcContactItem a, KcContactItem b) {
				// "#"排在Z之后
				String la = "#".equals(a.mContactFirstLetter) ? "{" : a.mContactFirstLetter;
				String lb = "#".equals(b.mContactFirstLetter) ? "{" : b.mContactFirstLetter;
				int result = la.compareTo(lb);
				// Letters are compared as whole strings, so "ZS" sorts before "ZSF" whatever the
				// names are.
				return result != 0 ? result : collator.compare(a.mContactName, b.mContactName);
			}
		});
		List<String> phones = new ArrayList<String>();
		for (KcContactItem item : list) {
			phones.add(item.mContactPhoneNumber);
		}
		// New objects are assigned whole, so a reader holding the old list or map keeps a
		// consistent one, and the volatile fields make the new ones visible to other threads.
		CONTACTLIST = list;
		sContactNames = names;
		sContactsLoaded = true;
		// Holding the lock makes the clear and the refill one step for any reader that also locks
		// the list.
		synchronized (allContactsPhone) {
			allContactsPhone.clear();
			allContactsPhone.addAll(phones);
		}
	}

	/**
	 * 姓名的拼音首字母（大写），如"张三"为"ZS"、"Alice Wang"为"AW"：汉字取拼音的首字母，英文取每个单词的首字母；
	 * 第一个字不是字母或汉字时为"#"
	 */
	private static String getFirstLetter(String name) {
		StringBuilder letters = new StringBuilder();
		boolean wordStart = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			// A Latin letter counts only when it starts a word, so "Alice" gives just "A".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				if (wordStart) {
					letters.append(Character.toUpperCase(c));
				}
				wordStart = false;
			} else if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
				letters.append(Character.toUpperCase(pinyin[0].charAt(0)));
				wordStart = true;
			} else if (i == 0) {
				return "#";
			} else {
				// Spaces, digits and other marks later in the name end the current word; "Alice
				// Wang" thus gives "AW".
				wordStart = true;
			}
		}
		// An empty name gives "".
		return letters.toString();
	}

	// ---- 联系人和通话记录结束 ----

	/** 手机的联系人或通话记录改变时，在工作线程里重新读入 **/
	private final ContentObserver mPhoneDataObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			new Thread(new Runnable() {
				public void run() {
					loadPhoneData();
				}
			}).start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Descendant URIs are included, so any change under the contacts provider or the call log
		// triggers a reload.
		getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, mPhoneDataObserver);
		getContentResolver().registerContentObserver(CallLog.CONTENT_URI, true, mPhoneDataObserver);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, so no new reload starts once teardown has begun.
		getContentResolver().unregisterContentObserver(mPhoneDataObserver);
		super.onDestroy();
	}

	/**
	 * 读入联系人和通话记录并通知界面；一次只读一遍，最后读的一遍得到最新的内容
	 */
	private synchronized void loadPhoneData() {
		// Being synchronized on the service, overlapping reloads run one after another. Contacts
		// are published and announced before the call log loads, so the contacts screen can
		// refresh before the call-log step ends.
		loadContacts(this);
		sendBroadcast(new Intent(DfineAction.CURRENT_LOGD_CONTACTLISTACTION));
		KcCallLogManagement.loadCallLogs(this);
		sendBroadcast(new Intent("com.bribevio.show.calllog"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without extras or without an "action" string do nothing.
		if (intent != null && intent.getExtras() != null) {
			final Bundle extras = intent.getExtras();
			final String action = extras.getString("action");
			if (action != null) {
				// Each start gets its own thread, so requests run concurrently and their replies
				// can be broadcast in any order.
				new Thread(new Runnable() {
					public void run() {
						handleAction(action, extras);
					}
				}).start();
			}
		}
		// With START_NOT_STICKY, a killed process is not restarted to redeliver pending work.
		return START_NOT_STICKY;
	}

	/**
	 * 在工作线程中执行一个action
	 */
	private void handleAction(String action, Bundle extras) {
		if ("com.kc.logic.loadcalllog".equals(action)) {
			// 本地action：读入联系人和通话记录，不请求服务器
			loadPhoneData();
			return;
		}
		CustomLog.i(TAG, "action:" + action);
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Every extra except "action" is sent as text through toString; null values are dropped.
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (!"action".equals(key) && value != null) {
				params.put(key, value.toString());
			}
		}
		// 请求未带帐号时附上当前帐号，服务器据此找到用户
		if (!params.containsKey("uid") && !params.containsKey("pwd")) {
			// uid and pwd are added only when the caller supplied neither; pwd is the MD5 of the
			// stored password.
			params.put("uid", KcUserConfig.getDataString(this, "PREFS_ID_OF_KC"));
			params.put("pwd", KcMd5.md5(KcUserConfig.getDataString(this, "PREFS_PASSWORD_OF_KC")));
		}
		String path = ACTION_PATHS.get(action);
		// Unknown actions skip the network and broadcast the stored default result instead.
		String json = path == null ? KcUserConfig.getDataString(this, "DfineDefaultResult") : request(this, path, params);
		if ("com.kc.logic.callback".equals(action)) {
			showCallbackResult(json);
		} else if ("com.kc.logic.loadnotice".equals(action)) {
			showPushNotice(json);
		}
		// Every action, including the two that also open dialogs, is broadcast under its own
		// action string with the reply in "msg".
		sendBroadcast(new Intent(action).putExtra("msg", json));
	}

	/**
	 * 回拨结果：绑定手机接不到回拨时用来电提示框，其它结果以提示框显示
	 */
	private void showCallbackResult(String json) {
		// NEW_TASK is needed because a Service has no task of its own to start an activity in.
		Intent intent = new Intent(this, KcDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			JSONObject reply = new JSONObject(json);
			// A result of "4" opens the incoming-call prompt; any other result shows the server's
			// reason text.
			if ("4".equals(reply.getString("result"))) {
				intent.putExtra("CALLDIALOG", true);
			} else {
				intent.putExtra("mShowTishi", true);
				intent.putExtra("mShowTishiMsg", reply.getString("reason"));
			}
		} catch (Exception e) {
			// An unparsable reply or a missing field falls back to a fixed failure message, so a
			// dialog always appears.
			intent.putExtra("mShowTishi", true);
			intent.putExtra("mShowTishiMsg", "呼叫失败，请稍后再试！");
		}
		startActivity(intent);
	}

	/**
	 * 服务器推送的通知：以通知框显示，链接由用户点击后打开
	 */
	private void showPushNotice(String json) {
		try {
			JSONObject reply = new JSONObject(json);
			// Only result "0" opens a dialog. Any missing field throws and is logged, so a partial
			// notice is never shown.
			if (!"0".equals(reply.getString("result"))) {
				return;
			}
			startActivity(new Intent(this, KcDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("messagetitle", reply.getString("title")).putExtra("messagebody", reply.getString("body"))
					.putExtra("messagelink", reply.getString("link")).putExtra("messagelinktype", reply.getString("link_type"))
					.putExtra("messagebuttontext", reply.getString("button")).putExtra("push_id", reply.getString("push_id")));
		} catch (Exception e) {
			CustomLog.e(TAG, "push notice", e);
		}
	}

	/**
	 * 向服务器发出GET请求，失败时返回默认结果DfineDefaultResult
	 */
	public static String request(Context context, String path, Hashtable<String, String> params) {
		String url = DfineAction.uri_prefix + path;
		try {
			Hashtable<String, String> encoded = new Hashtable<String, String>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Only values are URL-encoded as UTF-8, and keys are sent as given; a value "a b"
				// becomes "a+b".
				encoded.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			url += "?" + enmurParse(encoded);
			KcHttpClient client = new KcHttpClient(url);
			String json = client.excute();
			// The parsed object is discarded; parsing only forces a non-JSON reply into the
			// fallback branch.
			new JSONObject(json);
			return json;
		} catch (Exception e) {
			CustomLog.e(TAG, "request failed: " + url, e);
			String json = KcUserConfig.getDataString(context, "DfineDefaultResult");
			// The stored default result is tried first, then DfineAction.defaultResult when
			// nothing is stored. Callers always get a string, but it may be a canned reply rather
			// than the server's.
			return json.length() > 0 ? json : DfineAction.defaultResult;
		}
	}

	public static String generateSID(Context context) {
		return ServiceTools.generateSID(context);
	}

	/**
	 * 拼接成 k=v&k=v 形式
	 */
	@SuppressWarnings("rawtypes")
	public static String enmurParse(Hashtable params) {
		// Hashtable enumeration order is unspecified, so {a=1, b=2} can give "a=1&b=2" or
		// "b=2&a=1". Values are appended as given, so callers must encode them first.
		StringBuilder sb = new StringBuilder();
		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(params.get(key));
		}
		return sb.toString();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as not Wi-Fi.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String rtNoNullString(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 本程序是否在前台运行
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which is treated as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named after the package is checked, and it must be at foreground
			// importance.
			if (process.processName.equals(context.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查询余额，保存为total_balance
	 */
	public static void searchBalanceMethod(final Context context) {
		// Returns at once. The balance is saved only when the reply's result is "0", and parse
		// errors are logged.
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject json = new JSONObject(searchBalance(context));
					if ("0".equals(json.getString("result"))) {
						KcUserConfig.setData(context, "total_balance", json.getString("balance"));
					}
				} catch (Exception e) {
					CustomLog.e(TAG, "searchBalance", e);
				}
			}
		}).start();
	}

	/**
	 * 向服务器查询当前帐号的余额（在工作线程中调用），返回应答
	 */
	public static String searchBalance(Context context) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		String kcid = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		params.put("kcid", kcid);
		params.put("pwd", KcMd5.md5(KcUserConfig.getDataString(context, "PREFS_PASSWORD_OF_KC")));
		// sign is the MD5 of the account id followed by a fixed suffix, and pwd is the MD5 of the
		// stored password.
		params.put("sign", KcMd5.md5(kcid + "SIGN_SALT_PLACEHOLDER"));
		params.put("pv", KcUserConfig.getDataString(context, "DfinePv"));
		params.put("v", KcUserConfig.getDataString(context, "DfineV"));
		params.put("brandid", KcUserConfig.getDataString(context, "DfineBrandid"));
		return request(context, "/mobile/search_balance", params);
	}

	/**
	 * 记录安装，成功后不再记录
	 */
	public static void recordinstall(Context context) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("brandid", KcUserConfig.getDataString(context, "DfineBrandid"));
		params.put("v", KcUserConfig.getDataString(context, "DfineV"));
		params.put("pv", KcUserConfig.getDataString(context, "DfinePv"));
		// sn is the id produced by ServiceTools.generateSID.
		params.put("sn", generateSID(context));
		try {
			JSONObject json = new JSONObject(
					request(context, "/mobile/record_install", params));
			// Only result "0" clears the "recordinstall" flag; a failed or unparsable reply leaves
			// it unchanged.
			if ("0".equals(json.getString("result"))) {
				KcUserConfig.setData(context, "recordinstall", false);
			}
		} catch (Exception e) {
			CustomLog.e(TAG, "recordinstall", e);
		}
	}
}
