/*
 * Shows a settings screen made of one list of nine fixed rows, a logout button and a one-time
 * prompt to change the password. onCreate fills mSettingList through createData, then createView
 * binds SettingAdapater, which reads that list on demand and tags each row with its settingType.
 * When a row is tapped, its tag is parsed back to an int and passed to clickItemAtIndex, which
 * picks the target activity or action for that type. The prompt is gated by the stored
 * "UpdatePwdTip" flag, which is cleared as soon as the dialog is shown.
 */
package com.brasanix.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CBClientInfoCenter;
import com.brasanix.KcBaseActivity;
import com.brasanix.KcHtmlActivity;
import com.brasanix.commonlyused.KcCommStaticFunction;
import com.brasanix.phone.CBCustomDialog;
import com.brasanix.phone.CBCustomDialogListener;
import com.brasanix.ui.CBSettingType;
import com.brasanix.view.KcDialSettingActivity;
import com.brasanix.view.adapter.CBSectionListAdapter;
import com.keepc.base.KcApplication;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;

import java.util.ArrayList;

public class CBSettingActivity extends KcBaseActivity {
	private final String TAG = "CBSettingActivity";
	

	private ListView mListView = null;
	private Button mLogoutBtn = null;
	/**
	 * Row models in display order; the adapter indexes this list by row number, so the order of
	 * the add calls in createData is the order on screen.
	 */
	private ArrayList<SettingModelObj> mSettingList = null;
	private SettingAdapater adapter = null;


	/**
	 * Relies on setContentView having already inflated cb_setting_layout, since both views are
	 * looked up by id in it.
	 */
	private void createView() {
		
		mLogoutBtn = (Button)findViewById(R.id.setting_logout_btn);
		mLogoutBtn.setOnClickListener(logoutListener);

		mListView = (ListView) findViewById(R.id.setting_listview);
		// The adapter keeps no copy of the rows; its row count and contents come from mSettingList
		// whenever the list asks for them.
		adapter = new SettingAdapater(mContext);
		mListView.setAdapter(adapter);
		mListView.setDivider(getResources().getDrawable(
				R.drawable.ic_list_dividing_line));
	}
	/**
	 * Creates the list if missing and clears it first, so calling this again yields the same nine
	 * rows rather than duplicates.
	 */
	private void createData() {
		
		if (mSettingList == null) {
			mSettingList = new ArrayList<SettingModelObj>();
		}
		mSettingList.clear();
		
		/*查询话单*/
		SettingModelObj callLogObj = new SettingModelObj();
		// Each row pairs an icon, a CBSettingType constant that clickItemAtIndex switches on, and
		// the label shown in the row.
		callLogObj.iconID = R.drawable.more_calllog_icon;
		callLogObj.settingType = CBSettingType.CBSettingTypeCallLog;
		callLogObj.textName = "查询话单";
		mSettingList.add(callLogObj);
		
		/*拨打设置*/
		SettingModelObj dialModelObj = new SettingModelObj();
		dialModelObj.iconID = R.drawable.setting_dialmodel_icon;
		dialModelObj.settingType = CBSettingType.CBSettingTypeDialModel;
		dialModelObj.textName = "拨打设置";
		mSettingList.add(dialModelObj);
		
		/*系统默认拨打*/
		SettingModelObj systemModelObj = new SettingModelObj();
		systemModelObj.iconID = R.drawable.setting_systemdial_icon;
		systemModelObj.settingType = CBSettingType.CBSettingTypeSystemModel;
		systemModelObj.textName = "系统默认设置";
		mSettingList.add(systemModelObj);
		
		/*绑定手机*/
		SettingModelObj bindPhoneObj = new SettingModelObj();
		bindPhoneObj.iconID = R.drawable.setting_bind_icon;
		bindPhoneObj.settingType = CBSettingType.CBSettingTypeBindPhone;
		bindPhoneObj.textName = "绑定新手机";
		mSettingList.add(bindPhoneObj);
		
		/*修改密码*/
		SettingModelObj modifyPwdObj = new SettingModelObj();
		modifyPwdObj.iconID = R.drawable.setting_modifypwd_icon;
		modifyPwdObj.settingType = CBSettingType.CBSettingTypeModifyPwd;
		modifyPwdObj.textName = "修改密码";
		mSettingList.add(modifyPwdObj);
		
		/*拨号盘设置*/
		SettingModelObj plateObj = new SettingModelObj();
		plateObj.iconID = R.drawable.setting_music_icon;
		plateObj.settingType = CBSettingType.CBSettingTypePlateMusic;
		plateObj.textName = "拨号盘设置";
		mSettingList.add(plateObj);
		
		/*去电显示*/
		SettingModelObj displayObj = new SettingModelObj();
		displayObj.iconID = R.drawable.setting_systemdial_icon;
		displayObj.settingType = CBSettingType.CBSettingTypeDisplayphone;
		displayObj.textName = "去电显示";
		mSettingList.add(displayObj);
		
		/*官方网站*/
		SettingModelObj websiteObj = new SettingModelObj();
		websiteObj.iconID = R.drawable.official_website;
		websiteObj.settingType = CBSettingType.CBSettingTypeWebsite;
		websiteObj.textName = "官方网站";
		mSettingList.add(websiteObj);
		
		/*关于*/
		SettingModelObj aboutObj = new SettingModelObj();
		aboutObj.iconID = R.drawable.setting_about_icon;
		aboutObj.settingType = CBSettingType.CBSettingTypeAbout;
		aboutObj.textName = "关于电话宝";
		mSettingList.add(aboutObj);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.cb_setting_layout);
		
		initTitleNavBar();
		showLeftNavaBtn();
		mTitleTextView.setText("设置");
		
		mSettingList = new ArrayList<SettingModelObj>();
		
		createData();
		createView();
		
		KcApplication.getInstance().addActivity(this); 
		
		/*prompt to modify password*/
		showModifyDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/*修改密码提示对话框*/
	private void showModifyDialog() {
		// The prompt appears only while the flag is true (its default when never written) and
		// isLogin() reports a logged-in user. The flag is written false right after showing,
		// whichever button is pressed, so it shows at most once until something sets it back to
		// true.
		boolean isShow = KcUserConfig.getDataBoolean(mContext, "UpdatePwdTip", true);
		if(isShow && isLogin()){
			// The message lists the stored account id and password, then the advice line, each on
			// its own line.
			String groupDesc = "电话宝帐号："+KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC")+"\n"
					+"电话宝密码："+KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC")+"\n"
					+"电话宝提示：为了您的账户安全，建议立即修改密码。";
			// Item order fixes the indexes ModifyPwdDialog receives: 0 for 确定 and 1 for 取消.
			ArrayList<String> dialogItems = new ArrayList<String>();
			dialogItems.add("确定");
			dialogItems.add("取消");
			ModifyPwdDialog myDialog = new ModifyPwdDialog("", "修改密码", groupDesc, dialogItems, mContext);
			
			myDialog.showDialog();
			
			KcUserConfig.setData(mContext, "UpdatePwdTip", false);
		}
	}
	/**
	 * Only index 0 leads anywhere; every other index is ignored.
	 */
	private class ModifyPwdDialog extends CBCustomDialog implements CBCustomDialogListener{

		public ModifyPwdDialog(String pNumber, String title, String message,
				ArrayList<String> itemList, Context context) {
			super(pNumber, title, message, itemList, context);
		}

		@Override
		public void clickItemAtIndex(int index) {
			switch (index) {
			case 0:
				Intent intent = new Intent();
				intent.setClass(mContext, KcUpdatePwdActivity.class);
				// The extra marks that the password screen was reached from this prompt; the
				// CBSettingTypeModifyPwd row starts the same activity without it.
				intent.putExtra("isUpdatePwdTip",true);
				CBSettingActivity.this.startActivity(intent);
				break;
			case 1:
			default:
				break;
			}
			
		}
		
	}
	/**
	 * Single-section adapter over mSettingList with no header or footer views, so section 0 holds
	 * every row.
	 */
	private class SettingAdapater extends CBSectionListAdapter {

		public SettingAdapater(Context context) {
			super(context);
		}
		@Override
		public int getSectionCount() {
			return 1;
		}

		@Override
		public int getRowsInSection(int section) {
			return (null == mSettingList) ? 0 : mSettingList.size();
		}

		@Override
		public boolean hasHeadViewInSection(int section) {
			return false;
		}

		@Override
		public boolean hasFoortViewInSection(int section) {
			return false;
		}

		@Override
		public View getHeadViewInSection(int section, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View getFoortViewInSection(int section, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View getViewInRow(int section, int row, View convertView,ViewGroup parent) {
			
			// Each call inflates a fresh row and leaves convertView unused, so every row gets its
			// own listener bound to its own type.
			View aView = mInflater.inflate(R.layout.cb_paytype_item,	null);
			// For a row outside the list, the bare inflated layout is returned with no text, icon
			// or click handler.
			if (mSettingList != null && mSettingList.size() > 0 && row < mSettingList.size()) {
				SettingModelObj aObj = mSettingList.get(row);
				
				TextView titleLab = (TextView) aView.findViewById(R.id.paytype_desc_text);
				ImageView iconView = (ImageView) aView.findViewById(R.id.paytype_icon);
				TextView descLab = (TextView) aView.findViewById(R.id.paytype_name_text);
				LinearLayout itemView = (LinearLayout) aView.findViewById(R.id.paytype_item_layout);
				ImageView itemChooseView = (ImageView) aView.findViewById(R.id.paytype_choose_icon);
				
				titleLab.setText(aObj.textName);
				titleLab.setTextSize(18);
				titleLab.setTextColor(CBSettingActivity.this.getResources().getColor(R.color.Black));
				descLab.setVisibility(View.GONE);
				iconView.setBackgroundResource(aObj.iconID);
				itemChooseView.setBackgroundResource(R.drawable.set_jt);
				
				// The type travels to the click handler as a decimal string tag and is parsed back
				// with Integer.parseInt; a type of 5 becomes tag "5" and arrives as 5.
				itemView.setTag(String.valueOf(aObj.settingType));
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String aTypeStr = v.getTag().toString();
						int aIntType = Integer.parseInt(aTypeStr);
						CBSettingActivity.this.clickItemAtIndex(aIntType);
					}
				});
			}

			return aView;
		}

	}
	/**
	 * finish() only schedules the close, so the logout broadcast on the following lines still
	 * runs.
	 */
	private View.OnClickListener logoutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CBSettingActivity.this.finish();
			
			Intent intent = new Intent();
			intent.setAction("com.bribevio.logout");
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Cases that break fall through to the single startActivity at the end with the Intent they
	 * filled. Cases that return launch nothing: the network checks, the call-log query and the
	 * default for unknown types.
	 */
	private void clickItemAtIndex(int index) {
		
		Intent intent = new Intent();
		switch (index) {
			case CBSettingType.CBSettingTypeWebsite:
			   
				// Without a network a toast is shown and nothing opens; the call-log and
				// outgoing-display cases use the same check.
				if(!KcNetWorkTools.isNetworkAvailable(mContext)){
	  				 mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
	  				 return;
				}
				
				String websiteUrl = "http://m.portal.example"; 
				// KcHtmlActivity receives the page address, the title 官网 and the flag extra as the
				// string "false", not a boolean.
				intent.putExtra("flag", "false");
				intent.putExtra("url", websiteUrl);
				intent.putExtra("title", "官网");
				intent.setClass(mContext, KcHtmlActivity.class);
				
				break;
			case CBSettingType.CBSettingTypeDialModel:
				/*拨打设置*/
				intent.setClass(mContext,KcDialSettingActivity.class);
				break;
			case CBSettingType.CBSettingTypeSystemModel:
				intent.setClass(mContext,KcDefCallActivity.class);
				break;
			case CBSettingType.CBSettingTypeBindPhone:
				/*绑定手机*/
				intent.setClass(mContext,KcRebindActivity.class);
				break;
			case CBSettingType.CBSettingTypeCallLog:
				/*查询话单*/
				if(!KcNetWorkTools.isNetworkAvailable(mContext)){
   				 mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
   				 return;
				}
				// The call-log query is handled by KcCommStaticFunction directly, so this case
				// returns instead of starting an activity.
				KcCommStaticFunction.QueyAllCallLog(mContext);
				
				return;
			case CBSettingType.CBSettingTypeModifyPwd:
				intent.setClass(mContext,KcUpdatePwdActivity.class);
				break;
			
			case CBSettingType.CBSettingTypeDisplayphone:
				/*去电显示*/
				if(!KcNetWorkTools.isNetworkAvailable(mContext)){
	   				 mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
	   				 return;
				}
				intent.setClass(mContext,KcCallDisplayActivity.class);
				break;
			case CBSettingType.CBSettingTypeAbout:
				/*关于*/
				intent.setClass(mContext,KcAboutActivity.class);
				break;
			
			case CBSettingType.CBSettingTypePlateMusic:
				/*拨号盘设置*/
				intent.setClass(mContext,CBDialPlateSetting.class);
				break;
			case CBSettingType.CBSettingTypeVip:
				/*vip特权*/
				String vipPriviTitleStr = CBClientInfoCenter.getInfoTitle("vip_privilege", mContext);
				if (TextUtils.isEmpty(vipPriviTitleStr)) {
					vipPriviTitleStr = "VIP特权";
				}
				intent.putExtra("title",vipPriviTitleStr);
				intent.putExtra("type",CBSettingType.CBSettingTypeVip);
				intent.setClass(mContext, KcFavourableActivity.class); 
				break;
			default:
				// Returning here keeps an Intent with no target class from being started.
				return;
		}
		startActivity(intent);
	}

	
	//设置Model数据类型对象
	private class SettingModelObj {
		/**
		 * The outer class reads these private fields directly, which Java allows inside the
		 * enclosing class.
		 */
		private String textName;  /*item名称*/
		private int iconID;       /*图标ID*/
		private int settingType;  /*设置类型*/
	}
	
}
