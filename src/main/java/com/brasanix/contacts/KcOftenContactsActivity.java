/*
 * Lists recent contacts taken from call-log groups, one row per group showing the name on its
 * first call. onStart reloads the groups and sets a new adapter each time the screen becomes
 * visible, and the adapter and its click handlers all read the shared mCallLogGroups field by
 * position. Tapping a row's call area dials the group's first call through getContact. Tapping the
 * rest of the row opens contact details.
 */
package com.brasanix.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.KcBaseActivity;
import com.brasanix.commonlyused.KcCommStaticFunction;
import com.brasanix.data.KcCallLogManagement;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCallLogItem;
import com.keepc.base.KcCallLogListItem;

import java.util.ArrayList;
import java.util.List;

public class KcOftenContactsActivity extends KcBaseActivity {

	private final String TAG = "KcOftenContactsActivity";
	private ListView mCallslogListView;
	/**
	 * Null until onStart runs; getCount treats null as zero rows.
	 */
	private List<KcCallLogListItem> mCallLogGroups;
	private Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_often_contacts_list);
		mCallslogListView = (ListView) findViewById(R.id.callslog_lstView);
		KcApplication.getInstance().addActivity(this);

	}

	/**
	 * Loading here rather than in onCreate refreshes the list every time the screen comes back to
	 * the foreground.
	 */
	protected void onStart() {
		super.onStart();
		mCallLogGroups = KcCallLogManagement.getLastContact(this);

		CallslogAdapter callslogAdapter = new CallslogAdapter(this);
		mCallslogListView.setAdapter(callslogAdapter);
	}

	private class CallslogAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CallslogAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return mCallLogGroups == null ? 0 : mCallLogGroups.size();
		}

		/**
		 * Returns the position itself rather than the group.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			KcCallLogItem firstCall = mCallLogGroups.get(position).getFirst();
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is passed in. Its child views are
			// cached in a ViewHolder stored as the tag, and reused rows fetch them back from that
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.kc_often_contacts_item, null);
				holder.callslog_often = (LinearLayout) convertView.findViewById(R.id.callslog_often);
				holder.txtview = (TextView) convertView.findViewById(R.id.callslog_contactnametv);
				holder.callLayout = (LinearLayout) convertView.findViewById(R.id.callslog_call);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Listeners are bound on every call so recycled rows act on their current position
			holder.callLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					getContact(position);
				}
			});

			holder.callslog_often.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = mCallLogGroups.get(position).getFirst().callName;
					// Numbers are looked up by the first call's name. If none are found, the name
					// itself is sent as the only entry.
					String[] nums = KcCallLogManagement.getContacNumberByContactName(mContext, name);

					ArrayList<String> phoneNum = new ArrayList<String>();
					if (nums.length == 0) {
						nums = new String[] { name };
					}
					for (int i = 0; i < nums.length; i++) {
						phoneNum.add(nums[i]);
					}

					Intent mIntent = new Intent(mContext, KcContactDetailsActivity.class);
					// Always sends the numbers as a list under NUMS, even when there is just one,
					// with the group's location under LOCAL.
					mIntent.putExtra("NUMS", phoneNum);
					mIntent.putExtra("NAME", name);
					mIntent.putExtra("LOCAL", mCallLogGroups.get(position).getLocalName());
					mContext.startActivity(mIntent);
				}
			});

			holder.txtview.setText(firstCall.callName);
			return convertView;
		}
	}

	/**
	 * Caches a row's three child views so getView does not look them up again on reuse.
	 */
	private class ViewHolder {

		private TextView txtview;
		private LinearLayout callLayout;
		private LinearLayout callslog_often;
	}

	/**
	 * Dials the first entry of the row, from the hosting activity when this runs embedded as a
	 * tab, otherwise from this screen.
	 */
	private final void getContact(int i) {
		CustomLog.i(TAG, "ContactsListActivity.getContact(int i)...");
		KcCallLogItem item = mCallLogGroups.get(i).getFirst();
		if (item != null) {
			KcCommStaticFunction.callNumber(item.callName, item.callNumber, mCallLogGroups.get(i).getLocalName(), getParent() != null ? getParent() : this);
		}
	}

}
