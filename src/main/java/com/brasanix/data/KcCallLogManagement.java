/*
 * Builds the call history shown by the app by merging the system call log with calls saved in the
 * app's own SQLite table, sorting them newest first and grouping them by normalized number.
 * loadCallLogs, addCallLog and delCallLog are synchronized on the class, and each replaces the
 * shared volatile list staticCallLogs with a freshly built list instead of editing it. A thread
 * that has already read the old list therefore never sees a half-built one.
 * copyStaticCallLogsToViewList copies the current list into KcCoreService.callLogViewList on the
 * UI thread. getLastContact filters the list, loading it first if nothing has been loaded yet.
 */
package com.brasanix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.keepc.base.CustomLog;
import com.keepc.base.KcCallLogItem;
import com.keepc.base.KcCallLogListItem;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcLocalNameFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通话记录：系统通话记录加上本程序自己拨出的电话（存在数据库kc_calllog.db的表calllog中），
 * 按号码分组，最新的在前。分组结果先放在staticCallLogs（工作线程整体替换），
 * 再由UI线程拷到KcCoreService.callLogViewList。
 */
public class KcCallLogManagement {
	private static final String TAG = "KcCallLogManagement";
	private static final String DB_NAME = "kc_calllog.db";
	private static final String TABLE = "calllog";

	/**
	 * This is the published list of groups. Every writer assigns a new list, so code holding the
	 * old reference can keep iterating it while another thread rebuilds.
	 */
	private static volatile List<KcCallLogListItem> staticCallLogs = new ArrayList<KcCallLogListItem>();
	/**
	 * Only loadCallLogs sets this. addCallLog and delCallLog leave it false, so getLastContact
	 * still runs a full load the first time even after they have run.
	 */
	private static volatile boolean sLoaded = false;

	/**
	 * 读入系统通话记录和本程序的通话记录，按号码分组（工作线程中调用）
	 */
	public static synchronized void loadCallLogs(Context context) {
		// System rows come first and own rows are appended after them. The order does not matter
		// because the combined list is sorted next.
		List<KcCallLogItem> calls = querySystemCallLog(context);
		calls.addAll(queryOwnCallLog(context));
		Collections.sort(calls, new Comparator<KcCallLogItem>() {
			public int compare(KcCallLogItem a, KcCallLogItem b) {
				// This compares the timestamps instead of subtracting them, because casting the
				// long difference to int could flip its sign. Larger timestamps sort first, so a
				// call at 2000 comes before one at 1000.
				return a.calltimestamp == b.calltimestamp ? 0 : (a.calltimestamp > b.calltimestamp ? -1 : 1);
			}
		});
		List<KcCallLogListItem> groups = new ArrayList<KcCallLogListItem>();
		Map<String, KcCallLogListItem> byNumber = new HashMap<String, KcCallLogListItem>();
		for (KcCallLogItem call : calls) {
			// Calls whose numbers normalize to the same key share one group. A number that
			// normalizes to an empty key is left out of the history entirely.
			String key = KcLocalNameFinder.formatNumber(call.callNumber);
			if (key.length() == 0) {
				continue;
			}
			String name = KcCoreService.findNameByPhoneNum(context, call.callNumber);
			// A name found for the number replaces the stored one. An empty lookup keeps the
			// stored name, unless the stored name was null; in that case the empty lookup result
			// is stored.
			if (name.length() > 0 || call.callName == null) {
				call.callName = name;
			}
			KcCallLogListItem group = byNumber.get(key);
			// The calls are already newest first, so the first call seen for a key creates the
			// group. That call fixes the group's position in the list, and its number is used to
			// look up the group's location name.
			if (group == null) {
				group = new KcCallLogListItem(KcLocalNameFinder.findLocalName(call.callNumber, false, context));
				byNumber.put(key, group);
				groups.add(group);
			}
			// A call without its own location inherits the group's, so every child shows a
			// location whenever the group has one.
			if (TextUtils.isEmpty(call.local)) {
				call.local = group.getLocalName();
			}
			group.getChilds().add(call);
		}
		// Publishing in one assignment after the loop keeps readers from ever seeing a partly
		// filled list.
		staticCallLogs = groups;
		sLoaded = true;
	}

	/**
	 * 保存一条本程序拨出的通话，并放到分组列表的最前面
	 */
	public static synchronized void addCallLog(Context context, KcCallLogItem item) {
		// A null number returns before anything is stored or published.
		if (item.callNumber == null) {
			return;
		}
		// Name and location are filled in before the insert so that the saved row carries them.
		if (TextUtils.isEmpty(item.callName)) {
			item.callName = KcCoreService.findNameByPhoneNum(context, item.callNumber);
		}
		if (TextUtils.isEmpty(item.local)) {
			item.local = KcLocalNameFinder.findLocalName(item.callNumber, false, context);
		}
		SQLiteDatabase db = null;
		try {
			db = openDb(context);
			ContentValues values = new ContentValues();
			values.put("name", item.callName);
			values.put("number", item.callNumber);
			values.put("local", item.local);
			// These column names must match the ones created in openDb and read back by index in
			// queryOwnCallLog.
			values.put("time", item.calltimestamp);
			values.put("timelength", item.calltimelength);
			values.put("ctype", item.ctype);
			values.put("direct", item.directCall);
			// A failed open or insert is only logged. The call is still added to the in-memory
			// list below, so it is shown until the next loadCallLogs.
			db.insert(TABLE, null, values);
		} catch (Exception e) {
			CustomLog.e(TAG, "addCallLog", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// 新建分组对象，不改动界面正在显示的对象
		String key = KcLocalNameFinder.formatNumber(item.callNumber);
		// The new call heads a new group placed at the front of the list.
		KcCallLogListItem group = new KcCallLogListItem(item.local);
		group.getChilds().add(item);
		List<KcCallLogListItem> groups = new ArrayList<KcCallLogListItem>();
		groups.add(group);
		for (KcCallLogListItem old : staticCallLogs) {
			KcCallLogItem first = old.getFirst();
			// An existing group with the same key is merged into the new group behind the new
			// call, which keeps newest-first order inside it, and leaves its old position. Other
			// groups keep their relative order. Example: groups A, B, C plus a new call to B's
			// number give B' (the new call, then B's calls), A, C.
			if (first != null && key.equals(KcLocalNameFinder.formatNumber(first.callNumber))) {
				group.getChilds().addAll(old.getChilds());
			} else {
				groups.add(old);
			}
		}
		staticCallLogs = groups;
	}

	/**
	 * 删除该号码一组的所有通话记录：本程序的记录，以及有权限时的系统通话记录
	 */
	public static synchronized void delCallLog(Context context, String number) {
		// A null number changes nothing.
		if (number == null) {
			return;
		}
		String key = KcLocalNameFinder.formatNumber(number);
		// The set starts with the number as given, so rows stored under it are deleted even when
		// no loaded group matches.
		Set<String> numbers = new HashSet<String>();
		numbers.add(number);
		List<KcCallLogListItem> groups = new ArrayList<KcCallLogListItem>();
		for (KcCallLogListItem group : staticCallLogs) {
			KcCallLogItem first = group.getFirst();
			// Groups are matched by the key of their newest call. The matching group is left out
			// of the new list, and every raw spelling in it is collected for deletion.
			if (first != null && key.equals(KcLocalNameFinder.formatNumber(first.callNumber))) {
				// 同一组里号码的写法可能不同（如带+86）
				for (KcCallLogItem call : group.getChilds()) {
					numbers.add(call.callNumber);
				}
			} else {
				groups.add(group);
			}
		}
		// The in-memory list is updated before the database deletes run, so the group disappears
		// from it even if a delete below fails.
		staticCallLogs = groups;
		SQLiteDatabase db = null;
		try {
			db = openDb(context);
			for (String n : numbers) {
				// Deletion matches the exact stored text, which is why each collected spelling is
				// deleted separately.
				db.delete(TABLE, "number=?", new String[] { n });
			}
		} catch (Exception e) {
			CustomLog.e(TAG, "delCallLog", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		try {
			for (String n : numbers) {
				// An exception here stops the remaining system deletes but not the own-table
				// deletes, which have already run.
				context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?",
						new String[] { n });
			}
		} catch (Exception e) {
			// 没有权限时只删本程序的记录
			CustomLog.e(TAG, "delete system call log", e);
		}
	}

	/**
	 * 把读入的分组拷到KcCoreService.callLogViewList（UI线程中调用）
	 */
	public static void copyStaticCallLogsToViewList() {
		// addAll reads staticCallLogs once, so the view list always matches a single published
		// list, even if a worker replaces the list meanwhile.
		KcCoreService.callLogViewList.clear();
		KcCoreService.callLogViewList.addAll(staticCallLogs);
	}

	/**
	 * 最近联系人：有姓名的通话记录分组，最新的在前
	 */
	public static List<KcCallLogListItem> getLastContact(Context context) {
		if (!sLoaded) {
			// The first call loads on the caller's own thread, so calling this from the UI thread
			// before any load runs both queries there.
			loadCallLogs(context);
		}
		List<KcCallLogListItem> list = new ArrayList<KcCallLogListItem>();
		for (KcCallLogListItem group : staticCallLogs) {
			KcCallLogItem first = group.getFirst();
			// Only the newest call's name is checked, so a group counts as a contact only if its
			// latest call has a name.
			if (first != null && !TextUtils.isEmpty(first.callName)) {
				list.add(group);
			}
		}
		return list;
	}

	/**
	 * 通讯录中该姓名的所有号码，没有时返回空数组
	 */
	public static String[] getContacNumberByContactName(Context context, String name) {
		List<String> numbers = new ArrayList<String>();
		// An empty or null name returns an empty array without running a query.
		if (TextUtils.isEmpty(name)) {
			return new String[0];
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[] { name }, null);
			while (cursor != null && cursor.moveToNext()) {
				// Spaces and hyphens are removed before duplicates are checked, so "12 34-56" and
				// "123456" count once, as "123456". A null number, or one made only of separators,
				// is skipped.
				String number = cursor.getString(0) == null ? "" : cursor.getString(0).replaceAll("[\\s\\-]", "");
				if (number.length() > 0 && !numbers.contains(number)) {
					numbers.add(number);
				}
			}
		} catch (Exception e) {
			// If the query fails, the numbers collected before the failure are still returned.
			CustomLog.e(TAG, "getContacNumberByContactName", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbers.toArray(new String[numbers.size()]);
	}

	private static SQLiteDatabase openDb(Context context) {
		// This opens or creates the private database and ensures the table exists on every open,
		// so callers need no separate setup step. Each caller closes the returned handle.
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " number TEXT, local TEXT, time INTEGER, timelength TEXT, ctype TEXT, direct INTEGER)");
		return db;
	}

	/** 系统通话记录，没有权限时为空 **/
	private static List<KcCallLogItem> querySystemCallLog(Context context) {
		List<KcCallLogItem> calls = new ArrayList<KcCallLogItem>();
		Cursor cursor = null;
		try {
			// Only the five columns used below are read, in the index order the loop relies on.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
							CallLog.Calls.DURATION, CallLog.Calls.TYPE }, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
			while (cursor != null && cursor.moveToNext()) {
				KcCallLogItem call = new KcCallLogItem();
				call.callNumber = cursor.getString(0);
				call.callName = cursor.getString(1);
				call.calltimestamp = cursor.getLong(2);
				// The duration in seconds becomes display text here. For example, 59 gives "00:59"
				// and 3600 gives "01时00分00秒".
				call.calltimelength = formatDuration(cursor.getInt(3));
				// The system call type is kept as its number in text form, in the same ctype field
				// the own table fills.
				call.ctype = String.valueOf(cursor.getInt(4));
				// directCall is always 1 for system rows, while own rows keep the value that was
				// saved.
				call.directCall = 1;
				calls.add(call);
			}
		} catch (Exception e) {
			// On any failure, the rows read before it are still returned.
			CustomLog.e(TAG, "query system call log", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return calls;
	}

	/** 本程序拨出的通话 **/
	private static List<KcCallLogItem> queryOwnCallLog(Context context) {
		List<KcCallLogItem> calls = new ArrayList<KcCallLogItem>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDb(context);
			// The column order in this projection fixes the indexes 0 to 6 read below.
			cursor = db.query(TABLE, new String[] { "name", "number", "local", "time", "timelength", "ctype", "direct" },
					null, null, null, null, "time DESC");
			while (cursor.moveToNext()) {
				KcCallLogItem call = new KcCallLogItem();
				call.callName = cursor.getString(0);
				call.callNumber = cursor.getString(1);
				call.local = cursor.getString(2);
				call.calltimestamp = cursor.getLong(3);
				call.calltimelength = cursor.getString(4);
				call.ctype = cursor.getString(5);
				call.directCall = cursor.getInt(6);
				calls.add(call);
			}
		} catch (Exception e) {
			CustomLog.e(TAG, "query own call log", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return calls;
	}

	/** 秒数转为时长，如125为"02:05"，3725为"01时02分05秒" **/
	private static String formatDuration(int seconds) {
		// Total seconds are split into parts. For 7384, hour is 2, minute is 7384 % 3600 / 60 = 3
		// and second is 4, giving "02时03分04秒".
		int hour = seconds / 3600;
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		// Under an hour the hours are dropped, so 600 gives "10:00".
		if (hour > 0) {
			return String.format("%02d时%02d分%02d秒", hour, minute, second);
		}
		return String.format("%02d:%02d", minute, second);
	}
}
