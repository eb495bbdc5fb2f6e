/*
 * Stand-in for the UnionPay payment SDK's ItemAdapter (com.unionpay.mpay_2.upview.listview): one
 * text row per entry of an ItemListLayout, tagged with its position.
 */
package com.unionpay.mpay_2.upview.listview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class ItemAdapter {

	private final ItemListLayout mLayout;

	/** ItemListLayout 只用行样式 0(纯文字行) */
	ItemAdapter(ItemListLayout layout, byte style) {
		mLayout = layout;
	}

	int getCount() {
		return mLayout.items == null ? 0 : mLayout.items.size();
	}

	View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mLayout.getContext());
		int padding = (int) (12 * mLayout.getResources().getDisplayMetrics().density);
		row.setPadding(padding, 0, padding, 0);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextColor(0xff333333);
		row.setText(mLayout.getItemText(position));
		// ItemListLayout.performItemClick 从 tag 取位置
		row.setTag(Integer.valueOf(position));
		return row;
	}
}
