/*
 * Stand-in for the UnionPay payment SDK's ItemTextUtils (com.unionpay.mpay.views): the text shown
 * for one entry of an item list.
 */
package com.unionpay.mpay.views;

import java.util.List;

public class ItemTextUtils {

	/** 越界或空项返回空串 */
	public static String getItemText(List items, int position) {
		if (items == null || position < 0 || position >= items.size() || items.get(position) == null) {
			return "";
		}
		return items.get(position).toString();
	}
}
