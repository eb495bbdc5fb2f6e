/*
 * Stand-in for the UnionPay payment SDK's ItemListener (com.unionpay.mpay_2.upview.listview): what
 * ItemListLayout reports for a row, by position.
 */
package com.unionpay.mpay_2.upview.listview;

public interface ItemListener {

	public void onItemClick(int position);

	public void onItemAction(int position);
}
