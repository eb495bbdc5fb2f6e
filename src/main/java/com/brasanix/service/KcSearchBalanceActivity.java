/*
 * Shows the account, balance, validity, membership expiry and monthly packages. init fills the
 * views from cached values. Then, if logged in, a worker thread calls KcCoreService.searchBalance
 * and posts either the reply or an error text through mBaseHandler, and handleBaseMessage renders
 * it. A reply counts as success only when result is "0". showBalance refreshes the views, caches
 * the membership time, balance and package count, and lists the packages in a two-line list.
 */
package com.brasanix.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.KcBaseActivity;
import com.brasanix.recharge.CBRechargeMain;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询余额：帐号、余额、有效期、会员有效期和包月套餐，布局kc_check_money
 */
public class KcSearchBalanceActivity extends KcBaseActivity {
	private static final String TAG = "KcSearchBalanceActivity";
	/**
	 * Codes posted by the query thread. For success obj is the reply JSON, for failure it is the
	 * text to show.
	 */
	private static final int MSG_BALANCE_SUCCEED = 200;
	private static final int MSG_BALANCE_FAILED = 201;

	private TextView mBalanceText;
	private TextView mBalanceInfoText;
	private TextView mValidityText;
	private TextView mPackageCountText;
	private ListView mPackageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_check_money);
		initTitleNavBar();
		mTitleTextView.setText("查询余额");
		showLeftNavaBtn();
		init();
		KcApplication.getInstance().addActivity(this);
		if (isLogin(R.string.seach_balance_login_prompt)) {
			searchBalance();
		}
	}

	private void init() {
		((TextView) findViewById(R.id.account)).setText("帐号：" + KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC"));
		mBalanceText = (TextView) findViewById(R.id.balance);
		mBalanceInfoText = (TextView) findViewById(R.id.balanceinfo);
		mValidityText = (TextView) findViewById(R.id.validity);
		((TextView) findViewById(R.id.vip_validity)).setText("会员有效期：" + vipValidity());
		mPackageCountText = (TextView) findViewById(R.id.bytc_info01);
		mPackageList = (ListView) findViewById(R.id.check_list);
		// The bytc02 view shows whenever the list has no rows, including before the first reply.
		mPackageList.setEmptyView(findViewById(R.id.bytc02));

		String balance = KcUserConfig.getDataString(mContext, "total_balance");
		// Uses the balance cached by a previous query, or "--" when none is stored.
		mBalanceText.setText("余额：" + (TextUtils.isEmpty(balance) ? "--" : "￥" + balance));
		mValidityText.setText("有效期：--");

		findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CBRechargeMain.class));
			}
		});
	}

	/**
	 * VipValidtime为会员到期时间（秒，只存整数），空为非会员
	 */
	private String vipValidity() {
		// The stored value must be whole seconds; any other text makes parseLong throw. It is
		// multiplied by 1000 because Date takes milliseconds, so 86400 becomes 86400000.
		String vipTime = KcUserConfig.getDataString(mContext, "VipValidtime");
		if (TextUtils.isEmpty(vipTime)) {
			return "未开通会员";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(vipTime) * 1000L));
	}

	/**
	 * 在工作线程中查询余额
	 */
	private void searchBalance() {
		// Status text shown while the query runs, then replaced by "" or by the failure text.
		mBalanceInfoText.setText("正在查询余额...");
		new Thread() {
			public void run() {
				// Obtained before the request, so every path, including exceptions, fills and
				// sends this one message.
				Message msg = mBaseHandler.obtainMessage();
				try {
					JSONObject json = new JSONObject(KcCoreService.searchBalance(mContext));
					// Only result "0" counts as success. Any other result passes the server's
					// reason, or a default text when there is none.
					if ("0".equals(json.optString("result"))) {
						msg.what = MSG_BALANCE_SUCCEED;
						msg.obj = json;
					} else {
						msg.what = MSG_BALANCE_FAILED;
						msg.obj = json.optString("reason", "余额获取失败");
					}
				} catch (Exception e) {
					// Network errors and unreadable replies both end in the default failure text.
					CustomLog.e(TAG, "search_balance", e);
					msg.what = MSG_BALANCE_FAILED;
					msg.obj = "余额获取失败";
				}
				mBaseHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {
		case MSG_BALANCE_SUCCEED:
			showBalance((JSONObject) msg.obj);
			break;
		case MSG_BALANCE_FAILED:
			// The failure text replaces only the status line. The cached balance shown by init
			// stays.
			mBalanceInfoText.setText((String) msg.obj);
			break;
		default:
			break;
		}
	}

	private void showBalance(JSONObject json) {
		String balance = json.optString("balance");
		String validDate = json.optString("validity");
		mBalanceText.setText("余额：￥" + balance);
		mBalanceInfoText.setText("");
		// The cached VipValidtime is then overwritten with the reply's vip_validtime, so a reply
		// without it shows "未开通会员".
		mValidityText.setText("有效期：" + (TextUtils.isEmpty(validDate) ? "--" : validDate));
		// 会员有效期以服务器返回为准
		KcUserConfig.setData(mContext, "VipValidtime", json.optString("vip_validtime"));
		((TextView) findViewById(R.id.vip_validity)).setText("会员有效期：" + vipValidity());

		// Each package becomes a row of name and detail. Detail joins whichever of remain and
		// valid_date are present. For example, remain "100" with no valid_date gives "剩余：100" once
		// the trailing spaces are trimmed.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		JSONArray packages = null;
		try {
			if (json.has("packagelist")) {
				packages = json.getJSONArray("packagelist");
			}
			// Without packagelist, packages stays null, the loop never runs and the count is 0.
			for (int i = 0; packages != null && i < packages.length(); i++) {
				JSONObject item = packages.getJSONObject(i);
				StringBuilder detail = new StringBuilder();
				if (!TextUtils.isEmpty(item.optString("remain"))) {
					detail.append("剩余：").append(item.optString("remain")).append("  ");
				}
				if (!TextUtils.isEmpty(item.optString("valid_date"))) {
					detail.append("有效期至：").append(item.optString("valid_date"));
				}
				Map<String, String> row = new HashMap<String, String>();
				row.put("name", item.optString("name"));
				row.put("detail", detail.toString().trim());
				rows.add(row);
			}
		} catch (Exception e) {
			// A bad item stops the loop. The rows built before it are still shown and counted.
			CustomLog.e(TAG, "packagelist", e);
		}
		mPackageCountText.setText("共" + rows.size() + "个");
		mPackageList.setAdapter(new SimpleAdapter(mContext, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "detail" }, new int[] { android.R.id.text1, android.R.id.text2 }));

		// 与"我"页面一样保存余额和套餐数
		KcUserConfig.setData(mContext, "total_balance", balance);
		// The cached count is the number of rows actually listed.
		KcUserConfig.setData(mContext, "dorlaTecStoreKey_packageCount", String.valueOf(rows.size()));
	}
}
