/*
 * Lists recharge packages parsed from the JSON array stored under "RechargeNewGoodsInfo" and opens
 * CBPayTypesActivity for the one tapped. onCreate binds an adapter to an empty list; each onResume
 * refills that same list object and notifies the adapter, so its reference stays valid. Rows show
 * the package name and a price converted from cents to whole units, and a tap first checks the
 * network and login.
 */
package com.brasanix.recharge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.KcBaseActivity;
import com.keepc.base.ChargePackageItem;
import com.keepc.base.CustomLog;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;
import com.keepc.json.me.JSONArray;
import com.keepc.json.me.JSONException;
import com.keepc.json.me.JSONObject;

import java.util.ArrayList;

public class CBRechargeList extends KcBaseActivity{

	private Context mContext = this;
	private ListView mRechrgeListView = null;
	private RechargeListAdapter adapter = null;
	/**
	 * Shared by reference with the adapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<ChargePackageItem> rcpDataAll = null;

	private void createRechargeData() {
		if (rcpDataAll != null) {
			rcpDataAll.clear();
		} else {
			rcpDataAll = new ArrayList<ChargePackageItem>();
		}
		String regInfo = KcUserConfig.getDataString(mContext, "RechargeNewGoodsInfo");
		try {
			// A parse error or missing key stops the loop there; items already added stay in the
			// list.
			JSONArray array = new JSONArray(regInfo);
			for(int i = 0; i < array.length(); i++) {
				JSONObject jobj = (JSONObject)array.get(i);
				ChargePackageItem tempData = new ChargePackageItem( jobj.getInt("sort_id"),jobj.getString("bid"),jobj.getString("goods_id"),jobj.getString("recommend_flag"),jobj.getString("name"),jobj.getString("des"),jobj.getString("price"),jobj.getString("buy_limit"),jobj.getString("goods_type"),jobj.getString("total_flag"));
				rcpDataAll.add(tempData);
			}
		} catch (JSONException e) {
			e.printStackTrace();	
		}
		// Runs after the try block, so a partly parsed list is still shown.
		adapter.notifyDataSetChanged();
	}
	
	private void createRechargeView(){
		  mRechrgeListView = (ListView)findViewById(R.id.recharge_listview);
		 adapter = new RechargeListAdapter(mContext);
		adapter.setData(rcpDataAll);
		 // The count is set from the list while it is still empty; getCount reads the live list
		 // size, so rows follow later refills.
		 adapter.setAllCount(rcpDataAll.size());
		 mRechrgeListView.setAdapter(adapter);
		mRechrgeListView.setDivider(getResources().getDrawable(R.drawable.ic_list_dividing_line));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.cb_recharge_list);
		initTitleNavBar();
		LinearLayout title = (LinearLayout)findViewById(R.id.title);
		title.setVisibility(View.GONE);
		rcpDataAll = new ArrayList<ChargePackageItem>();
		createRechargeView();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Records action code 1061 with the current time in seconds on every resume, then reloads
		// the packages.
		Resource.appendJsonAction(1061, System.currentTimeMillis()/1000);
		createRechargeData();
	}
	private class RechargeListAdapter extends BaseAdapter {
		
		private ArrayList<ChargePackageItem> data = null;
		private LayoutInflater mInflater;
		private int allCount = 0;
		
		public RechargeListAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}
		public void setData(ArrayList<ChargePackageItem> mdata) {
			data = mdata;
		}
		
		public int getCount() {
			CustomLog.d("devlog","recharge_getCount");
			return (data == null) ? 0 : data.size();
		}
		
		public void setAllCount(int nAll) {
			CustomLog.d("devlog","recharge_setAllCount");
			allCount = nAll;
		}
		
		public Object getItem(int position) {
			CustomLog.d("devlog","recharge_getItem");
			return (data == null) ? null : data.get(position);
		}
		
		public long getItemId(int position) {
			CustomLog.d("devlog","recharge_getItemId");
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomLog.d("devlog","recharge_getView");
			// A new row is inflated on every call; convertView is not reused.
			View rowView = mInflater.inflate(R.layout.cb_recharge_item, null);						
			RechargeListItemView itemView = new RechargeListItemView();
			itemView.itemLayout = (LinearLayout)rowView.findViewById(R.id.item_layout);
			itemView.leftIconView = (Button)rowView.findViewById(R.id.item_left_icon);
			itemView.priceTextView = (TextView)rowView.findViewById(R.id.item_price);
			final ChargePackageItem  item = data.get(position);
			// Only the first row gets the top icon.
			if (position == 0) {
				itemView.leftIconView.setBackgroundResource(R.drawable.recharge_money_top_icon);
			} else {
				itemView.leftIconView.setBackgroundResource(R.drawable.recharge_money_icon);
			}
			// price is stored in cents
		    int price = Integer.parseInt(item.getPrice());
			// Integer division drops the remainder: "500" shows as ￥5 and "199" as ￥1; a
			// non-numeric price throws NumberFormatException.
			price = price/100;
			itemView.priceTextView.setText(item.getName());
			itemView.leftIconView.setText("￥"+price);
			itemView.itemLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(KcNetWorkTools.isNetworkAvailable(mContext)) {
						// The intent is built only when isLogin, given the login prompt string,
						// returns true.
						if(isLogin(R.string.rechange_login)) {
							int price = Integer.parseInt(item.getPrice());
							price = price/100;
							String flag = item.getRecommend_flag();
							// A recommend flag of "y" or "1" becomes goodsType "1" and anything
							// else "0"; the price goes out as whole units.
							if("y".equals(flag) || "1".equals(flag)) {
								flag="1";
							} else {
								flag="0";
							}
							Intent intent = new Intent();
							intent.putExtra("brandid",item.getBid());
							intent.putExtra("goodsid",item.getGoods_id());
							intent.putExtra("price", String.valueOf(price));
							intent.putExtra("mPakDesc", item.getName());
							intent.putExtra("mPromotion", item.getDes());
							intent.putExtra("goodsType", flag);
							intent.setClass(mContext, CBPayTypesActivity.class);
							mContext.startActivity(intent);
						}
					} else {
						mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
					}
				}
				
			});
			return rowView;
		}
	}

	/**
	 * Groups one row's views; a fresh holder is made in each getView call.
	 */
	private class RechargeListItemView {
		private LinearLayout itemLayout ;
		private Button leftIconView;
		private TextView priceTextView;
	}
}
