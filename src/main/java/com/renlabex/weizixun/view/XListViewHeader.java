/*
 * Header row for XListView: a container whose height XListView sets while the user pulls, starting
 * at 0 so the header is hidden, holding an arrow, hint text and progress bar that follow the three
 * states.
 */
package com.renlabex.weizixun.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlabex.weizixun.R;

/**
 * 下拉刷新的头部：可见高度随手指变化，状态 0 下拉刷新，1 松开刷新，2 正在刷新
 */
public class XListViewHeader extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		// Height 0 here keeps the header collapsed until a pull grows it.
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
	}

	public void setState(int state) {
		// Repeating the current state is skipped, so calls on every move event change views only
		// when the state actually flips.
		if (state == mState) {
			return;
		}
		mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		// In READY the arrow turns half a turn; every other state sets it back to 0 degrees.
		mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
		if (state == STATE_NORMAL) {
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
		} else if (state == STATE_READY) {
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
		} else {
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		}
		mState = state;
	}

	/**
	 * Negative heights from pulling back up are clamped to 0.
	 */
	public void setVisiableHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Reads the layout params rather than the measured height, so it returns the value last
		// set even before the next layout pass.
		return mContainer.getLayoutParams().height;
	}
}
