/*
 * Lets the user pick contacts and invite them by SMS. The picked numbers are held in listPhone:
 * messages from mBaseHandler and the select-all toggle change it, and the confirm button's label
 * shows its size. Confirm joins the numbers into one sms: URI for the system composer. A content
 * observer on the SMS provider is registered in onCreate and unregistered in onDestroy. onResume
 * shows a thank-you dialog from SendSmsObserver's static counters and then resets them. Touching
 * the search field swaps the system keyboard for the in-layout keypad, which Back or scrolling
 * closes.
 */
package com.brasanix.recommend;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.KcBaseListActivity;
import com.brasanix.phone.SendSmsObserver;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class KcContactsSelectActivity extends KcBaseListActivity{
	public static final char MSG_ID_INVITE_CONTACT = 22;
	public static final char MSG_ID_DELETE_CONTACT = 12;
	private Button mSelectAllButton,mConfirmButton ;
	private InputMethodManager imm ;
    private SendSmsObserver smsObserver;
	/**
	 * Numbers currently chosen for the invite; the confirm button label always shows its size.
	 */
	private List<String> listPhone = new ArrayList<String>();
	/**
	 * Holds the list object KcCoreService.allContactsPhone refers to when this activity is built;
	 * select-all copies its contents rather than sharing it.
	 */
	private List<String> listAllPhone = KcCoreService.allContactsPhone;
	/**
	 * Static so the static onKeyDownListener can reach it; it points at the keypad of the most
	 * recently created instance.
	 */
	private static LinearLayout mInputKeyboard ;
	/**
	 * Creation time in milliseconds, used to log how long the user spent before pressing confirm.
	 */
	private Long startTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		initContact(false);
		mInputKeyboard = (LinearLayout) findViewById(R.id.input_keyboard);
		findViewById(R.id.DigitHideButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputKeyboard.setVisibility(View.GONE);
			}
		});
		mSelectContactLayout.setVisibility(View.VISIBLE);
		// Must run after initContact, since it attaches to ctsKeywordEdt.
		hideDigitsIM();
		startTime = System.currentTimeMillis();
		Resource.appendJsonAction(1121, startTime/1000);
		smsObserver = new SendSmsObserver(mBaseHandler,mContext);
		// The observer gets mBaseHandler, and onResume reads the static SendSmsObserver counters
		// after the composer returns.
		getContentResolver().registerContentObserver(Uri.parse("content://sms"),
                true, smsObserver);
		
		mSelectAllButton = (Button)findViewById(R.id.selectAllButton);
		mSelectAllButton.setText("全选");
		mSelectAllButton.setOnClickListener(mSelectAllOnclickListener);
		mConfirmButton = (Button)findViewById(R.id.confirmButton);
		// Starts at zero because listPhone is empty on creation.
		mConfirmButton.setText("短信邀请("+listPhone.size()+")");
		mConfirmButton.setOnClickListener(mConfirmOnClickListener);
	    KcApplication.getInstance().addActivity(KcContactsSelectActivity.this);
	    
	  //滑动显示字母、触发ID
	    mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mInputKeyboard.setVisibility(View.GONE);
			}
					
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Keeps the alphabet index in step with the list: when the top row's letter
				// changes, that letter's index view gets the highlight and the previous one is
				// cleared.
				if(KcCoreService.CONTACTLIST != null){
					int countSize=KcCoreService.CONTACTLIST.size();
					String contactPinYin;
					// Row 0 has no contact behind it here, so the letter overlay is hidden and any
					// highlight is cleared; -100 marks that nothing is highlighted.
					if (firstVisibleItem == 0) {
						if(mCurrentLetterView != null){
							mCurrentLetterView.setVisibility(View.INVISIBLE);
						}
						if(oldid != -100){
							findViewById(oldid).setBackgroundResource(R.drawable.transparent);
							oldid = -100;
						}
						return;
					}else{
							if(KcCoreService.CONTACTLIST != null && mCurrentLetterView != null && countSize > 0){
								try {
									// Rows are offset by one against CONTACTLIST, so
									// firstVisibleItem 5 reads contact index 4.
									contactPinYin = KcCoreService.CONTACTLIST.get(firstVisibleItem - 1).mContactFirstLetter;
									mCurrentLetter = contactPinYin.substring(0, 1);
									// Starts at 1, so mAzStr[0] is never matched. Returning on the
									// first match, and skipping the id already highlighted, means
									// repeated scroll callbacks within one letter do nothing.
									for (int i = 1; i < mAzStr.length; i++) {
										if(mCurrentLetter.equals(mAzStr[i]) && mAzId[i] != oldid){
											//置空当前原来的背景
											if(oldid != -100){
												findViewById(oldid).setBackgroundResource(R.drawable.transparent);
											}
											oldid = mAzId[i];
											findViewById(mAzId[i]).setBackgroundResource(R.drawable.ic_hit_point);
											return;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
					}
				}
			}
		});
	}
	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		Bundle data = msg.getData();
		String phone = data.getString("phone");
		switch (msg.what) {
		case MSG_ID_INVITE_CONTACT:
			// Message 22 removes the number and message 12 adds it. Removal drops only the first
			// matching entry, and an add may create a duplicate, which is then counted twice.
			listPhone.remove(phone);
			mConfirmButton.setText("短信邀请("+listPhone.size()+")");
			break;
		case MSG_ID_DELETE_CONTACT:
			listPhone.add(phone);
			mConfirmButton.setText("短信邀请("+listPhone.size()+")");
			break;
		}
	}

	private View.OnClickListener mSelectAllOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag toggles between "yes" (next click selects all) and "no" (next click clears),
			// and the button text flips with it.
			if (mSelectAllButton.getTag().toString().equals("yes")) {
				listPhone.clear();
				// Clearing first stops the numbers already picked from being counted twice.
				listPhone.addAll(listAllPhone);
				mSelectAllButton.setTag("no");
				mSelectAllButton.setText("全不选");
				mConfirmButton.setText("短信邀请("+ listPhone.size()+")");
				adapter.allSelect(true);
			} else {
				listPhone.clear();
				mSelectAllButton.setTag("yes");
				mSelectAllButton.setText("全选");
				mConfirmButton.setText("短信邀请("+ listPhone.size()+")");
				adapter.allSelect(false);
			}
		}
	};
	private View.OnClickListener mConfirmOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Logs the milliseconds elapsed since onCreate.
			Resource.appendJsonAction(1122, System.currentTimeMillis()-startTime);
			String mRecommendInfo = DfineAction.InviteFriendInfo+"http://m2.app.example/a" +KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC", "");
			StringBuilder sbphone = new StringBuilder();

			// Numbers that fail isPhoneNumber are left out of both the recipient string and the
			// sent count. One model gets commas between recipients and every other device gets
			// semicolons, so two valid numbers A and B become "A;B;" before trimming.
			for (int i = 0; i < listPhone.size(); i++) {
				if (KcCoreService.isPhoneNumber(listPhone.get(i))) {
					if (Build.MODEL.equals("GT-I9100G")) {
						sbphone.append(listPhone.get(i) + ",");
					} else {
						sbphone.append(listPhone.get(i) + ";");
					}
					// Counts every number handed to the composer; onResume reports this count and
					// clears it.
					SendSmsObserver.sendSmsNumber++;
				}
			}
			
			String sendPhonesString = sbphone.toString();
			int lastIndex;
			CustomLog.i("HHHHHH", "Build.MODEL = " + Build.MODEL
					+ "sendPhonesString = " + sendPhonesString);
			try {
				// Only the one trailing separator is cut, so "A;B;" becomes "A;B". An empty
				// selection still opens the composer with no recipient.
				if (sendPhonesString.endsWith(";")) {
					lastIndex = sendPhonesString.lastIndexOf(";");
					sendPhonesString = sendPhonesString.substring(0, lastIndex);
				} else if (sendPhonesString.endsWith(",")) {
					lastIndex = sendPhonesString.lastIndexOf(",");
					sendPhonesString = sendPhonesString.substring(0, lastIndex);
				}
				CustomLog.i("HHHHHH", "Build.MODEL = " + Build.MODEL
						+ "sendPhonesString = " + sendPhonesString);
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", sendPhonesString, null));
				i.putExtra("sms_body", mRecommendInfo);
				startActivity(i);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    @Override
	protected void onResume() {
		super.onResume();
		// The dialog appears only when the observer has flagged a send and at least one number was
		// counted. Both values are then reset, so a later resume does not show the same notice
		// again.
		if(SendSmsObserver.isSendSuc && SendSmsObserver.sendSmsNumber>0){
			showMessageDialog("温馨提示","您已给"+SendSmsObserver.sendSmsNumber+"个好友发送了邀请短信，对方注册成功后，将马上给您赠送话费！",true);
		}
		SendSmsObserver.sendSmsNumber=0;
		SendSmsObserver.isSendSuc = false;
		
	}
    
	/**
	 * Replaces the system keyboard with the in-layout keypad for the search field, and also hides
	 * any system keyboard already open.
	 */
	private void hideDigitsIM() {
		ctsKeywordEdt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// API 10 and lower lose the keyboard by clearing the input type. Newer versions
				// hide it through the window mode and two reflective calls, because the method
				// name differs between platform versions.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					ctsKeywordEdt.setInputType(InputType.TYPE_NULL);
				} else {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// Each reflective attempt has its own try, so a missing method in the first
					// does not skip the second.
					try {
						Class<EditText> cls = EditText.class;
						Method setSoftInputShownOnFocus = cls.getMethod(
								"setSoftInputShownOnFocus", boolean.class);
						setSoftInputShownOnFocus.setAccessible(true);
						setSoftInputShownOnFocus.invoke(ctsKeywordEdt, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Class<EditText> cls = EditText.class;
						Method setShowSoftInputOnFocus = cls.getMethod(
								"setShowSoftInputOnFocus", boolean.class);
						setShowSoftInputOnFocus.setAccessible(true);
						setShowSoftInputOnFocus.invoke(ctsKeywordEdt, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				mInputKeyboard.setVisibility(View.VISIBLE);
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ctsKeywordEdt.getWindowToken(), 0);
	}
	/**
	 * Returns true only when it closed a visible keypad, so Back dismisses the keypad before it
	 * closes the activity.
	 */
	private static boolean onKeyDownListener() {
		int keyboardShowFlag = mInputKeyboard.getVisibility();
		boolean isKeyDowned = false;
		if (keyboardShowFlag == View.VISIBLE) {
			mInputKeyboard.setVisibility(View.GONE);
			isKeyDowned = true;
		} 
		return isKeyDowned;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (onKeyDownListener()) {
				return true;
			} 
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
}
