/*
 * Lets the user choose one of the payment methods listed in the stored RechargePayTypesInfo and
 * pay for the goods described by the starting intent's extras. For UnionPay and Alipay, it sends a
 * create-order request through KcCoreService and receives the reply as a broadcast. It then hands
 * the returned orderinfo either to the UnionPay control, which answers in onActivityResult, or to
 * Alipay's PayTask on a worker thread, which answers through mBaseHandler. For a recharge card, it
 * collects the card number and password in a dialog and submits them the same way. Every
 * successful path refreshes the balance.
 */
package com.brasanix.recharge;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.brasanix.DfineAction;
import com.brasanix.KcBaseActivity;
import com.brasanix.KcBaseLibActivity;
import com.brasanix.ServiceTools;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcJsonTool;
import com.keepc.base.KcMd5;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONException;
import com.keepc.json.me.JSONObject;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.util.ArrayList;

/**
 * 选择支付方式并支付：银联、支付宝（先向服务器下单，再调起支付控件）或充值卡。
 * 支付方式来自RechargePayTypesInfo：[{"paytype":"unionpay|alipay|card","name":"..","desc":".."}]
 */
public class CBPayTypesActivity extends KcBaseActivity {
	private static final String TAG = "CBPayTypesActivity";

	/**
	 * Each action string serves both as the request sent to KcCoreService and as a broadcast
	 * action that the receiver registered in onCreate listens for.
	 */
	private static final String ACTION_CREATE_ORDER = "com.kc.logic.createorder";
	private static final String ACTION_CARD_RECHARGE = "com.kc.logic.cardrecharge";
	private static final String PAY_UNIONPAY = "unionpay";
	private static final String PAY_ALIPAY = "alipay";
	private static final String PAY_CARD = "card";
	/** 银联控件环境：00正式 */
	private static final String UPPAY_MODE = "00";
	/**
	 * This is the what value of the mBaseHandler message that carries the Alipay result string.
	 */
	private static final int MSG_ALIPAY_RESULT = 1;

	private String mBrandId;
	private String mGoodsId;
	private String mPrice;
	private String mPakDesc;
	private String mPromotion;
	private String mGoodsType;

	private ArrayList<PayTypeObj> mPayTypes = new ArrayList<PayTypeObj>();
	/**
	 * Index into mPayTypes of the highlighted method. It starts at the first entry and changes
	 * only when a row is tapped.
	 */
	private int mSelected = 0;
	private PayTypeAdapter mAdapter;
	/** 正在支付的订单 */
	private String mOrderPayType;
	/**
	 * Set from a successful order reply and shown in the success dialog.
	 */
	private String mOrderId = "";
	/** 正在提交的充值卡号 */
	private String mCardNo = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.cb_paytype_list);
		initTitleNavBar();
		showLeftNavaBtn();
		mTitleTextView.setText("选择支付方式");

		Intent intent = getIntent();
		mBrandId = extra(intent, "brandid");
		mGoodsId = extra(intent, "goodsid");
		mPrice = extra(intent, "price");
		mPakDesc = extra(intent, "mPakDesc");
		mPromotion = extra(intent, "mPromotion");
		mGoodsType = extra(intent, "goodsType");

		((TextView) findViewById(R.id.paytype_id_text)).setText("账号：" + KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC"));
		((TextView) findViewById(R.id.paytype_phone_text)).setText("手机：" + KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER"));
		String goods = "商品：" + mPakDesc;
		// The promotion line is added only when it is non-empty and differs from the package
		// description, so the same text is not shown twice.
		if (mPromotion.length() > 0 && !mPromotion.equals(mPakDesc)) {
			goods = goods + "\n" + mPromotion;
		}
		((TextView) findViewById(R.id.paytype_goods_text)).setText(goods);
		((TextView) findViewById(R.id.paytype_price_text)).setText("金额：￥" + mPrice + "元");

		// This must run before the hint text is set and the adapter is created, because both read
		// mPayTypes.
		loadPayTypes();
		((TextView) findViewById(R.id.paytype_pay_text)).setText(mPayTypes.isEmpty() ? "暂无可用的支付方式，请稍后再试" : "请选择支付方式");
		ListView listView = (ListView) findViewById(R.id.paytype_listview);
		mAdapter = new PayTypeAdapter(mContext);
		listView.setAdapter(mAdapter);
		listView.setDivider(getResources().getDrawable(R.drawable.ic_list_dividing_line));

		findViewById(R.id.paytype_recharge_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPay();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CREATE_ORDER);
		filter.addAction(ACTION_CARD_RECHARGE);
		// One receiver covers both reply actions, and their broadcasts are handled in
		// handleKcBroadcast.
		kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, filter);
		KcApplication.getInstance().addActivity(this);
	}

	private static String extra(Intent intent, String key) {
		return KcCoreService.rtNoNullString(intent.getStringExtra(key));
	}

	/**
	 * 读取服务器配置的支付方式，不认识的类型不显示
	 */
	private void loadPayTypes() {
		mPayTypes.clear();
		try {
			// A JSON error stops parsing but keeps the entries added before it.
			JSONArray array = new JSONArray(KcUserConfig.getDataString(mContext, "RechargePayTypesInfo"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				PayTypeObj type = new PayTypeObj();
				type.payType = String.valueOf(obj.get("paytype"));
				if (PAY_UNIONPAY.equals(type.payType)) {
					type.iconId = R.drawable.china_unionpay;
				} else if (PAY_ALIPAY.equals(type.payType)) {
					type.iconId = R.drawable.alipay;
				} else if (PAY_CARD.equals(type.payType)) {
					type.iconId = R.drawable.china_dorlatec;
				} else {
					// Unknown types are skipped, so every listed entry has an icon and is one of
					// the three types startPay handles.
					continue;
				}
				type.name = KcJsonTool.GetStringFromJSON(obj, "name");
				type.desc = KcJsonTool.GetStringFromJSON(obj, "desc");
				mPayTypes.add(type);
			}
		} catch (JSONException e) {
			CustomLog.e(TAG, "RechargePayTypesInfo", e);
		}
	}

	private void startPay() {
		// The checks run in order: a method must exist, the network must be up, and the user must
		// be logged in. Any failure returns without sending a request.
		if (mPayTypes.isEmpty()) {
			mToast.show("暂无可用的支付方式，请稍后再试", Toast.LENGTH_SHORT);
			return;
		}
		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			return;
		}
		if (!isLogin(R.string.rechange_login)) {
			return;
		}
		String payType = mPayTypes.get(mSelected).payType;
		// Card payment first needs its own input dialog, while the other two types go straight to
		// ordering.
		if (PAY_CARD.equals(payType)) {
			showCardDialog();
		} else {
			createOrder(payType);
		}
	}

	/**
	 * 向服务器下单，回复里的orderinfo交给支付控件
	 */
	private void createOrder(String payType) {
		// handleOrderReply reads this to choose which payment control to open.
		mOrderPayType = payType;
		loadProgressDialog("正在生成订单，请稍候...");
		String uid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
		// The stored password is sent only as its MD5 hash, and that hash also goes into the
		// signature.
		String pwd = KcMd5.md5(KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC"));
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_CREATE_ORDER);
		bundle.putString("uid", uid);
		bundle.putString("pwd", pwd);
		bundle.putString("brandid", mBrandId);
		bundle.putString("goodsid", mGoodsId);
		bundle.putString("price", mPrice);
		bundle.putString("paytype", payType);
		// The signature hashes uid, hashed password, goods id, price and pay type, followed by the
		// stored DfineKey value, in exactly this order.
		bundle.putString("sign", KcMd5.md5(uid + pwd + mGoodsId + mPrice + payType
				+ KcUserConfig.getDataString(mContext, "DfineKey")));
		startService(new Intent(mContext, KcCoreService.class).putExtras(bundle));
	}

	/**
	 * 充值卡：输入卡号和密码
	 */
	private void showCardDialog() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.kc_charge);
		((TextView) dialog.findViewById(R.id.user_id)).setText("充值账号：" + KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC"));
		((TextView) dialog.findViewById(R.id.charge_info)).setText("充值卡面值将全额充入您的账户余额");
		final EditText cardEdit = (EditText) dialog.findViewById(R.id.InputSerialField);
		final EditText pwdEdit = (EditText) dialog.findViewById(R.id.InputPwdField);
		dialog.findViewById(R.id.DoChargeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cardNo = cardEdit.getText().toString().trim();
				String cardPwd = pwdEdit.getText().toString().trim();
				// Invalid input shows a toast and leaves the dialog open for correction. Only
				// complete input dismisses it and submits.
				if (cardNo.length() == 0) {
					mToast.show("请输入充值卡卡号", Toast.LENGTH_SHORT);
				} else if (cardPwd.length() == 0) {
					mToast.show("请输入充值卡密码", Toast.LENGTH_SHORT);
				} else {
					dialog.dismiss();
					submitCard(cardNo, cardPwd);
				}
			}
		});
		dialog.show();
	}

	private void submitCard(String cardNo, String cardPwd) {
		mCardNo = cardNo;
		// 记下未有结果的卡号，收到结果后KC2011清除
		KcUserConfig.setData(mContext, "ORDERCARD", cardNo);
		KcUserConfig.showOrderNum = 1;
		loadProgressDialog("正在提交充值卡，请稍候...");
		String uid = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
		String pwd = KcMd5.md5(KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC"));
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_CARD_RECHARGE);
		bundle.putString("uid", uid);
		bundle.putString("pwd", pwd);
		bundle.putString("cardno", cardNo);
		bundle.putString("cardpwd", cardPwd);
		bundle.putString("sign", KcMd5.md5(uid + pwd + cardNo + KcUserConfig.getDataString(mContext, "DfineKey")));
		startService(new Intent(mContext, KcCoreService.class).putExtras(bundle));
	}

	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		// Both replies carry their JSON in the msg extra.
		String json = intent.getStringExtra("msg");
		if (ACTION_CREATE_ORDER.equals(intent.getAction())) {
			handleOrderReply(json);
		} else if (ACTION_CARD_RECHARGE.equals(intent.getAction())) {
			handleCardReply(json);
		}
	}

	private void handleOrderReply(String json) {
		dismissProgressDialog();
		String reason = "订单生成失败，请稍后再试";
		try {
			JSONObject obj = new JSONObject(json);
			// Only a result of "0" proceeds to payment. Any other result shows the server's reason
			// if present, otherwise the default message set above.
			if ("0".equals(obj.getString("result"))) {
				mOrderId = obj.getString("orderid");
				String orderInfo = obj.getString("orderinfo");
				if (PAY_UNIONPAY.equals(mOrderPayType)) {
					// The UnionPay control reports its outcome through onActivityResult.
					UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, orderInfo, UPPAY_MODE);
				} else {
					payByAlipay(orderInfo);
				}
				return;
			}
			if (obj.get("reason") != null) {
				reason = obj.get("reason").toString();
			}
		} catch (JSONException e) {
			CustomLog.e(TAG, "createorder", e);
		}
		// Reached on a failed result or a malformed reply.
		showMessageDialog(getString(R.string.lb_alter), reason);
	}

	/**
	 * 支付宝的支付调用会阻塞，放在工作线程中
	 */
	private void payByAlipay(final String orderInfo) {
		new Thread(new Runnable() {
			public void run() {
				String result = new PayTask(CBPayTypesActivity.this).pay(orderInfo, true);
				// The result string is posted to mBaseHandler, so it is handled in
				// handleBaseMessage rather than on this worker thread.
				mBaseHandler.obtainMessage(MSG_ALIPAY_RESULT, result).sendToTarget();
			}
		}).start();
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		// Other messages are left to the base class handling above.
		if (msg.what != MSG_ALIPAY_RESULT) {
			return;
		}
		// resultStatus={9000};memo={..};result={..}
		String result = msg.obj == null ? "" : msg.obj.toString();
		String status = "";
		// Takes the text between "resultStatus={" and the next "}". For
		// "resultStatus={6001};memo={}" the status is "6001".
		int start = result.indexOf("resultStatus={");
		if (start >= 0) {
			start += "resultStatus={".length();
			// Without a closing brace, indexOf returns -1 and Math.max replaces it with start. The
			// status is then empty and falls to the failure branch instead of throwing.
			status = result.substring(start, Math.max(start, result.indexOf('}', start)));
		}
		// 9000 is treated as paid, 8000 as pending (the balance is still queried), and 6001 as
		// cancelled. Anything else, including an empty status, counts as failed.
		if ("9000".equals(status)) {
			onPaid();
		} else if ("8000".equals(status)) {
			KcCoreService.searchBalanceMethod(mContext);
			showMessageDialog(getString(R.string.lb_alter), "支付结果确认中，请稍后查询余额。");
		} else if ("6001".equals(status)) {
			showMessageDialog(getString(R.string.lb_alter), "您已取消支付，本次支付未完成。");
		} else {
			showMessageDialog(getString(R.string.lb_alter), "支付失败，本次支付未完成。");
		}
	}

	/**
	 * 银联支付控件的结果：pay_result = success / fail / cancel
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without a pay_result extra, including results from other requests, are ignored.
		String payResult = data == null ? null : data.getStringExtra("pay_result");
		if (payResult == null) {
			return;
		}
		if ("success".equalsIgnoreCase(payResult)) {
			onPaid();
		} else if ("cancel".equalsIgnoreCase(payResult)) {
			showMessageDialog(getString(R.string.lb_alter), "您已取消支付，本次支付未完成。");
		} else {
			showMessageDialog(getString(R.string.lb_alter), "支付失败，本次支付未完成。");
		}
	}

	/**
	 * 已支付：重新查询余额（VIP商品还查询VIP状态），告诉用户后关闭
	 */
	private void onPaid() {
		KcCoreService.searchBalanceMethod(mContext);
		// A goodsType of "1" also refreshes the VIP state.
		if ("1".equals(mGoodsType)) {
			ServiceTools.loadVipState(mContext);
		}
		new CustomDialog.Builder(mContext).setTitle(getString(R.string.lb_alter))
				.setMessage("支付成功！\n订单号：" + mOrderId + "\n商品：" + mPakDesc + "\n正在为您更新账户余额。")
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity closes only after the user confirms the dialog.
						finish();
					}
				}).create().show();
	}

	/**
	 * 充值卡结果交给KC2011的对话框显示，然后关闭本界面
	 */
	private void handleCardReply(String json) {
		dismissProgressDialog();
		String result = "";
		String reason = "";
		String value = "";
		try {
			JSONObject obj = new JSONObject(json);
			// If parsing fails, result stays empty and the card counts as failed.
			result = obj.getString("result");
			reason = KcJsonTool.GetStringFromJSON(obj, "reason");
			value = KcJsonTool.GetStringFromJSON(obj, "value");
		} catch (JSONException e) {
			CustomLog.e(TAG, "cardrecharge", e);
		}
		if ("0".equals(result)) {
			KcUserConfig.return_UID_true = mCardNo;
			// Success and failure write to different static fields. The success text adds the
			// credited value when present, so card "123" with value "50" gives "卡123成功，到账50元".
			KcUserConfig.return_UID_true_string = "卡" + mCardNo + "成功" + (TextUtils.isEmpty(value) ? "" : "，到账" + value + "元");
			KcCoreService.searchBalanceMethod(mContext);
		} else {
			KcUserConfig.return_UID_false = mCardNo;
			KcUserConfig.return_UID_false_string = "卡" + mCardNo + "失败" + (TextUtils.isEmpty(reason) ? "" : "：" + reason);
		}
		// The broadcast announces the stored outcome before this screen closes.
		sendBroadcast(new Intent(DfineAction.orderListReason_action));
		finish();
	}

	/**
	 * Holder for one parsed payment method. iconId is always set, because loadPayTypes skips
	 * unknown types.
	 */
	private class PayTypeObj {
		private String payType;
		private String name;
		private String desc;
		private int iconId;
	}

	private class PayTypeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		PayTypeAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return mPayTypes.size();
		}

		public Object getItem(int position) {
			return mPayTypes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.cb_paytype_item, null);
			PayTypeObj type = mPayTypes.get(position);
			((ImageView) view.findViewById(R.id.paytype_icon)).setBackgroundResource(type.iconId);
			((TextView) view.findViewById(R.id.paytype_name_text)).setText(type.name);
			((TextView) view.findViewById(R.id.paytype_desc_text)).setText(type.desc);
			((ImageView) view.findViewById(R.id.paytype_choose_icon)).setBackgroundResource(
					position == mSelected ? R.drawable.recharge_selected : R.drawable.recharge_unselected);
			LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.paytype_item_layout);
			// The row position is stored as the tag and read back on click, so the same listener
			// code serves every row.
			itemLayout.setTag(position);
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Redrawing moves the selected icon to the tapped row, and startPay then uses
					// this index.
					mSelected = (Integer) v.getTag();
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
