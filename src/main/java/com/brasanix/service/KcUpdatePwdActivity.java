/*
 * Changes the account password on the shared kc_login layout. The old password, the new one and
 * its repeat are checked locally. Then the uid, the MD5 of both passwords and a signature are
 * sent. mNewPwd carries the typed new password to onKcSucceed, which saves it and shows a dialog
 * whose button closes the screen.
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
 * 修改密码，布局kc_login。extra isUpdatePwdTip为true时从"建议修改密码"提示进入，原密码已填好
 */
public class KcUpdatePwdActivity extends KcAccountBaseActivity {
	private static final String ACTION_UPDATEPWD = "com.kc.logic.updatepwd";
	private EditText mOldPwdEdit;
	private EditText mNewPwdEdit;
	private EditText mNewPwd2Edit;
	private String mNewPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_login);
		initTitleNavBar();
		mTitleTextView.setText("修改密码");
		showLeftNavaBtn();
		init();
		KcApplication.getInstance().addActivity(this);
	}

	private void init() {
		mOldPwdEdit = (EditText) showView(R.id.e_pwd);
		mOldPwdEdit.setHint(R.string.hintoldpwd);
		mNewPwdEdit = (EditText) showView(R.id.new_pwd);
		mNewPwd2Edit = (EditText) showView(R.id.new_pwd2);
		setEditTextTextSize(mOldPwdEdit);
		setEditTextTextSize(mNewPwdEdit);
		setEditTextTextSize(mNewPwd2Edit);

		// The account line and the prefilled old password appear only when logged in. Otherwise
		// updatePwd stops at the login prompt.
		if (isLogin()) {
			TextView info = (TextView) showView(R.id.v_showinfo);
			info.setText("电话宝帐号：" + KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC"));
			if (getIntent().getBooleanExtra("isUpdatePwdTip", false)) {
				// 提示框里刚显示过当前密码，直接填入原密码
				mOldPwdEdit.setText(KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC"));
			}
		}

		Button submitBtn = (Button) showView(R.id.e_login);
		submitBtn.setText("确认修改");
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePwd();
			}
		});
	}

	private void updatePwd() {
		if (!isLogin(R.string.update_pwd_login_prompt)) {
			return;
		}
		String oldPwd = mOldPwdEdit.getText().toString();
		String newPwd = mNewPwdEdit.getText().toString();
		String newPwd2 = mNewPwd2Edit.getText().toString();
		if (oldPwd.length() < 1) {
			mToast.show(getString(R.string.hintoldpwd), Toast.LENGTH_SHORT);
			return;
		}
		// Counts characters, and 6 to 16 inclusive pass: "12345" fails and "123456" passes.
		if (newPwd.length() < 6 || newPwd.length() > 16) {
			mToast.show("新密码长度须为6-16位", Toast.LENGTH_SHORT);
			return;
		}
		// This check runs before the same-as-old check, so entries that don't match get the
		// mismatch message first.
		if (!newPwd.equals(newPwd2)) {
			mToast.show("两次输入的新密码不一致", Toast.LENGTH_SHORT);
			return;
		}
		if (newPwd.equals(oldPwd)) {
			mToast.show("新密码不能与原密码相同", Toast.LENGTH_SHORT);
			return;
		}
		if (!checkNetwork()) {
			return;
		}
		// Set only after every check passes. onKcSucceed saves it as the stored password.
		mNewPwd = newPwd;
		loadProgressDialog("正在修改密码,请稍候...");
		String uid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
		String md5Old = KcMd5.md5(oldPwd);
		String md5New = KcMd5.md5(newPwd);
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_UPDATEPWD);
		bundle.putString("uid", uid);
		bundle.putString("oldpwd", md5Old);
		bundle.putString("newpwd", md5New);
		// The sign is the MD5 of uid, old hash and new hash joined in that order, followed by a
		// fixed suffix.
		bundle.putString("sign", KcMd5.md5(uid + md5Old + md5New + "SIGN_SALT_PLACEHOLDER"));
		startKcAction(bundle);
	}

	@Override
	protected void onKcSucceed(String action, JSONObject json) {
		// This screen sends only ACTION_UPDATEPWD, so every success here is that reply.
		KcUserConfig.setData(mContext, "PREFS_PASSWORD_OF_KC", mNewPwd);
		new CustomDialog.Builder(mContext).setTitle("修改密码").setMessage("密码修改成功，请牢记您的新密码！")
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}
}
