/*
 * Shows the build's version string and the stored install time, and offers a manual upgrade check
 * through KC2011. Everything is filled once in onCreate, and nothing refreshes while the screen is
 * open.
 */
package com.brasanix.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.KC2011;
import com.brasanix.KcBaseActivity;
import com.keepc.base.KcApplication;
import com.keepc.base.KcUserConfig;

/**
 * 服务信息（拨号盘输入*#*#521125#*#*进入）：版本、安装日期和检查升级
 */
public class KcServiceInfoActivity extends KcBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_services_info);
		initTitleNavBar();
		mTitleTextView.setText("服务信息");
		showLeftNavaBtn();
		((TextView) findViewById(R.id.version_textview)).setText("版本：V " + DfineAction.v + " ("
				+ DfineAction.CB_Local_Version + ")");
		((TextView) findViewById(R.id.install_date_textview)).setText("安装日期："
				+ KcUserConfig.getDataString(mContext, "InstallTime"));
		// Each tap starts a new check with this activity as context.
		findViewById(R.id.check_upgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KC2011.checkUpgradeInfo(true, KcServiceInfoActivity.this);
			}
		});
		KcApplication.getInstance().addActivity(this);
	}
}
