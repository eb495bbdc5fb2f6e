/*
 * Stand-in for the UnionPay payment SDK's ItemClickHandler (com.unionpay.mpay_2.upview.listview):
 * passes a row click back to its ItemListLayout.
 */
package com.unionpay.mpay_2.upview.listview;

import android.view.View;

final class ItemClickHandler implements View.OnClickListener {

	private final ItemListLayout mLayout;

	ItemClickHandler(ItemListLayout layout) {
		mLayout = layout;
	}

	@Override
	public void onClick(View view) {
		mLayout.performItemClick(view);
	}
}
