/*
 * Stand-in for the pull-to-refresh library: the pull-down ListView used in the layouts. As with
 * ptrListViewExtrasEnabled, the inner ListView carries exactly one header (the pull header) and one
 * footer from the library, which the screens count in getFooterViewsCount() and list positions.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs, View header) {
		// 布局里的列表属性(分割线等)交给内部的 ListView
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		listView.addHeaderView(header, null, false);
		// 底部上拉未启用，尾部保持空白
		listView.addFooterView(new FrameLayout(context), null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		if (listView.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = listView.getChildAt(0);
		return first == null || first.getTop() >= listView.getPaddingTop();
	}
}
