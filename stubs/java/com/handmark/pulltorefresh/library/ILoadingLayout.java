/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library): the labels and
 * text colour of the pull header, as the screens set them through getLoadingLayoutProxy().
 */
package com.handmark.pulltorefresh.library;

import android.content.res.ColorStateList;

public interface ILoadingLayout {

	/** 刷新进行中显示的文字 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/** 下拉未到位时显示的文字 */
	public void setPullLabel(CharSequence pullLabel);

	/** 下拉到位、松手即刷新时显示的文字 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/** 头部文字颜色 */
	public void setHeadTextColor(ColorStateList color);
}
