/*
 * Shows a movie screen with an ad banner a fifth of the screen tall, two category strips (region
 * and type) built from JSON, and a list of movie cards laid out two to a row. Every network call
 * goes through connectToServer, which runs a POST on a new thread and posts the response body to
 * mBaseHandler under a message code; handleBaseMessage then picks the branch by that code. Tapping
 * a card checks the network, asks the server whether the movie may play, and then launches an
 * installed video player by component name or offers payment or a player download. The fields
 * movieObj, playAdr, packageName and className carry state from one step to the next, so a player
 * launch depends on movieItemClick having found the player first.
 */
package com.brasanix.movie;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.brasanix.KcBaseListActivity;
import com.brasanix.recharge.CBPayTypesActivity;
import com.brasanix.sildingscreen.KcWelcomeNewLoginActivity;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcMd5;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wd.ad.WdAdInfo;
import com.wd.ad.WdAdScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * mContext, mBaseHandler, mTitleTextView and mToast are not declared here, so they are inherited
 * from KcBaseListActivity, along with getListView and handleBaseMessage.
 */
public class MovieActivity extends KcBaseListActivity {

	private static final String TAG = "Movie";

	/**
	 * mScrollView is the ad banner; the first three ads from initAdInfo go to it, and mAdInfos
	 * keeps every ad after the third.
	 */
	private WdAdScrollView mScrollView = null;
	private List<WdAdInfo> mAdInfos = new ArrayList<WdAdInfo>();
	/**
	 * The callback only posts message 1001, so the banner is rebuilt in handleBaseMessage through
	 * the handler rather than inside the preference callback.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("JKey_AdInfoEightKey".equals(key)) {
				mBaseHandler.sendEmptyMessage(1001);
			}
		}
	};
	/**
	 * A one-shot timer started by getMovieNews that hides the news strip after 15 seconds;
	 * onDestroy cancels it.
	 */
	private Timer mNewsTimer;
	private MovieAdapter movieAdapter;
	private ListView mListView;
	private ArrayList<MovieObj> moviesLists = new ArrayList<MovieObj>();
	/**
	 * Each inner list is one adapter row holding one or two movies, so getCount counts rows, not
	 * movies; the field is swapped for a new list and followed by notifyDataSetChanged.
	 */
	private ArrayList<ArrayList<MovieObj>> moviesList = new ArrayList<ArrayList<MovieObj>>();
	/**
	 * The movie last tapped; the dialog buttons read its movie_id later, after the tap handler has
	 * returned.
	 */
	private MovieObj movieObj;
	/**
	 * packageName and className name the player activity that movieItemClick found;
	 * moviePlayPrepare needs both.
	 */
	private String className;
	private String packageName;
	/**
	 * Taken from the last /play response and set to null when that response has no play_adr.
	 */
	private String playAdr;
	/**
	 * Filled in onCreate; initCategoryView and MovieAdapter size their views from
	 * metric.widthPixels.
	 */
	public DisplayMetrics metric;
	private final int COLUMNWIDTHPX = 450;
	private final int FLINGVELOCITYPX = 800;
	private int mColumnWidthDip;
	private int mFlingVelocityDip;
	private ScrollView scrollView;
	private LinearLayout movie_news_view;
	private TextView movie_news_text;
	
	private ArrayList<CategoryObj> categoryTypes = new ArrayList<CategoryObj>();
	private ArrayList<CategoryObj> categoryRegions = new ArrayList<CategoryObj>();
	
	private String brandId;
	private String userId;
	/**
	 * Ids of the selected region and type; while the strips are built they start at the id of the
	 * entry titled "全部", and getCategoryMovies sends 0 as an empty parameter.
	 */
	private int regionID;
	private int typeID;
	/**
	 * mAccount and userId are read from the same preference key; the category search uses mAccount
	 * and the /play requests use userId.
	 */
	private String mAccount;
	private String mCatName;
	
	// 消息常量
	private static final int PERSON_IS_VIP = 1111;
	/**
	 * Values for Message.what, so handleBaseMessage can tell which request a response belongs to;
	 * 1001 is the separate ad-update signal.
	 */
	private static final int CATEGORY_LIST = 2222;
	private static final int CATEGORY_MOVIE = 3333;
	private static final int MOVIE_CAN_PLAY = 5555;
	private static final int CLICK_TO_SERVER = 4444;
	private static final int MESSAGE_CENTER = 6666;
	/**
	 * Both start at 0, the cell CustomAdapter highlights; a tap on the cell already selected
	 * updates the id but sends no new search.
	 */
	private int typeItemPosition;
	private int regionItemPosition;

	private boolean threadStop = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kc_movie_activity);
		initTitleNavBar();
		mTitleTextView.setText("影视");
		mAccount = KcUserConfig.getDataString(mContext,
				"PREFS_ID_OF_KC");
		userId = KcUserConfig.getDataString(mContext,
				"PREFS_ID_OF_KC");
		brandId = KcUserConfig.getDataString(mContext, "DfineBrandid");
		
		//isMobileNetCanPlay
		KcUserConfig.setData(mContext, "moblie_net", false);
		scrollView = (ScrollView) findViewById(R.id.scroll_view_main);
		movie_news_view = (LinearLayout) findViewById(R.id.movie_news_layout);
		movie_news_text = (TextView) findViewById(R.id.movie_news_text);
		mContext.getSharedPreferences("PREFS_KC2011",
				Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(
						mPreferenceChangeListener);
		mScrollView = (WdAdScrollView) findViewById(R.id.ad_scrollview);
		List<WdAdInfo> aList = initAdInfo();
		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		// The banner height is one fifth of the screen; for example a 1920 px tall display gives
		// 384 px.
		int height = metric.heightPixels * 1 / 5;
		LayoutParams params = mScrollView.getLayoutParams();
		params.width = width;
		params.height = height;
		this.mScrollView.setLayoutParams(params);
		LinearLayout ovalLayout = (LinearLayout) findViewById(R.id.ad_ovalLayout);
		ovalLayout.setVisibility(View.GONE);
		mScrollView.initScrollAdView(mContext, aList);
		
		getCateGoryList();
		
		mListView = getListView();
		mListView.setFocusable(false);
		this.movieAdapter = new MovieAdapter();
		mListView.setAdapter(movieAdapter);
		
		getMovieNews();
		getRecommendMoviesResource();
		// Registers this activity with KcApplication, whose exit() the back key calls in
		// onKeyDown.
		KcApplication.getInstance().addActivity(this);
	}
	
	/**
	 * Shows movie_msg.content from the cached client-info JSON in the news strip; on a missing
	 * key, empty content or a parse error, the strip keeps its text from the layout.
	 */
	private void getMovieNews(){
		String jsonStr = KcUserConfig.getDataString(mContext, "dorlatec_client_info");
		if(!TextUtils.isEmpty(jsonStr)){
			 try {
				JSONObject object = new JSONObject(jsonStr);
				if(object.has("movie_msg")){
					JSONObject jsonObject = object.getJSONObject("movie_msg");
					 if(jsonObject.has("content")){
						 String content = jsonObject.getString("content");
						 if(!TextUtils.isEmpty(content)){
							 movie_news_text.setText(content);
						 }
					 }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		 // TimerTask runs off the UI thread, so it only posts MESSAGE_CENTER and handleBaseMessage
		 // does the hiding.
		 mNewsTimer = new Timer();
		 mNewsTimer.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = MESSAGE_CENTER;
					mBaseHandler.sendMessage(message);
				}
			}, 15000L);
	}
	
	/**
	 * Offline, the strips come from category_json, which the CATEGORY_LIST branch caches; if
	 * nothing is cached, no strip is built. Online, the strips are built only once the server
	 * reply reaches handleBaseMessage.
	 */
	private void getCateGoryList(){
		boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
		if (!netIsOk) {
			String jsonStr = KcUserConfig.getDataString(mContext,"category_json");
			if(!TextUtils.isEmpty(jsonStr)){
				categoryTypes = MovieCategoryResolve.resolveCategoryType(jsonStr);
				categoryRegions = MovieCategoryResolve.resolveCategoryRegion(jsonStr);
				initScrollCategoryOne();
				initScrollCategoryTwo();
			}
		}else{
			String url = KcUserConfig.getDataString(mContext,
					"DfineUri_prefix");
			url += "/movie_category";
			// The brand parameter and the signature both use the fixed literal "dhbao", not the
			// brandId field.
			url += "?brandid=" + "dhbao";
			url += "&sign="
					+ KcMd5.md5("dhbao" + "SIGN_KEY_PLACEHOLDER");
			connectToServer(url, CATEGORY_LIST);
		}
	}
	
	
	/**
	 * Each region is wrapped in a one-key map so that SimpleAdapter binds the Category to the
	 * category_title TextView through its string form.
	 */
	private void initScrollCategoryOne(){
		// region
		List<HashMap<String, Category>> categories = new ArrayList<HashMap<String, Category>>();
		for (int i = 0; i < categoryRegions.size(); i++) {
			int cid = categoryRegions.get(i).cateGory_id;
			String title = categoryRegions.get(i).cateGory_title;
			// If several titles match, the last one wins; if none match, regionID keeps its
			// earlier value.
			if(title.equals("全部")){
				this.regionID = cid;
			}
			Category type = new Category(cid, title);
			HashMap<String, Category> hashMap = new HashMap<String, Category>();
			hashMap.put("category_title", type);
			categories.add(hashMap);
		}
		
		LinearLayout categoryList = (LinearLayout) findViewById(R.id.category_layout_one);
		// The tag is the only thing the shared click listener uses to tell the region strip from
		// the type strip.
		categoryList.setTag("region");
		initCategoryView(categories, categoryList);
	}
	
	private void initScrollCategoryTwo(){
		// type
		List<HashMap<String, Category>> categories = new ArrayList<HashMap<String, Category>>();
		for (int i = 0; i < categoryTypes.size(); i++) {
			int cid = categoryTypes.get(i).cateGory_id;
			String title = categoryTypes.get(i).cateGory_title;
			// The same "全部" rule as the region strip, applied to typeID.
			if(title.equals("全部")){
				this.typeID = cid;
			}
			Category type = new Category(cid, title);
			HashMap<String, Category> hashMap = new HashMap<String, Category>();
			hashMap.put("category_title", type);
			categories.add(hashMap);
		}
		LinearLayout categoryList = (LinearLayout) findViewById(R.id.category_layout_two);
		categoryList.setTag("type");
		initCategoryView(categories, categoryList);
	}
	
	/**
	 * Builds one grid for a strip and puts it into categoryList; the click listener closes over
	 * categories so it can map a tapped position back to a Category id.
	 */
	private void initCategoryView(final List<HashMap<String, Category>> categories,LinearLayout categoryList){
		CustomAdapter categoryAdapter = new CustomAdapter(this, categories,
				R.layout.category_title, new String[] { "category_title" },
				new int[] { R.id.category_title });

		GridView category = new GridView(this);
		// Column width is one seventh of the screen less 2 px; for example a 1080 px screen gives
		// 152 px columns, and 10 categories give a 1520 px grid.
		int mColumnWidth = (metric.widthPixels/7) - 2;
		category.setColumnWidth(mColumnWidth);
		category.setNumColumns(GridView.AUTO_FIT);
		category.setGravity(Gravity.CENTER);

		// A transparent selector leaves the background set in the click handler as the only
		// highlight.
		category.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Setting the grid width to columns times count lets AUTO_FIT fit every cell on one row,
		// however many there are.
		int width = mColumnWidth * categories.size();
		LayoutParams params = new LayoutParams(width,
				LayoutParams.WRAP_CONTENT);
		category.setLayoutParams(params);
		category.setAdapter(categoryAdapter);
		categoryList.addView(category);
		category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Clears every cell and then highlights the tapped one; getChildAt(position)
				// relies on every cell being a child, which the one-row width gives.
				for (int i = 0; i < parent.getChildCount(); i++) {
					TextView categoryTitle = (TextView) parent.getChildAt(i);
					categoryTitle.setBackgroundDrawable(null);
					categoryTitle.setTextColor(0xff151515);
				}

				TextView categoryTitle = (TextView) parent.getChildAt(position);
				categoryTitle.setBackgroundResource(R.drawable.font_bg);
				categoryTitle.setTextColor(Color.WHITE);
				// change cat
				ViewGroup viewGroup = (ViewGroup) parent.getParent();
				if(viewGroup.getTag().toString().equals("type")){
					typeID = categories.get(position).get("category_title").getCid();
					if(typeItemPosition != position){
						// Each strip keeps the other's current id, so a search always sends both
						// the region and the type selection.
						threadStop = true;
						getCategoryMovies(typeID, regionID);
						typeItemPosition = position;
					}
				}else if(viewGroup.getTag().toString().equals("region")){
					regionID = categories.get(position).get("category_title").getCid();
					if(regionItemPosition != position){
						threadStop = true;
						getCategoryMovies(typeID, regionID);
						regionItemPosition = position;
					}
				}
				
				mCatName = categories.get(position).get("category_title").getTitle();
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		// The banner timer starts here and stops in onPause, so it does not run while the screen
		// is hidden.
		if (mScrollView != null) {
			mScrollView.startTimer();
		}
		super.onResume();
	}
	
	/**
	 * Fills the list from the cached movie_res JSON, paired into rows by ResolveTwoMovies, with no
	 * request; onCreate uses it, and so does getCategoryMovies when both ids are 999.
	 */
	private void getRecommendMoviesResource(){
		String jsonstr = KcUserConfig.getDataString(mContext, "movie_res");
		moviesList.clear();
		moviesList = MoviesResolve.ResolveTwoMovies(jsonstr);
		movieAdapter.notifyDataSetChanged();
		// Scrolls the outer ScrollView to the top so the new list is seen from its first row.
		scrollView.scrollTo(0, 0);
	}

	@Override
	protected void onPause() {
		if (mScrollView != null) {
			mScrollView.stopTimer();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the news timer and unregisters the preference listener, so neither posts to this
		// activity after it is destroyed; the banner is then released.
		mNewsTimer.cancel();
		mContext.getSharedPreferences("PREFS_KC2011", Context.MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
		if (this.mScrollView != null) {
			this.mScrollView.release();
		}
		super.onDestroy();	
	}

	/**
	 * Parses the JSON array under JKey_AdInfoEightKey; the first three entries go into the
	 * returned list and the rest into mAdInfos. For example, 5 entries give 3 banner ads and 2 in
	 * mAdInfos.
	 */
	private List<WdAdInfo> initAdInfo() {
		// Cleared on every call, so a preference update replaces the extra ads rather than adding
		// to them.
		mAdInfos.clear();
		List<WdAdInfo> aList = new ArrayList<WdAdInfo>();
		JSONArray jsonArray = null;
		JSONObject jsonObj = null;
		WdAdInfo aInfo = null;
		// Any parse error jumps to the catch and stops the loop, so the method returns whatever it
		// gathered before the bad entry.
		try {
			String adKey = "JKey_AdInfoEightKey";
			String jsonStr = KcUserConfig.getDataString(mContext, adKey);
			if (!TextUtils.isEmpty(jsonStr)) {
				jsonArray = new JSONArray(jsonStr);
				// j counts only non-null objects, so a skipped entry does not use up one of the
				// three banner slots.
				int j = 0;
				for (int i = 0, len = jsonArray.length(); i < len; i++) {
					jsonObj = jsonArray.getJSONObject(i);
					if (jsonObj != null) {
						aInfo = new WdAdInfo();
						aInfo.imageUrl = jsonObj.getString("img_url");
						aInfo.targetUrl = jsonObj.getString("target_url");
						if(j < 3){
							aList.add(aInfo);	
						}else {
							this.mAdInfos.add(aInfo);
						}
						j++;
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return aList;
	}

	private void updateAdInfo() {
		CustomLog.d(TAG, "update ad center");
		// Runs on the handler after JKey_AdInfoEightKey changes and rebuilds the banner from the
		// fresh preference value.
		mScrollView.updateScrollAdView(initAdInfo());		
	}
	
	@Override
	protected void handleBaseMessage(Message msg) {		
		super.handleBaseMessage(msg);
		// Each message has exactly one what code, so the early returns below only end the branch
		// matching this message.
		if (msg.what == 1001) {
			updateAdInfo();
		}
		
		if(msg.what == MESSAGE_CENTER){
			this.movie_news_view.setVisibility(View.GONE);
		}
		
				// Caches the reply for offline starts, then rebuilds both strips; each build adds
				// another GridView to its strip layout.
				if (msg.what == CATEGORY_LIST) {
					String jsonStr = (String) msg.obj;
					if (TextUtils.isEmpty(jsonStr)) {
						return;
					}

					// 全局保存 category obj
					KcUserConfig.setData(mContext, "category_json", jsonStr);
					categoryTypes = MovieCategoryResolve.resolveCategoryType(jsonStr);
					categoryRegions = MovieCategoryResolve.resolveCategoryRegion(jsonStr);
					initScrollCategoryOne();
					initScrollCategoryTwo();
				}
				// A category search reply replaces the list in the same way
				// getRecommendMoviesResource does.
				if (msg.what == CATEGORY_MOVIE) {
					String jsonStr = (String) msg.obj;
					if (TextUtils.isEmpty(jsonStr)) {
						return;
					}

					moviesList.clear();
					moviesList = MoviesResolve.ResolveTwoMovies(jsonStr);
					movieAdapter.notifyDataSetChanged();			
					scrollView.scrollTo(0, 0);
				}
				
				// Reply to the ref=play check: result 0 means the movie may play and 2 means it
				// must be paid for; a missing result stays -1 and, like any other value, does
				// nothing.
				if (msg.what == MOVIE_CAN_PLAY) {
					String jsonStr = (String) msg.obj;
					String des = null;		
					int result = -1;
					if (TextUtils.isEmpty(jsonStr)) {
						return;
					}
					
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						if(jsonObject.has("des")){
							des = jsonObject.getString("des");
						}
						
						if(jsonObject.has("result")){
							result = jsonObject.getInt("result");
						}
						
						Log.i("devlog", "position="+result);
						// playAdr is overwritten by every reply, so the player always gets the
						// address from the latest one.
						playAdr = jsonObject.has("play_adr") ? jsonObject.getString("play_adr") : null;
						
						if(result == 0){
							movieItemClick(true,des);
						}else if(result == 2){
							movieItemClick(false,des);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
				// Reply to the ref=pay request: with 0 the player starts and any des is shown;
				// with 1 only des is shown.
				if(msg.what == CLICK_TO_SERVER){
					String jsonStr = (String) msg.obj;
					String des = null;
					if(!TextUtils.isEmpty(jsonStr)){
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							if(jsonObject.has("des")){
								des = jsonObject.getString("des");
							}
							
							if(jsonObject.has("result")){
								int result = jsonObject.getInt("result");
								playAdr = jsonObject.has("play_adr") ? jsonObject.getString("play_adr") : null;
								if(result == 0){
									moviePlayPrepare();
									if(!TextUtils.isEmpty(des)){
										Toast.makeText(mContext, des, 2000).show();
									}
								}else if(result == 1){
									Toast.makeText(mContext, des, 2000).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}				
	}
	
	
	/**
	 * 999 for both ids selects the cached recommended list with no request. An id of 0 is sent
	 * empty: typeId 5 with regionID 0 gives "&region_id=&type_id=5".
	 */
	public void getCategoryMovies(int typeId,int regionID){
		if(typeId == 999 && regionID == 999){
			getRecommendMoviesResource();
		}else{
			String url = KcUserConfig.getDataString(mContext,
					"DfineUri_prefix");
			url += "/movie_search";
			url += "?brandid=" + "dhbao";
			url += "&uid=" + (mAccount == null ? "" : mAccount);
			url += "&region_id=" + (regionID == 0 ? "" : regionID);
			url += "&type_id=" + (typeId == 0 ? "" : typeId);			
			url += "&sign="
					+ KcMd5.md5("dhbao" + mAccount
					+ "SIGN_KEY_PLACEHOLDER");
			connectToServer(url, CATEGORY_MOVIE);
		}
		
	}
	
	
	
	/**
	 * Looks among the video-capable activities for one whose label exactly matches the literal,
	 * and saves its package and class. It then either launches the player or, when playback needs
	 * payment, offers VIP and pay-per-view buttons.
	 */
	protected void movieItemClick(boolean canPlay,String message) {
		Intent intent = new Intent();
		String downloadUrl = getVideoAppDownloadUrl();
		
		List<ResolveInfo> list = getVideoApps(mContext);
		if (list.size() > 0) {
			for(int i=0;i<list.size();i++){
				String label = list.get(i).loadLabel(getPackageManager()).toString();
				if(label.equals("MX Player")){
					packageName = list.get(i).activityInfo.packageName;
					className  = list.get(i).activityInfo.name;
					if(canPlay){
						moviePlayPrepare();
					}else{
						showTipsDialog("提示", message, "开通会员", "付费观看", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								goToPayVIPActivity();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickMovieToServer(movieObj.movie_id+"");
							}
						},View.VISIBLE);
					}
					// The break comes before the last-index check, so a match in the last position
					// does not bring up the download offer.
					break;
				}
				
				// Reached only after every entry has failed to match, so the toast and the
				// download offer appear at most once.
				if(i == list.size()-1){
					Toast.makeText(mContext, "手机没有安装MX Player视频播放器！", 1500).show();
					showDownloadAppPlayerTips(downloadUrl);
				}
			}
			
		} else {
			Toast.makeText(mContext, "手机没有安装MX Player视频播放器！", 1500).show();
			showDownloadAppPlayerTips(downloadUrl);
		}
	}
	
	/**
	 * Sets an explicit component so only the player movieItemClick found can open the video; with
	 * no playAdr, the intent carries no data.
	 */
	private void moviePlayPrepare(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		if (playAdr != null) {
			intent.setDataAndType(Uri.parse(playAdr), "video/*");
		}
		ComponentName cn = new ComponentName(packageName, className);
		intent.setComponent(cn);
		startActivity(intent);
	}
	
	/**
	 * Confirming opens downloadUrl with ACTION_VIEW; with no URL, confirming goes to the VIP
	 * payment screen.
	 */
	public void showDownloadAppPlayerTips(final String downloadUrl) {
		showTipsDialog("万能MX Player视频播放器",
				"手机中并未安装MX Player视频播放器，是否下载？", "确认", "取消",new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!TextUtils.isEmpty(downloadUrl)){
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(downloadUrl));
							startActivity(intent);
						}else{
							goToPayVIPActivity();
						}
					}
				}, new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},View.GONE);
	}
	
	/**
	 * Opens CBPayTypesActivity with fixed extras for the VIP product; only brandid comes from
	 * stored preferences.
	 */
	public void goToPayVIPActivity(){
		String bID = KcUserConfig.getDataString(mContext,"DfineBrandid");
		
		Intent intent = new Intent();
		intent.putExtra("brandid", bID);
		intent.putExtra("goodsid", "10010");
		intent.putExtra("price", "10");
		intent.putExtra("mPakDesc", "VIP会员");
		intent.putExtra("mPromotion", "VIP会员");
		intent.putExtra("goodsType", "1");
		intent.setClass(mContext, CBPayTypesActivity.class);
		mContext.startActivity(intent);
	}
	
	public void showTipsDialog(String title, String message, String okStr,String cancelStr, DialogInterface.OnClickListener okListener,DialogInterface.OnClickListener cancelLister,int visible) {
		CustomDialog.Builder aBuilder = new CustomDialog.Builder(mContext);

		aBuilder = aBuilder.setTitle(title).setMessage(message)
				.setPositiveButton(okStr,okListener).setNegativeButton(cancelStr,cancelLister);
		CustomDialog aDlg = aBuilder.create();
		aDlg.show();
		// The visibility value goes to the builder after show(); the paid-play prompt passes
		// VISIBLE and the other prompts pass GONE.
		aBuilder.setExitBtnVisible(visible);
	}
	
	/**
	 * Continuing sends the play check for movieObj and stores the consent in moblie_net, so later
	 * taps on mobile data skip this prompt until onCreate resets it.
	 */
	public void showNotWifiPlay(){
		showTipsDialog("温馨提示", "你当前使用的是移动数据流量，推荐在wifi下观看！", "继续", "取消",new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				dialog.dismiss();
				isCanPlay(movieObj.movie_id+"");
				KcUserConfig.setData(mContext, "moblie_net", true);
			}
		}, new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		},View.GONE);
	}
	
	/**
	 * Returns down_play.content from the cached client-info JSON, or null when that key is missing
	 * or parsing fails.
	 */
	public String getVideoAppDownloadUrl(){
		String content = null;
		String jsonStr = KcUserConfig.getDataString(mContext, "dorlatec_client_info");
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if(jsonObject.has("down_play")){
				JSONObject jsonObj = jsonObject.getJSONObject("down_play");
				if(jsonObj.has("content")){
					content = jsonObj.getString("content");
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Same /play request as isCanPlay except ref=pay and the CLICK_TO_SERVER code, which sends the
	 * reply to its own branch.
	 */
	private void clickMovieToServer(String movie_id){
		String url = KcUserConfig.getDataString(mContext,"DfineUri_prefix");
		String sign = KcMd5.md5(this.brandId+this.userId+ "SIGN_KEY_PLACEHOLDER");
		url += "/play" + "?";
		url += "brandid=" + brandId;
		url += "&m_id=" + movie_id;
		url += "&uid=" + userId;
		url += "&sign=" + sign;
		url += "&ref=pay";
		connectToServer(url, CLICK_TO_SERVER);
	}
	
	private void isCanPlay(String movie_id){
		String url = KcUserConfig.getDataString(mContext,"DfineUri_prefix");
		// Both /play requests sign the MD5 of brandId, userId and a fixed suffix.
		String sign = KcMd5.md5(this.brandId+this.userId+ "SIGN_KEY_PLACEHOLDER");
		url += "/play" + "?";
		url += "brandid=" + brandId;
		url += "&m_id=" + movie_id;
		url += "&uid=" + userId;
		url += "&sign=" + sign;
		url += "&ref=play";
		connectToServer(url, MOVIE_CAN_PLAY);
	}
	
	
	private void personIsVIP(){
		if(isLogin()){
			String url = KcUserConfig.getDataString(mContext,"DfineUri_prefix");
			url += "/is_vip" + "?";
			url += "brandid=" + brandId;
			url += "&uid=" + userId;
			connectToServer(url, PERSON_IS_VIP);
		}else{
			Intent intent = new Intent();			
			intent.setClass(mContext, KcWelcomeNewLoginActivity.class);
			startActivity(intent);
			Toast.makeText(mContext, "你还未登录", 1000).show();
		}
	}

	/**
	 * Sends a POST with the parameters in the URL and no body. Only an HTTP 200 reply is passed to
	 * the handler; other statuses and I/O failures are printed and dropped, so the screen gets no
	 * message.
	 */
	public void connectToServer(final String url,final int msgCode) {
		threadStop = false;		
		new Thread(new Runnable() {
			public void run() {
				if (!threadStop) {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);

					try {
						HttpResponse httpResponse = httpClient.execute(httpPost);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
							Message message = new Message();
							message.what = msgCode;
							message.obj = result;
							mBaseHandler.sendMessage(message);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// A new client is made for each request, so its connection manager is shut
						// down every time, whether the request worked or not.
						httpClient.getConnectionManager().shutdown();
					}
				}

			}

		}).start();
	}
	
	public static List<ResolveInfo> getVideoApps(Context context) {
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_VIEW, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("video/*");
		PackageManager packageManager = context.getPackageManager();
		mApps = packageManager.queryIntentActivities(intent, 0);
		return mApps;
	}
	
	/**
	 * Shows a toast when offline; the card click handlers do nothing more when this returns false.
	 */
	public boolean isNetAviable() {
		boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
		if (!netIsOk) {
			mToast.show(getResources().getString(
					R.string.not_network_connon_msg), 1500);
		}
		return netIsOk;
	}
	
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * The 0.5 rounds to the nearest pixel: at density 3.0, 15 dp gives 45.5, which truncates to 45
	 * px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Holds the views of both cards in a row, so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		ImageView movie_icon_one;
		ImageView movie_icon_two;
		TextView movie_title_one;
		TextView movie_title_two;
		TextView movie_des_one;
		TextView movie_des_two;
		ImageView movie_vip_icon_one;
		ImageView movie_vip_icon_two;
		RelativeLayout movie_layout_one;
		RelativeLayout movie_layout_two;
	}

	public class MovieAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return moviesList == null ? 0 : moviesList.size();
		}

		@Override
		public Object getItem(int position) {
			return moviesList == null ? null : moviesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;	
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.kc_movie_item,null);
				viewHolder = new ViewHolder();
				viewHolder.movie_layout_one = (RelativeLayout) convertView.findViewById(R.id.movie_one_layout);		
				LayoutParams params = viewHolder.movie_layout_one.getLayoutParams();
				// Each card is half the screen width less 15 dp, and 100 px taller than wide: for
				// 1080 px at density 3 that is 495 by 595 px. The second card reuses the same
				// params object.
				params.width = metric.widthPixels / 2 - dip2px(mContext, 15);
				params.height = params.width + 100;
				viewHolder.movie_layout_one.setLayoutParams(params);
				
				viewHolder.movie_layout_two = (RelativeLayout) convertView.findViewById(R.id.movie_two_layout);
				viewHolder.movie_layout_two.setLayoutParams(params);
				
				viewHolder.movie_icon_one = (ImageView) convertView.findViewById(R.id.movie_one_main_icon);		
				viewHolder.movie_vip_icon_one = (ImageView) convertView.findViewById(R.id.movie_one_vip_icon);
				viewHolder.movie_title_one = (TextView) convertView.findViewById(R.id.movie_one_title);
				viewHolder.movie_des_one = (TextView) convertView.findViewById(R.id.movie_one_info);
				
				viewHolder.movie_icon_two = (ImageView) convertView.findViewById(R.id.movie_two_main_icon);
				viewHolder.movie_vip_icon_two = (ImageView) convertView.findViewById(R.id.movie_two_vip_icon);
				viewHolder.movie_title_two = (TextView) convertView.findViewById(R.id.movie_two_title);
				viewHolder.movie_des_two = (TextView) convertView.findViewById(R.id.movie_two_info);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final ArrayList<MovieObj> aList = (ArrayList<MovieObj>) getItem(position);
			// Clears any row-level listener; clicks are handled on each card's layout.
			convertView.setOnClickListener(null);
			if (aList != null) {
				// A row with fewer than two movies shows only the first card; the second is
				// INVISIBLE, not GONE, so it still takes its space.
				if(aList.size() < 2){
					viewHolder.movie_layout_two.setVisibility(View.INVISIBLE);
					final MovieObj aObj1 = aList.get(0);
					ImageLoader.getInstance().displayImage(aObj1.movie_icon,viewHolder.movie_icon_one);
					viewHolder.movie_title_one.setText(TextUtils.isEmpty(aObj1.movie_title) ? "" : "  "+aObj1.movie_title);
					viewHolder.movie_des_one.setText(TextUtils.isEmpty(aObj1.movie_des) ? "" : "   "+aObj1.movie_des);
					
					// The VIP icon changes only for "yes" or "no"; any other value leaves the icon
					// as the recycled row last set it.
					if (!TextUtils.isEmpty(aObj1.movie_vip) && aObj1.movie_vip.equals("no")) {
						viewHolder.movie_vip_icon_one.setVisibility(View.GONE);
					}
					
					if (!TextUtils.isEmpty(aObj1.movie_vip) && aObj1.movie_vip.equals("yes")) {
						viewHolder.movie_vip_icon_one.setVisibility(View.VISIBLE);
					}
					
					// The tap checks the network and records the movie. On Wi-Fi it asks the
					// server at once; on mobile data it first prompts unless consent is stored.
					viewHolder.movie_layout_one.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							boolean isAviable = isNetAviable();
							movieObj = aObj1;
							if(isAviable){
								boolean isWifi = RequestAds.isWifi(mContext);
								if(isWifi){
									movieObj = aObj1;
									isCanPlay(movieObj.movie_id+"");
								}else{
									boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext, "moblie_net",false);
									if(!moblie_net_play){
										showNotWifiPlay();									
									}else{
										isCanPlay(movieObj.movie_id+"");
									}										
								}									
							}									
						}
					});
					
				}else{					
					// The second card is made visible again, since a recycled row may have hidden
					// it.
					viewHolder.movie_layout_two.setVisibility(View.VISIBLE);
					final MovieObj aObj2 = aList.get(1);
					ImageLoader.getInstance().displayImage(aObj2.movie_icon,viewHolder.movie_icon_two);
					viewHolder.movie_title_two.setText(TextUtils.isEmpty(aObj2.movie_title) ? "" : "  "+aObj2.movie_title);
					viewHolder.movie_des_two.setText(TextUtils.isEmpty(aObj2.movie_des) ? "" : "   "+aObj2.movie_des);
					if (!TextUtils.isEmpty(aObj2.movie_vip) && aObj2.movie_vip.equals("no")) {
						viewHolder.movie_vip_icon_two.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(aObj2.movie_vip) && aObj2.movie_vip.equals("yes")) {
						viewHolder.movie_vip_icon_two.setVisibility(View.VISIBLE);
					}
					
					// The same click flow as the first card, bound to the second movie.
					viewHolder.movie_layout_two.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							boolean isAviable = isNetAviable();
							movieObj = aObj2;
							if(isAviable){
								boolean isWifi = RequestAds.isWifi(mContext);
								if(isWifi){
									isCanPlay(movieObj.movie_id+"");
								}else{
									boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext, "moblie_net",false);
									if(!moblie_net_play){
										showNotWifiPlay();									
									}else{
										isCanPlay(movieObj.movie_id+"");
									}										
								}									
							}									
						}
					});
					
					// In a two-movie row, the first card is bound after the second, with the same
					// rules.
					final MovieObj aObj1 = aList.get(0);
					ImageLoader.getInstance().displayImage(aObj1.movie_icon,viewHolder.movie_icon_one);
					viewHolder.movie_title_one.setText(TextUtils.isEmpty(aObj1.movie_title) ? "" : "  "+aObj1.movie_title);
					viewHolder.movie_des_one.setText(TextUtils.isEmpty(aObj1.movie_des) ? "" : "   "+aObj1.movie_des);
					if (!TextUtils.isEmpty(aObj1.movie_vip) && aObj1.movie_vip.equals("no")) {
						viewHolder.movie_vip_icon_one.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(aObj1.movie_vip) && aObj1.movie_vip.equals("yes")) {
						viewHolder.movie_vip_icon_one.setVisibility(View.VISIBLE);
					}
					
					viewHolder.movie_layout_one.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							boolean isAviable = isNetAviable();
							movieObj = aObj1;
							if(isAviable){
								boolean isWifi = RequestAds.isWifi(mContext);
								if(isWifi){
									isCanPlay(movieObj.movie_id+"");
								}else{
									boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext, "moblie_net",false);
									if(!moblie_net_play){
										showNotWifiPlay();									
									}else{
										isCanPlay(movieObj.movie_id+"");
									}										
								}									
							}									
						}
					});
				}
			}

			return convertView;
		}
	}

	private class SharePreferenceListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		public SharePreferenceListener() {
		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			CustomLog.d(TAG, "shopCenter adkey changed, key: " + key);
			if ("JKey_AdInfoEightKey".equals(key)) {
				mBaseHandler.sendEmptyMessage(1001);
			}
		}
	}

	/**
	 * Always highlights position 0 when binding, matching the first cell that the selected
	 * positions start at.
	 */
	public class CustomAdapter extends SimpleAdapter {
		public CustomAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (position == 0) {
				TextView categoryTitle = (TextView) v;
				categoryTitle.setBackgroundResource(R.drawable.font_bg);
				categoryTitle.setTextColor(Color.WHITE);
			}
			return v;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back calls KcApplication's exit() and consumes the key; other keys keep the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			KcApplication.getInstance().exit();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}			
		return flag;
	}
}
