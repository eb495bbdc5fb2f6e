/*
 * Shows the invite offer screen with its notice text and an invite button. If the launching intent
 * carried a non-empty "recNumber" extra, the button opens the SMS composer to that single number
 * with the invite text plus the user's stored id. Otherwise it opens the contact-picking host so
 * the user can choose recipients.
 */
package com.brasanix.recommend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.CBClientInfoCenter;
import com.brasanix.DfineAction;
import com.brasanix.KcBaseActivity;
import com.keepc.base.KcApplication;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;

public class KcMakeMoneyActivity extends KcBaseActivity {
	
	private TextView SigninNoticeView,FavourateContentView;
	private Button SignInButton;
	private String recNumber="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Resource.appendJsonAction(1121,System.currentTimeMillis()/1000);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.kc_makemoney);
		initTitleNavBar();
		mTitleTextView.setText("分享送50元话费");
		showLeftNavaBtn();
		init();
		// Read after init, but the click listener reads the field only when pressed, so the order
		// is harmless. A missing extra gives null, which the listener handles.
		recNumber = getIntent().getStringExtra("recNumber");
		KcApplication.getInstance().addActivity(KcMakeMoneyActivity.this);
	}
	
	private void init() {
		SigninNoticeView = (TextView) findViewById(R.id.SigninNoticeView);
		String descStr = CBClientInfoCenter.getInfoContent("invite_bottom", mContext);
		// A null notice string shows as blank text rather than failing.
		SigninNoticeView.setText(descStr == null ? "" : descStr);
		FavourateContentView = (TextView)findViewById(R.id.FavourateContentView);
		FavourateContentView.setText("");
		SignInButton = (Button)findViewById(R.id.SignInButton);
		SignInButton.setText("立即邀请");
		SignInButton.setOnClickListener(SignInButtonListener);
	}
	
	private View.OnClickListener SignInButtonListener=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Both null and empty count as having no preset recipient, so either one falls through
			// to the contact picker.
			if(recNumber!= null && !recNumber.equals("")){
				String mRecommendInfo = DfineAction.InviteFriendInfo+"http://m2.app.example/a" +KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC", "");
				//发短信
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", recNumber, null));
				i.putExtra("sms_body", mRecommendInfo);
				startActivity(i);
			}else{
				Intent intent = new Intent();
				intent.setClass(mContext, KcContactsSelectMainActivity.class);
				startActivity(intent);
			}
		}
	};	
}
