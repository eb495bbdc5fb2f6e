/*
 * Hosts the contact picker as an embedded child activity under a title bar whose back arrow
 * finishes this host. onCreate must find the container before defaultTabSelected adds the child's
 * window view to it.
 */
package com.brasanix.recommend;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevio.R;
import com.keepc.base.KcApplication;
import com.keepc.base.Resource;

public class KcContactsSelectMainActivity extends ActivityGroup {
	private TextView mCurrentTabView;
	public ImageView back_image;
	private FrameLayout container = null;
	public Context mContext = KcContactsSelectMainActivity.this;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resource.appendJsonAction(1122,System.currentTimeMillis()/1000);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.kc_contacts_select_tabhost);
		mCurrentTabView = (TextView) findViewById(R.id.sys_title_txt);
		mCurrentTabView.setText("选择好友");
		back_image=(ImageView) findViewById(R.id.title_back);
		back_image.setVisibility(View.VISIBLE);
		back_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KcContactsSelectMainActivity.this.finish();
			}
		});
		container = (FrameLayout) findViewById(R.id.contacts_select_body);
		defaultTabSelected();
		 KcApplication.getInstance().addActivity(KcContactsSelectMainActivity.this);
	}
	
	/**
	 * Starts KcContactsSelectActivity through the local activity manager under the id "Module1".
	 * CLEAR_TOP means a second start with that id replaces the old child rather than stacking
	 * another.
	 */
	private void defaultTabSelected() {
			container.addView(getLocalActivityManager().startActivity(
					"Module1",
					new Intent(KcContactsSelectMainActivity.this,
							KcContactsSelectActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
	}
	
}
