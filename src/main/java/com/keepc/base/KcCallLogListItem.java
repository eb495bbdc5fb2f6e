/*
 * Groups calls to one number under a place name fixed at construction.
 */
package com.keepc.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 同一号码的一组通话记录，最新的在前
 */
public class KcCallLogListItem {
	private String localName;
	private List<KcCallLogItem> childs = new ArrayList<KcCallLogItem>();

	public KcCallLogListItem(String localName) {
		this.localName = localName;
	}

	/** 最新的一条，没有记录时为null **/
	public KcCallLogItem getFirst() {
		return childs.isEmpty() ? null : childs.get(0);
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * Returns the live list, so callers add or remove calls in place and getFirst sees the change.
	 */
	public List<KcCallLogItem> getChilds() {
		return childs;
	}
}
