/*
 * Backs up the phone's contacts, each as a name with its numbers, to the server, and restores
 * backed-up contacts the phone lacks. On create it counts local contacts on a worker thread and,
 * when logged in and online, asks the server for backup info. Backup reads contacts on a worker
 * thread and posts them as JSON through mBaseHandler, and handleBaseMessage then uploads them.
 * Restore sends a request, and onKcSucceed passes the reply to restore, which parses it and writes
 * the missing contacts on a worker thread. The local count is cached under ContactLocalNum so the
 * screen has a number before a fresh count arrives.
 */
package com.brasanix.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcHttpTools;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录备份：把手机联系人（姓名和号码）备份到服务器，或从服务器恢复手机上没有的联系人，布局kc_bakcontact
 */
public class KcBakContactActivity extends KcAccountBaseActivity {
	private static final String TAG = "KcBakContactActivity";
	/**
	 * Each action string is put in the request bundle and compared again in onKcSucceed to tell
	 * which reply came back.
	 */
	private static final String ACTION_INFO = "com.kc.logic.contactinfo";
	private static final String ACTION_BACKUP = "com.kc.logic.contactbackup";
	private static final String ACTION_RESTORE = "com.kc.logic.contactrestore";
	/**
	 * Codes that the worker threads post to mBaseHandler and that handleBaseMessage matches.
	 * MSG_RESTORED carries the number of added contacts in arg1 and the new total in arg2.
	 */
	private static final int MSG_LOCAL_COUNT = 300;
	private static final int MSG_CONTACTS_READ = 301;
	private static final int MSG_RESTORED = 302;

	private TextView mLocalNumText;
	private TextView mServerNumText;
	private TextView mBackupTimeText;
	private TextView mRenewTimeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_bakcontact);
		initTitleNavBar();
		mTitleTextView.setText("通讯录备份");
		showLeftNavaBtn();
		init();
		KcApplication.getInstance().addActivity(this);
		// Counting reads the contact provider, so it runs on its own thread and reports back by
		// message.
		countLocalContacts();
		// Without login or network the server lines keep the placeholder text set by
		// showServerInfo(null) in init.
		if (isLogin() && checkNetwork()) {
			startKcAction(accountBundle(ACTION_INFO));
		}
	}

	private void init() {
		((TextView) findViewById(R.id.backup_phone)).setText("手机号："
				+ KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER"));
		mLocalNumText = (TextView) findViewById(R.id.backup_phone_num);
		mServerNumText = (TextView) findViewById(R.id.backup_phone_servernum);
		mBackupTimeText = (TextView) findViewById(R.id.backup_phone_time);
		mRenewTimeText = (TextView) findViewById(R.id.rew_backup_phone_time);
		// Shows the count saved by the last count or restore, so the line is filled before
		// countLocalContacts finishes.
		showLocalCount(KcUserConfig.getDataInt(mContext, "ContactLocalNum"));
		// A null argument puts "--" and "无" in all three server lines until the info reply
		// arrives.
		showServerInfo(null);

		findViewById(R.id.manual_backup_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login and network checks run before the dialog, so the user is never asked
				// to confirm a backup that cannot be sent.
				if (!isLogin(R.string.bakup_login_prompt) || !checkNetwork()) {
					return;
				}
				showYesNoDialog(getString(R.string.bak_bakup_confirm), getString(R.string.bak_contact_bakup_query),
						getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								backup();
							}
						}, null);
			}
		});
		findViewById(R.id.renew_backup_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin(R.string.renew_login_prompt) || !checkNetwork()) {
					return;
				}
				showYesNoDialog(getString(R.string.bak_renew_confirm), getString(R.string.bak_contact_renew_query),
						getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Restore needs no local reading before the request, so it is sent
								// straight from the dialog. Its reply goes to the ACTION_RESTORE
								// branch of onKcSucceed.
								loadProgressDialog("正在恢复通讯录,请稍候...");
								startKcAction(accountBundle(ACTION_RESTORE));
							}
						}, null);
			}
		});
	}

	private void showLocalCount(int count) {
		mLocalNumText.setText("手机联系人：" + count + "个");
	}

	/**
	 * 显示服务器上的联系人数和最近备份、恢复时间（json中有的项），json为null时显示"--"
	 */
	private void showServerInfo(JSONObject json) {
		// A line changes only when json is null (reset) or carries that line's key, so a reply
		// without renew_time keeps the earlier text. For example, {"contact_num":"0"} shows
		// "已备份联系人：0个", while an empty value shows "--".
		if (json == null || json.has("contact_num")) {
			String num = json == null ? "" : json.optString("contact_num");
			mServerNumText.setText("已备份联系人：" + (TextUtils.isEmpty(num) ? "--" : num + "个"));
		}
		if (json == null || json.has("backup_time")) {
			mBackupTimeText.setText("最近备份：" + timeText(json, "backup_time"));
		}
		if (json == null || json.has("renew_time")) {
			mRenewTimeText.setText("最近恢复：" + timeText(json, "renew_time"));
		}
	}

	/**
	 * An absent or empty value gives "无".
	 */
	private String timeText(JSONObject json, String key) {
		String time = json == null ? "" : json.optString(key);
		return TextUtils.isEmpty(time) ? "无" : time;
	}

	/**
	 * 在工作线程中统计手机联系人数
	 */
	private void countLocalContacts() {
		// The count is cached and then posted in arg1, so handleBaseMessage updates the view
		// instead of this thread touching it.
		new Thread() {
			public void run() {
				int count = KcHttpTools.getContactsCount(mContext);
				KcUserConfig.setData(mContext, "ContactLocalNum", count);
				mBaseHandler.obtainMessage(MSG_LOCAL_COUNT, count, 0).sendToTarget();
			}
		}.start();
	}

	/**
	 * 在工作线程中读出手机联系人，再上传
	 */
	private void backup() {
		// The dialog stays up through reading and the upload request. It is dismissed early only
		// when no contacts are found.
		loadProgressDialog("正在备份通讯录,请稍候...");
		new Thread() {
			public void run() {
				JSONArray contacts = new JSONArray();
				// Each contact becomes {"name":...,"phones":[...]}. A contact that fails to
				// serialize is logged and skipped, and the rest are still sent.
				for (Contact contact : readPhoneContacts().values()) {
					try {
						JSONArray phones = new JSONArray();
						for (String phone : contact.phones) {
							phones.put(phone);
						}
						JSONObject item = new JSONObject();
						item.put("name", contact.name);
						item.put("phones", phones);
						contacts.put(item);
					} catch (Exception e) {
						CustomLog.e(TAG, "backup", e);
					}
				}
				// Posted even when empty, so handleBaseMessage can close the dialog and report
				// that there are no contacts.
				mBaseHandler.obtainMessage(MSG_CONTACTS_READ, contacts).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {
		case MSG_LOCAL_COUNT:
			showLocalCount(msg.arg1);
			break;
		case MSG_CONTACTS_READ:
			JSONArray contacts = (JSONArray) msg.obj;
			// With no contacts no request is sent, and the user is told why.
			if (contacts.length() == 0) {
				dismissProgressDialog();
				mToast.show("手机通讯录中没有联系人", Toast.LENGTH_SHORT);
				break;
			}
			Bundle bundle = accountBundle(ACTION_BACKUP);
			// The whole list goes as a single JSON string under "contacts", added to the account
			// bundle.
			bundle.putString("contacts", contacts.toString());
			startKcAction(bundle);
			break;
		case MSG_RESTORED:
			dismissProgressDialog();
			// arg2 is the count taken again after writing, so it already includes the added
			// contacts.
			showLocalCount(msg.arg2);
			if (msg.arg1 > 0) {
				mToast.show("恢复成功，新增" + msg.arg1 + "个联系人", Toast.LENGTH_SHORT);
			} else {
				mToast.show("手机通讯录已包含全部备份的联系人", Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onKcSucceed(String action, JSONObject json) {
		if (ACTION_INFO.equals(action)) {
			// All three replies can carry server counts and times, so each one refreshes the
			// server lines.
			showServerInfo(json);
		} else if (ACTION_BACKUP.equals(action)) {
			showServerInfo(json);
			mToast.show("备份成功", Toast.LENGTH_SHORT);
		} else if (ACTION_RESTORE.equals(action)) {
			showServerInfo(json);
			// restore reads the contacts array from this same reply.
			restore(json);
		}
	}

	/**
	 * 在工作线程中把手机上没有的联系人（姓名和号码都相同才算已有）写入手机通讯录
	 */
	private void restore(JSONObject json) {
		// Parsing runs on the calling thread. A missing contacts array or an item without a phones
		// array aborts the whole restore before anything is written.
		final List<Contact> backups = new ArrayList<Contact>();
		try {
			JSONArray array = json.getJSONArray("contacts");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Contact contact = new Contact(item.optString("name"));
				JSONArray phones = item.getJSONArray("phones");
				for (int j = 0; j < phones.length(); j++) {
					contact.phones.add(phones.getString(j));
				}
				backups.add(contact);
			}
		} catch (Exception e) {
			CustomLog.e(TAG, "restore", e);
			mToast.show("恢复失败，请稍后再试！", Toast.LENGTH_SHORT);
			return;
		}
		loadProgressDialog("正在写入通讯录,请稍候...");
		new Thread() {
			public void run() {
				// Keys are the name, "|", and the number with spaces, dashes and brackets removed.
				// So "(010) 1234-5678" and "01012345678" under the same name count as one, while
				// the same number under another name does not.
				Set<String> existing = new HashSet<String>();
				for (Contact contact : readPhoneContacts().values()) {
					for (String phone : contact.phones) {
						existing.add(contact.name + "|" + normalize(phone));
					}
				}
				int added = 0;
				for (Contact contact : backups) {
					List<String> missing = new ArrayList<String>();
					for (String phone : contact.phones) {
						// Set.add returns false for a known key. Adding backup keys as well keeps
						// a number repeated in two backup entries with the same name from being
						// written twice.
						if (existing.add(contact.name + "|" + normalize(phone))) {
							missing.add(phone);
						}
					}
					// Entries with nothing missing are skipped. Only inserts that return true are
					// counted.
					if (missing.size() > 0 && insertContact(contact.name, missing)) {
						added++;
					}
				}
				// The total is counted again from the provider and cached, so this screen and
				// later visits show the number after writing.
				int count = KcHttpTools.getContactsCount(mContext);
				KcUserConfig.setData(mContext, "ContactLocalNum", count);
				mBaseHandler.obtainMessage(MSG_RESTORED, added, count).sendToTarget();
			}
		}.start();
	}

	/**
	 * Removes only whitespace, "-", "(" and ")". A leading "+" or prefix stays, so numbers that
	 * differ only by a "+" are compared as different.
	 */
	private static String normalize(String phone) {
		return phone.replaceAll("[\\s\\-()]", "");
	}

	/**
	 * 新建一个联系人（姓名和若干手机号）
	 */
	private boolean insertContact(String name, List<String> phones) {
		// Creates a raw contact with null account type and name, then one name row and one
		// mobile-number row per number, all pointing at the new raw contact id.
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_TYPE);
		values.putNull(RawContacts.ACCOUNT_NAME);
		Uri rawUri = resolver.insert(RawContacts.CONTENT_URI, values);
		// Only a failed raw-contact insert returns false. The data-row inserts below are not
		// checked, so true means the raw contact was created.
		if (rawUri == null) {
			return false;
		}
		long rawId = ContentUris.parseId(rawUri);
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		for (String phone : phones) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, values);
		}
		return true;
	}

	/**
	 * 读出手机里有号码的联系人，按联系人id归并号码
	 */
	private Map<String, Contact> readPhoneContacts() {
		// Keyed by contact id, so the several number rows of one contact are gathered into one
		// Contact. LinkedHashMap keeps the order of the cursor.
		Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String id = cursor.getString(0);
				String number = cursor.getString(2);
				// Rows without a number are skipped, so a contact is included only if it has at
				// least one number.
				if (TextUtils.isEmpty(number)) {
					continue;
				}
				Contact contact = contacts.get(id);
				if (contact == null) {
					// The name comes from the contact's first row. A null name becomes "" so it
					// can still form restore's keys.
					String name = cursor.getString(1);
					contact = new Contact(name == null ? "" : name);
					contacts.put(id, contact);
				}
				contact.phones.add(number);
			}
		} catch (Exception e) {
			// Any query error is logged, and the contacts read so far are returned, possibly none.
			CustomLog.e(TAG, "readPhoneContacts", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * One contact's name and numbers, used both for what is read from the phone and for parsed
	 * backups.
	 */
	private static class Contact {
		final String name;
		final List<String> phones = new ArrayList<String>();

		Contact(String name) {
			this.name = name;
		}
	}
}
