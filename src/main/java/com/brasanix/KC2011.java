/*
 * Runs the app's main tabbed screen. onCreate builds four tabs, each backed by its own activity,
 * and registers receivers for login messages, logout, order-list results and upgrade notices. A
 * worker thread posts a request for movie JSON and hands the result to mBaseHandler, which stores
 * it in user config. The core service is asked for system notices, and its reply comes back
 * through handleKcBroadcast. Upgrade prompts and notice dialogs are driven by messages posted to
 * mBaseHandler, and mShowUpgradeTips keeps at most one upgrade prompt pending; onDestroy
 * unregisters the receivers that onCreate registered.
 */
package com.brasanix;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.movie.MovieActivityNew;
import com.brasanix.movie.RequestAds;
import com.brasanix.novel.NovelActivity;
import com.brasanix.sildingscreen.KcWelcomeNewMainActivity;
import com.brasanix.ui.CBMoreActivityNew;
import com.brasanix.ui.KcDialogActivity;
import com.brasanix.view.IKcInputNumberListener;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUpdateAPK;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implements the input-number listener so another screen can hide or show the whole tab bar
 * through OnContactsInputNumber.
 */
public class KC2011 extends KcBaseLibTabActivity implements IKcInputNumberListener {

	private Context mContext = this;
	private LayoutInflater mInflater = null;

	/**
	 * Static so the static changeTab can reach it from other screens; it stays null until onCreate
	 * has run getTabHost.
	 */
	private static TabHost tabHost = null;
	/**
	 * Set to "invalid" in onDestroy; the delayed AUTOREGISTER_TOAST message checks it so no notice
	 * activity is launched after this screen is gone.
	 */
	String mActivityStatu = "valid";
	private TabWidget localTabWidget = null;

	public static Context inputThis;
	private static final String TAG = "KcActivityMain";

	public static final String CALLRECORD = "callrecord";// 最近通话
	public static final String CONTACT = "contact";// 联系人
	public static final String DIAL = "dial";// 拨号盘
	public static final String RECHARGE = "recharge";// 套餐
	public static final String MORE = "more";// 更多

	public static String[] stringName = { "最近通话", "联系人", "拨号键盘", "充值", "我" };

	public static boolean isEnterCallScreen = false;
	public static boolean isShowLastedVersionTips = false;

	/**
	 * Shared by the static checkUpgradeInfo and the instance handler; showing a new one first
	 * dismisses the old, so at most one spinner is referenced at a time.
	 */
	private static ProgressDialog mKC2011ProgressDialog = null;
	String sip_port = "", sip_addr = "";
	/**
	 * The message codes handled in handleBaseMessage; AUTOREGISTER_TOAST carries a notice id and
	 * text in the message data, and MOVIE_RESOURCE carries the movie JSON in obj.
	 */
	private final int MSG_UPDATE = 0;
	private final int MSG_UPDATE_LASTED = 1;
	private final int AUTOREGISTER_TOAST = 2;
	// 影视

	private final int MOVIE_RESOURCE = 2222;
	private String mAccount; // 用户ID
	/**
	 * True while an upgrade or "already latest" message is queued or its dialog is open; the
	 * dialog listeners and MSG_UPDATE_LASTED reset it, and while it is true handleKcBroadcast
	 * skips pay-info and notice handling.
	 */
	private boolean mShowUpgradeTips = false;

	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
	 * toast.
	 */
	private long exitTime; // 记录退出时间

	private Toast mToast;

	private String link;

	ContentResolver mContentResolver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so code that reads inputThis during base-class setup
		// already sees this activity.
		inputThis = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kc_tab_main);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bribevio.sendmsg");
		registerReceiver(msgReceiver, intentFilter);

		IntentFilter intentFilterlogout = new IntentFilter();
		intentFilterlogout.addAction("com.bribevio.logout");
		registerReceiver(logoutReceiver, intentFilterlogout);

		// Passes the launching intent's isNormalFlow flag on in a succeed_register broadcast; when
		// the extra is absent it defaults to true.
		Intent startIntent = getIntent();
		Intent succeedIntent = new Intent();
		succeedIntent.setAction("com.bribevio.succeed_register");
		boolean normalFlow = startIntent.getBooleanExtra("isNormalFlow",
				true);// 是否是忘记密码流程
		succeedIntent.putExtra("isNormalFlow", normalFlow);// 是否是忘记密码流程
		sendBroadcast(succeedIntent);

		tabHost = getTabHost();
		localTabWidget = getTabWidget();

		// Tabs must be added here, before the loop below reads getTabCount, or the loop would see
		// zero children and no background would be set.
		getLayout(R.layout.tab_indicator);

		int count = localTabWidget.getTabCount();
		for (int i = 0; i < count; i++) {
			localTabWidget.getChildAt(i).setBackgroundResource(R.drawable.kc_tab_bg);
		}

		// Tab 0 is the call tab, so the screen always opens on it.
		tabHost.setCurrentTab(0);

		// 获取订单列表成功的广播
		IntentFilter intentFilterGetOrderListfilter = new IntentFilter();
		intentFilterGetOrderListfilter.addAction("com.bribevio.succeed_getorderlist");
		registerReceiver(succeedGetOrderList, intentFilterGetOrderListfilter);

		// 升级处理

		IntentFilter upgradef = new IntentFilter();
		upgradef.addAction("com.bribevio.upgrade");
		registerReceiver(mUpgradeBroad, upgradef);

		// 加载商品信息
		ServiceTools.loadCofigInfo("goods_cfg", "term_conf",
				"com.eliao.action.term_conf_goods_cfg", mContext);
		mContentResolver = getContentResolver();

		getbocast();

		// 处理启动时带入的消息链接
		link = startIntent.getStringExtra("messagelink");
		// A message link passed in by the launcher is opened right away; null or empty links are
		// ignored.
		if (link != null && link.length() > 0) {
			KcUtil.showActivity_nostart(link, mContext);
		}

		KcApplication.getInstance().addActivity(this);

		// Built once and reused by dispatchKeyEvent so repeated back presses do not stack toasts;
		// onStop cancels it.
		mToast = Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT);
		// Prompts at startup if a newer version was already stored in user config before this
		// screen opened.
		showUpgradeTips();

		RequestAds.requestAdInfo("", mContext);
		// mAccount must be read before the thread starts, since getMoviesJsonStr uses it to build
		// the uid parameter.
		mAccount = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
		new Thread(runnable).start();

	}

	/**
	 * Runs off the main thread because Android does not allow network calls there; a null or empty
	 * result, from any failure, posts nothing.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			String movies = getMoviesJsonStr();
			if (!TextUtils.isEmpty(movies)) {
				Message msg = new Message();
				msg.what = MOVIE_RESOURCE;
				msg.obj = movies;
				mBaseHandler.sendMessage(msg);
			}

		}
	};

	/**
	 * Builds the query from the movie_uri resource plus brandid, an MD5 sign of a constant string,
	 * and uid (empty when mAccount is null). All parameters travel in the URL and the POST has no
	 * body. Returns the body text only on HTTP 200, otherwise null.
	 */
	protected String getMoviesJsonStr() {
		String moviesRes = null;
		String getUrl = getResources().getString(R.string.movie_uri);

		getUrl += "?brandid=" + "dhbao";
		getUrl += "&sign=" + KcMd5.md5("SIGN_TOKEN_PLACEHOLDER");
		getUrl += "&uid=" + ((mAccount == null) ? "" : mAccount);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(getUrl);

		try {
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				moviesRes = EntityUtils.toString(response.getEntity(), "utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so each call releases its own client's connections.
			httpClient.getConnectionManager().shutdown();

		}

		return moviesRes;
	}

	/**
	 * Re-checks the stored version each time an upgrade broadcast arrives; showUpgradeTips itself
	 * ignores the call while a prompt is pending.
	 */
	BroadcastReceiver mUpgradeBroad = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent it) {
			CustomLog.d("liubin", "liubin_update2");
			showUpgradeTips();
		}
	};

	/**
	 * When showOrderNum is 1, resets it and clears the saved order fields. It then picks a dialog
	 * by which of the two UID result strings are non-empty: both, only true, or only false. When
	 * both are empty nothing is shown.
	 */
	BroadcastReceiver succeedGetOrderList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CustomLog.i(TAG, "KcUserConfig.showOrderNum=" + KcUserConfig.showOrderNum);
			if (KcUserConfig.showOrderNum == 1) {
				KcUserConfig.showOrderNum = 0;
				// 清空保存的订单信息
				KcUserConfig.setData(mContext, "ORDERID", "");
				KcUserConfig.setData(mContext, "ORDERCARD", "");
				KcUserConfig.setData(mContext, "ORDERPWD", "");
			}
			CustomLog.i(TAG, KcUserConfig.return_UID_false.length() + "+"
					+ KcUserConfig.return_UID_true.length());

			if (KcUserConfig.return_UID_false.length() > 0
					&& KcUserConfig.return_UID_true.length() > 0) {

				if (KcUserConfig.return_UID_true_string.length() != 0
						|| KcUserConfig.return_UID_true.length() != 0) {
					// Both lists are non-empty, so the message joins the success text and the
					// failure text on two lines.
					new CustomDialog.Builder(mContext)
							.setTitle(getResources().getString(R.string.lb_alter))
							.setMessage(
									"尊敬的用户,你刚提交的充值卡号为:"
											+ KcUserConfig.return_UID_true_string + "\n"
											+ KcUserConfig.return_UID_false_string)
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}

									}).create().show();
					// Clearing all six shared result strings keeps the next order-list broadcast
					// from showing the same results again.
					KcUserConfig.return_UID_true_string = "";
					KcUserConfig.return_UID_false_string = "";
					KcUserConfig.return_UID_false = "";
					KcUserConfig.return_UID_true = "";
					KcUserConfig.return_PWD_false = "";
					KcUserConfig.return_PWD_true = "";
				}

			} else if (KcUserConfig.return_UID_false.length() == 0
					&& KcUserConfig.return_UID_true.length() > 0) {

				// Only successes were returned, so only the success text is shown.
				if (KcUserConfig.return_UID_true_string.length() != 0) {
					new CustomDialog.Builder(mContext)
							.setTitle(getResources().getString(R.string.lb_alter))
							.setMessage("尊敬的用户,你刚提交的充值" + KcUserConfig.return_UID_true_string)
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}

									}).create().show();
					KcUserConfig.return_UID_true_string = "";
					KcUserConfig.return_UID_false_string = "";
					KcUserConfig.return_UID_false = "";
					KcUserConfig.return_UID_true = "";
					KcUserConfig.return_PWD_false = "";
					KcUserConfig.return_PWD_true = "";
				}
			} else if (KcUserConfig.return_UID_false.length() > 0
					&& KcUserConfig.return_UID_true.length() == 0) {
				// Only failures were returned, so only the failure text is shown.
				if (KcUserConfig.return_UID_false_string.length() != 0) {
					new CustomDialog.Builder(mContext)
							.setTitle(getResources().getString(R.string.lb_alter))
							.setMessage("尊敬的用户,你刚提交的充值" + KcUserConfig.return_UID_false_string)
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}

									}).create().show();
					KcUserConfig.return_UID_true_string = "";
					KcUserConfig.return_UID_false_string = "";
					KcUserConfig.return_UID_false = "";
					KcUserConfig.return_UID_true = "";
					KcUserConfig.return_PWD_false = "";
					KcUserConfig.return_PWD_true = "";
				}

			}
		}
	};

	/**
	 * Shows the stored login message; its OK listener clears that message so it is not shown
	 * again.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMessageDialog(getResources().getString(R.string.lb_alter), Resource.loginmsg,
					new SuccessRegisterOkBtnListener());
		}
	};

	/**
	 * Clears the stored phone number, id, password and VIP time, opens the welcome screen, then
	 * finishes this activity so back does not return to it.
	 */
	BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KcUserConfig.setData(mContext, "PREFS_PHONE_NUMBER", "");
			KcUserConfig.setData(mContext, "PREFS_ID_OF_KC", "");
			KcUserConfig.setData(mContext, "PREFS_PASSWORD_OF_KC", "");
			KcUserConfig.setData(mContext, "VipValidtime", "");
			Intent intentlogout = new Intent();
			intentlogout.setClass(KC2011.this, KcWelcomeNewMainActivity.class);
			startActivity(intentlogout);

			KC2011.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Marked invalid first so a notice message still queued in the handler sees the screen as
		// gone.
		mActivityStatu = "invalid";

		if (succeedGetOrderList != null)
			unregisterReceiver(succeedGetOrderList);
		if (msgReceiver != null)
			unregisterReceiver(msgReceiver);
		if (logoutReceiver != null)
			unregisterReceiver(logoutReceiver);
		if (mUpgradeBroad != null) {
			unregisterReceiver(mUpgradeBroad);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 切换tab
	public final static void changeTab(int index) {
		// Index follows the order tabs were added in getLayout (0 call, 1 movie, 2 novel, 3 me);
		// callable only after onCreate has set tabHost.
		tabHost.setCurrentTab(index);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The selected image is added before the empty state set because a StateListDrawable uses the
	 * first matching entry and the empty set matches every state. The text colours follow the same
	 * first-match rule: pressed or selected gives blue, otherwise the third entry gives grey.
	 */
	private void setViewImgTitle(View contentView, int normalImageResId, int selectedImageResId,
			CharSequence title) {
		ImageView imageView = (ImageView) contentView.findViewById(R.id.icon);
		StateListDrawable drawable = new StateListDrawable();
		Drawable selectedImg = getResources().getDrawable(selectedImageResId);
		drawable.addState(new int[] { android.R.attr.state_selected }, selectedImg);
		Drawable normalImg = getResources().getDrawable(normalImageResId);
		drawable.addState(new int[] {}, normalImg);
		imageView.setBackgroundDrawable(drawable);

		TextView textView = (TextView) contentView.findViewById(R.id.text);
		textView.setText(title);
		// 设置TabWidget中Tab字体颜色的选择器：
		ColorStateList csl = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_pressed }, // pressed
						new int[] { android.R.attr.state_selected }, // selected
						new int[1] }, // default
				new int[] { 0xFF00AAFF, 0xFF00AAFF, 0xFF727272 });

		textView.setTextColor(csl);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Inflates a fresh indicator view for each of the four tabs, since one view cannot be the
	 * indicator of two tabs. Each tab's content is an Intent, so TabActivity starts that activity
	 * when the tab is first shown.
	 */
	@SuppressWarnings("deprecation")
	public void getLayout(int resid) {
		Intent intent = null;
		View contentView = null;
		mInflater = LayoutInflater.from(mContext);

		contentView = mInflater.inflate(resid, null);
		setViewImgTitle(contentView, R.drawable.call_image_nor, R.drawable.call_image_pre, "通话");

		intent = new Intent(this, CBCallActivity.class);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(CALLRECORD);
		tabSpec.setIndicator(contentView);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);

		contentView = mInflater.inflate(resid, null);
		setViewImgTitle(contentView, R.drawable.movie_image_nor, R.drawable.movie_image_pre, "影视");
		intent = new Intent(this, MovieActivityNew.class);
		tabSpec = tabHost.newTabSpec(CONTACT);
		tabSpec.setIndicator(contentView);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);

		contentView = mInflater.inflate(resid, null);
		setViewImgTitle(contentView, R.drawable.game_image_nor, R.drawable.game_image_pre, "小说");
		intent = new Intent(this, NovelActivity.class);
		tabSpec = tabHost.newTabSpec(RECHARGE);
		tabSpec.setIndicator(contentView);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);

		contentView = mInflater.inflate(resid, null);
		setViewImgTitle(contentView, R.drawable.my_image_nor, R.drawable.my_image_pre, "我");
		intent = new Intent(this, CBMoreActivityNew.class);
		tabSpec = tabHost.newTabSpec(MORE);
		tabSpec.setIndicator(contentView);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);

	}

	@Override
	protected void onStop() {
		// Cancels the exit toast so it does not stay on screen after this activity stops.
		mToast.cancel();
		super.onStop();
	}

	/**
	 * Intentionally empty; only the contacts variant of this callback changes the tab bar.
	 */
	@Override
	public void OnInputNumber(boolean isOnInputNumber) {

	}

	/**
	 * True hides every tab indicator and false shows them again. Any exception from
	 * getChildTabViewAt is caught and printed, so the caller is never interrupted.
	 */
	@Override
	public void OnContactsInputNumber(boolean isOnContactsInputNumber) {
		try {
			CustomLog.d("liubin", "liubin_contacts_input");
			if (isOnContactsInputNumber && localTabWidget != null) {
				localTabWidget.getChildTabViewAt(0).setVisibility(View.GONE);
				localTabWidget.getChildTabViewAt(1).setVisibility(View.GONE);
				localTabWidget.getChildTabViewAt(2).setVisibility(View.GONE);
				localTabWidget.getChildTabViewAt(3).setVisibility(View.GONE);
				localTabWidget.getChildTabViewAt(4).setVisibility(View.GONE);
			} else if (!isOnContactsInputNumber && localTabWidget != null) {
				localTabWidget.getChildTabViewAt(0).setVisibility(View.VISIBLE);
				localTabWidget.getChildTabViewAt(1).setVisibility(View.VISIBLE);
				localTabWidget.getChildTabViewAt(2).setVisibility(View.VISIBLE);
				localTabWidget.getChildTabViewAt(3).setVisibility(View.VISIBLE);
				localTabWidget.getChildTabViewAt(4).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 将查看公告的时间存入配置文件
	public void setMSGRead() {
		// Stored as a millisecond timestamp string so checkMSGRead can parse it back with
		// Long.parseLong.
		KcUserConfig.setData(mContext, "ReadSysMsgID", System.currentTimeMillis() + "");
	}

	// 判断一天内是否查看过公告，查看过则返回true
	public boolean checkMSGRead() {
		// True only when a timestamp is stored and it lies within the last 86,400,000 ms. For
		// example, a stored 1,000,000,000 and a current time of 1,050,000,000 differ by
		// 50,000,000, so the result is true.
		boolean rslt = false;
		String oldtime = KcUserConfig.getDataString(mContext, "ReadSysMsgID", "");
		if (!TextUtils.isEmpty(oldtime)) {
			long time = Long.parseLong(oldtime);
			// 判断是否是一天内查看过的
			if (time >= System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
				rslt = true;
			}
		}
		return rslt;
	}

	// 此方法用于获取更新路径以及公告消息
	public void getbocast() {
		// Packs the request for the core service: the action name, the stored user id, the partner
		// channel, the package name and the URL-encoded recharge card number.
		Bundle bundle = new Bundle();
		bundle.putString("action", "com.kc.logic.sysmsg");
		try {
			Properties p = new Properties();
			p.load(getAssets().open("config.properties"));
			// Uses "kc" when the key is missing; if the asset cannot be read, DfineAction.partner
			// keeps whatever value it already had.
			DfineAction.partner = p.getProperty("partner", "kc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		bundle.putString("kcid", KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC"));// 通话宝id
		bundle.putString("partner", DfineAction.partner);// 渠道号
		bundle.putString("package_name", mContext.getPackageName());// 包名
		bundle.putString("order_list",
				URLEncoder.encode(KcUserConfig.getDataString(mContext, "ORDERCARD")));// 充值卡号
		getUpgradeUrl(bundle);

	}

	/**
	 * Drops any earlier receiver first so repeated calls never register twice, and registers the
	 * new one before starting the service so its reply is not missed.
	 */
	private void getUpgradeUrl(Bundle bundle) {
		unregisterKcBroadcast();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kc.logic.sysmsg");

		kcBroadcastReceiver = new KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, filter);

		Intent i = new Intent(this, KcCoreService.class);
		i.putExtras(bundle);
		startService(i);
	}

	/**
	 * Parses the service's "msg" text into a map through saveClientInfo. Only when no upgrade
	 * prompt is pending, it broadcasts a pay-info update if pay_info is present and queues a
	 * notice when both notice_id and notice_context are present.
	 */
	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		String jStr = intent.getStringExtra("msg");
		CustomLog.i(TAG, "广告内容:" + jStr);// 系统公告信息

		Map<String, String> myMap = CBClientInfoCenter.saveClientInfo(jStr, mContext);

		if (!mShowUpgradeTips) {
			Object payInfoObj = myMap.get("pay_info");
			if (payInfoObj != null) {
				Intent intentpay = new Intent("com.bribevio.payinfoupdate");
				sendBroadcast(intentpay);
			}
			Object msgID = myMap.get("notice_id");
			Object msgContent = myMap.get("notice_context");
			if ((msgID != null) && (msgContent != null)) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("id", msgID.toString());
				b.putString("context", msgContent.toString());
				msg.setData(b);
				msg.what = AUTOREGISTER_TOAST;
				// The 500 ms delay lets other startup dialogs come up first; by then the activity
				// may be gone, which is why the handler checks mActivityStatu.
				mBaseHandler.sendMessageDelayed(msg, 500);
			}
		}

	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {

			// A newer version is known: the spinner is closed and a yes/no dialog shows
			// UpgradeInfo, wired to the three upgrade listeners below.
			case MSG_UPDATE:

				dismissDialProgressDialog();

				showYesNoDialog(R.string.check_upgrade_title, KcUserConfig.UpgradeInfo,
						new UpgradeOkBtnListener(), new UpgradeCancelBtnListener(),
						new UpgradeCancelListener());

				break;

			case MSG_UPDATE_LASTED:
				// Cleared here because the "already latest" dialog may never be shown, and nothing
				// else would reset the flag in that case.
				mShowUpgradeTips = false;
				dismissDialProgressDialog();
				// Only a manual check through checkUpgradeInfo(true, ...) tells the user they are
				// already on the latest version; the startup check stays silent.
				if (isShowLastedVersionTips) {
					showMessageDialog(
							getResources().getString(R.string.check_upgrade_title),
							"您的" + DfineAction.product + "版本已是最新版本，无需升级！",
							new UpgradeLastedOkListener());
				}
				break;
			// 判断一天内是否已经查看过公告，如果未查看则弹出
			case AUTOREGISTER_TOAST:
				// Shows a notice at most once per 24 hours, and marks it read before launching so
				// a second notice in the same window is suppressed.
				if ("valid".equals(mActivityStatu)) {
					String emsg = (String) msg.getData().get("context");
					String id = (String) msg.getData().get("id");
					CustomLog.i(TAG, "系统公告返回的ID=" + id);
					if (null != emsg && this != null) {
						if (!checkMSGRead()) {
							setMSGRead();
							Intent intent = new Intent(mContext, KcDialogActivity.class);
							intent.putExtra("SystemAccount", true);
							intent.putExtra("Str", emsg);
							startActivity(intent);
						}
					}
				}
				break;
			case MOVIE_RESOURCE:
				// Saved under movie_res for the screens that read the movie list from user config.
				String jsonStr = msg.obj.toString();
				KcUserConfig.setData(mContext, "movie_res", jsonStr);
				break;
		}
	}

	/**
	 * Accepting the upgrade clears both flags and starts downloading the APK from UpgradeUrl.
	 */
	private class UpgradeOkBtnListener implements android.content.DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mShowUpgradeTips = false;
			isShowLastedVersionTips = false;
			KcUpdateAPK mUpdateAPK = new KcUpdateAPK(mContext);
			mUpdateAPK.DowndloadThread(KcUserConfig.UpgradeUrl);

		}
	}

	/**
	 * Declining clears both flags; when the upgrade is marked "force" the whole application exits
	 * instead of continuing.
	 */
	private class UpgradeCancelBtnListener implements android.content.DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mShowUpgradeTips = false;
			isShowLastedVersionTips = false;
			if (KcUserConfig.UpgradeMandatory.equals("force")) {
				KcApplication.getInstance().exit();
			}
		}
	}

	/**
	 * Dismissing the dialog with back or outside touch follows the same rule as the cancel button,
	 * so a forced upgrade cannot be skipped that way.
	 */
	private class UpgradeCancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			mShowUpgradeTips = false;
			isShowLastedVersionTips = false;
			if (KcUserConfig.UpgradeMandatory.equals("force")) {
				KcApplication.getInstance().exit();
			}
		}

	}

	private class UpgradeLastedOkListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mShowUpgradeTips = false;
			isShowLastedVersionTips = false;
		}
	}

	/**
	 * 
	 * 检查版本升级
	 * 
	 * @param showIfLatest
	 *            为true时，已是最新版本也给出提示
	 */
	public static void checkUpgradeInfo(boolean showIfLatest, Context context) {
		isShowLastedVersionTips = showIfLatest;
		showDialProgressDialog(context, "正在检查版本，请稍候...");
		KcUtil.loadDefaultConfigInfo(context);
	}

	/**
	 * 显示对话框
	 */
	private static void showDialProgressDialog(Context con, String msg) {

		// Dismissing the old spinner before replacing the reference keeps it from being left on
		// screen with nothing able to close it.
		if (mKC2011ProgressDialog != null)
			mKC2011ProgressDialog.dismiss();

		mKC2011ProgressDialog = new ProgressDialog(con);
		mKC2011ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mKC2011ProgressDialog.setMessage(msg);
		mKC2011ProgressDialog.show();
	}

	/**
	 * 销毁对话框
	 */
	private static void dismissDialProgressDialog() {
		if (mKC2011ProgressDialog != null)
			mKC2011ProgressDialog.dismiss();
	}

	private void showUpgradeTips() {
		// Compares the stored new version with the local one as plain strings. For example,
		// "2.1.0" against "2.0.5" gives a positive result, so an upgrade is offered; an empty or
		// equal value counts as latest. The upgrade path also needs an UpgradeUrl longer than five
		// characters. Without one, nothing is posted and the flag stays false so a later call can
		// try again.
		boolean isLastVersion = false;
		if (!mShowUpgradeTips) {
			String nNewVer = KcUserConfig.getDataString(mContext, "com.bribevio.upgradeNewVersion",
					"");

			if (TextUtils.isEmpty(nNewVer)) {
				isLastVersion = true;
			} else {
				if (nNewVer.compareTo(DfineAction.CB_Local_Version) <= 0) {
					isLastVersion = true;
				} else {
					isLastVersion = false;
				}
			}

			if (!mShowUpgradeTips) {
				if (isLastVersion) {
					mShowUpgradeTips = true;
					mBaseHandler.sendEmptyMessage(MSG_UPDATE_LASTED);
				} else {
					if (KcUserConfig.UpgradeUrl != null && KcUserConfig.UpgradeUrl.length() > 5) {
						mShowUpgradeTips = true;
						mBaseHandler.sendEmptyMessage(MSG_UPDATE);
					}
				}
			}

		}
	}

	/**
	 * 注册成功提示的确认监听
	 */
	private class SuccessRegisterOkBtnListener implements DialogInterface.OnClickListener {
		/**
		 * Marks the success message as shown and empties it, so the login message receiver shows
		 * nothing the next time it fires.
		 */
		public void onClick(DialogInterface dialog, int which) {
			KcUserConfig.successRegisterShow = true;
			Resource.loginmsg = "";
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles only the first down event of a back press. A press at 10,000 ms shows the toast
		// and records that time; a second at 11,500 ms is within 2000 ms and exits the app.
		// Returning false after the toast keeps the event from reaching the default back handling,
		// so the screen stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			if ((System.currentTimeMillis() - exitTime) > 2000) { // System.currentTimeMillis()无论何时调用，肯定大于2000
				mToast.show();
				exitTime = System.currentTimeMillis();
			} else {
				KcApplication.getInstance().exit();
				return true;
			}
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
