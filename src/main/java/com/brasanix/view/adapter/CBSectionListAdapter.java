/*
 * Presents several sections as one flat list, each section made of an optional head view, a number
 * of rows and an optional foot view that the subclass describes. At construction, init builds one
 * SectionAdapter per section, in order, giving each its first and last flat position. getView
 * finds the section covering a position, converts the position to an offset inside that section
 * and lets the section pick the head, foot or row method. The section shapes are read only once,
 * so the count does not follow later data changes.
 */
package com.brasanix.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.keepc.base.CustomLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * UI表项列表基类
 * 
 */
public abstract class CBSectionListAdapter extends BaseAdapter {
	protected LayoutInflater mInflater = null;
	private int mDataCount = 0; // 总数目
	private ArrayList<SectionAdapter> mDataList = null; // 存储区适配器列表

	public CBSectionListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mDataList = new ArrayList<CBSectionListAdapter.SectionAdapter>();
		// init calls the abstract section methods, which therefore run before the subclass's own
		// constructor body.
		init();
	}

	public abstract int getSectionCount(); // 存储区个数

	public abstract int getRowsInSection(int aSection); // 存储区的子项个数

	public abstract boolean hasHeadViewInSection(int aSection); // 存储区有HeadView

	public abstract boolean hasFoortViewInSection(int aSection); // 存储区有FoorView

	public abstract View getViewInRow(int aSection, int aRow, View convertView,
			ViewGroup parent); // 以存储区和项获取界面

	public abstract View getHeadViewInSection(int aSection, View convertView,
			ViewGroup parent); // 以存储区获取HeadView

	public abstract View getFoortViewInSection(int aSection, View convertView,
			ViewGroup parent); // 以存储区获取FoorView

	// 初始化
	private void init() {
		if (mDataList == null) {
			mDataList = new ArrayList<CBSectionListAdapter.SectionAdapter>();
		}
		mDataList.clear();
		mDataCount = 0;

		int aSectionCount = getSectionCount();
		for (int i = 0; i < aSectionCount; i++) {
			// Each section starts where the previous one ended. Example: head, 2 rows and foot
			// cover positions 0..3; an empty next section gets start 4, count 0 and end 3, so
			// getAdapter never matches it; a following section with a head and 1 row covers 4..5.
			SectionAdapter aSectionAdpter = new SectionAdapter(i, mDataCount);
			mDataList.add(aSectionAdpter);
			mDataCount += aSectionAdpter.mCount;
		}
	}

	// 根据position获取相应元素的Adapter
	private SectionAdapter getAdapter(int position) {
		if (mDataList != null) {
			Iterator<SectionAdapter> tIterator = mDataList.iterator();
			while (tIterator.hasNext()) {
				SectionAdapter aAdapter = tIterator.next();
				// Both bounds are inclusive; a position outside every section yields null.
				if (position >= aAdapter.mStartFlag
						&& position <= aAdapter.mEndFlag) {
					return aAdapter;
				}
			}
		}
		return null;
	}

	// 存储区适配器
	private class SectionAdapter extends BaseAdapter {
		private int mCount = 0; // 所有子项
		private int mSection = 0; // 存储区编号
		private int mStartFlag = -1; // 存储区开始位置
		private int mEndFlag = -1; // 存储区结束位置
		private boolean mHasHead = false; // 是否有HeadView
		private boolean mHasFoort = false; // 是否有FootView
		private int mRowLength = 0; // 存储区项数

		public SectionAdapter(int aSection, int aFlag) {
			mSection = aSection;
			mHasHead = hasHeadViewInSection(aSection);
			mHasFoort = hasFoortViewInSection(aSection);
			mRowLength = getRowsInSection(aSection);
			mStartFlag = aFlag;
			mCount = (mHasHead ? 1 : 0) + mRowLength + (mHasFoort ? 1 : 0);
			mEndFlag = mStartFlag + mCount - 1;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertViewObj = null;
			// The head takes offset 0 and the foot the last slot; anything else is a row, shifted
			// down by one when a head is present. In the example, flat position 5 is offset 1 of
			// the third section and becomes row 0.
			if (mHasHead && position == 0) {
				convertViewObj = getHeadViewInSection(mSection, convertView,
						parent);
			} else if (mHasFoort && position == mCount - 1) {
				convertViewObj = getFoortViewInSection(mSection, convertView,
						parent);
			} else {
				int tRow = position;
				if (mHasHead) {
					tRow -= 1;
				}
				convertViewObj = getViewInRow(mSection, tRow, convertView,
						parent);
			}
			return convertViewObj;
		}
	}

	@Override
	public int getCount() {
		CustomLog.d("devlog", "devlog_settingCount_" + mDataCount);
		return mDataCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the section adapter covering the position, not the row's own data, or null
		// outside every section.
		return getAdapter(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertViewObj = null;
		if (mDataCount > 0) {
			SectionAdapter aAdapter = getAdapter(position);
			if (aAdapter != null) {
				int newPos = position - aAdapter.mStartFlag;
				convertViewObj = aAdapter.getView(newPos, convertView, parent);
			}
		}
		return convertViewObj;
	}

}
