/*
 * Binds the account to a new phone number in two steps on the shared kc_login layout. The code
 * button asks the server to text a code to the entered number. The bind button then sends the uid,
 * the MD5 of the password, the number, the code and a signature. Both steps check the number the
 * same way: exactly 11 digits, and not the number already bound. mPhone holds the number of the
 * latest request, and onKcSucceed saves it as the bound number after a bind.
 */
package com.brasanix.service;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONObject;

/**
 * 绑定新手机：输入新号码获取短信验证码，再输入验证码和密码完成绑定，布局kc_login
 */
public class KcRebindActivity extends KcAccountBaseActivity {
	private static final String ACTION_BINDCODE = "com.kc.logic.bindcode";
	private static final String ACTION_REBIND = "com.kc.logic.rebind";
	private EditText mPhoneEdit;
	private EditText mCodeEdit;
	private EditText mPwdEdit;
	private Button mCodeButton;
	/** 正在绑定的号码 **/
	private String mPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_login);
		initTitleNavBar();
		mTitleTextView.setText("绑定新手机");
		showLeftNavaBtn();
		init();
		KcApplication.getInstance().addActivity(this);
	}

	private void init() {
		mPhoneEdit = (EditText) showView(R.id.e_acount);
		mPhoneEdit.setHint(R.string.hintbindphone);
		setEditTextTextSize(mPhoneEdit);

		// showView makes the code row visible. The login screen, which uses the same layout, does
		// not.
		showView(R.id.validate_code_layout);
		mCodeEdit = (EditText) findViewById(R.id.validate_code_edit);
		setEditTextTextSize(mCodeEdit);
		mCodeButton = (Button) findViewById(R.id.validate_code_button);
		mCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBindCode();
			}
		});

		mPwdEdit = (EditText) showView(R.id.e_pwd);
		mPwdEdit.setHint(R.string.hintbindpwd);
		setEditTextTextSize(mPwdEdit);

		TextView info = (TextView) showView(R.id.v_showinfo);
		// When no number is stored, only the hint text is shown.
		String phone = KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER");
		if (phone.length() > 0) {
			info.setText("当前绑定手机：" + phone + "\n" + getString(R.string.bind_hint_info));
		} else {
			info.setText(R.string.bind_hint_info);
		}

		Button bindBtn = (Button) showView(R.id.e_login);
		bindBtn.setText("绑定");
		bindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rebind();
			}
		});
	}

	/**
	 * 输入的新号码，不合格时提示并返回null
	 */
	private String inputPhone() {
		// Spaces are removed before the check, so "138 0013 8000" passes. A "+86" prefix or a
		// 10-digit number is refused.
		String phone = mPhoneEdit.getText().toString().replaceAll(" ", "");
		if (!phone.matches("[0-9]{11}")) {
			mToast.show("请输入正确的手机号", Toast.LENGTH_SHORT);
			return null;
		}
		// Entering the number already bound is refused in both steps.
		if (phone.equals(KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER"))) {
			mToast.show("该号码已是当前绑定的手机号", Toast.LENGTH_SHORT);
			return null;
		}
		return phone;
	}

	/**
	 * 请服务器向新号码发送验证码短信
	 */
	private void getBindCode() {
		if (!isLogin(R.string.bind_phone_login_prompt)) {
			return;
		}
		String phone = inputPhone();
		if (phone == null || !checkNetwork()) {
			return;
		}
		// Stored before sending, so the success toast names the number the code was sent to.
		mPhone = phone;
		// Disabled to block repeat requests until onKcSucceed or onKcFailed answers.
		mCodeButton.setEnabled(false);
		loadProgressDialog("正在获取验证码,请稍候...");
		Bundle bundle = accountBundle(ACTION_BINDCODE);
		bundle.putString("phone", phone);
		startKcAction(bundle);
	}

	private void rebind() {
		if (!isLogin(R.string.bind_phone_login_prompt)) {
			return;
		}
		String phone = inputPhone();
		if (phone == null) {
			return;
		}
		// The code is trimmed, but the password is taken as typed.
		String code = mCodeEdit.getText().toString().trim();
		String pwd = mPwdEdit.getText().toString();
		if (code.length() < 1) {
			mToast.show("请输入短信中的验证码", Toast.LENGTH_SHORT);
			return;
		}
		if (pwd.length() < 1) {
			mToast.show(getString(R.string.hintbindpwd), Toast.LENGTH_SHORT);
			return;
		}
		if (!checkNetwork()) {
			return;
		}
		// Set again because the number may have changed since the code was requested. The bind
		// request and the saved number both use this value.
		mPhone = phone;
		loadProgressDialog("正在绑定,请稍候...");
		String uid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
		String md5pwd = KcMd5.md5(pwd);
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_REBIND);
		bundle.putString("uid", uid);
		bundle.putString("pwd", md5pwd);
		bundle.putString("phone", phone);
		bundle.putString("code", code);
		// The sign is the MD5 of uid, hashed password, phone and code joined in that order,
		// followed by a fixed suffix.
		bundle.putString("sign", KcMd5.md5(uid + md5pwd + phone + code + "SIGN_SALT_PLACEHOLDER"));
		startKcAction(bundle);
	}

	@Override
	protected void onKcSucceed(String action, JSONObject json) {
		// The code reply only resets the button and tells the user. Any other success is the bind
		// reply.
		if (ACTION_BINDCODE.equals(action)) {
			mCodeButton.setEnabled(true);
			mCodeButton.setText("重新获取");
			mToast.show("验证码已发送到" + mPhone + "，请注意查收短信", Toast.LENGTH_LONG);
			return;
		}
		// The new number is saved before the dialog appears. Closing the dialog finishes the
		// screen.
		KcUserConfig.setData(mContext, "PREFS_PHONE_NUMBER", mPhone);
		new CustomDialog.Builder(mContext).setTitle("绑定新手机").setMessage("绑定成功，新手机号：" + mPhone)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	@Override
	protected void onKcFailed(String action, String reason) {
		// Re-enables the code button so a new code can be requested, then leaves the rest of the
		// failure handling to the base class.
		if (ACTION_BINDCODE.equals(action)) {
			mCodeButton.setEnabled(true);
		}
		super.onKcFailed(action, reason);
	}
}
