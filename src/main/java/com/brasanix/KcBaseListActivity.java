/*
 * Base for list screens, with the same title bar, Handler, toast and message dialog as the other
 * bases, plus a searchable contact list. initContact builds the list with a search box as header
 * row 0, an A–Z index strip, a digit keypad and a receiver that reloads contacts. AllContacts is
 * read from KcCoreService.CONTACTLIST. search() filters it into the shared Resource.SEARCH_LIST
 * and sets searchInput, and the adapter shows whichever list searchInput selects. In selection
 * mode a row click toggles the number in the adapter's set and posts a message carrying that
 * number to mBaseHandler.
 */
package com.brasanix;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevio.R;
import com.keepc.base.CustomToast;
import com.keepc.base.KcContactItem;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 列表界面的基类：与KcBaseActivity相同的标题栏、Handler、提示框，
 * 以及联系人列表（搜索框、字母索引、数字键盘、选择模式）
 */
public abstract class KcBaseListActivity extends ListActivity {
	/** 选择模式下选中、取消选中一个号码时发给mBaseHandler的消息 **/
	private static final int MSG_SELECT_PHONE = 12;
	/**
	 * Subclasses read the toggled number from the message's data bundle under the key "phone".
	 */
	private static final int MSG_UNSELECT_PHONE = 22;
	/** 搜索匹配部分的颜色 **/
	private static final int HIGHLIGHT_COLOR = Color.rgb(0x32, 0xb7, 0xe8);

	/**
	 * Assigned at construction, so it refers to this activity.
	 */
	protected Context mContext = this;

	/**
	 * Uses the main looper, so the selection messages from onListItemClick are handled on the UI
	 * thread.
	 */
	protected Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleBaseMessage(msg);
		}
	};

	protected TextView mTitleTextView;
	protected CustomToast mToast;

	// ---- 联系人列表 ----
	protected ListView mContactListView;
	/** 搜索框（列表第0行） **/
	protected EditText ctsKeywordEdt;
	/** 选择模式下的全选、确定按钮栏 **/
	protected View mSelectContactLayout;
	/** 屏幕中间显示当前字母的提示 **/
	protected TextView mCurrentLetterView;
	/**
	 * Last letter picked on the index strip. It is not cleared when the finger lifts.
	 */
	protected String mCurrentLetter;
	/** 字母索引，与联系人的首字母mContactFirstLetter对应（非字母开头为"#"） **/
	protected String[] mAzStr = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * Same order and length as mAzStr, so entry i is the view for mAzStr[i].
	 */
	protected int[] mAzId = { R.id.az01, R.id.az02, R.id.az03, R.id.az04, R.id.az05, R.id.az06, R.id.az07,
			R.id.az08, R.id.az09, R.id.az10, R.id.az11, R.id.az12, R.id.az13, R.id.az14, R.id.az15, R.id.az16,
			R.id.az17, R.id.az18, R.id.az19, R.id.az20, R.id.az21, R.id.az22, R.id.az23, R.id.az24, R.id.az25,
			R.id.az26, R.id.az27 };
	/** 当前高亮的字母id，-100为没有 **/
	protected int oldid = -100;
	/** 正在显示搜索结果Resource.SEARCH_LIST **/
	protected boolean searchInput = false;
	/**
	 * Holds the very list object of KcCoreService.CONTACTLIST once refreshContacts has run, not a
	 * copy.
	 */
	protected List<KcContactItem> AllContacts = new ArrayList<KcContactItem>();
	/**
	 * Created by initContact and null before it runs.
	 */
	protected ContactAdapter adapter;
	/**
	 * True shows all contacts and leaves row clicks to the subclass. False is selection mode.
	 */
	private boolean mAllContacts;
	private View mEmptyView;

	/**
	 * Registered in initContact. It is unregistered in onDestroy only when mContactListView is
	 * set, which is also only done by initContact.
	 */
	private BroadcastReceiver mContactsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshContacts();
		}
	};

	/**
	 * Posted 500 ms after the finger leaves the index strip. showLetter removes it, so a new touch
	 * keeps the letter visible.
	 */
	private Runnable mHideLetter = new Runnable() {
		@Override
		public void run() {
			mCurrentLetterView.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = new CustomToast(this);
	}

	/**
	 * 处理mBaseHandler收到的消息，由子类实现
	 */
	protected void handleBaseMessage(Message msg) {
	}

	protected void initTitleNavBar() {
		mTitleTextView = (TextView) findViewById(R.id.sys_title_txt);
		findViewById(R.id.title_back).setVisibility(View.GONE);
		findViewById(R.id.title_right_txt).setVisibility(View.GONE);
	}

	protected void showLeftNavaBtn() {
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_nav_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HandleLeftNavBtn();
			}
		});
	}

	protected void HandleLeftNavBtn() {
		finish();
	}

	protected boolean isLogin() {
		return KcUserConfig.checkHasAccount(mContext);
	}

	/**
	 * 只有确定按钮的提示框，cancelable为false时返回键不能关闭。
	 * 在ActivityGroup中时用父界面显示
	 */
	protected void showMessageDialog(String title, String msg, boolean cancelable) {
		Activity owner = getParent() != null ? getParent() : this;
		CustomDialog dialog = new CustomDialog.Builder(owner).setTitle(title).setMessage(msg)
				.setPositiveButton(getString(R.string.ok), null).create();
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	/**
	 * 显示联系人列表
	 * 
	 * @param allContacts true为全部联系人（点击由子类处理），false为选择模式（点击选中/取消号码）
	 */
	protected void initContact(boolean allContacts) {
		mAllContacts = allContacts;
		// Replaces the whole content view, so call this before looking up any view from
		// kc_contacts.
		setContentView(R.layout.kc_contacts);
		mContactListView = getListView();
		View header = getLayoutInflater().inflate(R.layout.kc_contacts_editext, mContactListView, false);
		// Added as a non-selectable header, so list positions shift by one: position 0 is the
		// search box and contact i sits at position i+1.
		mContactListView.addHeaderView(header, null, false);
		ctsKeywordEdt = (EditText) header.findViewById(R.id.cts_keyword);
		final View deleteImage = header.findViewById(R.id.deleteImage);
		deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ctsKeywordEdt.setText("");
			}
		});
		ctsKeywordEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires on every edit, including setText("") from the clear button and text typed
				// on the keypad, so the list refilters with no further call.
				deleteImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				search();
			}
		});
		mSelectContactLayout = findViewById(R.id.select_contact_button_layout);
		mEmptyView = findViewById(R.id.empty);
		adapter = new ContactAdapter();
		setListAdapter(adapter);
		initLetterIndex();
		initKeyboard();
		registerReceiver(mContactsReceiver, new IntentFilter(DfineAction.CURRENT_LOGD_CONTACTLISTACTION));
		// The adapter and mEmptyView must exist by now, because search() uses both.
		refreshContacts();
	}

	/**
	 * 选择模式下点击一行：切换该联系人号码的选中状态并通知子类（全部联系人模式由子类设置点击）
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Also ignores clicks that arrive before initContact has built the list.
		if (mContactListView == null || mAllContacts) {
			return;
		}
		// Subtracts one for the search header, so position 1 is item 0 of the list now shown,
		// which is the search results while searchInput is true.
		String phone = adapter.getItem(position - 1).mContactPhoneNumber;
		// Selection is keyed by phone number, so two contacts sharing a number are selected
		// together.
		boolean selected = adapter.toggle(phone);
		Message msg = mBaseHandler.obtainMessage(selected ? MSG_SELECT_PHONE : MSG_UNSELECT_PHONE);
		Bundle data = new Bundle();
		data.putString("phone", phone);
		msg.setData(data);
		mBaseHandler.sendMessage(msg);
	}

	/**
	 * 字母索引：按住滑动时显示字母并跳到该字母的第一个联系人
	 */
	private void initLetterIndex() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		mCurrentLetterView = (TextView) getLayoutInflater().inflate(R.layout.list_popup_char_hint, content, false);
		mCurrentLetterView.setVisibility(View.INVISIBLE);
		addContentView(mCurrentLetterView, mCurrentLetterView.getLayoutParams());
		findViewById(R.id.kc_a_z).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Maps the touch height to one of the 27 letters. With a 540 px strip and y = 100,
				// 100 × 27 / 540 = 5, which is "E". The max with 1 keeps the divisor positive
				// before the view is measured, and the clamp below catches touches above or below
				// the strip.
				int index = (int) (event.getY() * mAzStr.length / Math.max(v.getHeight(), 1));
				index = Math.max(0, Math.min(mAzStr.length - 1, index));
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					showLetter(index);
					break;
				default:
					// Any other action, such as up or cancel, hides the letter after a delay
					// rather than at once.
					mBaseHandler.postDelayed(mHideLetter, 500);
					break;
				}
				// Consumes every event, so the strip keeps receiving the move and up events of the
				// gesture.
				return true;
			}
		});
	}

	private void showLetter(int index) {
		// Cancels a pending hide from an earlier gesture.
		mBaseHandler.removeCallbacks(mHideLetter);
		mCurrentLetter = mAzStr[index];
		mCurrentLetterView.setText(mCurrentLetter);
		mCurrentLetterView.setVisibility(View.VISIBLE);
		// While searching, the list holds search results, so positions from AllContacts would
		// point at the wrong rows. Only the letter hint is shown.
		if (searchInput) {
			return;
		}
		// Takes the first match in list order, so the jump lands at the start of a letter group
		// only when AllContacts is ordered by first letter.
		for (int i = 0; i < AllContacts.size(); i++) {
			String letter = AllContacts.get(i).mContactFirstLetter;
			if (letter != null && letter.toUpperCase().startsWith(mCurrentLetter)) {
				// Adds one for the search header row.
				mContactListView.setSelection(i + 1);
				return;
			}
		}
		// 没有"#"开头的联系人时回到顶部的搜索框
		if (index == 0) {
			// Any other letter with no match leaves the list where it is.
			mContactListView.setSelection(0);
		}
	}

	/**
	 * 数字键盘：数字加到搜索框末尾，删除键删最后一个字符，长按清空
	 */
	private void initKeyboard() {
		int[] keys = { R.id.DigitZeroButton, R.id.DigitOneButton, R.id.DigitTwoButton, R.id.DigitThreeButton,
				R.id.DigitFourButton, R.id.DigitFiveButton, R.id.DigitSixButton, R.id.DigitSevenButton,
				R.id.DigitEightButton, R.id.DigitNineButton };
		for (int i = 0; i < keys.length; i++) {
			// Button i types digit i, so keys must list the buttons from zero to nine in order.
			final String digit = String.valueOf(i);
			findViewById(keys[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// append changes the text, which triggers the watcher and a new search.
					ctsKeywordEdt.append(digit);
				}
			});
		}
		View delete = findViewById(R.id.DigitDeleteButton);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable text = ctsKeywordEdt.getText();
				if (text.length() > 0) {
					text.delete(text.length() - 1, text.length());
				}
			}
		});
		delete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ctsKeywordEdt.setText("");
				return true;
			}
		});
	}

	/**
	 * 重新读取KcCoreService.CONTACTLIST（联系人加载完成或回到界面时）
	 */
	protected void refreshContacts() {
		// Falls back to an empty list, so the adapter and search() never see null.
		AllContacts = KcCoreService.CONTACTLIST != null ? KcCoreService.CONTACTLIST : new ArrayList<KcContactItem>();
		search();
	}

	/**
	 * 按搜索框内容过滤联系人到Resource.SEARCH_LIST：姓名、拼音首字母、号码，
	 * 数字还按键盘上的字母匹配首字母（如"9"匹配W、X、Y、Z开头的联系人）
	 */
	private void search() {
		String key = ctsKeywordEdt.getText().toString().trim();
		// Input made only of whitespace counts as empty and shows the full list.
		searchInput = key.length() > 0;
		if (searchInput) {
			String lower = key.toLowerCase();
			Pattern keypad = null;
			// Only keys made of the digits 2–9 get a keypad pattern, because charAt(i) - '2' must
			// index keyLetters. For example, "93" becomes [wxyz][def], which finds "wd" inside
			// first letters such as "wdh".
			if (key.matches("[2-9]+")) {
				StringBuilder regex = new StringBuilder();
				for (int i = 0; i < key.length(); i++) {
					regex.append('[').append(KcSearchSql.keyLetters[key.charAt(i) - '2']).append(']');
				}
				keypad = Pattern.compile(regex.toString());
			}
			List<KcContactItem> result = new ArrayList<KcContactItem>();
			for (KcContactItem item : AllContacts) {
				// A contact matches when its name, its first letters, its keypad letters or one of
				// its numbers contains the key. Names and letters are compared without case, and
				// numbers as typed.
				if (KcCoreService.rtNoNullString(item.mContactName).toLowerCase().contains(lower)
						|| KcCoreService.rtNoNullString(item.mContactFirstLetter).toLowerCase().contains(lower)
						|| (keypad != null
								&& keypad.matcher(KcCoreService.rtNoNullString(item.mContactFirstLetter).toLowerCase()).find())
						|| matchNumber(item, key) != null) {
					result.add(item);
				}
			}
			// The adapter reads this static list through current() while searchInput is true.
			Resource.SEARCH_LIST = result;
			// Only updated when there is input. With empty input the adapter shows AllContacts and
			// does not use the pattern.
			adapter.mKeypad = keypad;
		}
		adapter.mKey = key;
		adapter.notifyDataSetChanged();
		// The empty view shows whenever the current list, full or filtered, has no rows.
		mEmptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/** 包含key的号码，没有时为null **/
	private static String matchNumber(KcContactItem item, String key) {
		// Uses the contact's list of numbers when it has one. Otherwise it falls back to the
		// single mContactPhoneNumber, turned into "" when null.
		List<String> numbers = item.phoneNumList;
		if (numbers == null || numbers.isEmpty()) {
			numbers = new ArrayList<String>();
			numbers.add(KcCoreService.rtNoNullString(item.mContactPhoneNumber));
		}
		for (String number : numbers) {
			// Dashes and spaces are removed only for the comparison, so key "1381" finds
			// "138-1234". The number is returned with its separators.
			if (number != null && number.replaceAll("[- ]", "").contains(key)) {
				return number;
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 两个联系人界面共用Resource.SEARCH_LIST，回到界面时重新搜索
		if (mContactListView != null) {
			// Skipped on screens that never called initContact.
			refreshContacts();
		}
	}

	@Override
	protected void onDestroy() {
		if (mContactListView != null) {
			// The receiver is registered only by initContact, so this is guarded by the same
			// condition.
			unregisterReceiver(mContactsReceiver);
		}
		// Stops a pending hide from running after the activity is gone.
		mBaseHandler.removeCallbacks(mHideLetter);
		super.onDestroy();
	}

	/**
	 * 联系人列表：全部联系人用kc_contact_list_item，搜索结果用kc_contact_search；
	 * 选择模式下每行显示是否选中
	 */
	protected class ContactAdapter extends BaseAdapter {
		private Set<String> mSelected = new HashSet<String>();
		private String mKey = "";
		private Pattern mKeypad;

		private List<KcContactItem> current() {
			// getCount and getItem both go through this, so they always agree with searchInput at
			// the moment of the call.
			return searchInput ? Resource.SEARCH_LIST : AllContacts;
		}

		@Override
		public int getCount() {
			return current().size();
		}

		@Override
		public KcContactItem getItem(int position) {
			return current().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two row layouts, one for contacts and one for search results. getItemViewType gives
			// every row the same type for the current mode, so a recycled view always comes from
			// the matching layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return searchInput ? 1 : 0;
		}

		/** 全选或全不选 **/
		public void allSelect(boolean select) {
			// Select all adds every number in AllContacts, not only the numbers in the search
			// results.
			mSelected.clear();
			if (select) {
				for (KcContactItem item : AllContacts) {
					mSelected.add(item.mContactPhoneNumber);
				}
			}
			notifyDataSetChanged();
		}

		/** 切换号码的选中状态，返回切换后是否选中 **/
		private boolean toggle(String phone) {
			// Set.add returns false when the number was already present, and it is then removed.
			// The result is therefore true only when the number has just become selected.
			boolean selected = mSelected.add(phone);
			if (!selected) {
				mSelected.remove(phone);
			}
			notifyDataSetChanged();
			return selected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KcContactItem item = getItem(position);
			// Read once, so the layout and the view ids below all come from the same mode.
			boolean search = searchInput;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						search ? R.layout.kc_contact_search : R.layout.kc_contact_list_item, parent, false);
			}
			View selectLayout = convertView.findViewById(search ? R.id.select_search_layout : R.id.select_item_layout);
			// The checkbox area is hidden in all-contacts mode.
			selectLayout.setVisibility(mAllContacts ? View.GONE : View.VISIBLE);
			((ImageView) convertView.findViewById(search ? R.id.select_search_yes : R.id.select_item_yes))
					.setImageResource(mSelected.contains(item.mContactPhoneNumber) ? R.drawable.sel_yes_img
							: R.drawable.select_img);
			String name = KcCoreService.rtNoNullString(item.mContactName);
			if (!search) {
				((TextView) convertView.findViewById(R.id.content)).setText(name);
				((TextView) convertView.findViewById(R.id.num_textview))
						.setText(KcCoreService.rtNoNullString(item.mContactPhoneNumber));
				return convertView;
			}
			String py = KcCoreService.rtNoNullString(item.mContactFirstLetter);
			// Finds which of the contact's numbers matched, so a contact with several numbers
			// shows the matching number and its location.
			String number = matchNumber(item, mKey);
			String local = KcCoreService.rtNoNullString(item.mContactBelongTo);
			if (number != null && item.phoneNumList != null && item.localNameList != null) {
				int index = item.phoneNumList.indexOf(number);
				// The location name is taken at the matched number's index. When localNameList is
				// too short, mContactBelongTo is kept.
				if (index >= 0 && index < item.localNameList.size()) {
					local = KcCoreService.rtNoNullString(item.localNameList.get(index));
				}
			}
			// indexOf returns -1 when only the letters or a number matched, and the name is then
			// shown without highlight.
			setHighlight((TextView) convertView.findViewById(R.id.search_name_textview), name,
					name.toLowerCase().indexOf(mKey.toLowerCase()), mKey.length());
			int pyStart = py.toLowerCase().indexOf(mKey.toLowerCase());
			int pyLength = mKey.length();
			// When the typed text is not in the first letters, the keypad match gives the start.
			// Its length equals the key length, because each digit matches one letter.
			if (pyStart < 0 && mKeypad != null) {
				Matcher matcher = mKeypad.matcher(py.toLowerCase());
				if (matcher.find()) {
					pyStart = matcher.start();
				}
			}
			setHighlight((TextView) convertView.findViewById(R.id.search_namepy_textview), py, pyStart, pyLength);
			String shownNumber = number != null ? number : KcCoreService.rtNoNullString(item.mContactPhoneNumber);
			// With no matched number, start is -1 and the contact's main number is shown without
			// highlight.
			setHighlight((TextView) convertView.findViewById(R.id.search_number_textview), shownNumber,
					number != null ? shownNumber.indexOf(mKey) : -1, mKey.length());
			((TextView) convertView.findViewById(R.id.search_belongingto_textview)).setText(local);
			return convertView;
		}

		/** 从start起length个字符高亮，start<0时不高亮 **/
		private void setHighlight(TextView view, String text, int start, int length) {
			// Also skips spans that would run past the text, so a start taken from another string
			// cannot throw. For example, text "Zhang San" with start 6 and length 3 colors "San".
			if (start < 0 || start + length > text.length()) {
				view.setText(text);
				return;
			}
			SpannableString span = new SpannableString(text);
			span.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, start + length,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(span);
		}
	}
}
