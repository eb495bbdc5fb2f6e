/*
 * Stand-in for the pull-to-refresh library: the pull header (layout pull_to_refresh_header_vertical).
 * It shows the label of the current state, the spinner while refreshing, and only as much of
 * itself as has been pulled down.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribevio.R;

class LoadingLayout extends LinearLayout implements ILoadingLayout {

	static final int STATE_RESET = 0;
	static final int STATE_PULL = 1;
	static final int STATE_RELEASE = 2;
	static final int STATE_REFRESHING = 3;

	private final View mInner;
	private final ImageView mImage;
	private final ProgressBar mProgress;
	private final TextView mText;
	private final TextView mSubText;
	private CharSequence mPullLabel;
	private CharSequence mReleaseLabel;
	private CharSequence mRefreshingLabel;
	private int mState = STATE_RESET;

	LoadingLayout(Context context, TypedArray attrs) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
		mInner = findViewById(R.id.fl_inner);
		mImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mText = (TextView) findViewById(R.id.pull_to_refresh_text);
		mSubText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
		mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);

		// 布局里 PullToRefresh 的 ptr* 属性
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
			setBackgroundDrawable(attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground));
		}
		ColorStateList color = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
		if (color != null) {
			setHeadTextColor(color);
		}
		color = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
		if (color != null) {
			mSubText.setTextColor(color);
		}
		// 指示图标只在布局给了 ptrDrawable 时显示
		mImage.setImageDrawable(attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable));

		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setState(STATE_RESET);
	}

	int getState() {
		return mState;
	}

	/** 切换状态：文字、图标/进度条；复位时收起，刷新时整个头部露出 */
	void setState(int state) {
		mState = state;
		boolean refreshing = state == STATE_REFRESHING;
		mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		mImage.setVisibility(!refreshing && mImage.getDrawable() != null ? View.VISIBLE : View.GONE);
		showLabel();
		if (state == STATE_RESET) {
			setVisibleHeight(0);
		} else if (refreshing) {
			setVisibleHeight(getContentHeight());
		}
	}

	/** 头部内容的完整高度，也是松手刷新的下拉距离 */
	int getContentHeight() {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mInner.measure(unspecified, unspecified);
		return mInner.getMeasuredHeight();
	}

	/** 只露出下方 height 像素：负的上边距把其余部分推出可见区域(FrameLayout 不认负边距，所以用 LinearLayout) */
	void setVisibleHeight(int height) {
		setPadding(0, Math.max(0, height) - getContentHeight(), 0, 0);
	}

	private void showLabel() {
		if (mState == STATE_REFRESHING) {
			mText.setText(mRefreshingLabel);
		} else if (mState == STATE_RELEASE) {
			mText.setText(mReleaseLabel);
		} else {
			mText.setText(mPullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		showLabel();
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		showLabel();
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		showLabel();
	}

	@Override
	public void setHeadTextColor(ColorStateList color) {
		mText.setTextColor(color);
		mSubText.setTextColor(color);
	}
}
