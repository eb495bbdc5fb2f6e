package com.brasanix.recharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.dorlatec.download.CBDownloaderListener;
import com.dorlatec.download.CBFileDownloader;
import com.dorlatec.download.CBUserFileAdapter;
import com.bribevio.R;
import com.brasanix.CBClientInfoCenter;
import com.brasanix.CustomDialog;
import com.brasanix.KcBaseActivity;
import com.brasanix.tools.CBTonePlayer;
import com.keepc.base.CustomLog;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CBMusicShopActivity extends KcBaseActivity implements  CBDownloaderListener{
	private final String TAG = "CBMusicShop";
	private Context mContext = this;
	private ScrollView mScroll ;
	private WebView mWebView ;
	/**
	 * Created lazily on the first download and reused afterwards, with this activity as its
	 * listener.
	 */
	private CBFileDownloader mMusicLoader = null;

	/**
	 * Filled only on the non-VIP branches of dealWebUrl and read by handleOpenVipRecharge, so a
	 * confirmation uses whatever command last set them.
	 */
	private String  mGoodsID  ;
	private String  mGoodsName;
	private String mGoodsDesc ;
	private String mPrice;

	private void createWebData(){
		mWebView.requestFocus(View.FOCUS_DOWN);
		
		// File downloads the page triggers are not fetched here; the URL is handed to whichever
		// app handles ACTION_VIEW for it.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		mWebView.setWebViewClient(myWebViewClient);
	}
	
	/**
	 * A field initializer, so the client already exists when onCreate calls createWebData.
	 */
	private WebViewClient myWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	CustomLog.i(TAG, "devlog_webView_load_" + url);
            // Stays false if decoding throws, so such a URL falls through to the ordinary branch
            // and is loaded undecoded.
            boolean isDorlatecUrl = false;
            boolean isNeedReturn = true;
            String decodeUrl = "";
            try {
            	decodeUrl = URLDecoder.decode(url, "UTF-8");
            	isDorlatecUrl = decodeUrl.startsWith("dorlatec://");
            } catch(UnsupportedEncodingException e) {
            	e.printStackTrace();
            	CustomLog.i(TAG, "devlog_music_load_failed");
            }
            
            if (isDorlatecUrl) {
            	// the part after "dorlatec://" is a JSON command
            	dealWebUrl(decodeUrl.substring("dorlatec://".length()));
            	// After the command is handled, the WebView goes back to the shop page URL from
            	// CBClientInfoCenter.
            	view.loadUrl(CBClientInfoCenter.getMusicPageUrl(mContext));
            	isNeedReturn = false;
            } else {
            	// Ordinary links are loaded explicitly and true is returned, telling the WebView
            	// the host has already handled this URL.
            	view.loadUrl(url);
            	isNeedReturn = true;
            	// Posted so the scroll runs after the current layout pass; the large fixed upward
            	// offset brings the outer ScrollView back to its top for the new page.
            	mScroll.post(new Runnable() { 
                    public void run() { 
                        mScroll.scrollBy(0, -6000); 
                    } 
        		}); 
            }
            return isNeedReturn;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            CustomLog.i(TAG, "devlog_webView_pageStarted_" + url);
            // Repeats the scroll-to-top for every page start, including loads that never pass
            // through shouldOverrideUrlLoading.
            mScroll.post(new Runnable() { 
                public void run() { 
                    mScroll.scrollBy(0, -6000); 
                } 
    		}); 
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cb_music_shop);
		mScroll= (ScrollView)findViewById(R.id.musicScroll);
		mWebView = (WebView)findViewById(R.id.musicWebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Clearing cache and history on creation makes the first load fetch the page fresh.
		mWebView.clearCache(true);   
		mWebView.clearHistory();
		createWebData();
	}
	
	@Override
	protected void  onResume(){
		super.onResume();
		// Reloads the shop page on every resume, and skips the load when no URL is stored.
		String url = CBClientInfoCenter.getMusicPageUrl(mContext);
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Closes any open progress dialog so it does not outlive the visible activity.
		dismissProgressDialog();
	}
	
	/**
	 * Type 1 is an item with a download URL and type 2 is a VIP subscription offer; VIP means a
	 * non-empty stored "VipValidtime". A malformed string or a missing key throws and is caught,
	 * so nothing happens for that command.
	 */
	private void dealWebUrl(String jsonStr) {
		JSONObject obj ;
		int type = 0;
		boolean isVip = false;
		boolean isGrag = false;
		
		try {
			obj = new JSONObject(jsonStr);
			if (obj != null) {
				type = obj.getInt("type");
				String vip_validtime = KcUserConfig.getDataString(mContext, "VipValidtime");
				isVip =  !TextUtils.isEmpty(vip_validtime);
				if (type == 1) {
					String str = obj.getString("is_vip");
					// An item is open to everyone when "is_vip" is "true" or "1"; otherwise it
					// downloads only for VIP users.
					isGrag =  ("true".equals(str) || "1".equals(str));
					if (!isGrag && !isVip) {
						mGoodsID = obj.getString("goods_id");
						mPrice =  obj.getString("goods_price");
						// Type 1 reads the description from key "goods_dec", while type 2 reads
						// "goods_desc".
						mGoodsDesc = obj.getString("goods_dec");
						mGoodsName = obj.getString("goods_name");
						Message msg = new Message();
						// Codes 101 to 104 are handled in handleBaseMessage; 101 and 103 both lead
						// to the yes/no purchase dialog.
						msg.what = 101;
						msg.obj = "开通VIP会员后即可使用该键盘主题";
						mBaseHandler.sendMessage(msg);
					} else {
						String url = obj.getString("download_url");
						handleDownload(url);
					}
				} else if (type == 2) {
					Message msg = new Message();
					// An existing VIP gets code 102, a plain message dialog, and no goods are
					// stored.
					if (isVip) {
						msg.what = 102;
						msg.obj = "您已经是VIP用户了，直接下载主题吧";
					} else {
						mGoodsID = obj.getString("goods_id");
						mPrice =  obj.getString("goods_price");
						mGoodsDesc = obj.getString("goods_desc");
						mGoodsName = obj.getString("goods_name");
						msg.what = 103;
						msg.obj = "您要购买一个月VIP会员吗？此订阅在被取消之前将会自动续订";
					}
					mBaseHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless both the URL and the stored "PREFS_ID_OF_KC" id are non-empty. The save
	 * name is the id, a slash and the first name taken from the URL, e.g. id "42" and "ring.mp3"
	 * give "42/ring.mp3"; with no name extracted it stays empty.
	 */
	private void handleDownload(String url) {
		if (!TextUtils.isEmpty(url)) {
			String sid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
			if (!TextUtils.isEmpty(sid)) {
				if (mMusicLoader == null) {
					mMusicLoader = new CBFileDownloader(mContext, this);
				}
				
				String saveName = "";
				ArrayList<String> fileNameList = CBUserFileAdapter.getFileNameInfoFromUrl(url);
				if(fileNameList!=null && fileNameList.size()>0){
				saveName = sid + "/" + fileNameList.get(0).toString();//保存文件名字
				}
				CustomLog.d(TAG, "devlog_music_download_start");
				// The dialog stays up until message 104 or a failure callback closes it.
				loadProgressDialog("设置中，请稍后...");
				mMusicLoader.downloadFile(url, saveName,true);
			}
		}
	}
	
	/**
	 * Passes the goods stored by dealWebUrl to CBPayTypesActivity with goodsType fixed to "1"; the
	 * price is forwarded exactly as the page sent it.
	 */
	private void handleOpenVipRecharge() {
		String brandid = KcUserConfig.getDataString(mContext, "DfineBrandid");
		Intent intent = new Intent();
		intent.putExtra("brandid", brandid);
		intent.putExtra("goodsid", mGoodsID);
		intent.putExtra("price", mPrice);
		intent.putExtra("mPakDesc", mGoodsName);
		intent.putExtra("mPromotion", mGoodsDesc);
		intent.putExtra("goodsType", "1");
		intent.setClass(mContext, CBPayTypesActivity.class);
		mContext.startActivity(intent);
	}
	
	@Override
	public void cbDownloadStarted(String path) {
	}
	
	@Override
	public void cbDownloadSuccess(String path) {
		CustomLog.d(TAG, "devlog_music_download_success");
		 // An empty returned path means no tone was set, and the dialog is just dismissed with no
		 // toast.
		 String pathnew = CBUserFileAdapter.setDialMusicPath(mContext,path);
		if(!TextUtils.isEmpty(pathnew)){	
	   	CBTonePlayer.getInstance().createRingsFromFile(pathnew);
		Message msg = new Message();
		msg.what = 104;
		msg.obj = "键盘音乐已更换";
		// The 3000 ms delay holds the progress dialog up before message 104 closes it and shows
		// the toast.
		mBaseHandler.sendMessageDelayed(msg,3000);
		}else {
			dismissProgressDialog();
		}
		}
	
	@Override
	public void cbDownloading(long fileSize, long downledSize) {
	}

	@Override
	public void cbDownloadFailed(int code,String reason) {
		CustomLog.d(TAG, "devlog_music_download_failed");
		dismissProgressDialog();
		mToast.show("设置失败", 2);
	}
	
	@Override
	protected void loadProgressDialog(String msg) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Dialogs are built on the parent activity, the host that embeds this one through its
		// local activity manager.
		mProgressDialog = new ProgressDialog(getParent());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		/*设置ProgressDialog 提示信息*/
		mProgressDialog.setMessage(msg);
		/*让ProgressDialog显示*/
		mProgressDialog.show();
	}
	
	@Override
	protected void showMessageDialog(String title,String msg) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getParent());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", null);
		CustomDialog  dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void showYesNoDialog(String title, String msg, String yesStr,
			String noStr, android.content.DialogInterface.OnClickListener okListener,
			android.content.DialogInterface.OnClickListener cancelListener) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getParent());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(yesStr, okListener);
		builder.setNegativeButton(noStr, cancelListener);
		CustomDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {
		case 101:
		case 103:
			// The positive button has no listener and only closes the dialog; the negative one,
			// labelled with the fourth argument, opens the VIP recharge screen.
			showYesNoDialog("温馨提示", msg.obj.toString(), "取消", "确定", null, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleOpenVipRecharge();
				}});
			break;
		case 102:
			showMessageDialog("温馨提示",msg.obj.toString());
			break;
		case 104:
			dismissProgressDialog();
			CBMusicShopActivity.this.mToast.show(msg.obj.toString(), 2);
			// The tone player is told the change is finished only after the dialog is gone and the
			// toast is shown.
			CBTonePlayer.getInstance().soundIsChangedFinished();

			break;
		default:
			break;			
		}
	}
}
