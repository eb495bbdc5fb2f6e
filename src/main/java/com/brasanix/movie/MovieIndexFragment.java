/*
 * Shows a pull-to-refresh list of movie categories, with a grid of movies in each row, under a
 * header of scrolling ads, and runs the play and pay steps when a movie is tapped. Movie data
 * comes from a worker-thread POST through mBaseHandler into stored preferences. The preference
 * listener then re-parses it into movieIndexLists, which both adapters read on every bind. A tap
 * checks the network and may ask before using mobile data, then asks the server through
 * connectToServer whether the movie can play, and the reply comes back as a handler message.
 * movieItemClick finds an installed video player by label and records the package and class that
 * moviePlayPrepare needs, so playback only starts after that lookup has run.
 */
package com.brasanix.movie;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.brasanix.DfineAction;
import com.brasanix.recharge.CBPayTypesActivity;
import com.brasanix.view.ShoppingGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MovieIndexFragment extends Fragment {
	/**
	 * Handler message codes: each getData or connectToServer reply is tagged with one of these
	 * what values and handleMessage branches on them, while 1001 is posted by the preference
	 * listener to reload ads.
	 */
	private static final int CLICK_TO_SERVER = 9898;
	private static final int MOVIE_CAN_PLAY = 1010;
	/**
	 * mContext comes from the inflater in onCreateView; tempContext is the context passed to
	 * getCategoryMovieData, and the handler uses it to store fresh movie JSON.
	 */
	private Context mContext, tempContext;
	private ListView actualListView;
	private PullToRefreshListView mListView;
	private MovieIndexAdapter movieIndexAdapter;
	private DisplayMetrics metric;
	/**
	 * mAccount and userId are read from the same PREFS_ID_OF_KC key; they and brandId stay null
	 * until getCategoryMovieData runs, and getData sends an empty uid for a null mAccount.
	 */
	private String mAccount, userId,  brandId;
	private static final int MOVIE_INDEX_DATA = 7878;
	private String className, packageName;
	/**
	 * The outer index is the category row, matched to indexCategories by position, and each inner
	 * list holds that row's movies. The field is replaced wholesale on each parse, so adapters
	 * read it through the field instead of keeping a reference.
	 */
	private ArrayList<ArrayList<MovieObj>> movieIndexLists = new ArrayList<ArrayList<MovieObj>>();
	private String indexCategories[] = { "会员独享", "院线热映","欧美范儿", "经典电影", "微电影"};
	/**
	 * Movie last tapped; the mobile-data dialog and the pay dialog read its movie_id after the
	 * user answers, so it is set before either dialog can appear.
	 */
	private MovieObj  movieObj;
	private WdAdScrollView mScrollView;
	/**
	 * Ads after the first three in the stored ad JSON; initAdInfo clears and refills it on every
	 * call.
	 */
	private List<WdAdInfo> mAdInfos = new ArrayList<WdAdInfo>();
	/**
	 * Cached movie JSON read in getCategoryMovieData; the handler compares replies against this
	 * snapshot, which is not updated after a new reply is stored.
	 */
	private String movieIndexStr;

	private boolean isConnecting = false;

	/**
	 * Reloads the ads and the movie list when the cached data changes
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A change to the stored ad JSON goes through mBaseHandler, so updateAdInfo touches
			// the scroll view on the handler's thread.
			if ("JKey_AdInfoEightKey".equals(key)){
				mBaseHandler.sendEmptyMessage(1001);
			}

			if (key.equals("movie_index")) {
				String jsonStr = KcUserConfig.getDataString(mContext, "movie_index");

				if (!TextUtils.isEmpty(jsonStr)) {
					// Parses the new JSON into a fresh outer list and swaps it in before
					// notifying, so getCount and the grid adapters see the new rows on the next
					// layout; an empty stored value keeps the old list.
					movieIndexLists.removeAll(movieIndexLists);
					movieIndexLists = MoviesResolve.ResolveIndexMovies(jsonStr);
					movieIndexAdapter.notifyDataSetChanged();
				}
			}

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mView = inflater.inflate(R.layout.kc_movie_index, null);
		mContext = inflater.getContext();



		// Registered in onCreateView, before a request started from the pull listener can finish,
		// so a stored reply reaches the list; onDestroy unregisters it.
		mContext.getSharedPreferences("PREFS_KC2011", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(preferenceChangeListener);


	
		mListView = (PullToRefreshListView) mView.findViewById(R.id.movie_index_listview);
		mListView.getLoadingLayoutProxy().setRefreshingLabel("刷新中...");
		mListView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mListView.getLoadingLayoutProxy().setReleaseLabel("松手开始刷新");
		mListView.getLoadingLayoutProxy().setHeadTextColor(
				getResources().getColorStateList(R.color.Black));
		// 设置下拉刷新监听事件
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// GetDataTask only starts getData's own thread, so the refresh indicator closes at
				// once, and the rows update later when the reply is stored and the listener fires.
				// While a request is in flight, a pull starts nothing new.
				new GetDataTask().execute();
			}

		});
		actualListView = mListView.getRefreshableView();

		movieIndexAdapter = new MovieIndexAdapter();
		
		View adView = inflater.inflate(R.layout.kc_ad_view, null);
		this.initAdScrollView(adView);
		actualListView.addHeaderView(adView);// 一定要在setAdapter之前调用
		actualListView.setAdapter(movieIndexAdapter);
		return mView;
	}
	
	/**
	 * 初始化广告滚动条部分
	 */
	private void initAdScrollView(View adView) {
		mScrollView = (WdAdScrollView) adView.findViewById(R.id.ad_scrollview);
		// Read before sizing, so the first three stored ads go to the scroll view at init.
		List<WdAdInfo> aList = this.initAdInfo();
		
		metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// Example: a 1080×1920 screen gives a 1080×384 ad strip.
		int height =  (metric.heightPixels*1/5);//高度为屏幕高度的1/5
		ViewGroup.LayoutParams params =  mScrollView.getLayoutParams();
		params.width = width;
		params.height = height;
		mScrollView.setLayoutParams(params);
		LinearLayout ovalLayout = (LinearLayout) adView.findViewById(R.id.ad_ovalLayout);
			/* 没有点点  */
		ovalLayout.setVisibility(View.GONE);
		mScrollView.initScrollAdView(mContext, aList);
	}
	/**
	 * 从本地中获取广告数据
	 */
	private List<WdAdInfo> initAdInfo() {
		// Cleared first so that repeated calls from updateAdInfo do not pile up old overflow ads.
		mAdInfos.clear();
		List<WdAdInfo> aList = new ArrayList<WdAdInfo>();
		String jsonStr = KcUserConfig.getDataString(mContext, "JKey_AdInfoEightKey");
		if (!TextUtils.isEmpty(jsonStr)) {
			int count2show = 0;
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null) {
						WdAdInfo adInfo = new WdAdInfo();
						adInfo.imageUrl = jsonObject.getString("img_url");
						adInfo.targetUrl= jsonObject.getString("target_url");
						// Example: five stored ads put ads 0–2 in the returned list and ads 3–4 in
						// mAdInfos. A parse error partway, such as a missing img_url, keeps
						// whatever was split before it.
						if (count2show < 3) {
							aList.add(adInfo);
						} else {
							mAdInfos.add(adInfo);
						}
						count2show++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return aList;
	}
	/**
	 * Fragment变为可交互时，启动广告轮播
	 */
	@Override
	public void onResume() {
		// mScrollView stays null until onCreateView has run initAdScrollView.
		if (mScrollView != null) {
			mScrollView.startTimer();
		}
		super.onResume();
	}


	/**
	 * Fragment变为非交互时，停止广告轮播
	 */
	@Override
	public void onPause() {
		if (mScrollView != null) {
			mScrollView.stopTimer();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (mScrollView != null) {
			// mScrollView is assigned in the same onCreateView that registers the listener, so
			// this null check also decides whether there is a listener to unregister.
			mContext.getSharedPreferences("PREFS_KC2011", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			mScrollView.release();
		}
		super.onDestroy();
	}
	
	private void updateAdInfo() {
		// Re-reads the stored ads and hands the first three to the scroll view; reached through
		// message 1001 from the preference listener.
		mScrollView.updateScrollAdView(this.initAdInfo());
	}



	/**
	 * Entry point for loading. It reads the account and brand ids used by the requests, parses any
	 * cached movie JSON into movieIndexLists, then requests fresh data. It also resets moblie_net
	 * to false, so after each call the user is asked again before playing over mobile data.
	 */
	public void getCategoryMovieData(Context context) {

		tempContext = context;

		mAccount = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		userId = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		brandId = KcUserConfig.getDataString(context, "DfineBrandid");

		movieIndexStr = KcUserConfig.getDataString(context, "movie_index");
		KcUserConfig.setData(context, "moblie_net", false);

		if (!TextUtils.isEmpty(movieIndexStr))
		{
			movieIndexLists = MoviesResolve.ResolveIndexMovies(movieIndexStr);
		}

		getData();

	}
	
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<ArrayList<MovieObj>>> {

		@Override
		protected ArrayList<ArrayList<MovieObj>> doInBackground(Void... params) {
			// getData returns as soon as its thread starts, so this returns the current list
			// rather than the fetched one, and onPostExecute does not use the result.
			getData();
			return movieIndexLists;
		}

		@Override
		protected void onPostExecute(ArrayList<ArrayList<MovieObj>> result) {
			// onPostExecute runs on the UI thread, where the refresh view may be updated.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}
		
	/*
	 * Get the movies data from server
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Runs on the worker thread, so a second getData call made while a request is in
				// flight returns here. The flag is cleared when the handler processes
				// MOVIE_INDEX_DATA, or at once when the server answers with another status or the
				// request throws.
				if (isConnecting) return ;
				
				isConnecting = true;

				// This request uses a fixed brandid and signs only that value, whereas the play
				// requests use brandId and userId from preferences.
				String url = DfineAction.uri_prefix + "/movie_index";
				url += "?brandid=dhbao";
				url += "&uid=" + (mAccount == null ? "" : mAccount);
				url += "&sign=" + KcMd5.md5("dhbao" + "YOUR_SIGN_KEY");

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				try {
					HttpResponse response = httpClient.execute(httpPost);
					// Only a 200 reply hands the body to the handler, which clears isConnecting
					// after storing it.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(response.getEntity(), "utf-8");
						
						Message message = new Message();
						message.what = MOVIE_INDEX_DATA;
						message.obj = result;
						mBaseHandler.sendMessage(message);
						
					} else {
						isConnecting = false;
					}
				} catch (Exception e) {
					
					isConnecting = false;

					e.printStackTrace();
				} finally {
					// 关闭连接
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * Returns whether a network is up and shows a toast when it is not; the grid click uses it to
	 * skip play requests while offline.
	 */
	public boolean isNetAviable() {
		boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
		if (!netIsOk) {
			
			Toast.makeText(mContext, getResources().getString(R.string.not_network_connon_msg), 1500).show();

		}
		return netIsOk;
	}
	/**
	 * A Handler built with no looper argument binds to the thread that constructs the fragment, so
	 * messages from the worker threads are handled there, where views and toasts can be touched.
	 */
	Handler mBaseHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == MOVIE_INDEX_DATA) {
				
				String jsonStr = (String) msg.obj;

				// Stores the reply when there was no cache or the reply differs from it; the
				// preference listener watches the movie_index key and then re-parses the data and
				// refreshes the list.
				if (TextUtils.isEmpty(movieIndexStr) || !jsonStr.equals(movieIndexStr)) {
					KcUserConfig.setData(tempContext, "movie_index", jsonStr);
				}
				isConnecting = false;
			}
			
			if(msg.what==1001){
				updateAdInfo();
			}

			// Reply to isCanPlay. result 0 with play_adr plays directly, and result 2 opens the
			// pay path with des as its message. Any other result, a missing result (left at -1) or
			// bad JSON does nothing.
			if (msg.what == MOVIE_CAN_PLAY) {
				String jsonStr = (String) msg.obj;

				String des = null;

				int result = -1;

				if (TextUtils.isEmpty(jsonStr))
					return;

				try {
					JSONObject jsonObject = new JSONObject(jsonStr);

					if (jsonObject.has("des"))
						des = jsonObject.getString("des");

					if (jsonObject.has("result"))
						result = jsonObject.getInt("result");

					if (result == 0) {

						if (jsonObject.has("play_adr")) {
							String url = jsonObject.getString("play_adr");
							movieItemClick(true, des, url);
						}

					} else if (result == 2) {

						movieItemClick(false, des, "");

					}

				}

				catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Reply to clickMovieToServer after the user chose to pay. result 0 plays play_adr and
			// shows des if present, and result 1 only shows des. moviePlayPrepare relies on
			// packageName and className, which movieItemClick set before showing the pay dialog.
			if (msg.what == CLICK_TO_SERVER) {

				String jsonStr = (String) msg.obj;

				String des = null;

				int result = -1;

				if (!TextUtils.isEmpty(jsonStr)) {
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);

						if (jsonObject.has("des"))
							des = jsonObject.getString("des");

						if (jsonObject.has("result"))
							result = jsonObject.getInt("result");

						if (result == 0) {

							if (jsonObject.has("play_adr")) {
								String url = jsonObject.getString("play_adr");
								moviePlayPrepare(url);
							}
							if (!TextUtils.isEmpty(des))
								Toast.makeText(mContext, des, 2000).show();
						} else if (result == 1) {
							Toast.makeText(mContext, des, 2000).show();

						}
					}

					catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
	};

	/**
	 * Scans the installed video apps for one whose label matches the fixed name; on a match it
	 * records that app's package and class, then either plays url or offers the pay dialog. If no
	 * app matches, the check at the last index shows the missing-player toast and the download
	 * dialog.
	 */
	protected void movieItemClick(boolean canPlay, String des, String url) {
		Intent intent = new Intent();

		String downAppPlayUrl = getVideoAppDownloadUrl();

		List<ResolveInfo> phoneVideoApps = getVideoApps(mContext);
		if (phoneVideoApps.size() > 0) {// 手机至少有一个视频播放器，但是不一定要求安装MX播放器
			for (int i = 0; i < phoneVideoApps.size(); i++) {
				String appLabel = phoneVideoApps.get(i).loadLabel(getActivity().getPackageManager()).toString();
				// 判断是否安装了MX Player
				if (appLabel.equals("MX Player")) {
					packageName = phoneVideoApps.get(i).activityInfo.packageName;
					className = phoneVideoApps.get(i).activityInfo.name;
					
					if (canPlay) {
						
						moviePlayPrepare(url);
					} else {
						
						// The positive button opens the VIP purchase screen; the negative button
						// asks the server to play movieObj with ref=pay, and the reply arrives as
						// CLICK_TO_SERVER.
						showTipsDialog("提示", des, "开通会员", "付费观看", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								goToPayVIPActivity();
							}

						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickMovieToServer(String.valueOf(movieObj.movie_id));
							}

						},View.VISIBLE);

					}

					// Ends the scan, so the not-found branch at the last index is never reached
					// after a match.
					break;
				}
				if (i == phoneVideoApps.size() - 1) {// 已经到了最后一个还是没有找到MX
														// Player
					Toast.makeText(mContext, "手机没有安装MX Player视频播放器！", 1500).show();
					showDownloadAppPlayerTips(downAppPlayUrl);
				}
			}
		} else {// 手机什么都没有安装
			Toast.makeText(mContext, "手机没有安装MX Player视频播放器！", 1500).show();
			showDownloadAppPlayerTips(downAppPlayUrl);
		}
	}
	

	private void moviePlayPrepare(String url) {
		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		// Explicit component, so packageName and className must already hold the player found by
		// movieItemClick.
		ComponentName cn = new ComponentName(packageName, className);
		intent.setComponent(cn);
		startActivity(intent);
	}

	public void showDownloadAppPlayerTips(final String url) {
		// 下载MX Player
		showTipsDialog("万能MX Player视频播放器", "手机中并未安装MX Player视频播放器，是否下载？", "确认", "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				// url comes from getVideoAppDownloadUrl and is null when the client info has no
				// down_play.content; in that case confirm opens the VIP purchase screen instead of
				// the link.
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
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
	 * Fixed product extras for the payment screen; only brandid comes from preferences.
	 */
	public void goToPayVIPActivity() {
		String bID = KcUserConfig.getDataString(mContext, "DfineBrandid");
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
	
	public void showTipsDialog(String title, String message, String ok, String cancel,
			DialogInterface.OnClickListener onclick, DialogInterface.OnClickListener cancelLister,int visible) {
		// Builds and shows a two-button dialog whose buttons run the given listeners; visible is
		// handed to the builder's exit-button setter.
		CustomDialog.Builder aBuilder = new CustomDialog.Builder(mContext);
		aBuilder = aBuilder.setTitle(title).setMessage(message).setPositiveButton(ok, onclick)
				.setNegativeButton(cancel, cancelLister);
		CustomDialog aDialog = aBuilder.create();
		aDialog.show();
		// Applied after show().
		aBuilder.setExitBtnVisible(visible);
	}

	/*
	 * Show the tips dialog when the mobile network enable
	 */
	public void showNotWifiPlay() {

		// Continue stores moblie_net as true, so later taps on mobile data skip this dialog until
		// getCategoryMovieData resets the flag, and then asks the server about movieObj.
		showTipsDialog("温馨提示", "你当前使用的是移动数据流量，推荐在wifi下观看！", "继续", "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				dialog.dismiss();
				// 可以继续播放
				isCanPlay(String.valueOf(movieObj.movie_id));

				KcUserConfig.setData(mContext, "moblie_net", true);

			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		},View.GONE);
	}

	public String getVideoAppDownloadUrl() {

		// Expects a JSON object holding down_play.content; a missing key or a parse failure leaves
		// url null.
		String jsonStr = KcUserConfig.getDataString(mContext, "dorlatec_client_info");
		String url = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (jsonObject.has("down_play")) {
				JSONObject playObject = jsonObject.getJSONObject("down_play");

				if (playObject.has("content")) {
					url = playObject.getString("content");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}
	/**
	 * 点击视频进行的跳转
	 * @param movie_id
	 */
	private void clickMovieToServer(String movie_id) {

		String url = KcUserConfig.getDataString(mContext, "DfineUri_prefix");

		// The signature is the MD5 of brandId followed by userId and the key string; isCanPlay
		// builds it the same way.
		String sign = KcMd5.md5(brandId + userId + "YOUR_SIGN_KEY");

		url += "/play?";
		url += "brandid=" + brandId;
		url += "&m_id=" + movie_id;
		url += "&uid=" + userId;
		url += "&sign=" + sign;
		// ref=pay marks the paid request; isCanPlay sends the same URL with ref=play.
		url += "&ref=pay";
		connectToServer(url, CLICK_TO_SERVER);
	}
	


	/**
	 * 判断是否可以播放
	 * 
	 * @param movie_id
	 */
	private void isCanPlay(String movie_id) {

		String url = KcUserConfig.getDataString(mContext, "DfineUri_prefix");

		String sign = KcMd5.md5(brandId + userId + "YOUR_SIGN_KEY");

		url += "/play?";
		url += "brandid=" + brandId;
		url += "&m_id=" + movie_id;
		url += "&uid=" + userId;
		url += "&sign=" + sign;
		url += "&ref=play";
		connectToServer(url, MOVIE_CAN_PLAY);
	}

	/**
	 * Runs one POST on a new thread and posts the body to mBaseHandler as msgCode only on HTTP
	 * 200; non-200 replies and I/O errors send no message at all.
	 */
	public void connectToServer(final String url, final int msgCode) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				try {
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(response.getEntity(), "utf-8");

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
					// 关闭连接
					httpClient.getConnectionManager().shutdown();
				}

			}
		}).start();

	}

	/**
	 * Lists activities that accept a default-category VIEW of any video type; movieItemClick scans
	 * this list by label.
	 */
	public static List<ResolveInfo> getVideoApps(Context context) {

		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();

		Intent intent = new Intent(Intent.ACTION_VIEW, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("video/*");

		PackageManager pManager = context.getPackageManager();
		mApps = pManager.queryIntentActivities(intent, 0);

		return mApps;
	}

	private static class ViewHolder {
		TextView movieSignText;
		ShoppingGridView movieResGrid;

	}

	private class MovieIndexAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// One row per category list.
			return movieIndexLists.size();
		}

		@Override
		public Object getItem(int position) {
			return movieIndexLists.size() == 0 ? null : movieIndexLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.kc_movie_index_item, null);
				holder = new ViewHolder();
				holder.movieSignText = (TextView) convertView.findViewById(R.id.movie_index_signText);
				holder.movieResGrid = (ShoppingGridView) convertView.findViewById(R.id.movie_index_grid);
				
				holder.movieResGrid.setFocusable(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// position selects both the label in indexCategories and, through MovieGridAdapter,
			// the inner list.
			holder.movieSignText.setText(indexCategories[position]);

			// A new grid adapter is set on every bind because a recycled row may now show a
			// different category.
			holder.movieResGrid.setAdapter(new MovieGridAdapter(position));
			return convertView;
		}

	}

	private static class GridViewHolder {
		TextView movie_title, movie_des;
		ImageView movie_icon, movie_vip_icon;
		RelativeLayout movie_layout;

	}

	public int getDataSize() {
		return movieIndexLists.size();
	}

	/**
	 * According to the data strunctures ,biggerList[position]-->smallList.
	 */

	private class MovieGridAdapter extends BaseAdapter {

		private int list_positon = 0;

		public MovieGridAdapter(int positon) {
			this.list_positon = positon;
		}

		@Override
		public int getCount() {

			// Reads through the field on every call, so a list swapped in by a refresh is picked
			// up.
			return movieIndexLists.get(list_positon).size();
		}

		@Override
		public Object getItem(int position) {
			return movieIndexLists.get(list_positon).size() == 0 ? null : movieIndexLists.get(list_positon)
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.kc_movie_index_grid_item, null);
				viewHolder = new GridViewHolder();
				viewHolder.movie_layout =(RelativeLayout) convertView.findViewById(R.id.movie_layout);
				ViewGroup.LayoutParams params = viewHolder.movie_layout.getLayoutParams();
				// Two cells span the screen width, each 15dp narrower than half, and each cell is
				// 100px taller than it is wide. Example: a width of 1080 at density 3.0 makes 15dp
				// equal 45px, giving 495×595 cells. metric is set in initAdScrollView, which runs
				// first.
				params.width = metric.widthPixels/2 - dip2px(mContext, 15);
				params.height = params.width+100;
				viewHolder.movie_layout.setLayoutParams(params);
				viewHolder.movie_icon = (ImageView) convertView.findViewById(R.id.movie_pic);
				viewHolder.movie_vip_icon = (ImageView) convertView.findViewById(R.id.movie_vip_pic);
				viewHolder.movie_title = (TextView) convertView.findViewById(R.id.movie_title);
				viewHolder.movie_des = (TextView) convertView.findViewById(R.id.movie_info);
				convertView.setTag(viewHolder);
			} else {

				viewHolder = (GridViewHolder) convertView.getTag();

			}
			
			final MovieObj clickedMovie = (MovieObj) getItem(position);
			// The listener is rebuilt on every bind, so a recycled cell opens the movie it now
			// shows, captured in clickedMovie.
			viewHolder.movie_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//如果网络没有打开，则无法播放视频
					boolean isAviable = isNetAviable();
					// Set even when offline; the dialogs read it later.
					movieObj = clickedMovie;

					if (isAviable) {
						// When RequestAds.isWifi is true the play check runs at once; otherwise
						// the stored moblie_net flag decides whether to ask first.
						if (RequestAds.isWifi(mContext)) {
							isCanPlay(String.valueOf(movieObj.movie_id));
						} else {
							// 判断是否允许运营商网络播放
							boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext, "moblie_net", false);


							if (!moblie_net_play) {

								showNotWifiPlay();

							} else {

								
								isCanPlay(String.valueOf(movieObj.movie_id));

							}
						}
					}

				}
			});

			MovieObj movieObj = movieIndexLists.get(list_positon).get(position);

			ImageLoader.getInstance().displayImage(movieObj.movie_icon, viewHolder.movie_icon);

			// Only the exact values no and yes change the VIP badge's visibility.
			if (!TextUtils.isEmpty(movieObj.movie_vip) && movieObj.movie_vip.equals("no")) {
				viewHolder.movie_vip_icon.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(movieObj.movie_vip) && movieObj.movie_vip.equals("yes")) {
				viewHolder.movie_vip_icon.setVisibility(View.VISIBLE);
			}

			// Non-empty text gets leading spaces as padding; empty or null text shows nothing.
			viewHolder.movie_title.setText(TextUtils.isEmpty(movieObj.movie_title) ? "" : "  "+ movieObj.movie_title);
			viewHolder.movie_des.setText(TextUtils.isEmpty(movieObj.movie_des) ? "" : "   "+movieObj.movie_des);

			return convertView;
		}

	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating in order to round. Example: 15dp at density 1.5 gives 22.5 +
		// 0.5 = 23.
		return (int) (dpValue * scale + 0.5f);
	}

}
