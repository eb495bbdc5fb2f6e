/*
 * Holds a fixed id and title for a movie category. toString returns the title, so views that
 * render items through toString show it.
 */
package com.brasanix.movie;

/**
 * 影视分类（类型或地区）
 */
public class Category {
	private int cid;
	private String title;

	public Category(int cid, String title) {
		this.cid = cid;
		this.title = title;
	}

	public int getCid() {
		return cid;
	}

	public String getTitle() {
		return title;
	}

	/** SimpleAdapter显示的文字 **/
	@Override
	public String toString() {
		return title;
	}
}
