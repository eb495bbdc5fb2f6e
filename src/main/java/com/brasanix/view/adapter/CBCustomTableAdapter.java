/*
 * Lays out sections, each an optional head view, some rows and an optional foot view, as one flat
 * run of list positions. The constructor asks the subclass for each section's shape once and
 * records where every non-empty section starts and how long it is. getView finds the section
 * holding a position and calls the head, foot or row method with a section-relative index.
 */
package com.brasanix.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CBCustomTableAdapter extends BaseAdapter {
	protected LayoutInflater mInflater = null;
	private int dataCount = 0;
	private ArrayList<CustomTableSection> mDataList = null;

	public CBCustomTableAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mDataList = new ArrayList<CBCustomTableAdapter.CustomTableSection>();

		// The subclass's section methods are called here, before the subclass's own constructor
		// body runs, and only once, so the layout does not follow later data changes.
		int tSectionCount = getSectionCount();
		for (int i = 0; i < tSectionCount; i++) {
			// Example: a section with a head and 3 rows, then one with 2 rows and a foot, get
			// flags 0 and 4, lengths 4 and 3, and dataCount ends at 7.
			int tFlag = dataCount;
			int tRowsLength = getRowsInSection(i);
			boolean tHasHeadView = hasHeadViewInSection(i);
			boolean tHasFoortView = hasFoortViewInSection(i);
			boolean tHasRows = tRowsLength > 0 ? true : false;
			boolean tAddSection = (tHasHeadView || tHasFoortView || tHasRows) ? true : false;
			if (tHasHeadView) {
				dataCount += 1;
			}
			if (tHasRows) {
				dataCount += tRowsLength;
			}
			if (tHasFoortView) {
				dataCount += 1;
			}
			// A section with no head, no foot and no rows takes no positions and gets no record.
			if (tAddSection) {
				CustomTableSection aObj = new CustomTableSection();
				aObj.hasFoortView = tHasFoortView;
				aObj.hasHeadView = tHasHeadView;
				aObj.section = i;
				aObj.flag = tFlag;
				aObj.length = (dataCount - tFlag);
				aObj.rowLength = tRowsLength;
				mDataList.add(aObj);
			}
		}
	}

	public abstract int getSectionCount();

	public abstract int getRowsInSection(int section);

	public abstract boolean hasHeadViewInSection(int section);

	public abstract boolean hasFoortViewInSection(int section);

	public abstract View getViewInRow(int aSection, int Row, View convertView, ViewGroup parent);

	public abstract View getHeadViewInSection(int aSection, View convertView, ViewGroup parent);

	public abstract View getFoortViewInSection(int aSection, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return dataCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private CustomTableSection getSectionObject(int aFlag) {
		CustomTableSection aObj = null;
		Iterator<CustomTableSection> aIterator = mDataList.iterator();
		while (aIterator.hasNext()) {
			aObj = aIterator.next();
			int tPosition = aFlag - aObj.flag;
			// Ranges run from flag through flag+length-1; a position outside all of them gives
			// null, and getView then returns null.
			if (tPosition >= 0 && tPosition < aObj.length) {
				return aObj;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertViewObj = null;
		if (dataCount != 0) {
			CustomTableSection aObj = getSectionObject(position);
			if (aObj != null) {
				int tPosition = position - aObj.flag;
				// In the example, position 5 has offset 1 in the second section, is not its last
				// slot (2) and, with no head, becomes row 1; position 6 is its foot.
				if (tPosition == 0 && aObj.hasHeadView) {
					convertViewObj = getHeadViewInSection(aObj.section, convertView, parent);
				} else if (tPosition == aObj.length - 1 && aObj.hasFoortView) {
					convertViewObj = getFoortViewInSection(aObj.section, convertView, parent);
				} else {
					int tRow = tPosition;
					if (aObj.hasHeadView) {
						tRow -= 1;
					}
					convertViewObj = getViewInRow(aObj.section, tRow, convertView, parent);
				}
			}
		}
		return convertViewObj;
	}

	private class CustomTableSection {
		private int section;
		private int flag;
		private int length;
		private boolean hasHeadView;
		private boolean hasFoortView;
		private int rowLength;
	}
}
