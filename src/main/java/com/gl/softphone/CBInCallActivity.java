/*
 * Drives the screen for one outgoing softphone call, from SIP registration through dialing,
 * talking and hang-up. onCreate reads the called name and number from the intent extras, builds
 * the views, starts the ring sound and calls sipRegister. The CBSoftPhoneListener callbacks only
 * post coded messages, and handleBaseMessage acts on them: it places the call once registration
 * succeeds, starts a one-second call timer once connected, and logs the call on hang-up. endedCall
 * is the shared exit path: mIsExit makes it run once, blocks further commands to the phone handle
 * and closes the activity two seconds later.
 */
package com.gl.softphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlatec.download.CBUserFileAdapter;
import com.bribevio.R;
import com.brasanix.KcBaseActivity;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCallLogItem;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcLocalNameFinder;
import com.keepc.base.KcUserConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;

/**
 * Acts as the click listener for every button on the screen and as the call-event listener handed
 * to CBSoftPhoneHandle; the SensorEventListener methods are empty, and the proximity sensor is
 * driven through LinphoneManager instead.
 */
public class CBInCallActivity extends KcBaseActivity implements View.OnClickListener, CBSoftPhoneListener, SensorEventListener {

	private final String TAG = "CBInCallActivity";

	private TextView mCallStateLab;
	private TextView mCallNameLab;
	private TextView mCallTimeLab;
	private TextView mCallLocationLab;

	private ImageView mMuteIcon;
	private ImageView mPlateIcon;
	private ImageView mSpeakerIcon;
	private ImageView mContactsIcon;
	private LinearLayout mMuteLayout;
	private LinearLayout mPlateLayout;
	private LinearLayout mSpeakerLayout;
	private LinearLayout mContactsLayout;
	private LinearLayout mBgLayout;
	private ImageView mBgImgView = null;
	private Bitmap mBgCustomBitmap = null;
	private LinearLayout mFunctionLayout;

	public int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);

	private LinearLayout mKeyBoardLayout;
	private ImageView endCallBtn;

	private Button mHidePlateBtn;

	/**
	 * Toggle states mirrored in the icons; each tap flips the flag before the new value is passed
	 * to the phone handle or the sound player.
	 */
	private boolean mMuteIsOpen = false;
	private boolean mShowKeyBoard = false;

	private boolean mSpeakIsOpen = false;
	/**
	 * Seconds since the call connected, advanced on the timer thread after each tick; it stays 0
	 * when the call never connects, which keeps addCallLog from writing an entry.
	 */
	private int mCallTime = 0;
	private String mCalledNumber;
	private String mCalledName;
	/**
	 * When true, createFunctionView shows the four function icons in their pressed images and
	 * attaches no click listeners to them.
	 */
	private boolean mIsCallBack = false;
	/**
	 * Set once by endedCall; the mute, speaker, DTMF and end-call paths and several callbacks
	 * check it so nothing is sent to mCallHandle or mSoundPlayer after they have been destroyed.
	 */
	private boolean mIsExit = false;
	/**
	 * False until the first keypad digit after the keypad opens; decides whether sendDTMF replaces
	 * the name label or appends to it.
	 */
	private boolean mIsShowDTMF = false;
	private CBSoftPhoneHandle mCallHandle = null;
	private CBSoundPlayer mSoundPlayer = null;
	private String mLocalName;
	/**
	 * Static, so startCallTimer or endCallTimer also cancels a timer left running by an earlier
	 * instance.
	 */
	public static Timer timer = null;

	/**
	 * These chars serve as Message.what codes for the timer, the location lookup and the delayed
	 * close.
	 */
	private final char MSG_UPDATE_CALLTIME = 'c';
	private final char MSG_UPDATE_LOCALNAME = 'd';
	private final char MSG_CloseActivity = 'e';
	/**
	 * The call-event codes are all above MSG_CloseActivity, so they cannot clash with the codes
	 * above.
	 */
	private final char MSG_CB_Call_Register_Success = 'È';
	private final char MSG_CB_Call_Register_Failed = 'É';
	private final char MSG_CB_Call_Connecting = 'Ê';
	private final char MSG_CB_Call_Ringing = 'Ë';
	private final char MSG_CB_Call_Connected = 'Ì';
	private final char MSG_CB_Call_Failed = 'Í';
	private final char MSG_CB_Call_HandUp = 'Î';
	private final char MSG_CB_BackCall_Success = 'Ï';
	private final char MSG_CB_BackCall_Failed = 'Ð';
	private final String MSG_CB_CODE = "msg_code";
	private final String MSG_CB_REASON = "msg_reason";

	/**
	 * Missing extras leave the name, number and location null, and createHeadView falls back to an
	 * empty label. Dashes are stripped, so "12-34-56" is dialed and logged as "123456".
	 */
	private void createInData() {
		Bundle bundle = CBInCallActivity.this.getIntent().getExtras();
		if (bundle != null) {
			mCalledName = bundle.getString("called_name");
			mCalledNumber = bundle.getString("called_num");

			if (mCalledNumber != null) {
				mCalledNumber = mCalledNumber.replaceAll("-", "");
			}

			mLocalName = bundle.getString("local_name");
		}
	}
	

	/**
	 * Without a user background image, the layout keeps the background set in its XML.
	 */
	private void updateBgShow() {
		mBgCustomBitmap = CBUserFileAdapter.getUserDialBgBitmap(mContext);			
		if (mBgCustomBitmap != null) {
			mBgLayout.setBackgroundDrawable(new BitmapDrawable(mBgCustomBitmap));
		}
	}

	private void createHeadView() {
		mCallStateLab = (TextView) findViewById(R.id.calling_state_lab);
		mCallNameLab = (TextView) findViewById(R.id.calling_name_lab);
		mCallTimeLab = (TextView) findViewById(R.id.calling_time_lab);
		mCallLocationLab = (TextView) findViewById(R.id.calling_location_lab);

		// display call name or number
		String aStr = mCalledName;
		if (TextUtils.isEmpty(aStr)) {
			aStr = mCalledNumber;
		}
		aStr = (aStr != null ? aStr : "");
		int len = aStr.length();
		// Keeps only the last 20 characters behind "...": a 25-character string becomes "..." plus
		// characters 5 to 24, 23 characters in all. plateStateChanged and sendDTMF apply the same
		// rule.
		if (len > 20) {
			aStr = "..." + aStr.substring(len - 20);
		}

		mCallNameLab.setText(aStr);
		mCallStateLab.setText("");
		mCallTimeLab.setText("");
		if (mLocalName == null || "".equals(mLocalName)) {
			// The location lookup runs off the main thread, and the result comes back as
			// MSG_UPDATE_LOCALNAME so the label is set on the handler's thread. mLocalName is also
			// set here so the call log can include it.
			new Thread(new Runnable() {
				public void run() {
					String local = KcLocalNameFinder.findLocalName(mCalledNumber, false, mContext);
					mLocalName = local;

					Message msg = mBaseHandler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("local", local);
					msg.setData(data);

					msg.what = MSG_UPDATE_LOCALNAME;
					mBaseHandler.sendMessage(msg);
				}
			}).start();
		} else {
			mCallLocationLab.setText(mLocalName);
		}

	}

	private void createFunctionView() {
		mFunctionLayout = (LinearLayout) findViewById(R.id.calling_function_layout);

		mMuteLayout = (LinearLayout) findViewById(R.id.calling_mute_bg);
		mPlateLayout = (LinearLayout) findViewById(R.id.calling_plate_bg);
		mSpeakerLayout = (LinearLayout) findViewById(R.id.calling_handsfree_bg);
		mContactsLayout = (LinearLayout) findViewById(R.id.calling_contact_bg);

		mMuteIcon = (ImageView) findViewById(R.id.calling_mute_icon);
		mPlateIcon = (ImageView) findViewById(R.id.calling_plate_icon);
		mSpeakerIcon = (ImageView) findViewById(R.id.calling_handsfree_icon);
		mContactsIcon = (ImageView) findViewById(R.id.calling_contact_icon);

		// In callback mode the controls are shown pressed and never reach onClick; endedCall still
		// marks them unclickable.
		if (mIsCallBack) {
			mMuteIcon.setImageResource(R.drawable.calling_mute_down);
			mPlateIcon.setImageResource(R.drawable.calling_plate_down);
			mSpeakerIcon.setImageResource(R.drawable.calling_handfree_down);
			mContactsIcon.setImageResource(R.drawable.calling_contact_down);
		} else {
			mMuteLayout.setOnClickListener(this);
			mPlateLayout.setOnClickListener(this);
			mSpeakerLayout.setOnClickListener(this);
			mContactsLayout.setOnClickListener(this);
		}

	}

	/**
	 * Wires all twelve keypad buttons, the end-call button and the hide-keypad button to onClick.
	 */
	private void createPlateView() {
		mKeyBoardLayout = (LinearLayout) findViewById(R.id.calling_plate_layout);
		// The keypad starts hidden until the plate button is pressed.
		mKeyBoardLayout.setVisibility(View.GONE);

		Button oneBtn = (Button) findViewById(R.id.DTMF_DigitOneButton);
		Button twoBtn = (Button) findViewById(R.id.DTMF_DigitTwoButton);
		Button threeBtn = (Button) findViewById(R.id.DTMF_DigitThreeButton);

		Button fourBtn = (Button) findViewById(R.id.DTMF_DigitFourButton);
		Button fiveBtn = (Button) findViewById(R.id.DTMF_DigitFiveButton);
		Button sixBtn = (Button) findViewById(R.id.DTMF_DigitSixButton);

		Button sevenBtn = (Button) findViewById(R.id.DTMF_DigitSevenButton);
		Button eightBtn = (Button) findViewById(R.id.DTMF_DigitEightButton);
		Button nineBtn = (Button) findViewById(R.id.DTMF_DigitNineButton);

		Button xingBtn = (Button) findViewById(R.id.DTMF_DigitXingButton);
		Button zeroBtn = (Button) findViewById(R.id.DTMF_DigitZeroButton);
		Button jingBtn = (Button) findViewById(R.id.DTMF_DigitJingButton);

		oneBtn.setOnClickListener(this);
		twoBtn.setOnClickListener(this);
		threeBtn.setOnClickListener(this);

		fourBtn.setOnClickListener(this);
		fiveBtn.setOnClickListener(this);
		sixBtn.setOnClickListener(this);

		sevenBtn.setOnClickListener(this);
		eightBtn.setOnClickListener(this);
		nineBtn.setOnClickListener(this);

		xingBtn.setOnClickListener(this);
		zeroBtn.setOnClickListener(this);
		jingBtn.setOnClickListener(this);

		endCallBtn = (ImageView) findViewById(R.id.calling_end_btn);
		endCallBtn.setOnClickListener(this);

		mHidePlateBtn = (Button) findViewById(R.id.calling_hideplate_btn);
		mHidePlateBtn.setOnClickListener(this);

	}

	/**
	 * Broadcasts the pause command of the platform music service so playback stops before the call
	 * is placed; it is called only on registration success.
	 */
	private void pauseMusic() {
		Intent freshIntent = new Intent();
		freshIntent.setAction("com.android.music.musicservicecommand.pause");
		freshIntent.putExtra("command", "pause");
		sendBroadcast(freshIntent);
	}

	/**
	 * Called only on hang-up, after the timer has stopped. mCallTime is non-zero only if at least
	 * one timer tick ran, so a call that never connected leaves no log entry.
	 */
	private void addCallLog() {

		if (mCallTime != 0) {
			KcCallLogItem aLogItem = new KcCallLogItem();
			aLogItem.callName = mCalledName;
			aLogItem.callNumber = mCalledNumber;
			aLogItem.local = mLocalName;
			aLogItem.calltimestamp = System.currentTimeMillis();
			aLogItem.calltimelength = callTimerString(mCallTime);
			aLogItem.ctype = "2";
			aLogItem.directCall = 0;

			KcCoreService.addCallLog(mContext, aLogItem);

			// Clears the stored flag "CallEndShowTishi" the first time a call with positive
			// duration is logged; once false, it stays false here.
			if (KcUserConfig.getDataBoolean(mContext, "CallEndShowTishi", true)) {
				if (mCallTime > 0) {
					KcUserConfig.setData(mContext, "CallEndShowTishi", false);
				}
			}
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds and pads minutes and seconds to two digits.
	 * Under an hour it returns "mm:ss": 75 gives minute 1, second 15, so "01:15". From an hour on,
	 * each part is followed by a unit character: 3725 gives "01", "02" and "05". Hours of 10 or
	 * more are not padded.
	 */
	private String callTimerString(int callTime) {
		int hour = callTime / 3600;
		int minute = (callTime % 3600) / 60;
		int second = callTime - hour * 3600 - minute * 60;

		String hStr = "";
		String mStr;
		String sStr;
		if (hour >= 10) {
			hStr = String.valueOf(hour);
		} else if (hour > 0) {
			hStr = "0" + String.valueOf(hour);
		}

		if (minute >= 10) {
			mStr = String.valueOf(minute);
		} else {
			mStr = "0" + String.valueOf(minute);
		}

		if (second >= 10) {
			sStr = String.valueOf(second);
		} else {
			sStr = "0" + String.valueOf(second);
		}

		return (hStr.length() > 0 ? hStr + "时" + mStr + "分" + sStr + "秒" : mStr + ":" + sStr);
	}

	/**
	 * Sends only the first character of dtmfStr to the phone handle, then echoes it in the name
	 * label.
	 */
	private void sendDTMF(String dtmfStr, int tone) {
		if (mIsExit || TextUtils.isEmpty(dtmfStr)) {
			return;
		}

		CBUserFileAdapter.userSettingSwitchState(mContext, "bribevio_dial_sound_switch", true);
		mCallHandle.sendDTMF(dtmfStr.charAt(0));

		if (!mIsShowDTMF) {
			// 第一次输入拨号
			mIsShowDTMF = true;
			mCallNameLab.setText(dtmfStr);
		} else {
			// Later digits are appended and cut to the last 20 characters behind "...", so a long
			// digit string keeps its newest digits visible.
			String aStr = mCallNameLab.getText().toString();
			aStr += dtmfStr;

			int len = aStr.length();
			if (len > 20) {
				aStr = "..." + aStr.substring(len - 20);
			}

			mCallNameLab.setText(aStr);
		}
	}

	/**
	 * Cancels any running timer first, so a second connect event restarts the count instead of
	 * starting a second timer. The task fires at once and then every 1000 ms. It posts the
	 * formatted time before incrementing, so the label shows "00:00" at connect and "00:01" a
	 * second later.
	 */
	private void startCallTimer() {
		endCallTimer();

		mCallTime = 0;
		mCallTimeLab.setText("");
		mCallTimeLab.setVisibility(View.VISIBLE);

		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				// The label is updated through the handler because the TimerTask runs on the
				// Timer's own thread.
				Message msg = new Message();
				msg.obj = callTimerString(mCallTime);
				msg.what = MSG_UPDATE_CALLTIME;

				mBaseHandler.sendMessage(msg);

				mCallTime++;
			}
		}, 0, 1000);
	}

	/**
	 * Does nothing when no timer is running, so hang-up, failure and onDestroy can each call it.
	 */
	private void endCallTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// createInData must fill the name, number and location before createHeadView reads them.
		this.setContentView(R.layout.cb_calling_layout);
		createInData();

		mBgImgView = (ImageView) findViewById(R.id.calling_bg_img);
		mBgLayout = (LinearLayout) findViewById(R.id.calling_bg_layout);

		updateBgShow();

		createHeadView();
		createFunctionView();
		createPlateView();
		mSoundPlayer = new CBSoundPlayer(mContext, (AudioManager) getSystemService(Context.AUDIO_SERVICE));

		mCallHandle = new CBSoftPhoneHandle(mContext, this);

		mCallStateLab.setText("电话连接中...");
		// Registration only starts the sequence; the number is dialed when the register-success
		// message reaches handleBaseMessage.
		mCallHandle.sipRegister();

		mSoundPlayer.startRing();

		// The proximity sensor is started here and again in onResume, and stopped in onPause.
		LinphoneManager.startProximitySensorForActivity(this);

		KcApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onPause() {
		LinphoneManager.stopProximitySensorForActivity(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneManager.startProximitySensorForActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so it cannot close this screen; the screen closes after
		// endedCall.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Releases the player and the phone handle and stops the timer, which also covers an activity
	 * destroyed before endedCall ran.
	 */
	@Override
	protected void onDestroy() {
		if (mSoundPlayer != null) {
			mSoundPlayer.destroy();
		}
		if (mCallHandle != null) {
			mCallHandle.destroy();
		}
		endCallTimer();
		
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The flag and icon flip even after the call has ended, but the mute state reaches the phone
	 * handle only while mIsExit is false.
	 */
	private void muteStateChanged() {
		mMuteIsOpen = !mMuteIsOpen;
		int imgId = R.drawable.calling_mute_normal;
		if (mMuteIsOpen) {
			imgId = R.drawable.calling_mute_down;
		}
		mMuteIcon.setImageResource(imgId);

		if (!mIsExit) {
			mCallHandle.muteStateChanged(mMuteIsOpen);
		}
	}

	/**
	 * Swaps the function buttons for the keypad; the hide button is visible only while the keypad
	 * is. Closing the keypad restores the name or number label and resets mIsShowDTMF, so the next
	 * digit starts a fresh line.
	 */
	private void plateStateChanged() {
		mShowKeyBoard = !mShowKeyBoard;
		mFunctionLayout.setVisibility(mShowKeyBoard ? View.GONE : View.VISIBLE);
		mKeyBoardLayout.setVisibility(mShowKeyBoard ? View.VISIBLE : View.GONE);
		mHidePlateBtn.setVisibility(mShowKeyBoard ? View.VISIBLE : View.GONE);

		if (!mShowKeyBoard) {
			String aStr = mCalledName;
			if (TextUtils.isEmpty(aStr)) {
				aStr = mCalledNumber;
			}
			aStr = (aStr != null ? aStr : "");

			int len = aStr.length();
			if (len > 20) {
				aStr = "..." + aStr.substring(len - 20);
			}

			mCallNameLab.setText(aStr);
			mIsShowDTMF = false;
		}

	}

	private void speakerStateChanged() {
		mSpeakIsOpen = !mSpeakIsOpen;
		int imgId = R.drawable.calling_handfree_normal;
		if (mSpeakIsOpen) {
			imgId = R.drawable.calling_handfree_down;
		}
		mSpeakerIcon.setImageResource(imgId);

		if (!mIsExit) {
			mSoundPlayer.speakerStateChanged(mSpeakIsOpen);
		}
	}

	/**
	 * Only logs the tap.
	 */
	private void showContacts() {

		CustomLog.d(TAG, "tracer_calling_showContact");
	}

	@Override
	public void onClick(View v) {
		int vID = v.getId();

		switch (vID) {
		case R.id.calling_handsfree_bg:
			speakerStateChanged();
			break;

		case R.id.calling_plate_bg:
			plateStateChanged();
			break;

		case R.id.calling_mute_bg:
			muteStateChanged();
			break;

		case R.id.calling_contact_bg:
			showContacts();
			break;

		case R.id.calling_hideplate_btn:
			plateStateChanged();
			break;

		case R.id.calling_end_btn:

			// Only asks the handle to end the call; the screen reacts when the ended or failed
			// callback comes back.
			if (!mIsExit) {
				mCallHandle.endCBSoftCall();
			}
			break;

		case R.id.DTMF_DigitOneButton:
			sendDTMF("1", 1);
			break;

		case R.id.DTMF_DigitTwoButton:
			sendDTMF("2", 2);
			break;

		case R.id.DTMF_DigitThreeButton:
			sendDTMF("3", 3);
			break;

		case R.id.DTMF_DigitFourButton:
			sendDTMF("4", 4);
			break;

		case R.id.DTMF_DigitFiveButton:
			sendDTMF("5", 5);
			break;

		case R.id.DTMF_DigitSixButton:
			sendDTMF("6", 6);
			break;

		case R.id.DTMF_DigitSevenButton:
			sendDTMF("7", 7);
			break;

		case R.id.DTMF_DigitEightButton:
			sendDTMF("8", 8);
			break;

		case R.id.DTMF_DigitNineButton:
			sendDTMF("9", 9);
			break;

		case R.id.DTMF_DigitXingButton:
			sendDTMF("*", 10);
			break;

		case R.id.DTMF_DigitZeroButton:
			sendDTMF("0", 0);
			break;

		case R.id.DTMF_DigitJingButton:
			sendDTMF("#", 11);
			break;

		}
	}

	@Override
	protected void handleBaseMessage(android.os.Message msg) {
		super.handleBaseMessage(msg);

		// The reason defaults to "" for messages that carry none, such as the timer and location
		// updates.
		Bundle dataBundle = msg.getData();
		String reason = "";
		if (dataBundle.containsKey(MSG_CB_REASON)) {
			reason = dataBundle.getString(MSG_CB_REASON);
		}

		switch (msg.what) {
		case MSG_UPDATE_CALLTIME: {
			mCallTimeLab.setText(msg.obj.toString());
		}
			break;
		case MSG_UPDATE_LOCALNAME:
			mCallLocationLab.setText(dataBundle.getString("local"));
			break;
		case MSG_CloseActivity:
			CustomLog.d("tracer", "tracer_endcall 9");
			finish();
			break;

		case MSG_CB_Call_Register_Success:
			pauseMusic();

			// This is the only place the number is dialed, and it happens only after registration
			// succeeds.
			mCallHandle.startCBSoftCall(mCalledNumber);

			break;
		case MSG_CB_Call_Register_Failed:
			endedCall(reason);
			break;
		case MSG_CB_Call_Connecting:
			mCallStateLab.setText("电话连接中...");
			break;
		// Ringing stops the local ring and sets the audio mode; Connected does the same in case no
		// ringing event came first, then starts the timer.
		case MSG_CB_Call_Ringing:
			CustomLog.d("tracer", "tracer_ringing");
			mSoundPlayer.stopRing();
			mSoundPlayer.setAudioModel();

			break;
		case MSG_CB_Call_Connected:
			mCallStateLab.setText("");
			mSoundPlayer.stopRing();
			mSoundPlayer.setAudioModel();

			startCallTimer();

			break;
		// A failure stops any timer but logs nothing. Only a hang-up writes the call log, and it
		// does so after endCallTimer, so mCallTime no longer changes.
		case MSG_CB_Call_Failed:
			endCallTimer();

			endedCall(reason);
			break;
		case MSG_CB_Call_HandUp:
			endCallTimer();

			addCallLog();

			endedCall(reason);
			break;
		}

	}

	/**
	 * Only the first call does anything: it sets mIsExit, shows the reason, disables every
	 * control, turns the speaker off before destroying the sound player and phone handle, then
	 * schedules MSG_CloseActivity.
	 */
	private void endedCall(String reason) {
		if (!mIsExit) {
			mIsExit = true;

			mCallStateLab.setText(reason != null ? reason : "");
			mMuteLayout.setClickable(false);
			mPlateLayout.setClickable(false);
			mSpeakerLayout.setClickable(false);
			mContactsLayout.setClickable(false);
			endCallBtn.setClickable(false);
			mHidePlateBtn.setClickable(false);
			endCallBtn.setImageResource(R.drawable.calling_end_down);

			mSoundPlayer.speakerStateChanged(false);
			mSoundPlayer.destroy();
			mCallHandle.destroy();

			// The reason stays visible for two seconds, then MSG_CloseActivity finishes the activity.
			mBaseHandler.sendEmptyMessageDelayed(MSG_CloseActivity, 2000);

		}
	}

	/**
	 * Puts the code and reason into the message data under MSG_CB_CODE and MSG_CB_REASON;
	 * handleBaseMessage reads only the reason.
	 */
	private void sendCallMessage(int code, String reason, int msgID) {
		Message tMessage = new Message();
		tMessage.what = msgID;
		Bundle dataBundle = new Bundle();
		dataBundle.putString(MSG_CB_REASON, reason);
		dataBundle.putInt(MSG_CB_CODE, code);
		tMessage.setData(dataBundle);

		mBaseHandler.sendMessage(tMessage);
	}

	@Override
	public void sipRegisterSuccess() {

		// Register success, ringing and connecting are dropped after exit. The failure and ending
		// callbacks post without this check, and endedCall's own guard keeps the teardown from
		// repeating.
		if (!mIsExit) {
			sendCallMessage(0, "", MSG_CB_Call_Register_Success);
		}
	}

	@Override
	public void sipRegisterFailed(int code, String reason) {
		sendCallMessage(code, reason, MSG_CB_Call_Register_Failed);
	}

	@Override
	public void directCallStartedRing() {

		if (!mIsExit) {
			sendCallMessage(0, "", MSG_CB_Call_Ringing);
		}
	}

	@Override
	public void directCallConnecting() {
		if (!mIsExit) {
			sendCallMessage(0, "", MSG_CB_Call_Connecting);
		}
	}

	@Override
	public void directCallConnected() {
		sendCallMessage(0, "", MSG_CB_Call_Connected);
	}

	@Override
	public void directCallEnded(int code, String reason) {
		sendCallMessage(code, reason, MSG_CB_Call_HandUp);
	}

	@Override
	public void directCallFailed(int code, String reason) {
		sendCallMessage(code, reason, MSG_CB_Call_Failed);
	}

	@Override
	public void backCallSuccess() {
		sendCallMessage(0, "", MSG_CB_BackCall_Success);
	}

	@Override
	public void backCallFailed(int code, String reason) {
		sendCallMessage(code, reason, MSG_CB_BackCall_Failed);
	}


}
