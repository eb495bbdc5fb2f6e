/*
 * Logs in with an account and password. It checks that both are filled and the network is up, then
 * sends the account, the MD5 of the password and a signature. On success it stores the returned id
 * and mobile number, the typed password, the subscriber id and the call-time fields that are
 * present. It then broadcasts a registration-success intent, creates the user directory and
 * returns to KC2011. On failure the reason is shown under the form.
 */
package com.brasanix.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.KC2011;
import com.brasanix.sildingscreen.KcWelcomeNewRegisterActivity;
import com.dorlatec.download.CBUserFileAdapter;
import com.keepc.base.KcApplication;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONObject;

/**
 * 登录（未登录时的提示框进入），布局kc_login
 */
public class KcLoginActivity extends KcAccountBaseActivity {
	private static final String ACTION_LOGIN = "com.kc.logic.login";
	private EditText mAccountEdit;
	private EditText mPwdEdit;
	private TextView mShowInfoText;
	/**
	 * Set in login() so that onKcSucceed stores the same password that was sent.
	 */
	private String mPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_login);
		initTitleNavBar();
		mTitleTextView.setText("登录");
		showLeftNavaBtn();
		init();
		KcApplication.getInstance().addActivity(this);
	}

	private void init() {
		mAccountEdit = (EditText) showView(R.id.e_acount);
		mAccountEdit.setHint(R.string.login_show_account);
		setEditTextTextSize(mAccountEdit);
		mPwdEdit = (EditText) showView(R.id.e_pwd);
		mPwdEdit.setHint("请输入密码");
		setEditTextTextSize(mPwdEdit);
		mShowInfoText = (TextView) findViewById(R.id.v_showinfo);

		Button loginBtn = (Button) showView(R.id.e_login);
		loginBtn.setText(R.string.login_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		showView(R.id.login_tips);
		showView(R.id.e_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, KcWelcomeNewRegisterActivity.class));
			}
		});
	}

	private void login() {
		// All spaces are removed, so "138 0013 8000" is sent as "13800138000". The password is
		// taken as typed.
		String account = mAccountEdit.getText().toString().replaceAll(" ", "");
		mPwd = mPwdEdit.getText().toString();
		if (account.length() < 1) {
			mToast.show("请输入帐号", Toast.LENGTH_SHORT);
			return;
		}
		if (mPwd.length() < 1) {
			mToast.show("请输入密码", Toast.LENGTH_SHORT);
			return;
		}
		if (!checkNetwork()) {
			return;
		}
		// Hides the previous failure text before the new attempt.
		mShowInfoText.setVisibility(View.GONE);
		loadProgressDialog("正在登录,请稍候...");
		// 参数与KcWelcomeNewLoginActivity相同
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_LOGIN);
		bundle.putString("account", account);
		bundle.putString("pwd", KcMd5.md5(mPwd));
		// The sign is the MD5 of the account followed by a fixed suffix.
		bundle.putString("sign", KcMd5.md5(account + "SIGN_SALT_PLACEHOLDER"));
		startKcAction(bundle);
	}

	@Override
	protected void onKcSucceed(String action, JSONObject json) {
		// 与KcWelcomeNewLoginActivity保存相同的帐号信息
		KcUserConfig.setData(mContext, "PREFS_ID_OF_KC", json.optString("kcid"));
		KcUserConfig.setData(mContext, "PREFS_PASSWORD_OF_KC", mPwd);
		KcUserConfig.setData(mContext, "PREFS_PHONE_NUMBER", json.optString("mobile"));
		KcUserConfig.setData(mContext, "PREFS_PHONE_IMSI", getIMSI());
		// The call-time fields are written only when present, so values saved earlier stay
		// otherwise.
		if (json.has("calltime")) {
			KcUserConfig.setData(mContext, "call_time", json.optString("calltime"));
		}
		if (json.has("balance_info")) {
			KcUserConfig.setData(mContext, "balance_calltime", json.optString("balance_info"));
		}
		// The broadcast carries sucessRegister=true for any receiver registered for this action.
		Intent registered = new Intent("com.bribevio.succeed_register");
		registered.putExtra("sucessRegister", true);
		sendBroadcast(registered);

		mToast.show("登录成功", Toast.LENGTH_SHORT);
		CBUserFileAdapter.createUserDirectory(mContext);
		Intent intent = new Intent(mContext, KC2011.class);
		// CLEAR_TOP closes any activities above an existing KC2011 in the task, and finish()
		// closes this screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onKcFailed(String action, String reason) {
		// The reason is shown under the form. This override does not call super.
		mShowInfoText.setText(reason);
		mShowInfoText.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns "" when there is no subscriber id or the permission is refused, so the saved value
	 * is never null.
	 */
	private String getIMSI() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}
}
