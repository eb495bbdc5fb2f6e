/*
 * Shows a two-column, pull-to-refresh list of movies for one category, with paging and playback
 * gating. getCategoryMovieData first shows the cached JSON from preferences, then fetches fresh
 * data on a worker thread. Responses return to mBaseHandler on its looper, keyed by message code.
 * Category results go back into preferences, and PreferenceChangeListener reparses them into
 * movieResList, which MovieCatAdapter renders as rows of up to two movies. Tapping a cell asks the
 * server whether the movie can play, then launches an installed video player, offers payment, or
 * offers a player download.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.brasanix.DfineAction;
import com.brasanix.recharge.CBPayTypesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.keepc.base.KcMd5;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class MovieFragment extends Fragment implements AbsListView.OnScrollListener{

	/**
	 * Category sent as c_id; -1 means none, and the request then sends an empty c_id.
	 */
	private int cat_id = -1;
	
	private Context mContext;

	private View mView;

	private PullToRefreshListView mListView;

	private ListView actualListView;

	private MovieCatAdapter catAdapter;

	/**
	 * Each inner list is one adapter row holding one or two movies, so the row count is about half
	 * the movie count.
	 */
	private ArrayList<ArrayList<MovieObj>> movieResList = new ArrayList<ArrayList<MovieObj>>();

	/**
	 * Screen metrics filled in onCreateView; getView uses their width to size each cell to half
	 * the screen.
	 */
	private DisplayMetrics metric;

	/**
	 * Stops getData from starting overlapping requests. It is set on the worker thread and cleared
	 * either on failure there or at the end of mBaseHandler.handleMessage.
	 */
	private boolean isRequesting = false;
	
	/**
	 * mAccount and userId are read from the same preference key; mAccount goes into the list URL
	 * and userId into the play URLs.
	 */
	private String mAccount;
	
	private String userId;
	
	private String brandId;
	
	/**
	 * Movie last tapped in the grid; the dialog callbacks in showNotWifiPlay and movieItemClick
	 * read its movie_id later, so it must be set before those dialogs appear.
	 */
	private MovieObj movieObj;
	
	/**
	 * Package and activity of the player found by movieItemClick; moviePlayPrepare needs both to
	 * be set before it builds its explicit intent.
	 */
	private String packageName;
	
	private String className;

	/**
	 * Written by onScroll and compared with the adapter count in onScrollStateChanged to detect
	 * reaching the bottom.
	 */
	private int lastVisibleIndex;

	/**
	 * These distinct values are used as Message.what so mBaseHandler can tell which request a
	 * response body belongs to.
	 */
	private static final int MOVIE_CATEGORY_RES = 898989;
	
	private static final int MOVIE_REFRESH = 565656;
	
	private static final int MOVIE_LOAD_MORE = 787878;

	private static final int MOVIE_CAN_PLAY = 454545;
	
	private static final int CLICK_TO_SERVER = 343434;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mContext is taken from the inflater so the adapter and dialogs can use it before any
		// data arrives.
		mView = inflater.inflate(R.layout.kc_movie_fragment, null);
		mContext = inflater.getContext();
		metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		mListView = (PullToRefreshListView) mView.findViewById(R.id.movie_listview);
		mListView.getLoadingLayoutProxy().setRefreshingLabel("刷新中...");
		mListView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mListView.getLoadingLayoutProxy().setReleaseLabel("松手开始刷新");
		mListView.getLoadingLayoutProxy().setHeadTextColor(
				getResources().getColorStateList(R.color.Black));
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh starts GetDataTask, which reloads the first page with m_id 0 and
				// replaces the list.
				new GetDataTask().execute();
			}
		});
		actualListView = mListView.getRefreshableView();

		catAdapter = new MovieCatAdapter();
		actualListView.setAdapter(catAdapter);
		// The fragment itself is the scroll listener; getData detaches it during load-more and
		// mBaseHandler reattaches it.
		actualListView.setOnScrollListener(this);
		return mView;
	}
	
	
	/**
	 * Must run after onCreateView, because it calls catAdapter directly. Each call switches the
	 * category, shows any cached rows at once, and then asks the server for fresh ones.
	 */
	public void getCategoryMovieData(Context context,int category_id,int m_id) {
		cat_id = category_id;
		// The listener is kept in a field because, as the existing note says, SharedPreferences
		// holds it only weakly.
		changeListener = new PreferenceChangeListener();
		context.getSharedPreferences("PREFS_KC2011", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(changeListener);
		resStr = KcUserConfig.getDataString(context, "movie_res" + cat_id);
		mAccount = KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		userId=KcUserConfig.getDataString(context, "PREFS_ID_OF_KC");
		brandId = KcUserConfig.getDataString(context, "DfineBrandid");
		// Resets the mobile-data consent flag, so after a category load the next non-Wi-Fi tap
		// asks again through showNotWifiPlay.
		KcUserConfig.setData(context, "moblie_net", false);
		if (!TextUtils.isEmpty(resStr)) {
			movieResList = MoviesResolve.ResolveTwoMovies(resStr);
			catAdapter.notifyDataSetChanged();
		}
		// The response is not parsed here: the handler writes it to preferences, and the
		// preference listener updates the list.
		getData(m_id, MOVIE_CATEGORY_RES);
	}
	
	private void getData(final int m_id,final int msgCode){
		// Detaching the scroll listener for load-more stops further idle-at-bottom events from
		// queuing duplicate page requests while this one runs.
		if(msgCode==MOVIE_LOAD_MORE){
			actualListView.setOnScrollListener(null);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only one list request runs at a time. A second caller is dropped, but a dropped
				// load-more still reattaches the scroll listener so paging is not left disabled.
				if (!isRequesting) {
					isRequesting = true;
					String url = DfineAction.uri_prefix + "/movie_filter";
					url += "?brandid=" + "dhbao";
					url += "&uid=" + (mAccount == null ? "" : mAccount);
					url += "&c_id=" + (cat_id == -1 ? "" : cat_id);
					// m_id is the id of the last movie already shown, used as the paging cursor; 0
					// requests the first page.
					url += "&m_id=" + (m_id == 0 ? 0 : m_id);
					url += "&sign="
							+ KcMd5.md5("dhbao" + mAccount + "YOUR_SIGN_SALT");
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					try {
						HttpResponse httpResponse = httpClient.execute(httpPost);
						// Only a 200 response reaches the handler, which then clears isRequesting;
						// every other outcome clears it here instead.
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(
									httpResponse.getEntity(), "utf-8");
							Message message = new Message();
							message.what = msgCode;
							message.obj = result;
							mBaseHandler.sendMessage(message);
						} else {
							actualListView.setOnScrollListener(MovieFragment.this);
							isRequesting = false;
						}
					} catch (Exception e) {
						actualListView.setOnScrollListener(MovieFragment.this);
						isRequesting = false;
						e.printStackTrace();
					} finally {
						// Each request uses its own client, so its connection manager is shut down
						// here whether the call succeeded or failed.
						httpClient.getConnectionManager().shutdown();
					}
				} else if (msgCode == MOVIE_LOAD_MORE) {
					actualListView.setOnScrollListener(MovieFragment.this);
				}
			}
		}).start();
	}
	
	public int getDataSize(){
		return movieResList.size();
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, so all list and dialog
	 * updates below run there. Each branch checks one message code.
	 */
	Handler mBaseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MOVIE_CATEGORY_RES) {
				String str = (String) msg.obj;
				// Writes only when there was no cache or the body differs from it; the write then
				// fires PreferenceChangeListener, which reparses and redraws. The comparison uses
				// resStr as read in getCategoryMovieData.
				if (TextUtils.isEmpty(resStr) || !str.equals(resStr)) {
						KcUserConfig.setData(mContext, "movie_res" + cat_id,
								str);
				}
			}
			
			if(msg.what==MOVIE_REFRESH){
				String str = (String)msg.obj;
				ArrayList<ArrayList<MovieObj>> movies = MoviesResolve.ResolveTwoMovies(str);
				// Clears and refills the same list object instead of assigning a new one, keeping
				// the field and the adapter looking at the same instance.
				movieResList.clear();
				for (ArrayList<MovieObj> obj : movies) {
					movieResList.add(obj);
				}
				catAdapter.notifyDataSetChanged();
			}
			
			if(msg.what == MOVIE_LOAD_MORE){
				String restStr = (String)msg.obj;
				ArrayList<ArrayList<MovieObj>>  twos = MoviesResolve.ResolveTwoMovies(restStr);
				// A page with rows is appended; an empty or unparseable page only shows a "no
				// more" toast.
				if(twos!=null&&twos.size()>0){
					for (ArrayList<MovieObj> arrayList : twos) {
						movieResList.add(arrayList);
						catAdapter.notifyDataSetChanged();
					}
				}else if(twos!=null && twos.size()==0){
					Toast.makeText(mContext, "没有更多了！", 500).show();
				}else if(twos == null){
					Toast.makeText(mContext, "没有更多了！", 500).show();
				}
				// Reattaching the scroll listener after a 2000 ms delay keeps the idle state that
				// follows the append from firing another load-more at once.
				mBaseHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						actualListView.setOnScrollListener(MovieFragment.this);
					}
				}, 2000);
			}
			
			if(msg.what == MOVIE_CAN_PLAY){
				String str = (String)msg.obj;
				if(TextUtils.isEmpty(str)){
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					String des=null;
					int result = -1;
					if(jsonObject.has("des")){
						des = jsonObject.getString("des");
					}
					if(jsonObject.has("result")){
						result = jsonObject.getInt("result");
					}
					// result 0 with play_adr means the movie may be played; result 2 means payment
					// is needed and des holds the message. Other results do nothing.
					if(result == 0){
						if(jsonObject.has("play_adr")){
							String playUrl = jsonObject.getString("play_adr");
							movieItemClick(true,des, playUrl);
						}
					}else if(result == 2){
						movieItemClick(false,des, "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			if(msg.what==CLICK_TO_SERVER){
				String str = (String)msg.obj;
				if(TextUtils.isEmpty(str)){
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					String des=null;
					int result = -1;
					if(jsonObject.has("des")){
						des = jsonObject.getString("des");
					}
					if(jsonObject.has("result")){
						result = jsonObject.getInt("result");
						// Response to the pay-per-view request. On result 0 it plays at once with
						// the player stored earlier by movieItemClick; on result 1 it only shows
						// des.
						if(result==0){
							if(jsonObject.has("play_adr")){
								String playUrl = jsonObject.getString("play_adr");
								moviePlayPrepare(playUrl);
							}
							if(!TextUtils.isEmpty(des)){
								Toast.makeText(mContext, des, 2000).show();
							}
						}else if(result==1){
							Toast.makeText(mContext, des, 2000).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			
			
			// Runs after every branch that does not return early, ending the in-flight state set
			// by getData.
			isRequesting = false;
		}
	};

	/**
	 * Cached response for the current category, read once per getCategoryMovieData call.
	 */
	private String resStr;

	// SharedPreferences只弱引用监听器，须由本页持有
	private PreferenceChangeListener changeListener;

	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Reacts only to the cache key of the current category; writes for other categories or
			// other keys are ignored.
			if(key.equals("movie_res" + cat_id)){
				String str = KcUserConfig
						.getDataString(mContext, "movie_res" + cat_id);
				if(!TextUtils.isEmpty(str)){
					// Clears the old list and then replaces the field; the adapter reads
					// movieResList on every call, so it sees the new list.
					movieResList.removeAll(movieResList);
					movieResList = MoviesResolve.ResolveTwoMovies(str);
					catAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Returns the network state and shows a toast when offline, so callers only need to check the
	 * result.
	 */
	public boolean isNetAviable(){
		boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
		if (!netIsOk) {
			Toast.makeText(mContext,
					getResources().getString(R.string.not_network_connon_msg),1500).show();
		}
		return netIsOk;
	}
	
	
	/**
	 * Searches the video-capable activities for one whose label equals the literal below. A match
	 * is stored in packageName and className, then either plays or offers VIP or pay-per-view.
	 * When no activity matches, or none exist, a download prompt is shown.
	 */
	protected void movieItemClick(boolean canPlay,String des, String playUrl) {
		Intent intent = new Intent();
		String download_url = getVideoAppDownloadUrl();
		List<ResolveInfo> lists = getVideoApps(mContext);
		if (lists.size() > 0) {
			for (int i = 0; i < lists.size(); i++) {
				if (lists.get(i).loadLabel(getActivity().getPackageManager()).toString()
						.equals("MX Player")) {
					packageName = lists.get(i).activityInfo.packageName;
					className = lists.get(i).activityInfo.name;
					if(canPlay){
						moviePlayPrepare(playUrl);
					}else{
						showTipsDialog("提示", des, "开通会员", "付费观看", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								goToPayVIPActivity();
							}
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickMovieToServer(""+movieObj.movie_id);
							}
						}, View.VISIBLE);
					}
					break;
				}
				// Reached only when the last entry did not match, since a match breaks out before
				// this check.
				if (i == lists.size() - 1) {
					Toast.makeText(mContext, "手机没有安装MX Player视频播放器！", 1500).show();
					showDownloadAppPlayerTips(download_url);
				}
			}
		} else {
			Toast.makeText(mContext, "手机没有安装MX Player视频播放器！", 1500).show();
			showDownloadAppPlayerTips(download_url);
		}

	}
	
	private void moviePlayPrepare(String playUrl){
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.parse(playUrl);
		intent.setDataAndType(uri, "video/*");
		// Needs packageName and className from movieItemClick; an explicit component sends the
		// video to that player and no other.
		ComponentName componentName = new ComponentName(packageName, className);
		intent.setComponent(componentName);
		startActivity(intent);
	}

	public void showDownloadAppPlayerTips(final String downloadUrl) {
		showTipsDialog("万能MX Player视频播放器", "手机中并未安装MX Player视频播放器，是否下载？", "确认",
				"取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no download URL configured, the confirm button opens the VIP
						// payment screen instead.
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
				}, View.GONE);
	}
	
	public void goToPayVIPActivity(){
		// Opens the payment screen with fixed VIP goods values and the stored brand id.
		String bID = KcUserConfig.getDataString(mContext, "DfineBrandid");
		Intent payIntent = new Intent();
		payIntent.putExtra("brandid", bID);
		payIntent.putExtra("goodsid", "10010");
		payIntent.putExtra("price", "10");
		payIntent.putExtra("mPakDesc", "VIP会员");
		payIntent.putExtra("mPromotion", "VIP会员");
		payIntent.putExtra("goodsType","1");
		payIntent.setClass(mContext, CBPayTypesActivity.class);
		mContext.startActivity(payIntent);
	}
	
	public void showTipsDialog(String title, String message,
			String okDesc, String cancelDesc,
			android.content.DialogInterface.OnClickListener okListener,android.content.DialogInterface.OnClickListener cancelLister,int visible) {
		CustomDialog.Builder aBuilder = new CustomDialog.Builder(mContext);
		aBuilder = aBuilder.setTitle(title).setMessage(message)
				.setPositiveButton(okDesc, okListener)
				.setNegativeButton(cancelDesc, cancelLister);
		// The exit-button visibility is set after show(), on the builder that created the dialog.
		aBuilder.create().show();
		aBuilder.setExitBtnVisible(visible);
	}

	public void showNotWifiPlay(){
		showTipsDialog("温馨提示", "你当前使用的是移动数据流量，推荐在wifi下观看！", "继续", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing to continue records consent in "moblie_net", so later non-Wi-Fi
						// taps skip this dialog until getCategoryMovieData resets the flag.
						dialog.dismiss();
						isCanPlay(""+movieObj.movie_id);
						KcUserConfig.setData(mContext,"moblie_net", true);
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, View.GONE);
	}
	
	/**
	 * Reads down_play.content from the stored client-info JSON; returns null if the key is missing
	 * or the JSON fails to parse.
	 */
	public String getVideoAppDownloadUrl(){
		String download_url = null;
		String dorlatecUser = KcUserConfig.getDataString(mContext, "dorlatec_client_info");
		try {
			JSONObject allObj = new JSONObject(dorlatecUser);
			if (allObj.has("down_play")) {
				JSONObject videObj = allObj.getJSONObject("down_play");
				if (videObj.has("content")) {
					download_url = videObj.getString("content");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return download_url;
	}
	
	/**
	 * Same request as isCanPlay except ref=pay and the reply code, which sends the result to the
	 * pay-per-view branch of the handler.
	 */
	private void clickMovieToServer(String movie_id){
		String url = KcUserConfig.getDataString(mContext, "DfineUri_prefix");
		String sign = KcMd5.md5(brandId+userId+"YOUR_SIGN_SALT");
		url+="/play?";
		url+="brandid="+brandId;
		url+="&m_id="+movie_id;
		url+="&uid="+userId;
		url+="&sign="+sign;
		url+="&ref=pay";
		connectToServer(url,CLICK_TO_SERVER);	
	}
	
	/**
	 * Asks the server whether the movie may play; the reply arrives as MOVIE_CAN_PLAY and leads to
	 * movieItemClick.
	 */
	private void isCanPlay(String movie_id){
		String url = KcUserConfig.getDataString(mContext, "DfineUri_prefix");
		String sign = KcMd5.md5(brandId+userId+"YOUR_SIGN_SALT");
		url+="/play?";
		url+="brandid="+brandId;
		url+="&m_id="+movie_id;
		url+="&uid="+userId;
		url+="&sign="+sign;
		url+="&ref=play";
		connectToServer(url,MOVIE_CAN_PLAY);		
	}
	
	/**
	 * Runs a POST on a new thread and sends only a 200 body to mBaseHandler; failures are printed
	 * and the UI gets no message. It does not use the isRequesting guard.
	 */
	public  void connectToServer(final String url,final int msgCode) {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				try {
					HttpResponse response = client.execute(httpPost);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String str = EntityUtils.toString(response.getEntity(), "utf-8");
						Message message = new Message();
						message.what = msgCode;
						message.obj = str;
						mBaseHandler.sendMessage(message);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * Returns every activity that can view a generic video type with the default category;
	 * movieItemClick picks its player from this list.
	 */
	public static List<ResolveInfo> getVideoApps(Context context) {
		List<ResolveInfo> mInfo = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("video/*");
		PackageManager pm = context.getPackageManager();
		mInfo = pm.queryIntentActivities(intent, 0);
		return mInfo;
	}

	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<ArrayList<MovieObj>>> {

		@Override
		protected ArrayList<ArrayList<MovieObj>> doInBackground(Void... params) {
			boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
			if (netIsOk) {
				getData(0,MOVIE_REFRESH);
				return movieResList;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<ArrayList<MovieObj>> result) {
			// Ends the pull animation once the request has been started, not when its data
			// arrives.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	private class MovieCatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return movieResList == null ? 0 : movieResList.size();
		}

		@Override
		public Object getItem(int position) {
			return movieResList == null ? null : movieResList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.kc_movie_item, null);
				holder = new ViewHolder();
				holder.movie_layout_one = (RelativeLayout) convertView
						.findViewById(R.id.movie_one_layout);
				ViewGroup.LayoutParams params = holder.movie_layout_one
						.getLayoutParams();
				// Cell width is half the screen minus 15dp, and height is width plus 100px; e.g.
				// 1080px wide at density 3 gives 540 - 45 = 495 wide and 595 high.
				params.width = (metric.widthPixels / 2) - dip2px(mContext, 15f);
				params.height = params.width + 100;
				holder.movie_layout_one.setLayoutParams(params);

				holder.movie_layout_two = (RelativeLayout) convertView
						.findViewById(R.id.movie_two_layout);

				// The second cell reuses the same LayoutParams object, so both cells always share
				// one size.
				holder.movie_layout_two.setLayoutParams(params);
				holder.movie_icon_one = (ImageView) convertView
						.findViewById(R.id.movie_one_main_icon);
				holder.movie_vip_icon_one = (ImageView) convertView
						.findViewById(R.id.movie_one_vip_icon);
				holder.movie_title_one = (TextView) convertView
						.findViewById(R.id.movie_one_title);
				holder.movie_des_one = (TextView) convertView
						.findViewById(R.id.movie_one_info);
				holder.movie_icon_two = (ImageView) convertView
						.findViewById(R.id.movie_two_main_icon);
				holder.movie_vip_icon_two = (ImageView) convertView
						.findViewById(R.id.movie_two_vip_icon);
				holder.movie_title_two = (TextView) convertView
						.findViewById(R.id.movie_two_title);
				holder.movie_des_two = (TextView) convertView
						.findViewById(R.id.movie_two_info);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ArrayList<MovieObj> aList = (ArrayList<MovieObj>) getItem(position);

			// Clears any row-level click so only the two cells respond to taps.
			convertView.setOnClickListener(null);
			if (aList != null) {
				if (aList.size() < 2) {
					// INVISIBLE rather than GONE keeps the empty half's space, so a lone movie
					// stays at half width.
					holder.movie_layout_two.setVisibility(View.INVISIBLE);
					final MovieObj aObj1 = aList.get(0);
					ImageLoader.getInstance().displayImage(aObj1.movie_icon,
							holder.movie_icon_one);
					holder.movie_title_one.setText(TextUtils
							.isEmpty(aObj1.movie_title) ? ""
							: "  " + aObj1.movie_title);
					holder.movie_des_one.setText(TextUtils
							.isEmpty(aObj1.movie_des) ? "" : "   "
							+ aObj1.movie_des);
					// Only "no" and "yes" change the VIP badge; any other value leaves the
					// visibility left by a recycled view.
					if (!TextUtils.isEmpty(aObj1.movie_vip)
							&& aObj1.movie_vip.equals("no")) {
						holder.movie_vip_icon_one.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(aObj1.movie_vip)
							&& aObj1.movie_vip.equals("yes")) {
						holder.movie_vip_icon_one
								.setVisibility(View.VISIBLE);
					}
					holder.movie_layout_one
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									boolean isAviable = isNetAviable();
									// movieObj is set before any branch because showNotWifiPlay
									// and the pay dialog read it later. On Wi-Fi the check runs at
									// once; on mobile data it runs only if consent was stored.
									movieObj = aObj1;
									if(isAviable){
										if(RequestAds.isWifi(mContext)){
											movieObj = aObj1;
											isCanPlay(""+movieObj.movie_id);
										}else{
											boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext,
													"moblie_net", false);
											if(!moblie_net_play){
												showNotWifiPlay();
											}else{
												isCanPlay(""+movieObj.movie_id);
											}
										}
									}
								}
							});
					
				} else {
					holder.movie_layout_two.setVisibility(View.VISIBLE);
					final MovieObj aObj2 = aList.get(1);
					ImageLoader.getInstance().displayImage(aObj2.movie_icon,
							holder.movie_icon_two);
					holder.movie_title_two.setText(TextUtils
							.isEmpty(aObj2.movie_title) ? ""
							: "  " + aObj2.movie_title);
					holder.movie_des_two.setText(TextUtils
							.isEmpty(aObj2.movie_des) ? "" : "   "
							+ aObj2.movie_des);
					if (!TextUtils.isEmpty(aObj2.movie_vip)
							&& aObj2.movie_vip.equals("no")) {
						holder.movie_vip_icon_two.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(aObj2.movie_vip)
							&& aObj2.movie_vip.equals("yes")) {
						holder.movie_vip_icon_two
								.setVisibility(View.VISIBLE);
					}
					holder.movie_layout_two
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									boolean isAviable = isNetAviable();
									movieObj = aObj2;
									if(isAviable){
										if(RequestAds.isWifi(mContext)){
											isCanPlay(""+movieObj.movie_id);
										}else{
											boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext,
													"moblie_net", false);
											if(!moblie_net_play){
												showNotWifiPlay();
											}else{
												isCanPlay(""+movieObj.movie_id);
											}
										}
									}
								}
							});

					final MovieObj aObj1 = aList.get(0);
					ImageLoader.getInstance().displayImage(aObj1.movie_icon,
							holder.movie_icon_one);
					holder.movie_title_one.setText(TextUtils
							.isEmpty(aObj1.movie_title) ? ""
							: "  " + aObj1.movie_title);
					holder.movie_des_one.setText(TextUtils
							.isEmpty(aObj1.movie_des) ? "" : "   "
							+ aObj1.movie_des);
					if (!TextUtils.isEmpty(aObj1.movie_vip)
							&& aObj1.movie_vip.equals("no")) {
						holder.movie_vip_icon_one.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(aObj1.movie_vip)
							&& aObj1.movie_vip.equals("yes")) {
						holder.movie_vip_icon_one
								.setVisibility(View.VISIBLE);
					}
					holder.movie_layout_one
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									boolean isAviable = isNetAviable();
									movieObj = aObj1;
									if(isAviable){
										if(RequestAds.isWifi(mContext)){
											isCanPlay(""+movieObj.movie_id);
										}else{
											boolean moblie_net_play = KcUserConfig.getDataBoolean(mContext,
													"moblie_net", false);
											if(!moblie_net_play){
												showNotWifiPlay();
											}else{
												isCanPlay(""+movieObj.movie_id);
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

	private static class ViewHolder {

		RelativeLayout movie_layout_one;

		RelativeLayout movie_layout_two;

		ImageView movie_icon_one;

		ImageView movie_vip_icon_one;

		TextView movie_title_one;

		TextView movie_des_one;

		ImageView movie_icon_two;

		ImageView movie_vip_icon_two;

		TextView movie_title_two;

		TextView movie_des_two;

	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires at idle only when lastVisibleIndex equals a non-zero adapter count; e.g. with 7
		// rows, first visible 3 and 6 visible gives 3 + 6 - 2 = 7.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == catAdapter.getCount() && catAdapter.getCount() > 0) {
			mBaseHandler.post(new Runnable() {
				@Override
				public void run() {
					// The paging cursor is the id of the last movie in the last row, so the next
					// page continues after it.
					ArrayList<MovieObj> twoMovies = movieResList.get(movieResList.size() - 1);
					int m_id = twoMovies.get(twoMovies.size()-1).movie_id;
					getData(m_id,MOVIE_LOAD_MORE);
				}
			});
		}
		
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Subtracting 2 from the first-plus-visible count sets how far down the list must be
		// before load-more triggers.
		lastVisibleIndex =  firstVisibleItem + visibleItemCount - 2;
	}
	
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest; e.g. 15dp at density 2.0 gives 30.5,
		// stored as 30.
		return (int) (dpValue * scale + 0.5f);
	}

}
