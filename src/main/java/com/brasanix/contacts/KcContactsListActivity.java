/*
 * Shows the contact list with an alphabet index, plus a custom number keypad (mInputKeyboard) that
 * stands in for the system soft keyboard on the search field. onCreate loads the contacts and
 * wires the keypad hide button, the search field touch hook, item clicks and scroll tracking, then
 * takes inputNumberListener from KC2011.inputThis. The keypad view and the listener are static, so
 * the static tab and key methods act on whichever instance ran onCreate last, and they must not be
 * called before any instance has. Each change of keypad state is reported through
 * OnContactsInputNumber(true or false).
 */
package com.brasanix.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bribevio.R;
import com.brasanix.KC2011;
import com.brasanix.KcBaseListActivity;
import com.brasanix.view.IKcInputNumberListener;
import com.keepc.base.CustomLog;
import com.keepc.base.KcCoreService;
import com.keepc.base.Resource;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class KcContactsListActivity extends KcBaseListActivity {

	/**
	 * Set to the newest instance in onCreate; ContactClick builds its intents from it.
	 */
	private static Context mContext;
	private InputMethodManager imm;
	/**
	 * True while the all-contacts tab is selected, and true by default; onCotactsTabsListener
	 * writes it and onTabContactReselect reads it.
	 */
	private static boolean isAllContacts = true;
	public static LinearLayout mInputKeyboard;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mContext = this;
		// 初始化联系人
		initContact(true);

		mInputKeyboard = (LinearLayout) findViewById(R.id.input_keyboard);
		// A view keeps one click listener, so this one is replaced at the end of onCreate by
		// mDigitHideButtonListener, which also notifies inputNumberListener.
		findViewById(R.id.DigitHideButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInputKeyboard.setVisibility(View.GONE);
			}
		});

		// Installs the touch hook that swaps the system keyboard for mInputKeyboard, then hides
		// any soft keyboard that is already showing.
		hideDigitsIM();
		mContactListView.setOnItemClickListener(new ContactClick());

		mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				ctsKeywordEdt.clearFocus();
				int countSize = 0;
				if (KcCoreService.CONTACTLIST != null) {
					countSize = KcCoreService.CONTACTLIST.size();
					// At the top of the list the floating letter is hidden and any highlighted
					// index letter is cleared; -100 in oldid means no letter is highlighted.
					if (firstVisibleItem == 0) {
						if (mCurrentLetterView != null) {
							mCurrentLetterView.setVisibility(View.INVISIBLE);
						}
						if (oldid != -100) {
							findViewById(oldid).setBackgroundResource(R.drawable.transparent);
							oldid = -100;
						}

					} else {
						if (KcCoreService.CONTACTLIST == null) {
							return;
						}
						if (mCurrentLetterView != null && countSize > 0) {
							String contactPinYin = null;
							try {
								// Rows are one ahead of CONTACTLIST, as in ContactClick, so
								// firstVisibleItem 5 reads entry 4. Its first letter is matched
								// against mAzStr from index 1 on, and the highlight moves only
								// when the matching view id differs from oldid. An empty
								// first-letter string or an index past the end throws and is
								// caught below, which leaves the highlight as it was.
								contactPinYin = KcCoreService.CONTACTLIST.get(firstVisibleItem - 1).mContactFirstLetter;
								mCurrentLetter = contactPinYin.substring(0, 1);
								for (int i = 1; i < mAzStr.length; i++) {
									if (mCurrentLetter.equals(mAzStr[i]) && mAzId[i] != oldid) {
										if (oldid != -100) {
											findViewById(oldid).setBackgroundResource(R.drawable.transparent);
										}
										oldid = mAzId[i];
										findViewById(mAzId[i]).setBackgroundResource(R.drawable.ic_hit_point);
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Only a finger drag, and not a fling, closes both keyboards, and only once a
				// listener has been set.
				if (inputNumberListener != null) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						mInputKeyboard.setVisibility(View.GONE);
						inputNumberListener.OnContactsInputNumber(false);
						hideSysKeyboard();
					}
				}
			}
		});

		inputNumberListener = (IKcInputNumberListener) KC2011.inputThis;
		findViewById(R.id.DigitHideButton).setOnClickListener(mDigitHideButtonListener);
	}

	private void hideSysKeyboard() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ctsKeywordEdt.getWindowToken(), 0);
	}

	private void hideDigitsIM() {

		ctsKeywordEdt.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Up to API 10 the field gets no input type, so no keyboard opens. Later versions
				// hide it through the window mode and turn off show-on-focus by reflection.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					ctsKeywordEdt.setInputType(InputType.TYPE_NULL);
				} else {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// Each method name is tried in turn. If EditText lacks that name, the call
					// throws and the failure is only logged.
					try {
						Class<EditText> cls = EditText.class;
						Method setSoftInputShownOnFocus;
						setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
						setSoftInputShownOnFocus.setAccessible(true);
						setSoftInputShownOnFocus.invoke(ctsKeywordEdt, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Class<EditText> cls = EditText.class;
						Method setShowSoftInputOnFocus;
						setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
						setShowSoftInputOnFocus.setAccessible(true);
						setShowSoftInputOnFocus.invoke(ctsKeywordEdt, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (inputNumberListener != null) {
					inputNumberListener.OnContactsInputNumber(true);
				}
				mInputKeyboard.setVisibility(View.VISIBLE);

				// Returning false leaves the touch unconsumed, so the EditText's own touch
				// handling still runs.
				return false;
			}
		});

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ctsKeywordEdt.getWindowToken(), 0);
	}

	/**
	 * Created as a field initializer, so it already exists when onCreate binds it at the end.
	 */
	private View.OnClickListener mDigitHideButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (inputNumberListener != null) {
				inputNumberListener.OnContactsInputNumber(false);
			}
			mInputKeyboard.setVisibility(View.GONE);
		}
	};

	/**
	 * Reselecting the tab only ever opens the keypad, and only on the all-contacts tab while the
	 * keypad is hidden.
	 */
	public static void onTabContactReselect() {
		int visible = mInputKeyboard.getVisibility();
		if (isAllContacts && visible == View.GONE) {
			mInputKeyboard.setVisibility(View.VISIBLE);
			if (inputNumberListener != null) {
				inputNumberListener.OnContactsInputNumber(true);
			}
		}
	}

	/**
	 * Records the selected tab and reports the keypad as open only for the all-contacts tab with
	 * the keypad visible; the visibility itself is left unchanged.
	 */
	public static void onCotactsTabsListener(boolean isAllContacts) {
		KcContactsListActivity.isAllContacts = isAllContacts;

		if (isAllContacts) {
			int visible = mInputKeyboard.getVisibility();
			if (visible == View.VISIBLE) {
				if (inputNumberListener != null) {
					inputNumberListener.OnContactsInputNumber(true);
				}

			} else {
				if (inputNumberListener != null) {
					inputNumberListener.OnContactsInputNumber(false);
				}
			}

		} else {
			if (inputNumberListener != null) {
				inputNumberListener.OnContactsInputNumber(false);
			}
		}
	}

	/**
	 * Receives the keypad open and closed reports; every use checks it for null first.
	 */
	public static IKcInputNumberListener inputNumberListener;

	/**
	 * Returns true when it closed a visible keypad, so the key counts as consumed; returns false
	 * when there was nothing to close.
	 */
	public static boolean onKeyDownListener() {
		int visible = mInputKeyboard.getVisibility();
		if (visible == View.VISIBLE) {
			mInputKeyboard.setVisibility(View.GONE);
			if (inputNumberListener != null) {
				inputNumberListener.OnContactsInputNumber(false);
			}

			return true;

		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {

		// Reports the keypad as closed whenever the screen pauses, though the keypad view keeps
		// its visibility.
		if (inputNumberListener != null) {
			inputNumberListener.OnContactsInputNumber(false);
		}
		super.onPause();
	}

	/**
	 * Opens details for the tapped row, reading from SEARCH_LIST during a search and from
	 * AllContacts otherwise. Position 1 maps to entry 0. A contact with more than one number sends
	 * its lists under NUMS and LOCALS; otherwise the single number and location go under NUM and
	 * LOCAL. NAME and ID are sent in both cases.
	 */
	public class ContactClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (searchInput) {
				Intent mIntent = new Intent(mContext, KcContactDetailsActivity.class);
				if (Resource.SEARCH_LIST.get(position - 1).phoneNumList.size() > 1) {
					mIntent.putExtra("NUMS", Resource.SEARCH_LIST.get(position - 1).phoneNumList);
					mIntent.putExtra("NAME", Resource.SEARCH_LIST.get(position - 1).mContactName);
					mIntent.putExtra("LOCALS", Resource.SEARCH_LIST.get(position - 1).localNameList);
					mIntent.putExtra("ID", Resource.SEARCH_LIST.get(position - 1).mContactId);
				} else {
					mIntent.putExtra("NUM", Resource.SEARCH_LIST.get(position - 1).mContactPhoneNumber);
					mIntent.putExtra("NAME", Resource.SEARCH_LIST.get(position - 1).mContactName);
					mIntent.putExtra("LOCAL", Resource.SEARCH_LIST.get(position - 1).mContactBelongTo);
					mIntent.putExtra("ID", Resource.SEARCH_LIST.get(position - 1).mContactId);
				}
				startActivity(mIntent);
			} else {
				Intent mIntent = new Intent(mContext, KcContactDetailsActivity.class);
				if (AllContacts.get(position - 1).phoneNumList.size() > 1) {
					mIntent.putExtra("NUMS", AllContacts.get(position - 1).phoneNumList);
					CustomLog.i("HHHH", AllContacts.get(position - 1).phoneNumList.toString());
					mIntent.putExtra("NAME", AllContacts.get(position - 1).mContactName);
					mIntent.putExtra("LOCALS", AllContacts.get(position - 1).localNameList);
					mIntent.putExtra("ID", AllContacts.get(position - 1).mContactId);
				} else {
					mIntent.putExtra("NUM", AllContacts.get(position - 1).mContactPhoneNumber);
					CustomLog.i("HHHH", AllContacts.get(position - 1).mContactPhoneNumber);
					mIntent.putExtra("NAME", AllContacts.get(position - 1).mContactName);
					mIntent.putExtra("LOCAL", AllContacts.get(position - 1).mContactBelongTo);
					mIntent.putExtra("ID", AllContacts.get(position - 1).mContactId);
				}
				startActivity(mIntent);
			}
		}
	}
}
