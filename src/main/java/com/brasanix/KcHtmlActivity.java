/*
 * Shows the page given by the url extra under a title bar with a back button. A WebViewClient
 * keeps links inside the same view and shows a loading view from the start to the end of each page
 * load. On an error it hides the loading view and shows a reload button that reloads the current
 * page. The back key steps back through the page history before it closes the screen.
 */
package com.brasanix;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bribevio.R;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;

/**
 * 网页界面：标题栏加WebView，extras url、title（flag总是"false"，未使用）
 */
public class KcHtmlActivity extends KcBaseActivity {
	private static final String TAG = "KcHtmlActivity";
	private WebView mWebView;
	private View mLoadingView;
	private View mReloadButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_html);
		initTitleNavBar();
		String title = getIntent().getStringExtra("title");
		// A missing title extra leaves the title empty.
		mTitleTextView.setText(title == null ? "" : title);
		showLeftNavaBtn();

		mLoadingView = findViewById(R.id.rltcenter);
		mReloadButton = findViewById(R.id.webbiewbutton);
		mReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden before reloading. onReceivedError shows it again if the reload also
				// fails.
				mReloadButton.setVisibility(View.GONE);
				mWebView.reload();
			}
		});

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 链接在本界面内打开
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				CustomLog.i(TAG, "load failed: " + failingUrl + " " + description);
				mLoadingView.setVisibility(View.GONE);
				mReloadButton.setVisibility(View.VISIBLE);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
		KcApplication.getInstance().addActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在网页中后退
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			// Consumes the key, so the activity stays open while the page has history.
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
