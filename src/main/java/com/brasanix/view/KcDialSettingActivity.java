/*
 * Lets the user choose between callback and direct dialing, kept as one boolean in KcUserConfig.
 * init reads the boolean once to mark the radio icons, and each row's click rewrites it.
 * setDialDirect saves before redrawing, so the icons always match what is stored.
 */
package com.brasanix.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.KcBaseActivity;
import com.keepc.base.KcApplication;
import com.keepc.base.KcUserConfig;

/**
 * 拨打设置：回拨（默认）或直拨，保存在DfineAction.DialDirectCheckBoxState（true为直拨）
 */
public class KcDialSettingActivity extends KcBaseActivity {
	/**
	 * Radio icons for the callback row and the direct row; exactly one of them shows as on.
	 */
	private ImageView mDefaultIcon;
	private ImageView mDirectIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_dial_setting);
		initTitleNavBar();
		mTitleTextView.setText("拨打设置");
		showLeftNavaBtn();
		init();
		KcApplication.getInstance().addActivity(this);
	}

	private void init() {
		mDefaultIcon = (ImageView) findViewById(R.id.select_diasetting_defalut_icon);
		mDirectIcon = (ImageView) findViewById(R.id.select_diasetting_direct_icon);
		((TextView) findViewById(R.id.dial_setting_backCall_tips)).setText(R.string.dial_setting_defaultType_info);
		((TextView) findViewById(R.id.dial_setting_directCall_tips)).setText(R.string.dial_setting_directType_info);
		findViewById(R.id.dial_def_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialDirect(false);
			}
		});
		findViewById(R.id.dial_direct_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialDirect(true);
			}
		});
		// With nothing stored the value reads as false, so a fresh install shows callback
		// selected.
		showSelected(KcUserConfig.getDataBoolean(mContext, DfineAction.DialDirectCheckBoxState, false));
	}

	private void setDialDirect(boolean direct) {
		// The value is saved on every tap, even when that row was already selected.
		KcUserConfig.setData(mContext, DfineAction.DialDirectCheckBoxState, direct);
		showSelected(direct);
	}

	private void showSelected(boolean direct) {
		// Both icons are set together from the same flag, one on and one off.
		mDefaultIcon.setImageResource(direct ? android.R.drawable.radiobutton_off_background
				: android.R.drawable.radiobutton_on_background);
		mDirectIcon.setImageResource(direct ? android.R.drawable.radiobutton_on_background
				: android.R.drawable.radiobutton_off_background);
	}
}
