/*
 * Serves as the launch screen: it loads client configuration, writes the base settings that
 * ServiceTools and other classes read, and picks up a number to dial from the launching intent.
 * Install date and a one-time desktop shortcut are recorded next, followed by routing. Without an
 * account, the user gets the login screen, or a tip dialog if a call was requested. With an
 * account, KC2011 opens either after a delayed handler message or at once with a call placed.
 */
package com.brasanix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorlatec.download.CBFileUtils;
import com.dorlatec.download.CBUserFileAdapter;
import com.bribevio.R;
import com.brasanix.commonlyused.KcCommStaticFunction;
import com.brasanix.sildingscreen.KcWelcomeNewMainActivity;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcUserConfig;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class SplashActivity extends KcBaseLibActivity {
	private ViewFlipper mFlipper;

	private static final String TAG = "SplashActivity";
	/**
	 * Taken from the launching intent's "messagelink" extra and forwarded to KC2011 when
	 * non-empty.
	 */
	private String link = null;
	/**
	 * When true, logs are printed and the desktop shortcut is never created.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Runs when the delayed message from showKC2011 arrives; the message content is ignored and
	 * KC2011 is started with isNormalFlow false before this activity finishes.
	 */
	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		Intent intent = new Intent();
		intent.setClass(mContext, KC2011.class);
		intent.putExtra("isNormalFlow", false);
		if (link != null && link.length() > 0) {
			intent.putExtra("messagelink", link);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 创建桌面快捷方式
	 */
	public void createDeskShortCut() {
		CustomLog.i("coder", "------createShortCut--------");
		// Sent as a launcher broadcast; the "duplicate" extra set to false asks for no second
		// copy.
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);
		// 快捷方式名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name_local));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.icon);
		// 设置ICON
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 指向CLASS
		Intent launchIntent = new Intent(getApplicationContext(),
				SplashActivity.class);
		// The shortcut relaunches this activity as a main launcher entry.
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		sendBroadcast(shortcutIntent);
	}

	/**
	 * 获取软件版本名
	 * 
	 * @param Context
	 *            context
	 */
	public static String getAppVersionName(Context context) {
		// Returns "" when the package lookup fails or the version name is null or empty.
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				versionName = "";
			}
		} catch (Exception e) {
			CustomLog.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * 获取客户端相关信息
	 */
	private void initClientInfo() {

		// A stored non-empty UriPrefix overrides DfineAction.uri_prefix, which loadVipState uses
		// to build its URL.
		String uri_prefix = KcUserConfig.getDataString(this, "UriPrefix");
		if (uri_prefix != null && !uri_prefix.equals("")) {
			DfineAction.uri_prefix = uri_prefix;
		}

		try {
			Properties properties = new Properties();
			// Reads the asset config.properties; the invite count comes from key "inviete" and
			// defaults to "5". Any failure leaves the earlier DfineAction values.
			InputStream in = getAssets().open("config.properties");
			properties.load(in);
			in.close();
			// 设置邀请计划时要发的条数
			DfineAction.invite = properties.getProperty("inviete", "5");
			// 获取版本
			DfineAction.v = getAppVersionName(mContext);

			DfineAction.CB_Local_Version = "05.01.03";
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 保存到SharedPreferences，以方便其它类或KC2011取用。
		initBaseDfineData();
	}

	/**
	 * 从启动Intent中取出要拨打的号码，没有则返回空串
	 */
	private String dealMeesageAfterStart() {
		// Returns a dial number only when the intent carries data; otherwise it records the
		// message link and returns "".
		Intent intent = getIntent();
		String action = intent.getAction();
		CustomLog.i(TAG, "action:" + action);

		if ((intent == null)) {
			return "";
		} else {
			Uri uri = intent.getData();
			CustomLog.i(TAG, "uri:" + uri);

			if (uri != null) {
				final String strRemove = "%20";
				// Every "%20" is removed and the first four characters are dropped; e.g.
				// "abcd12%2034" becomes "1234".
				String tempStr = uri.toString().replaceAll(strRemove, "");
				CustomLog.i(TAG, "格式化电话号码:" + tempStr);
				tempStr = tempStr.substring(4);
				CustomLog.i(TAG, "格式化电话号码:" + tempStr);
				// A remaining '%' rejects the number, and execution falls through to reading the
				// link instead.
				if (tempStr.indexOf("%") == -1) {
					return tempStr;
				}
			}
		}

		// Reached only when no number was returned, so a call launch never sets link.
		link = intent.getStringExtra("messagelink");
		return "";
	}

	/**
	 * 被启动时执行的一些初始化动作
	 */
	private void somethingAfterStart() {
		// 获取安装信息
		String installTime = KcUserConfig.getDataString(this,
				"InstallTime");
		// The install date (yyyy-MM-dd) is written only once, on the first start with no stored
		// value.
		if (installTime == null || installTime.equals("")) {
			Date curDate = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			installTime = formatter.format(curDate);
			KcUserConfig.setData(this, "InstallTime", installTime);
		}

		// 只有在初次安装时才创建桌面快捷方式
		if (KcUserConfig.getDataBoolean(mContext, "ShortCut", true)
				&& !DEBUG) {
			createDeskShortCut();
			KcUserConfig.setData(mContext, "ShortCut", false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean isStartCall = false;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CustomLog.setPrintlog(DEBUG);
		KcApplication.getInstance().addActivity(this);

		CBFileUtils.createRootDir();

		KcUtil.setImageDownloadConfigs(mContext);

		// Must precede the steps below, because it saves the base settings that later calls and
		// ServiceTools read.
		initClientInfo();

		// Must run before routing so link is set before KC2011 is started.
		String pNumber = dealMeesageAfterStart();
		if (!TextUtils.isEmpty(pNumber)) {
			isStartCall = true;
		}

		somethingAfterStart();

		KcUtil.startLoadSm(mContext);

		// 如果未注册
		if (!KcUserConfig.checkHasAccount(mContext)) {
			if (isStartCall) {
				showLoginTips();
			} else {
				displayLoginView();
			}
		} else {
			if (isStartCall)
				displayMainViewWithCall(pNumber);
			else
				displayMainView();
		}
	}

	/**
	 * 显示登陆界面
	 */
	public void displayLoginView() {
		Intent intent = new Intent();
		intent.setClass(this, KcWelcomeNewMainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 显示启动画面，稍后进入主界面
	 */
	public void displayMainView() {
		setContentView(R.layout.splashregister);
		CBUserFileAdapter.createUserDirectory(mContext);
		TextView splashText = (TextView) findViewById(R.id.splashtext);
		splashText.setVisibility(View.GONE);
		// After 1000 ms, handleBaseMessage opens KC2011.
		showKC2011(1000);

		KcCoreService.searchBalanceMethod(mContext);

	}

	/**
	 * 进入主界面并拨打电话
	 * 
	 * @param callNumber
	 */
	private void displayMainViewWithCall(String callNumber) {
		CBUserFileAdapter.createUserDirectory(mContext);

		KcCoreService.searchBalanceMethod(mContext);

		Intent intent = new Intent();
		intent.setClass(mContext, KC2011.class);
		intent.putExtra("isNormalFlow", false);
		if (link != null && link.length() > 0) {
			intent.putExtra("messagelink", link);
		}
		startActivity(intent);

		// KC2011 is started before dialing, and this activity finishes last.
		KcCommStaticFunction.callNumber("", callNumber, "", mContext);
		finish();
	}

	/**
	 * 初始化基础配置数据
	 */
	private void initBaseDfineData() {
		// Every value is rewritten on each start; ServiceTools reads DfineV, DfinePv,
		// DfineBrandid, DfineKey, DfineNewKey, DfineDefaultResult, DfineAUTOREGMARK and
		// regsendmoney by these same key names through KcUserConfig.
		SharedPreferences settings = mContext.getSharedPreferences(
				"PREFS_KC2011", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("sms_sent",
				"bribevio_sms_sent");
		editor.putString("phone_number_register",
				"bribevio_phone_number_register");
		editor.putString("sms_isreceivedsmsreceiver",
				"bribevio_sms_isreceivedsmsreceiver");
		editor.putString("DfineAUTOREGMARK", DfineAction.AUTO_REG_MARK);
		editor.putString("DfineProjectAUTHORITY",DfineAction.projectAUTHORITY);
		editor.putString("DfineACTION_AUTO_REGISTER_SUCCESS","com.bribevio.succeed_register");

		editor.putString("DfineV", DfineAction.v);
		editor.putString("DfinePv", "android");
		editor.putString("DfineBrandid", "dhbao");
		editor.putString("DfineKey", "YOUR_SIGN_KEY");
		editor.putBoolean("DfineDirectPhone", DfineAction.directphone);
		editor.putString("DfineUri_prefix", DfineAction.uri_prefix);
		// Used by ServiceTools as the reply when a request fails.
		editor.putString("DfineDefaultResult","{\"result\":-99,\"reason\":\"服务器异常,请稍后再试!\"}");
		editor.putString("DfineWAPURI", "http://m.service.example");
		editor.putString("DfineCURRENT_LOGD_CONTACTLISTACTION","com.bribevio.currentloadcontentlistaction");
		editor.putString("DfineREFERSHLISTACTION","com.bribevio.refreshlistaction");
		editor.putString("DfinePhoneNumberUrl", DfineAction.phoneNumberUrl);

		editor.putString("DfineACTION_SHOW_CALLLOG","com.bribevio.show.calllog");
		editor.putString("DfineInvite", DfineAction.invite);
		editor.putString("DfineProduct", DfineAction.product);

		editor.putString("DfineGoMainAction",DfineAction.goMainAction);
		editor.putString("DfineACTION_SENDSUCCESSREGITMSG","com.bribevio.sendmsg");
		editor.putString("DfineACTION_RECHARGE_INFO", "com.bribevio.rechargeinfo");
		editor.putBoolean("DfineIsOpenDetectionServer", DfineAction.isOpenDetectionServer);
		editor.putString("DfineAddrurl", "http://m.service.example/addrok.html");
		editor.putString("DfineSHOWDIALOG", "android.intent.action.bribevio.dialogactivity");
		editor.putString("DfineACTION_SHOW_NOTICE","com.bribevio.shownotice");
		editor.putString("DfineACTION_LOAD_NOTICE","com.bribevio.loadnotice");
		editor.putString("DfineSHOWNOTICEACTIVITY", "android.intent.action.bribevio.noticeactivity");
		editor.putBoolean("DfineIsLoadRrechargePackage",DfineAction.isLoadRrechargePackage);
		editor.putString("DfineACTION_UPDATENOTICENUM","com.bribevio.updatenoticenum");
		editor.putBoolean("Dfine_LoadPush", false);
		editor.putString("regsendmoney","com.bribevio.regsendmoeny");
		editor.putInt("action_icon_drawablevalue",R.drawable.icon);
		editor.putInt("action_news_drawablevalue",R.drawable.kc_news);
		editor.putString("DfineACTION_UPDATEMORETIPSCONTENT","com.bribevio.updateMoretipscontent");
		editor.putString("DfineACTION_UPDATEDIATIPSCONTENT","com.bribevio.updateDiatipscontent");
		editor.putInt("action_rawdial",R.raw.dialling_tone);
		editor.putString("DfineAlipayDownUrl","http://wap.vendor.example/static/plugins/alipaymsp.apk");
		editor.putString("DfineNewKey", "YOUR_NEW_SIGN_KEY");	
		// commit() writes synchronously, so the values exist before onCreate continues.
		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 延时后进入主界面
	 */
	public void showKC2011(int delayMillis) {
		// What 0 is sent, but handleBaseMessage does not inspect it.
		mBaseHandler.sendEmptyMessageDelayed(0, delayMillis);
	}

	public void SetFlipperView(int id) {
		mFlipper.startFlipping();
		mFlipper.setDisplayedChild(id);
		mFlipper.stopFlipping();
	}

	private void showLoginTips() {
		// Confirming opens the login screen; cancelling exits the whole application through
		// KcApplication.
		new CustomDialog.Builder(mContext)
				.setTitle("拨打提示")
				.setMessage("您尚未登录，登陆后才可以拨打电话，现在马上去登录吧！")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								displayLoginView();
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								KcApplication.getInstance().exit();
							}
						}).create().show();
	}
}
