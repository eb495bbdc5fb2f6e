/*
 * Looks up where a typed phone number belongs without blocking the screen. startQuery cleans the
 * input and runs KcLocalNameFinder on a new thread. That thread posts MSG_QUERY_FINISH through
 * mBaseHandler, so handleBaseMessage fills the two labels on the UI thread. The query button stays
 * disabled between the two steps, so only one lookup runs at a time.
 */
package com.brasanix.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.KcBaseActivity;
import com.keepc.base.KcApplication;
import com.keepc.base.KcLocalNameFinder;

/**
 * 号码归属地查询
 */
public class CBAttrQueryActivity extends KcBaseActivity {
	private static final int MSG_QUERY_FINISH = 1;

	private EditText mNumberEdit;
	private Button mQueryBtn;
	private TextView mProvinceText;
	private TextView mBelongsText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.kc_attribution_query);
		initTitleNavBar();
		showLeftNavaBtn();
		mTitleTextView.setText("归属地查询");

		mNumberEdit = (EditText) findViewById(R.id.query_num_text);
		mProvinceText = (TextView) findViewById(R.id.query_num_province);
		mBelongsText = (TextView) findViewById(R.id.query_num_belongs);
		mQueryBtn = (Button) findViewById(R.id.query_btn);
		mQueryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQuery();
			}
		});
		KcApplication.getInstance().addActivity(this);
	}

	private void startQuery() {
		// Spaces and hyphens are dropped before the lookup, so "139 1234-5678" is queried as
		// "13912345678".
		final String number = mNumberEdit.getText().toString().replaceAll("[\\s-]", "");
		// Old results are cleared first, so a rejected or failed query never leaves the previous
		// number's place on screen.
		mProvinceText.setText("");
		mBelongsText.setText("");
		if (number.length() == 0) {
			mToast.show("请输入要查询的号码", Toast.LENGTH_SHORT);
			return;
		}
		mQueryBtn.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				String local = KcLocalNameFinder.findLocalName(number, false, mContext);
				// A null result is sent as "", so the handler can test its length without a null
				// check.
				mBaseHandler.obtainMessage(MSG_QUERY_FINISH, local == null ? "" : local.trim()).sendToTarget();
			}
		}).start();
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		if (msg.what != MSG_QUERY_FINISH) {
			return;
		}
		// The button is re-enabled before any early return, so an empty result still lets the user
		// query again.
		mQueryBtn.setEnabled(true);
		String local = (String) msg.obj;
		if (local.length() == 0) {
			mToast.show("未查询到该号码的归属地", Toast.LENGTH_SHORT);
			return;
		}
		// "省份 城市"，只有一段时两处显示相同
		String[] parts = local.split("\\s+", 2);
		// The split keeps at most two pieces. "Guangdong Shenzhen Nanshan" gives province
		// Guangdong and city "Shenzhen Nanshan", while "Beijing" puts Beijing in both labels.
		mProvinceText.setText("省份：" + parts[0]);
		mBelongsText.setText("城市：" + (parts.length > 1 ? parts[1] : parts[0]));
	}
}
