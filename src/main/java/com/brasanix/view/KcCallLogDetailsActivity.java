/*
 * Shows one group of KcCoreService.callLogViewList, picked by the intent's POSITION. The group's
 * first call supplies the name, number and place, and CallsAdapter lists every call in the group.
 * Tapping the header dials the number, and the invite button opens the SMS app addressed to it. A
 * SendSmsObserver registered on the SMS provider shares static counters with onRestart, which
 * decides on return whether a notice dialog appears. The observer is unregistered in onDestroy.
 */
package com.brasanix.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.KcBaseActivity;
import com.brasanix.KcUtil;
import com.brasanix.commonlyused.KcCommStaticFunction;
import com.brasanix.phone.SendSmsObserver;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCallLogItem;
import com.keepc.base.KcCallLogListItem;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcUserConfig;

import java.util.List;

/**
 * 通话记录详情：KcCoreService.callLogViewList中第POSITION组的名字、号码、归属地和每一次通话
 */
public class KcCallLogDetailsActivity extends KcBaseActivity {

	private String mName;
	private String mNumber;
	private String mLocal;
	/**
	 * This is the group's own list inside callLogViewList, and the adapter reads it directly.
	 */
	private List<KcCallLogItem> mCalls;
	private SendSmsObserver smsObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_calllog_details_list);
		initTitleNavBar();
		showLeftNavaBtn();
		mTitleTextView.setText("通话详情");

		// A missing extra gives -1, which the range check below rejects.
		int position = getIntent().getIntExtra("POSITION", -1);
		KcCallLogListItem group = null;
		// The range check also covers a list that shrank after the caller chose the position.
		if (position >= 0 && position < KcCoreService.callLogViewList.size()) {
			group = KcCoreService.callLogViewList.get(position);
		}
		KcCallLogItem first = group == null ? null : group.getFirst();
		if (first == null && group != null && group.getChilds().size() > 0) {
			first = group.getChilds().get(0);
		}
		// An out-of-range position or an empty group closes the screen before any view is filled.
		if (first == null) {
			finish();
			return;
		}
		mCalls = group.getChilds();
		mNumber = first.callNumber;
		// A call with no saved name shows its number as the name.
		mName = TextUtils.isEmpty(first.callName) ? mNumber : first.callName;
		// The group's place name wins; the first call's own place is used only when the group has
		// none.
		mLocal = TextUtils.isEmpty(group.getLocalName()) ? first.local : group.getLocalName();

		((TextView) findViewById(R.id.calllog_name)).setText(mName);
		((TextView) findViewById(R.id.calllog_number)).setText(mNumber);
		((TextView) findViewById(R.id.calllog_local)).setText(mLocal == null ? "" : mLocal);

		// 点号码一行拨打
		findViewById(R.id.calllog_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KcCommStaticFunction.callNumber(mName, mNumber, mLocal, mContext);
			}
		});

		ListView listView = (ListView) findViewById(R.id.calllog_details_lstView);
		listView.setAdapter(new CallsAdapter(mContext));
		listView.setDivider(getResources().getDrawable(R.drawable.ic_list_dividing_line));

		// 邀请短信只发给手机号
		Button recommandBtn = (Button) findViewById(R.id.contact_details_recommand);
		// isPhoneNumber requires 11 digits, a 1 then 3 to 9, so landlines and short numbers get no
		// invite button.
		if (!KcCoreService.isPhoneNumber(mNumber)) {
			recommandBtn.setVisibility(View.GONE);
		}
		smsObserver = new SendSmsObserver(mBaseHandler, mContext);
		// Registered with descendants included, so changes anywhere under the SMS provider reach
		// the observer while this screen lives.
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
		recommandBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String info = KcUserConfig.getDataString(mContext, "friend_invite");
				// A stored invite text is used as is; only when none is saved is one built from
				// DfineAction.InviteFriendInfo and the user's stored account id.
				if (TextUtils.isEmpty(info)) {
					info = DfineAction.InviteFriendInfo + "http://invite.example/a"
							+ KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC", "");
				}
				// Marks one invitation as pending, so onRestart can report it when the user comes
				// back from the SMS app.
				SendSmsObserver.sendSmsNumber = 1;
				// ACTION_SENDTO with an sms: URI opens the messaging app addressed to this number
				// with the text filled in; the user sends it from there.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", mNumber, null));
				intent.putExtra("sms_body", info);
				startActivity(intent);
			}
		});
		KcApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The dialog needs both a recorded send and a pending count.
		if (SendSmsObserver.isSendSuc && SendSmsObserver.sendSmsNumber > 0) {
			showMessageDialog("温馨提示", "您已给" + SendSmsObserver.sendSmsNumber + "个好友发送了邀请短信，对方注册成功后，将马上给您赠送话费！", true);
		}
		// Both counters are reset on every restart, so the notice is not repeated the next time
		// this screen comes to the front.
		SendSmsObserver.sendSmsNumber = 0;
		SendSmsObserver.isSendSuc = false;
	}

	@Override
	protected void onDestroy() {
		// smsObserver is still null when onCreate stopped early on an invalid position.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		super.onDestroy();
	}

	private class CallsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		CallsAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			// Zero rows when onCreate exited before mCalls was set.
			return mCalls == null ? 0 : mCalls.size();
		}

		public Object getItem(int position) {
			return mCalls.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set each time to overwrite the old
			// row's values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.kc_calllog_details_item, null);
			}
			KcCallLogItem item = mCalls.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.calllogdetails_imsg);
			TextView typeText = (TextView) convertView.findViewById(R.id.calllogtype);
			((TextView) convertView.findViewById(R.id.calllogtime)).setText(KcUtil.kc_times_conversion(item.calltimestamp));
			// An example of the length text: "02:05" becomes "  02:05", so the outgoing label
			// reads its word, two spaces and 02:05. An empty length adds nothing.
			String length = TextUtils.isEmpty(item.calltimelength) ? "" : "  " + item.calltimelength;
			if ("1".equals(item.ctype)) {
				icon.setImageResource(R.drawable.incall);
				typeText.setText("呼入" + length);
			} else if ("2".equals(item.ctype)) {
				icon.setImageResource(R.drawable.tocall);
				typeText.setText("呼出" + length);
			} else {
				icon.setImageResource(R.drawable.noincall);
				typeText.setText("未接");
			}
			return convertView;
		}
	}
}
