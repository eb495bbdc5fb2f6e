/*
 * Shows the text of one novel. It reads novel_id and novel_title from the launching intent, puts
 * the title in the title bar and fetches novel_details on a worker thread. The worker posts the
 * response body as message 6666 to the inherited mBaseHandler. handleBaseMessage acts on that code
 * by parsing the body with NovelsResolveCenter.resolveNovelContent and showing the result in the
 * content TextView.
 */
package com.brasanix.novel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.KcBaseListActivity;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NovelContentActivity extends KcBaseListActivity {

	private String mAccount;
	/**
	 * -1 means no id was supplied, and in that case no request is made.
	 */
	private int novel_id = -1;
	private String novel_title;

	private TextView novelContentText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cb_novel_content);
		initTitleNavBar();
		showLeftNavaBtn();

		mAccount = KcUserConfig.getDataString(mContext,
				"PREFS_ID_OF_KC");

		novelContentText = (TextView) findViewById(R.id.novel_content_text);

		Intent intent = getIntent();

		// A missing or -1 id skips the fetch, so the content view stays empty.
		if (intent.hasExtra("novel_id")) {
			novel_id = intent.getIntExtra("novel_id", -1);
			if (novel_id != -1) {
				getNovelContent(novel_id);
			}
		}

		if (intent.hasExtra("novel_title")) {
			novel_title = intent.getStringExtra("novel_title");
			if (!TextUtils.isEmpty(novel_title)) {
				mTitleTextView.setText(novel_title);
			}
		}

	}

	private void getNovelContent(final int novel_id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = DfineAction.uri_prefix + "/novel_details";
				url += "?brandid=" + "dhbao";
				url += "&uid=" + (mAccount == null ? "" : mAccount);
				url += "&novel_id=" + (novel_id == -1 ? "" : novel_id);

				// The sign is the MD5 of the brand, the account and the key, joined in that order.
				String signStr = "dhbao" + mAccount + "YOUR_SIGN_KEY";
				url += "&sign=" + KcMd5.md5(signStr);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(url);

				try {
					HttpResponse response = httpClient.execute(request);
					int resultCode = response.getStatusLine().getStatusCode();
					// A non-200 status or an exception posts nothing, so the text stays blank.
					if (resultCode == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(
								response.getEntity(), "utf-8");
						Message message = new Message();
						message.what = 6666;
						message.obj = result;
						mBaseHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

			}
		}).start();
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		String result;
		if (msg.what == 6666) {
			result = (String) msg.obj;
			if (TextUtils.isEmpty(result)) {
				// 没有获取到小说内容
				return;
			}

			String content = NovelsResolveCenter.resolveNovelContent(result);

			// A null result from the parser leaves whatever text is already shown.
			if (content != null) {
				novelContentText.setText(content);
			}
		}
	}
}
