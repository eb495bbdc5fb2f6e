/*
 * Runs the account "more" screen: a pull-to-refresh list whose rows each hold up to four tappable
 * entries. createData groups the entries into mDataList, CBMoreAdapter draws them, and
 * itemClickListener dispatches on the numeric setting type stored in each entry's view tag.
 * onResume reads the cached balance, package count, phone number and account id from KcUserConfig,
 * and updateViewShow pushes them into the header views. A pull runs GetDataTask, which queries the
 * balance on a worker thread and posts message 101 to mBaseHandler for handleBaseMessage. The two
 * broadcast receivers post message 100 instead, which only reloads the stored values.
 */
package com.brasanix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlatec.download.CBUserFileAdapter;
import com.bribevio.R;
import com.brasanix.CBClientInfoCenter;
import com.brasanix.KcBaseLibListActivity;
import com.brasanix.KcHtmlActivity;
import com.brasanix.commonlyused.KcCommStaticFunction;
import com.brasanix.phone.CBCustomDialog;
import com.brasanix.phone.CBCustomDialogListener;
import com.brasanix.recharge.CBRechargeMain;
import com.brasanix.recommend.KcMakeMoneyActivity;
import com.brasanix.service.CBDialPlateSetting;
import com.brasanix.service.CBSettingActivity;
import com.brasanix.service.CBSignInActivity;
import com.brasanix.service.CBVipActivity;
import com.brasanix.service.KcBakContactActivity;
import com.brasanix.service.KcFavourableActivity;
import com.brasanix.service.KcSearchBalanceActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.keepc.base.CustomLog;
import com.keepc.base.CustomToast;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcHttpClient;
import com.keepc.base.KcMd5;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

/** 更多界面 */
public class CBMoreActivity extends KcBaseLibListActivity {
	
	private String TAG ="CBMoreActivity";
	
	private String mAccount =null; //帐号
	private String mPhoneNum =null; //登陆号码
	/**
	 * Parsed from the stored balance string and shown as "￥" plus the float, so 12.5 displays as
	 * "￥12.5".
	 */
	private float mBalance=0;  //全国通话余额
	/**
	 * Equals the length of the server's package list, kept as a string under its own config key.
	 */
	private int mPackageCount=0; //包年包月数量
	
	private CustomToast mToast=null;
	private PullToRefreshListView mListView=null;  
	private TextView mPhoneText =null;
	private TextView mUidText = null;
	private ImageView mSettingBtn = null;
	private TextView mBalanceText =null;
	/**
	 * mBalanceText and mPackageText are captured by the adapter when it draws row 0, and stay null
	 * until then; updateViewShow checks for null because of this.
	 */
	private TextView mPackageText =null;
	private ImageView mMoreTipsIcon =null;
	private ImageView mMoreVipIcon =null;
	
	/**
	 * Both flags are recomputed on every updateViewShow; if either is true, the header unread icon
	 * is shown.
	 */
	private boolean mNoticeTipsShow=false;  //消息未读
	private boolean mFavTipsShow =false;   //优惠活动未读
	
	
	/**
	 * Outer list is the rows of the screen and each inner list is the entries of one row; the row
	 * layout offers four slots, so an inner list must hold at most four.
	 */
	private ArrayList<ArrayList<MoreItemObj>> mDataList =null;
	private CBMoreAdapter adapter = null;  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// createData runs before createView because the adapter takes mDataList and its size when
		// it is built.
		setContentView(R.layout.cb_more_layout);
		mToast= new CustomToast(this);
		mDataList = new ArrayList<ArrayList<MoreItemObj>>();
		createData();
		createView();
		// Both receivers are registered here and unregistered in onDestroy, so they live exactly
		// as long as the activity.
		IntentFilter fileFilter = new IntentFilter();
		fileFilter.addAction("com.bribevio.updatenoticenum");
		registerReceiver(updateNoticeNum, fileFilter);
		IntentFilter TipsfileFilter = new IntentFilter();
		TipsfileFilter.addAction("com.bribevio.updateMoretipscontent");
		registerReceiver(updateTipsContent, TipsfileFilter);
		KcApplication.getInstance().addActivity(this); 
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateNoticeNum!=null){	unregisterReceiver(updateNoticeNum);  }
		if(updateTipsContent!=null){  unregisterReceiver(updateTipsContent);}
	}



	@Override
	protected void onResume() {
		super.onResume();
		CustomLog.d(TAG, "chenjun_enter_more");
		// Reloads the cached values on every return to the screen, so changes made by other
		// screens show up without a network call.
		createUserData(); //读取存储数据
		updateViewShow();  //刷新显示
	}
	
	
	/** 处理按键事件 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean flag  = false;
		// Back exits the whole application through KcApplication rather than only finishing this
		// screen, and the event is reported as consumed.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //如果是返回键  
			KcApplication.getInstance().exit();
		    flag = true;
			return flag;
		}
		flag  = super.onKeyDown(keyCode, event);
		return flag;
	} 
	
	
	private void createView(){
		mListView =(PullToRefreshListView)findViewById(R.id.more_listview);
		mListView.getLoadingLayoutProxy().setRefreshingLabel("刷新余额中...");  
		mListView.getLoadingLayoutProxy().setPullLabel("下拉刷新余额");
		mListView.getLoadingLayoutProxy().setReleaseLabel("松手开始刷新");
		mListView.getLoadingLayoutProxy().setHeadTextColor(getResources().getColorStateList(R.color.Black));
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A new task is created on each pull because an AsyncTask instance can be executed
				// only once.
				new GetDataTask().execute();
			}
		});
		ListView  actualListView = mListView.getRefreshableView();
		registerForContextMenu(actualListView);
		adapter = new CBMoreAdapter(mContext);
		adapter.setData(mDataList);
		// allCount is fixed here at the number of rows built by createData (five); getView draws
		// nothing for any position at or beyond it.
		adapter.setAllCount(mDataList.size());
		actualListView.setAdapter(adapter);
		mUidText = (TextView)findViewById(R.id.more_id_text);
		mPhoneText = (TextView)findViewById(R.id.more_phone_text);
		mMoreTipsIcon = (ImageView)findViewById(R.id.more_unread_icon);
		mMoreVipIcon =(ImageView)findViewById(R.id.more_vip_icon);
		mSettingBtn=(ImageView)findViewById(R.id.more_setting_btn);
		mSettingBtn.setOnClickListener(settingBtnListener);
	}
	
	
	private void createUserData(){
		// The same key is rewritten by handleBaseMessage after a successful refresh, so this reads
		// the last server value; an empty or missing string counts as 0.
		String basicBalanceStr = KcUserConfig.getDataString(mContext, "total_balance"); //商城余额
		CustomLog.d(TAG, "chenjun_balance_info_"+basicBalanceStr);
		if(TextUtils.isEmpty(basicBalanceStr)){
			mBalance = 0;
		}else{
			mBalance =Float.parseFloat(basicBalanceStr);
		}
		String pCountStr =KcUserConfig.getDataString(mContext, "dorlaTecStoreKey_packageCount");
		if(TextUtils.isEmpty(pCountStr)){
			mPackageCount =0;
		}else{
			mPackageCount =Integer.parseInt(pCountStr);
		}
		mPhoneNum =KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER");  //我的Kc通话号码
		mAccount =KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
	}
	
	/** 创建初始数据 */
	private void createData(){
		// Loads the cached values first so the balance and package entries start with the stored
		// numbers.
		createUserData();
		if(mDataList==null){
			mDataList = new ArrayList<ArrayList<MoreItemObj>>();
		}
		mDataList.clear();
		ArrayList<MoreItemObj> topList = new  ArrayList<MoreItemObj>();
		MoreItemObj balanceItem = new MoreItemObj();
		balanceItem.iconID=R.drawable.more_balance_icon;
		balanceItem.isRead=false;
		// Only the initial text; later balance changes reach the screen through mBalanceText in
		// updateViewShow.
		balanceItem.textName ="￥"+String.valueOf(mBalance);
		balanceItem.settingType = CBSettingType.CBSettingTypeBalace;
		topList.add(balanceItem);
		MoreItemObj packageItem= new MoreItemObj();
		packageItem.iconID =R.drawable.more_package_icon;
		packageItem.isRead =false;
		packageItem.textName=String.valueOf(mPackageCount);
		packageItem.settingType =CBSettingType.CBSettingTypePackage;
		topList.add(packageItem);
		// The cash entry appears only when a title is configured, so row 0 has four entries in
		// that case (notice in the fourth slot) and three otherwise.
		String cashTitle =CBClientInfoCenter.getInfoTitle("cash", mContext);
		if(!TextUtils.isEmpty(cashTitle)){
			MoreItemObj cashItem= new MoreItemObj();
			cashItem.iconID =R.drawable.more_cash_icon;
			cashItem.isRead=false;
			cashItem.textName=cashTitle;
			cashItem.settingType=CBSettingType.CBSettingTypeCash;
			topList.add(cashItem);
		}
		MoreItemObj noticeItem= new MoreItemObj();
		noticeItem.iconID =R.drawable.more_notice_icon;
		// isRead is true when the unread dot should be shown; the adapter makes unReadIcon visible
		// for true.
		noticeItem.isRead=noticeIsUnRead();
		noticeItem.textName="消息";
		noticeItem.settingType=CBSettingType.CBSettingTypeNotice;
		topList.add(noticeItem);
		mDataList.add(topList);
		//第二组
		ArrayList<MoreItemObj> sencodList = new  ArrayList<MoreItemObj>();
		MoreItemObj tiggerItem = new MoreItemObj();
		tiggerItem.iconID = R.drawable.more_charge;
		tiggerItem.isRead = false;
		tiggerItem.textName = "充值";
		tiggerItem.settingType = CBSettingType.CBSettingTypeTigger;
		sencodList.add(tiggerItem);
		
		MoreItemObj favourateItem= new MoreItemObj();
		favourateItem.iconID =R.drawable.more_favourate_icon;
		// Defaults to true, so the dot shows until the flag has been stored as false.
		favourateItem.isRead=CBUserFileAdapter.userSettingSwitchState(mContext, "CBFAVOMsgReadFlag", true);
		favourateItem.textName="优惠活动";
		favourateItem.settingType=CBSettingType.CBSettingTypeFavourate;
		sencodList.add(favourateItem);
		MoreItemObj signItem= new MoreItemObj();
		signItem.iconID =R.drawable.more_sign_icon;
		signItem.isRead =false;
		signItem.textName="赚话费";
		signItem.settingType =CBSettingType.CBSettingTypeSignIn;
		sencodList.add(signItem);
		mDataList.add(sencodList);
		//第三组
		ArrayList<MoreItemObj> thirdList = new  ArrayList<MoreItemObj>();
		MoreItemObj inviteItem= new MoreItemObj();
		inviteItem.iconID =R.drawable.more_invite_icon;
		inviteItem.isRead=false;
		inviteItem.textName="邀请有礼";
		inviteItem.settingType=CBSettingType.CBSettingTypeInvite;
		thirdList.add(inviteItem);
		MoreItemObj backupItem= new MoreItemObj();
		backupItem.iconID =R.drawable.more_backup_icon;
		backupItem.isRead=false;
		backupItem.textName="备份通讯录";
		backupItem.settingType=CBSettingType.CBSettingTypeBackup;
		thirdList.add(backupItem);
		MoreItemObj  websiteItem= new MoreItemObj();
		websiteItem.iconID =R.drawable.more_website_icon;
		websiteItem.isRead=false;
		websiteItem.textName ="官网";
		websiteItem.settingType=CBSettingType.CBSettingTypeWebsite;
		thirdList.add(websiteItem);
		mDataList.add(thirdList);
		//第四组
		ArrayList<MoreItemObj> fourList = new  ArrayList<MoreItemObj>();
		MoreItemObj kefuItem= new MoreItemObj();
		kefuItem.iconID =R.drawable.more_service_icon;
		kefuItem.isRead=false;
		kefuItem.textName="客服";
		kefuItem.settingType=CBSettingType.CBSettingTypeServiceLine;
		fourList.add(kefuItem);
		
		MoreItemObj callLogObj= new MoreItemObj();
		callLogObj.iconID = R.drawable.more_call_log;
		callLogObj.isRead=false;
		callLogObj.settingType=CBSettingType.CBSettingTypeCallLog;
		callLogObj.textName="查询话单";
		fourList.add(callLogObj);
		
		MoreItemObj plateObj= new MoreItemObj();
		plateObj.iconID = R.drawable.more_icon_music;
		plateObj.isRead=false;
		plateObj.settingType=CBSettingType.CBSettingTypePlateMusic;
		plateObj.textName="拨号盘音乐";
		fourList.add(plateObj);

		mDataList.add(fourList);
		//第五组
		ArrayList<MoreItemObj> fiveList = new  ArrayList<MoreItemObj>();
		// Falls back to a fixed label when no configured title exists.
		String vipTitle =CBClientInfoCenter.getInfoTitle("vip_privilege", mContext);
		if(TextUtils.isEmpty(vipTitle)){
			vipTitle="VIP特权";
		}
		MoreItemObj vipObj= new MoreItemObj();
		vipObj.iconID = R.drawable.more_icon_vip;
		vipObj.isRead=false;
		vipObj.settingType=CBSettingType.CBSettingTypeVip;
		vipObj.textName=vipTitle;
		fiveList.add(vipObj);
		mDataList.add(fiveList);
	}
	
	
	/** 刷新显示的数据 */
	private void updateViewShow(){
		mNoticeTipsShow =noticeIsUnRead();
		// Read with the same key and default as in createData, so the header dot and the row dot
		// agree.
		mFavTipsShow= CBUserFileAdapter.userSettingSwitchState(mContext, "CBFAVOMsgReadFlag", true);
		if(mNoticeTipsShow||mFavTipsShow){
			mMoreTipsIcon.setVisibility(View.VISIBLE);
		}else{
			mMoreTipsIcon.setVisibility(View.GONE);
		}
		
		if(mBalanceText!=null){
			mBalanceText.setText("￥"+String.valueOf(mBalance));
		}
		if( mPackageText!=null){
			mPackageText.setText(String.valueOf(mPackageCount));
		}
		// Empty or missing values clear the text instead of leaving an earlier number on screen.
		if(TextUtils.isEmpty(mPhoneNum)){
			mPhoneText.setText("");
		}else{
			mPhoneText.setText(mPhoneNum);
		}
		
		if(TextUtils.isEmpty(mAccount)){
			mUidText.setText("");
		}else{
			mUidText.setText(mAccount);
		}
		// The user counts as VIP whenever any validity string is stored; the value itself is not
		// compared with the current time.
		String vip_validtime = KcUserConfig.getDataString(mContext, "VipValidtime");
		boolean userIsVip = false ;
		if(!TextUtils.isEmpty(vip_validtime ) ){
			userIsVip = true ;
		}
		if(userIsVip){
			mMoreVipIcon.setBackgroundResource(R.drawable.more_user_vip);
		}else{
			mMoreVipIcon.setBackgroundResource(R.drawable.more_user_normal);
		}
		
	}
	
	/** 查询消息是否已读 */
	private boolean noticeIsUnRead(){
		// Returns true when the flag has never been stored, which shows the unread dot by default.
		boolean flag =KcUserConfig.getDataBoolean(mContext, "CBMSGNoticeReadFlag", true);
		return flag;
	}
	
	/** 定义一项目的数据结构 */
	private class MoreItemObj{ 
		private int iconID;
		private String textName;
		private int settingType; 
		private boolean isRead;
	}
	
	
	/**
	 * Holds the six views of one slot; a new holder is built for every entry on every getView call
	 * and is not kept.
	 */
	private class MoreItemView{
		private LinearLayout itemLayout;
		private LinearLayout itemTopLine;
		private LinearLayout itemBottomLine;
		private ImageView iconView;
		private TextView textNameLab;
		private ImageView unReadIcon;
	}
	
	private class CBMoreAdapter extends BaseAdapter{
		private int allCount=0;
		private LayoutInflater mInflater;
		private ArrayList<ArrayList<MoreItemObj>> data=null;

		public CBMoreAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}


		public void setData(ArrayList<ArrayList<MoreItemObj>> data) {
			this.data = data;
		}
		
		@Override
		public int getCount() {
			// Counts rows, not entries; each row view lays out its own list of entries.
			return data == null ? 0 : data.size();
		}

		public void setAllCount(int allCount) {
			this.allCount = allCount;
		}

		public Object getItem(int position) {
			return data == null ? null : data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row, so all views found below belong to this row alone.
			View aView=mInflater.inflate(R.layout.cb_more_item, null);
			if(allCount>0 && position<allCount){
				ArrayList<MoreItemObj> itemList =data.get(position);
				for (int i = 0; i < itemList.size(); i++) {
					MoreItemView itemView = new MoreItemView();
					// The entry index picks the slot: indexes 0 to 2 map to slots 1 to 3, and any
					// higher index to slot 4, which is the only slot made visible explicitly.
					if(i==0){
						itemView.itemLayout = (LinearLayout)aView.findViewById(R.id.more_item1_layout);
						itemView.iconView = (ImageView)aView.findViewById(R.id.item_icon1);
						itemView.textNameLab = (TextView)aView.findViewById(R.id.item_text_lab1);
						itemView.unReadIcon = (ImageView)aView.findViewById(R.id.item_unread_icon1);	
						itemView.itemTopLine = (LinearLayout)aView.findViewById(R.id.item_top_line1);	
						itemView.itemBottomLine = (LinearLayout)aView.findViewById(R.id.item_bottom_line1);	
					}else if(i==1){
						itemView.itemLayout = (LinearLayout)aView.findViewById(R.id.more_item2_layout);
						itemView.iconView = (ImageView)aView.findViewById(R.id.item_icon2);
						itemView.textNameLab = (TextView)aView.findViewById(R.id.item_text_lab2);
						itemView.unReadIcon = (ImageView)aView.findViewById(R.id.item_unread_icon2);	
						itemView.itemTopLine = (LinearLayout)aView.findViewById(R.id.item_top_line2);	
						itemView.itemBottomLine = (LinearLayout)aView.findViewById(R.id.item_bottom_line2);	
				    }else if(i==2){
						itemView.itemLayout = (LinearLayout)aView.findViewById(R.id.more_item3_layout);
						itemView.iconView = (ImageView)aView.findViewById(R.id.item_icon3);
						itemView.textNameLab = (TextView)aView.findViewById(R.id.item_text_lab3);
						itemView.unReadIcon = (ImageView)aView.findViewById(R.id.item_unread_icon3);	
						itemView.itemTopLine = (LinearLayout)aView.findViewById(R.id.item_top_line3);	
						itemView.itemBottomLine = (LinearLayout)aView.findViewById(R.id.item_bottom_line3);	
					}else{
						itemView.itemLayout = (LinearLayout)aView.findViewById(R.id.more_item4_layout);
						itemView.itemLayout.setVisibility(View.VISIBLE);
						itemView.iconView = (ImageView)aView.findViewById(R.id.item_icon4);
						itemView.textNameLab = (TextView)aView.findViewById(R.id.item_text_lab4);
						itemView.unReadIcon = (ImageView)aView.findViewById(R.id.item_unread_icon4);	
						itemView.itemTopLine = (LinearLayout)aView.findViewById(R.id.item_top_line4);	
						itemView.itemBottomLine = (LinearLayout)aView.findViewById(R.id.item_bottom_line4);	
					}
					
					MoreItemObj itemObj = itemList.get(i);
					itemView.iconView.setBackgroundResource(itemObj.iconID);
					itemView.textNameLab.setText(itemObj.textName);
					if(itemObj.isRead){
						itemView.unReadIcon.setVisibility(View.VISIBLE);
					}else{
						itemView.unReadIcon.setVisibility(View.GONE);
					}
					// The setting type is stored as a string tag and parsed back to an int in
					// itemClickListener, which is how a tap finds its action.
					itemView.itemLayout.setTag(String.valueOf(itemObj.settingType));
					itemView.itemLayout.setOnClickListener(itemClickListener);
					// Row 0 is the header: white text on the login colour without separator lines,
					// and its first two labels are kept so the balance and package numbers can be
					// updated in place.
					if(position==0){
						itemView.textNameLab.setTextColor(getResources().getColor(R.color.White));
						
						if(i==0){
							mBalanceText =itemView.textNameLab;
						}else if(i==1){
							mPackageText =itemView.textNameLab;
						}
						itemView.itemLayout.setBackgroundColor(getResources().getColor(R.color.LoginBgColor));
						itemView.itemBottomLine.setVisibility(View.GONE);
						itemView.itemTopLine.setVisibility(View.GONE);
					}else{
						itemView.textNameLab.setTextColor(getResources().getColor(R.color.LoginBgColor));
						itemView.itemLayout.setBackgroundColor(getResources().getColor(R.color.MoreMenuItenBg));
						itemView.itemBottomLine.setVisibility(View.VISIBLE);
						itemView.itemTopLine.setVisibility(View.VISIBLE);
					}
				}
				// Colours the entire row container so that the gaps between header slots match the
				// slot background.
				if(position==0){
					LinearLayout  rowLayout =(LinearLayout)aView.findViewById(R.id.more_item_row);
					rowLayout.setBackgroundColor(getResources().getColor(R.color.LoginBgColor));
				}
			}
			return aView;
		}
	}
	
	
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<ArrayList<MoreItemObj>>> {
		@Override
		protected ArrayList<ArrayList<MoreItemObj>> doInBackground(Void... params) {
			// The network request runs here off the main thread; its result reaches the UI through
			// mBaseHandler, not through the returned list.
			refreshBalance();
			return mDataList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<ArrayList<MoreItemObj>> result) {
			// Stops the pull spinner whether or not the request succeeded.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/** 刷新余额和包年信息 */
	public void refreshBalance(){
		  try { 
		        Hashtable<String , String> paramTab =new Hashtable<String , String>();
		        String kcid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
				String pwd = KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC");
				// The password is sent only as its MD5 digest.
				String md5pwd = KcMd5.md5(pwd);
				// The signature is the MD5 of the account id followed by a fixed key string.
				String sign = KcMd5.md5(kcid + "SIGN_KEY_PLACEHOLDER");
				paramTab.put("kcid", kcid);
				paramTab.put("pwd", md5pwd);
				paramTab.put("sign", sign);
				paramTab.put("pv", KcUserConfig.getDataString(mContext, "DfinePv"));
				paramTab.put("v", KcUserConfig.getDataString(mContext, "DfineV"));
				paramTab.put("brandid",KcUserConfig.getDataString(mContext, "DfineBrandid"));//自定义渠道号
				// The server address prefix comes from stored config; the path and the encoded
				// parameters are appended to it.
				String url = KcUserConfig.getDataString(mContext, "DfineUri_prefix");;
				url=url+"/mobile/search_balance?";
				url=url+KcCoreService.enmurParse (paramTab);
				// 只记录地址，不记录含密码和签名的参数
				CustomLog.i(TAG, "chenjun_url="+url.substring(0, url.indexOf('?')));
				// Starts from the system default proxy and drops it on Wi-Fi, where a null host
				// and port -1 mean a direct connection.
				String gProxyHost =Proxy.getDefaultHost();
				int gProxyPort =Proxy.getDefaultPort();
				KcHttpClient httpTools = new KcHttpClient(url);
				httpTools.setProxyHost(gProxyHost);
				httpTools.setProxyPort(gProxyPort);
				if(KcCoreService.isWifi(mContext)){ //使用wifi
					httpTools.setProxyHost(null);
					httpTools.setProxyPort(-1);
				}
				String jsonStr=httpTools.excute();
				JSONObject getObj=new JSONObject(jsonStr);
				if(getObj!=null){
					CustomLog.i(TAG, "chenjun_balace_"+jsonStr);
					String  returnStr=getObj.getString("result");
					  // Only a result of "0" sends an update; any other code leaves the cached
					  // values as they are.
					  if("0".equals(returnStr)){
						  String bStr =getObj.getString("balance");
						  // A missing balance becomes an empty string, which handleBaseMessage
						  // turns into 0.
						  if(bStr ==null){
							  bStr ="";
						  }
						  CustomLog.i(TAG, "chenjun_get_balance:"+bStr);
						  
						  int count =0;
						  // Only the number of entries in packagelist is used; a missing array
						  // gives 0.
						  JSONArray mJSONArray = getObj.getJSONArray("packagelist");
						  if(mJSONArray!=null){
							  count =mJSONArray.length();
						  }
						  Bundle  bundle = new Bundle();
						  bundle.putString("balance", bStr);
						  bundle.putInt("package", count);
						  Message msg = new Message();
						  // 101 is the update code; handleBaseMessage treats every code other than
						  // 100 as carrying this bundle.
						  msg.what =101;
						  msg.setData(bundle);
						  mBaseHandler.sendMessage(msg);
					  }
				}
		  }catch (Exception e) {
			  CustomLog.i(TAG, "chenjun_blance_err");
			  e.printStackTrace();
		  }
		  
	}

	@Override
		protected void handleBaseMessage(Message msg) {
			super.handleBaseMessage(msg);
			CustomLog.i(TAG, "chenjun_more_refresh");
			// For example, balance "8.6" with package 2 sets mBalance to 8.6 and stores "8.6" and
			// "2", and updateViewShow then shows "￥8.6" and "2". An empty balance is stored as
			// empty and reads back as 0.
			if(msg.what!=100){
				Bundle bundle =msg.getData();
				String bStr =bundle.getString("balance");
				if(TextUtils.isEmpty(bStr)){
					mBalance =0;
				}else{
					mBalance =Float.parseFloat(bStr);
				}
				mPackageCount =bundle.getInt("package");  //包年数量
				//存储商城余额
				KcUserConfig.setData(mContext, "total_balance", bStr);
				//包年数量
				KcUserConfig.setData(mContext,"dorlaTecStoreKey_packageCount", String.valueOf(mPackageCount));
			}else{
				// Code 100 comes from the broadcast receivers and reloads the stored values
				// without any network call.
				createUserData();
			}
		updateViewShow();	
    	}

	
	private View.OnClickListener settingBtnListener =new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent =new Intent(mContext, CBSettingActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Each case either returns early, having shown a toast, started a call or done nothing, or it
	 * fills the intent and breaks to the startActivity call at the end.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String settingTypeStr =v.getTag().toString();
			int settingType = Integer.parseInt(settingTypeStr);
			// Checked once before the switch; only some entries need the network.
			boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
			 Intent intent = new Intent();
			switch (settingType) {
			    case CBSettingType.CBSettingTypeBalace:{ //余额
			    	//只显示，不用点击
			    }return;
			    case CBSettingType.CBSettingTypePackage:{ //包年包月余额
			    	if(!netIsOk){
			    		mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			    		return;
			    	}
			    	intent.setClass(mContext,KcSearchBalanceActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeCash:{ //余额提现
			    	if(!netIsOk){
			    		mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			    		return;
			    	}
			    	// If no cash address is configured, the tap does nothing.
			    	String cashUrl =CBClientInfoCenter.getCashUrl(mContext);
			    	if(!TextUtils.isEmpty(cashUrl)){
			    	    intent.putExtra("flag", "false");
			    	    intent.putExtra("url",cashUrl);
			    	    intent.putExtra("title",CBClientInfoCenter.getInfoTitle("cash",mContext));
			    	    intent.setClass(mContext,KcHtmlActivity.class);
			    	}else{
			    		return;
			    	}
			    }break;
			    case CBSettingType.CBSettingTypeNotice:{ //消息
			    	// Notices and favourable offers open the same activity and are told apart by
			    	// the "type" extra.
			    	intent.putExtra("title","消息");
					intent.putExtra("type", CBSettingType.CBSettingTypeNotice);
					intent.setClass(mContext,KcFavourableActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeFavourate:{ //优惠活动
			    	intent.putExtra("title","优惠活动");
					intent.putExtra("type", CBSettingType.CBSettingTypeFavourate);
					intent.setClass(mContext,KcFavourableActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeSignIn:{//赚话费
			    	 intent.setClass(mContext,CBSignInActivity.class);
			    }break;
			    case  CBSettingType.CBSettingTypeInvite:{ //邀请有礼
			    	intent.setClass(mContext,KcMakeMoneyActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeBackup:{//备份通讯录
			    	intent.setClass(mContext,KcBakContactActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeWebsite:{//官网
			    	if(!netIsOk){
			    		mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			    		return;
			    	}
			    	// Opens a fixed site address in the in-app HTML activity with the same extras
			    	// as the cash page.
			    	String websiteUrl="http://m.dialservice.example";
		    	    intent.putExtra("flag", "false");
		    	    intent.putExtra("url",websiteUrl);
		    	    intent.putExtra("title", "官网");
		    	    intent.setClass(mContext,KcHtmlActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeServiceLine:{//客服
			    	if(!netIsOk){
			    		mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			    		return;
			    	}
			    	// Starts a call instead of an activity, so the case returns and skips
			    	// startActivity.
			    	callServicePhone();
			    }return;
                case CBSettingType.CBSettingTypePlateMusic: { //拨号盘音乐
                    intent.setClass(mContext,CBDialPlateSetting.class);
                }
                break;
			    case CBSettingType.CBSettingTypeCallLog:{//查询话单
			    	if(!KcNetWorkTools.isNetworkAvailable(mContext)){
			    		mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			    		return;
			    	}
			    	// The call-log query runs through KcCommStaticFunction, and the case returns
			    	// without starting an activity here.
			    	KcCommStaticFunction.QueyAllCallLog(mContext);
			    }return;
			    case CBSettingType.CBSettingTypeVip:{//VIP特权
			    	intent.setClass(mContext,CBVipActivity.class);
			    }break;
			    case CBSettingType.CBSettingTypeTigger:{ //充值
			    	intent.setClass(mContext,CBRechargeMain.class);
			    }break;
				default:
					break;
				}
			// Reached only by cases that break, each of which has set a target class on the
			// intent.
			startActivity(intent);
		}
    };
    
    
    /**
     * Both receivers only post message 100, so either broadcast makes handleBaseMessage reload
     * stored values and redraw the header on the main thread.
     */
    BroadcastReceiver updateNoticeNum = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { //更新消息
			mBaseHandler.sendEmptyMessage(100);
		}
	};
	BroadcastReceiver updateTipsContent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { //显示小红点
			mBaseHandler.sendEmptyMessage(100);
		}
	};
	
	/**
	 * Option dialog for a service number: the first option calls through the app's own call
	 * function, and any other option opens the system dialer with the number filled in.
	 */
	private class CallServiceDialog extends CBCustomDialog  implements CBCustomDialogListener{

		public CallServiceDialog(String pNumber,String title, String message,
				ArrayList<String> itemList, Context context) {
			super(pNumber,title, message, itemList, context);
		}

		@Override
		public void clickItemAtIndex(int index) {
			if(index==0){
				if(!TextUtils.isEmpty(this.callNumber)){
					KcCommStaticFunction.callNumber("电话宝客服", this.callNumber, "广东深圳", mContext);
				}
			}else{
				Intent  dial = new Intent("android.intent.action.DIAL",Uri.parse("tel:"+this.callNumber));
				CBMoreActivity.this.startActivity(dial);
			}
		}
	}
	
	private void callServicePhone(){
		// A logged-in user is called through the app's own call function, and only when a number
		// is stored; otherwise the system dialer opens with the stored number.
		String callNumber=KcUserConfig.getDataString(mContext, "service_phone");
		boolean  isLogin=KcUserConfig.checkHasAccount(mContext);
	    if(isLogin){
			 if(!TextUtils.isEmpty(callNumber)){
				KcCommStaticFunction.callNumber("电话宝客服", callNumber, "广东深圳", mContext);
    	     }
		}else{
			Intent  dial = new Intent("android.intent.action.DIAL",Uri.parse("tel:"+callNumber));
			startActivity(dial);
		}
	}
}
