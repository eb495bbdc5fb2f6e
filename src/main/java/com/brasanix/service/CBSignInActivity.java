/*
 * Runs a check-in screen that the user starts by tapping a layout or shaking the phone. Either
 * trigger goes through startSignIn, which plays a start sound, animates the top and bottom layouts
 * in opposite directions for one second, and asks KcCoreService to send the request. The reply
 * comes back as a com.kc.logic.sign_in broadcast, which handleKcBroadcast turns into a handler
 * message. handleBaseMessage pairs that message with a delayed animation message through
 * mIsAnimationFinish and mIsSignFinish, so the result view appears only after both. A failed reply
 * clears mIsSigning and restarts shake detection so the user can retry.
 */
package com.brasanix.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.CBClientInfoCenter;
import com.brasanix.KcBaseActivity;
import com.brasanix.KcBaseLibActivity;
import com.brasanix.commonlyused.CBShakeListener;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONObject;

import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

public class CBSignInActivity extends KcBaseActivity {

	private final static String TAG = "CBSignInActivity"; 
	private TextView mTipsText;
	private TextView mInfoText;
	/* 签到动画 */
	private LinearLayout mTopLayout;
	private LinearLayout mBottomLayout;
	private LinearLayout mTapLayout;
	// 摇一摇感应
	private CBShakeListener mSensorListener;
	private Vibrator mVibrator;
	private SoundPool sndPool;
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();
	private ImageView mSignAdView;
	/**
	 * Cleared only by a failed reply, so taps and shakes during a request or after success are
	 * ignored.
	 */
	private boolean mIsSigning = false;// 是否点击了，正在签到
	private boolean mIsAnimationFinish = false;// 动画是否演示完成
	private boolean mIsSignFinish = false;// 签到请求完成
	/**
	 * Written by handleKcBroadcast and read when the handler updates the view.
	 */
	private String mSignResultStr;// 签到结果

	private static final int CBSignInAnimationFinsh = 100;
	private static final int CBSignInSuccess = 101;
	private static final int CBSignInFailed = 102;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cb_sign_activity);

		initTitleNavBar();
		showLeftNavaBtn();
		mTitleTextView.setText("赚话费");

		// 获取摇一摇感应，震动对象
		mSensorListener = new CBShakeListener(this);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// 加载音效
		loadSound();

		mTopLayout = (LinearLayout) findViewById(R.id.sign_top_layout);
		mBottomLayout = (LinearLayout) findViewById(R.id.sign_bottom_layout);
		// 点击手机
		mTapLayout = (LinearLayout) findViewById(R.id.sign_tap_layout);
		// Keeps the view's click sound from playing over the start sound.
		mTapLayout.setSoundEffectsEnabled(false);
		mTapLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSignIn();
				mSensorListener.stop();
			}
		});
		// 签到提示文字
		mInfoText = (TextView) findViewById(R.id.sign_info_text);
		// 签到说明词语
		mTipsText = (TextView) findViewById(R.id.sign_tips_text);
		// 签到图片
		mSignAdView = (ImageView) findViewById(R.id.sign_ad_img);

		// Stored header and explanation texts replace the layout's defaults only when non-empty;
		// getSignInNews may replace the explanation again.
		String signInfoStr = KcUserConfig.getDataString(mContext,
				"sign_header");
		if (!TextUtils.isEmpty(signInfoStr)) {
			mInfoText.setText(signInfoStr);
		}
		String tipsStr = KcUserConfig.getDataString(mContext,
				"sign_explain");
		if (!TextUtils.isEmpty(tipsStr)) {
			mTipsText.setText(tipsStr);
		}

		String signAdUrl = CBClientInfoCenter.getInfoContent("sign_ad",
				mContext);
		if (!TextUtils.isEmpty(signAdUrl)) {
			FinalBitmap.create(mContext).display(mSignAdView, signAdUrl);
		}

		mSensorListener
				.setOnShakeListener(new CBShakeListener.OnShakeListener() {
					public void onShake() {
						if (mVibrator != null) {
							// The first value is a delay, so this waits 500 ms, vibrates 200 ms,
							// pauses 500 ms and vibrates 200 ms; -1 plays it once.
							long[] pattern = { 500, 200, 500, 200 };
							mVibrator.vibrate(pattern, -1);
						}
						// 播放音乐,启动动画,发送请求
						startSignIn();
						mSensorListener.stop();
					}
				});
		// 获取签到语句
		getSignInNews();

		KcApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		FinalBitmap.create(mContext).onDestroy();
		if (mSensorListener != null) {
			mSensorListener.stop();
		}
		sndPool.release();
		super.onDestroy();
	}

	/**
	 * 加载音频
	 */
	private void loadSound() {
		// Loading runs on its own thread, so map entries 0 (start sound) and 1 (end sound) may
		// still be missing when a sign-in begins; each play call checks for null first.
		sndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
		new Thread() {
			public void run() {
				soundPoolMap.put(0, sndPool.load(mContext,
						R.raw.sign_start_music, 1));
				soundPoolMap.put(1, sndPool.load(mContext,
						R.raw.sign_end_music, 1));
			}
		}.start();
	}

	/**
	 * 开始签到
	 */
	private void startSignIn() {
		// Tap and shake both call this; the flag lets only one attempt run at a time.
		if (!mIsSigning) {
			mIsSigning = true;
			// Both completion flags are reset so a retry waits for its own animation and reply.
			mIsAnimationFinish = false;
			mIsSignFinish = false;
			if (soundPoolMap.get(0) != null) {
				sndPool.play(soundPoolMap.get(0), 1, 1, 0, 0, 1.2f);
			}
			AnimationSet animup = new AnimationSet(true);
			// The top layout moves up half its height in 400 ms, then a translation starting at
			// 600 ms moves it down half its height over 400 ms, ending at 600 + 400 = 1000 ms. The
			// bottom layout mirrors this.
			TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -0.5f);
			mytranslateanimup0.setDuration(400);
			TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mytranslateanimup1.setDuration(400);
			mytranslateanimup1.setStartOffset(600);
			animup.addAnimation(mytranslateanimup0);
			animup.addAnimation(mytranslateanimup1);
			mTopLayout.startAnimation(animup);
			AnimationSet animdn = new AnimationSet(true);
			TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mytranslateanimdn0.setDuration(400);
			TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -0.5f);
			mytranslateanimdn1.setDuration(400);
			mytranslateanimdn1.setStartOffset(600);
			animdn.addAnimation(mytranslateanimdn0);
			animdn.addAnimation(mytranslateanimdn1);
			mBottomLayout.startAnimation(animdn);

			// 一秒之后动画结束
			mBaseHandler.removeMessages(CBSignInAnimationFinsh);
			// Any pending finish message was removed first, so there is one per attempt; it fires
			// at 1000 ms, when both sets end.
			mBaseHandler.sendEmptyMessageDelayed(CBSignInAnimationFinsh, 1000);
			// 发送签到请求
			startSignRequest();
		}
	}

	// 开始签到 请求
	private void startSignRequest() {
		// 弹出浮动层
		loadProgressDialog("正在签到,请稍候...");
		// 发送签到
		String acount = KcUserConfig.getDataString(mContext,
				"PREFS_ID_OF_KC");
		String pwd = KcUserConfig.getDataString(mContext,
				"PREFS_PASSWORD_OF_KC");
		// The request carries the MD5 of the stored password, and sign is the MD5 of account,
		// hashed password and a constant suffix joined together.
		pwd = KcMd5.md5(pwd);
		String gSign = KcMd5.md5(acount + pwd + "YOUR_SIGN_KEY");
		Bundle bundle = new Bundle();
		bundle.putString("action", "com.kc.logic.sign_in");
		bundle.putString("uid", acount);
		bundle.putString("pwd", pwd);
		bundle.putString("sign", gSign);
		// 注册签到广播
		unregisterKcBroadcast();
		// Any earlier receiver is unregistered first so a retry does not register a second one;
		// registration precedes the service start so the reply is caught.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kc.logic.sign_in");
		kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, filter);
		// 开始签到
		Intent intent = new Intent(this, KcCoreService.class);
		intent.putExtras(bundle);
		this.startService(intent);

	}

	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		// Result 0 or 1 counts as success. The text defaults to 签到成功, is replaced by sign_result
		// when present and gets stat appended on a new line. Any other result, a missing result or
		// a parse exception gives a failure text.
		String signStr = intent.getStringExtra("msg");
		Message message = mBaseHandler.obtainMessage();
		try {
			JSONObject kcSign = new JSONObject(signStr);
			if (kcSign.has("result")) {
				int signResult = kcSign.getInt("result");
				if (signResult == 0 || signResult == 1) {
					mSignResultStr = "签到成功";
					if (kcSign.has("sign_result")) {
						mSignResultStr = kcSign.getString("sign_result");
					}
					if (kcSign.has("stat")) {
						mSignResultStr += ("\n" + kcSign.getString("stat"));
					}
					message.what = CBSignInSuccess;
				} else {
					mSignResultStr = "签到失败，请稍后再试!";
					message.what = CBSignInFailed;
				}
			} else {
				mSignResultStr = "签到失败，请稍后再试!";
				message.what = CBSignInFailed;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mSignResultStr = "请求失败，请稍后再试！！";
			message.what = CBSignInFailed;
		}
		mBaseHandler.sendMessage(message);
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		// Success sets mIsSignFinish but leaves mIsSigning true, so no further attempt can start
		// on this screen.
		if (msg.what == CBSignInSuccess) {
			// 签到成功
			dismissProgressDialog();
			// 播放签到结束音效
			if (soundPoolMap.get(1) != null) {
				sndPool.play(soundPoolMap.get(1), 1, 1, 0, 0, 1.2f);
			}
			mIsSignFinish = true;
			changedViewShow(mSignResultStr);
		} else if (msg.what == CBSignInFailed) {
			// 关闭浮动层,重新可以摇手机
			dismissProgressDialog();
			// A later animation-finish message then only sets its flag, since mIsSignFinish stays
			// false.
			mIsSigning = false;
			mInfoText.setText(mSignResultStr);
			mSensorListener.start();
			
		} else if (msg.what == CBSignInAnimationFinsh) {

			// Whichever of this and the success message arrives second completes the pair; a reply
			// at 300 ms only sets mIsSignFinish, and the 1000 ms message updates the view.
			mIsAnimationFinish = true;
			changedViewShow(mSignResultStr);
		}
	}

	/**
	 * 修改view的显示
	 */
	private void changedViewShow(String msg) {
		// Requires both flags, then hides the shake images, reveals the ad image and shows the
		// result text.
		if (mIsAnimationFinish && mIsSignFinish) {
			// 隐藏摇一摇图片，显示广告图片
			mSignAdView.setVisibility(View.VISIBLE);
			ImageView logoImg = (ImageView) findViewById(R.id.sign_shake_top);
			logoImg.setVisibility(View.GONE);
			logoImg = (ImageView) findViewById(R.id.sign_shake_bottom);
			logoImg.setVisibility(View.GONE);
			mInfoText.setText(msg);
		}
	}

	private void getSignInNews() {
		// A non-empty signin.content in the cached client-info JSON replaces the explanation set
		// in onCreate; parse errors are printed and the earlier text stays.
		String jsonStr = KcUserConfig.getDataString(mContext,
				"dorlatec_client_info");

		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject object = new JSONObject(jsonStr);

				// 是否有签到提示
				if (object.has("signin")) {
					JSONObject jsonObject = object
							.getJSONObject("signin");
					if (jsonObject.has("content")) {
						String content = jsonObject.getString("content");
						if (!TextUtils.isEmpty(content)) {
							mTipsText.setText(content);
						}

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
