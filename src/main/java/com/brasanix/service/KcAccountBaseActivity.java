/*
 * Shared base for account screens. Subclasses build a request with accountBundle, send it with
 * startKcAction, and receive the reply split into onKcSucceed or onKcFailed. startKcAction keeps
 * every action the screen has sent and re-registers one receiver covering all of them, so replies
 * to earlier requests are still delivered. A reply is judged only by its result field.
 */
package com.brasanix.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.KcBaseActivity;
import com.brasanix.KcBaseLibActivity;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcMd5;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONObject;

import java.util.ArrayList;

/**
 * 帐号类界面（登录、修改密码、绑定手机、通讯录备份）的基类：
 * 通过KcCoreService发出请求，收到结果后分为成功和失败两种处理
 */
public abstract class KcAccountBaseActivity extends KcBaseActivity {
	/** 本界面已发出过的action，接收器同时监听它们 **/
	private final ArrayList<String> mActions = new ArrayList<String>();

	/**
	 * 显示布局中默认隐藏的控件
	 */
	protected View showView(int id) {
		View view = findViewById(id);
		view.setVisibility(View.VISIBLE);
		return view;
	}

	/**
	 * 没有网络时提示并返回false
	 */
	protected boolean checkNetwork() {
		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	/**
	 * 带当前帐号的请求参数：uid、pwd(md5)、sign
	 */
	protected Bundle accountBundle(String action) {
		String uid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
		// The stored password is hashed once, and the hash is used both as pwd and inside the
		// signature.
		String md5pwd = KcMd5.md5(KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC"));
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("uid", uid);
		bundle.putString("pwd", md5pwd);
		// The signature is the MD5 of uid, the hashed password and a fixed suffix, concatenated in
		// that order.
		bundle.putString("sign", KcMd5.md5(uid + md5pwd + "SIGN_SALT_PLACEHOLDER"));
		return bundle;
	}

	/**
	 * 启动KcCoreService执行bundle中的action，结果由onKcSucceed/onKcFailed处理
	 */
	protected void startKcAction(Bundle bundle) {
		String action = bundle.getString("action");
		// Duplicates are skipped so the filter lists each action only once.
		if (!mActions.contains(action)) {
			mActions.add(action);
		}
		// The previous receiver is removed before a new one covering all actions is registered, so
		// a reply is not delivered twice.
		unregisterKcBroadcast();
		IntentFilter filter = new IntentFilter();
		for (String a : mActions) {
			filter.addAction(a);
		}
		kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, filter);

		Intent intent = new Intent(this, KcCoreService.class);
		intent.putExtras(bundle);
		startService(intent);
	}

	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		// Any reply to a registered action closes the progress dialog, whether it succeeded or
		// failed.
		dismissProgressDialog();
		String action = intent.getAction();
		JSONObject json;
		try {
			// A missing or unparsable msg extra is reported as a failure with a generic message.
			json = new JSONObject(intent.getStringExtra("msg"));
		} catch (Exception e) {
			onKcFailed(action, "操作失败，请稍后再试！");
			return;
		}
		if ("0".equals(json.optString("result"))) {
			onKcSucceed(action, json);
		} else {
			// A missing reason falls back to the same generic message.
			onKcFailed(action, json.optString("reason", "操作失败，请稍后再试！"));
		}
	}

	/**
	 * 服务器返回result为0
	 */
	protected abstract void onKcSucceed(String action, JSONObject json);

	/**
	 * 请求失败，默认提示原因
	 */
	protected void onKcFailed(String action, String reason) {
		mToast.show(reason, Toast.LENGTH_SHORT);
	}
}
