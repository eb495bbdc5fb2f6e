/*
 * Hosts the recharge list and the music shop as two tabs in an ActivityGroup. Each child activity
 * is started through the local activity manager, and its window's decor view is placed in its own
 * FrameLayout. onTabChanged swaps the header images and calls tabViewChanged, which toggles
 * visibility and starts a child only while its frame is empty, so switching tabs keeps the running
 * child. The recharge tab is shown first.
 */
package com.brasanix.recharge;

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
import com.brasanix.ServiceTools;
import com.keepc.base.KcApplication;
import com.keepc.base.Resource;

public class CBRechargeMain extends ActivityGroup {
	private Context mContext = this;
	private String TAG = "CBRechargeMain";
	
	private FrameLayout mRechargeFramlayout = null;
	private FrameLayout mMusicFramlayout = null;
	private ImageView mRechargeButton;
	private ImageView mMusicButton;
	private ImageView backBtn;
	
	private void createRechargeListView() {
		mRechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabChanged(0);
			}
		});
	}
	
	/**
	 * Only 0 and 1 change the button images, but tabViewChanged shows the music tab for any value
	 * other than 0.
	 */
	public void  onTabChanged(int tabId) {
		switch (tabId) {
		case 0:
			mRechargeButton.setBackgroundResource(R.drawable.recharge_top_left_down);
			mMusicButton.setBackgroundResource(R.drawable.recharge_top_right_normal);
			break;
		case 1:
			mRechargeButton.setBackgroundResource(R.drawable.recharge_top_left_normal);
			mMusicButton.setBackgroundResource(R.drawable.recharge_top_right_down);
			break;
		}
		tabViewChanged(tabId);	
	}
	
	private void tabViewChanged(int tabId) {
		if (tabId == 0) {
			mRechargeFramlayout.setVisibility(View.VISIBLE);
			mMusicFramlayout.setVisibility(View.GONE);
			// The empty-frame check makes each child start only once; removeAllViews therefore
			// runs only on an already empty frame.
			if(mRechargeFramlayout.getChildCount()<=0) {
				mRechargeFramlayout.removeAllViews();
			// "Module3" and "Module4" are the ids under which the local activity manager keeps
			// each child.
			Window window  = getLocalActivityManager().startActivity("Module3", new Intent(this, CBRechargeList.class)
	        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			mRechargeFramlayout.addView(window.getDecorView());
			}
		} else {
			mRechargeFramlayout.setVisibility(View.GONE);
			mMusicFramlayout.setVisibility(View.VISIBLE);
			if(mMusicFramlayout.getChildCount()<=0) {
				mMusicFramlayout.removeAllViews();
				Window window  = getLocalActivityManager().startActivity("Module4", new Intent(this, CBMusicShopActivity.class)
		        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				mMusicFramlayout.addView(window.getDecorView());
				
			}
		}
	}
	
	private void createMusicView() {
		mMusicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabChanged(1);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cb_recharge_main);
		mRechargeFramlayout = (FrameLayout)findViewById(R.id.recharge_list_framlayout);
		mMusicFramlayout = (FrameLayout)findViewById(R.id.music_shop_framlayout);
		mRechargeButton = (ImageView)findViewById(R.id.recharge_list_button);
		mMusicButton = (ImageView)findViewById(R.id.music_shop_button);
		
		backBtn = (ImageView)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	CBRechargeMain.this.finish();
	        }
	  	});
		TextView title = (TextView)findViewById(R.id.recharge_title_txt);
		title.setText("充值");
	
		createRechargeListView();
		createMusicView();
		// Runs after the listeners are set, so the recharge list starts during onCreate; the music
		// shop starts only when its tab is first chosen.
		onTabChanged(0);
		// Registers this host in the application's activity list.
		KcApplication.getInstance().addActivity(this);/* 加入到堆栈列表 */
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records action code 1051 with the time in seconds and calls ServiceTools.loadVipState on
		// every resume.
		Resource.appendJsonAction(1051, System.currentTimeMillis()/1000);
		ServiceTools.loadVipState(mContext);
	}
}
