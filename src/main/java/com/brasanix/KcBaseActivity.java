/*
 * Base screen that adds a title bar, a toast, a single progress dialog and CustomDialog message
 * and yes/no prompts on top of KcBaseLibActivity. Subclasses call initTitleNavBar after
 * setContentView, then showLeftNavaBtn or showRightTxtBtn. They override HandleLeftNavBtn or
 * HandleRightNavBtn to react to the clicks. At most one progress dialog is kept at a time, and it
 * is dismissed when the activity is destroyed.
 */
package com.brasanix;

import android.app.ProgressDialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bribevio.R;
import com.keepc.base.CustomToast;
import com.keepc.base.KcUserConfig;

/**
 * 带标题栏、提示框和进度框的界面基类
 */
public abstract class KcBaseActivity extends KcBaseLibActivity {
	protected TextView mTitleTextView;
	protected TextView title_right_txt;
	protected CustomToast mToast;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it is still null for any code that runs before this point.
		mToast = new CustomToast(this);
	}

	/**
	 * 绑定当前布局中的标题栏，左右按钮默认隐藏
	 */
	protected void initTitleNavBar() {
		// Must run after setContentView, because the ids are looked up in the current layout.
		// showRightTxtBtn uses title_right_txt without a null check.
		mTitleTextView = (TextView) findViewById(R.id.sys_title_txt);
		title_right_txt = (TextView) findViewById(R.id.title_right_txt);
		findViewById(R.id.title_back).setVisibility(View.GONE);
		title_right_txt.setVisibility(View.GONE);
	}

	/**
	 * 显示左边的返回按钮
	 */
	protected void showLeftNavaBtn() {
		View back = findViewById(R.id.title_back);
		back.setVisibility(View.VISIBLE);
		// The click listener goes on btn_nav_left, not on the title_back view made visible above.
		findViewById(R.id.btn_nav_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through an overridable method, so a subclass can replace the default
				// finish().
				HandleLeftNavBtn();
			}
		});
	}

	protected void HandleLeftNavBtn() {
		finish();
	}

	/**
	 * 显示右边的文字按钮
	 */
	protected void showRightTxtBtn() {
		title_right_txt.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_nav_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HandleRightNavBtn();
			}
		});
	}

	/**
	 * Empty by default, so the right button does nothing until a subclass overrides this.
	 */
	protected void HandleRightNavBtn() {
	}

	protected void loadProgressDialog(String msg) {
		// Closes any earlier spinner first, so calling this twice never leaves an older dialog on
		// screen with no reference to it.
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Nulling the field makes repeat calls do nothing and lets loadProgressDialog see that
			// no spinner is showing.
			mProgressDialog = null;
		}
	}

	protected void showMessageDialog(String title, String msg) {
		// Defaults to cancelable, so the back key closes the dialog.
		showMessageDialog(title, msg, true);
	}

	protected void showMessageDialog(int titleRes, String msg) {
		showMessageDialog(getString(titleRes), msg, true);
	}

	/**
	 * 只有确定按钮的提示框，cancelable为false时返回键不能关闭
	 */
	protected void showMessageDialog(String title, String msg, boolean cancelable) {
		// The positive button has a null listener, so tapping it only dismisses the dialog.
		CustomDialog dialog = new CustomDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(getString(R.string.ok), null).create();
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	protected void showYesNoDialog(String title, String msg, String okTxt, String cancelTxt,
			OnClickListener okListener, OnClickListener cancelListener) {
		new CustomDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(okTxt, okListener).setNegativeButton(cancelTxt, cancelListener)
				.create().show();
	}

	protected void showYesNoDialog(int titleRes, String msg, OnClickListener okListener,
			OnClickListener cancelListener) {
		// Labels the buttons with the app's ok and cancel strings.
		showYesNoDialog(getString(titleRes), msg, getString(R.string.ok), getString(R.string.cancel),
				okListener, cancelListener);
	}

	protected boolean isLogin() {
		return KcUserConfig.checkHasAccount(mContext);
	}

	/**
	 * 未登录时提示去登录
	 */
	protected boolean isLogin(int msgRes) {
		// Unlike isLogin(), this hands the message resource to KcUtil, which uses it for the login
		// prompt.
		return KcUtil.isLogin(msgRes, mContext);
	}

	/**
	 * 输入框使用统一的文字大小
	 */
	protected void setEditTextTextSize(EditText editText) {
		// 16 is in scaled pixels, so the size follows the user's font setting.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy, so the spinner does not outlive the activity's window.
		dismissProgressDialog();
		super.onDestroy();
	}
}
