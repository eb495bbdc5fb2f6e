/*
 * Binds each grouped call-log entry from the shared KcCoreService.callLogViewList into a list row
 * and wires the row's actions. getView takes the group's first record for the type icon, title
 * colour, name, number and time text, and the group's child count for the repeat marker. Tapping
 * parts of the row starts a direct call, a call-back or the details screen, and a long press opens
 * a dialog to call or delete. Rows are read from the shared list by position both at bind time and
 * again when clicked, so the list and the shown rows must stay in step.
 */
package com.brasanix.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.KcUtil;
import com.brasanix.commonlyused.KcCommStaticFunction;
import com.brasanix.view.KcCallLogDetailsActivity;
import com.keepc.base.KcCallLogItem;
import com.keepc.base.KcCallLogListItem;
import com.keepc.base.KcCoreService;
import com.keepc.base.Resource;

public class KcCallLogAdapter extends BaseAdapter {
	private Context mContext = null;
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
	 * the row's tag.
	 */
	private class ViewHolder {
		LinearLayout prog_list_layout;
		LinearLayout prog_more_layout;
		LinearLayout prog_back_layout;
		ImageView icon;
		TextView title;
		TextView calltimes;
		TextView content;
		TextView content_local;
		ImageView button;
		TextView infotext;
		ImageView infoicon;
	}

	private LayoutInflater mInflater = null;
	
	public KcCallLogAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext =context; 
	}
	
	public KcCallLogAdapter(Context context,Handler tHandler) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		// Count and items come straight from the shared static list; the adapter must be notified
		// through notifyDataSetChanged when that list changes.
		return KcCoreService.callLogViewList.size();
	}

	@Override
	public Object getItem(int position) {
		return KcCoreService.callLogViewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// 标题
		String mTitle = null;
		// 通话号码
		String phoneNumStr = null;
		
		String mInfotext = null;
		
		// 获取列表的成员数据
		KcCallLogListItem callLogListItem =KcCoreService.callLogViewList.get(position);
		
		// With no first item, callType stays "1" and the title, number and info text stay null.
		KcCallLogItem callLogItem = callLogListItem.getFirst();
		String callType = "1";
		String local = callLogListItem.getLocalName();
		int mNum = callLogListItem.getChilds().size();
		
		if (callLogItem != null) {
			callType = callLogItem.ctype;
			mTitle = callLogItem.callName;
			phoneNumStr = callLogItem.callNumber;
			mInfotext = KcUtil.kc_times_conversion_forcallog(callLogItem.calltimestamp);
			// An empty or missing name falls back to the number, so the title then shows the
			// number.
			if (mTitle == null || mTitle.length() == 0) {
				mTitle = phoneNumStr;
			}
			
		}
		// A new row is inflated with full width and wrapped height and gets a fresh holder; a
		// recycled row reuses the holder saved in its tag at the end of an earlier bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.kc_calllog_list_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ViewHolder();
			holder.prog_list_layout = (LinearLayout) convertView
					.findViewById(R.id.prog_list_text);
			holder.prog_more_layout = (LinearLayout) convertView
					.findViewById(R.id.prog_more_info);
			holder.prog_back_layout = (LinearLayout) convertView
					.findViewById(R.id.prog_more_info_back);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.prog_list_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.prog_list_title);
			holder.calltimes = (TextView) convertView
					.findViewById(R.id.calllog_times);
			holder.content = (TextView) convertView
					.findViewById(R.id.prog_list_content);
			holder.content_local = (TextView) convertView
					.findViewById(R.id.prog_list_content_local);
			holder.button = (ImageView) convertView
					.findViewById(R.id.prog_list_button);
			holder.infotext = (TextView) convertView
					.findViewById(R.id.more_info_text);
			holder.infoicon = (ImageView) convertView
					.findViewById(R.id.more_info_icon);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setVisibility(View.VISIBLE);
		// Types "1", "2" and "3" each pick an icon and a title colour; any other value, including
		// null, gets the same look as "3".
		if("1".equals(callType))
		{
			holder.icon.setImageResource(R.drawable.incall);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.calllog_incall_color));
		}
		else if("2".equals(callType))
		{
			holder.icon.setImageResource(R.drawable.tocall);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.calllog_tocall_color));
		}
		else if("3".equals(callType))
		{
			holder.icon.setImageResource(R.drawable.noincall);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.calllog_nocall_color));
		}
		else
		{
			holder.icon.setImageResource(R.drawable.noincall);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.calllog_nocall_color));
		}
		holder.title.setText(mTitle);
		holder.title.setVisibility(View.VISIBLE);
		
		holder.content.setVisibility(View.VISIBLE);
		holder.content.setText(phoneNumStr);
		// The number line is hidden when it would repeat the title, that is when no title exists
		// or the title is the number itself.
		if (mTitle == null || mTitle.equals(phoneNumStr)) {
			holder.content.setVisibility(View.GONE);
		}
		holder.content_local.setVisibility(View.VISIBLE);
		// The repeat marker appears only for groups of two or more, e.g. " (3)" for three calls.
		if(mNum > 1)
		{
			holder.calltimes.setText(" (" + mNum+ ")");
			holder.calltimes.setVisibility(View.VISIBLE);	
		}
		else
		{
			holder.calltimes.setVisibility(View.GONE);
		}
		
		holder.content_local.setText(local);
		holder.infotext.setVisibility(View.VISIBLE);
		holder.infotext.setText(mInfotext);
		
		holder.infoicon.setVisibility(View.INVISIBLE);
		holder.button.setVisibility(View.VISIBLE);
		holder.button.setPadding(0, 0, 5, 0);
		// Copies captured by the listeners below; the listeners are set again on every bind, so a
		// recycled row acts on its current entry.
		final String callname = mTitle;
		final String callnumber = phoneNumStr;
		
		// 卡拨
		holder.prog_more_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (callnumber != null) {
					Resource.phonecalltype = 1027;
					
					// The local name is looked up again at click time from whatever group is then
					// at this position.
					KcCallLogListItem callLogListItem =KcCoreService.callLogViewList.get(position);
					
					String tLocalName = callLogListItem.getLocalName();
					KcCommStaticFunction.startDirectCall(callname, callnumber, tLocalName, mContext);

				}
			}
		});
		
		//回拨
		holder.prog_back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KcCallLogListItem callLogListItem =KcCoreService.callLogViewList.get(position);
				
				String tLocalName = callLogListItem.getLocalName();
				KcCommStaticFunction.startBackCall(callname, callnumber, tLocalName, mContext);
			}
		});
		
		// 详情
		holder.prog_list_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetails(position);

			}
		});
		
		holder.prog_list_layout.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showCallOrDeleteChoice(callnumber,callname);
				
				// Returning true consumes the long press, so the row's plain click listener does
				// not also fire.
				return true;
			}
			
		});
		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * Passes the position as the POSITION extra, so the details screen must read the same index of
	 * the shared list.
	 */
	public void showDetails(int position) {
		Intent mIntent = new Intent(mContext, KcCallLogDetailsActivity.class);
		mIntent.putExtra("POSITION", position);
		mContext.startActivity(mIntent);
	}
	
	public void showCallOrDeleteChoice(String number, String Name) {
		
		// Two choices: index 0 calls the number, and any other index passes the number to
		// KcCoreService.delCallLog.
		String[] items = { "\u547c\u53eb\u8054\u7cfb\u4eba", "\u5220\u9664\u8be5\u8bb0\u5f55" };
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.sym_action_call).setTitle(Name)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							if (number != null) {
								
								// The first group whose first item has this number wins, and its own
								// name and number are used for the call. With no such group left,
								// the pressed row's name and number are called.
								KcCallLogListItem callLogListItem = null;
								// 查找与所选号码对应的记录
								for (int i = 0; i < KcCoreService.callLogViewList.size(); i++) {
									KcCallLogItem firstItem = KcCoreService.callLogViewList.get(i).getFirst();
									if (firstItem != null && number.equals(firstItem.callNumber)) {
										callLogListItem = KcCoreService.callLogViewList.get(i);
										break;
									}
								}
								if (callLogListItem == null) {
									KcCommStaticFunction.callNumber(Name, number, "", mContext);
									break;
								}
								// The loop only matches groups whose first item is non-null, so
								// that item can be read here without a check.
								KcCallLogItem callLogItem = callLogListItem.getFirst();
								String callname = callLogItem.callName;
								String callnumber = callLogItem.callNumber;
								
								String tLocalName = callLogListItem.getLocalName();
								
								KcCommStaticFunction.callNumber(callname, callnumber, tLocalName, mContext);

							}
							break;
						default:
							KcCoreService.delCallLog(mContext,number);
							break;
						}

					}
				}).create().show();
	}
	

}
