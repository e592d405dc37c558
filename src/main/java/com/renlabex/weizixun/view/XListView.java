/*
 * ListView with a pull-down header and a load-more footer. onTouchEvent turns vertical finger
 * movement, damped by OFFSET_RADIO, into header height at the top of the list or footer bottom
 * margin at the end; on release it starts a refresh or a load when the pull passed its threshold,
 * then springs the header or footer back. The owner gets onRefresh and onLoadMore through
 * IXListViewListener and must call stopRefresh or stopLoadMore when its work is done, which clears
 * the busy flags that block a second start.
 */
package com.renlabex.weizixun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlabex.weizixun.R;

/**
 * 可下拉刷新、上拉加载更多的列表。头部拉过其高度后松手调用 onRefresh；点底部，或在末尾上拉后松手，调用 onLoadMore
 */
public class XListView extends ListView {
	/**
	 * Damping divisor: a 90 px finger move changes the header or footer by 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f;
	/**
	 * Footer bottom margin, in pixels, past which a release starts loading.
	 */
	private final static int PULL_LOAD_MORE_DELTA = 50;

	public XListViewHeader mHeaderView;
	public boolean mPullRefreshing = false;
	private TextView mHeaderTimeView;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	/**
	 * -1 means no earlier touch position; the next event takes its own Y as the start.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = new XListViewHeader(context);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// Full header height, 60 dp in pixels: at density 2.0 that is 120 px, the pull needed to
		// arm a refresh.
		mHeaderViewHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// Not selectable, so taps on the header do not count as item clicks.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new XListViewFooter(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Older ListView versions need footers added before setAdapter; the flag keeps repeated
		// setAdapter calls from adding the footer twice.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Clearing the loading flag here lets a click or pull start a new load even if
			// stopLoadMore was never called.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mPullLoading) {
						startLoadMore();
					}
				}
			});
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	/**
	 * 刷新中只留出整个头部的高度，否则收起头部
	 */
	public void resetHeaderHeight() {
		// While refreshing, a header taller than full height is trimmed to it and a shorter one is
		// left alone; e.g. 150 px becomes 120 px.
		int height = mHeaderView.getVisiableHeight();
		if (!mPullRefreshing) {
			mHeaderView.setVisiableHeight(0);
		} else if (height > mHeaderViewHeight) {
			mHeaderView.setVisiableHeight(mHeaderViewHeight);
		}
	}

	private void updateHeaderHeight(float delta) {
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderViewHeight
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		// Keeps the list at its first row while the header grows, so the pull opens the header
		// instead of scrolling.
		setSelection(0);
	}

	private void updateFooterHeight(float delta) {
		// setBottomMargin clamps below zero, so pulling back down cannot push the margin negative.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA
					? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void startLoadMore() {
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the start when the first event seen is not ACTION_DOWN.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// At the top the pull grows the header when it is already open or the finger moves
			// down; at the end, where the footer is the last position in getCount, an upward move
			// grows the footer margin by the negated delta.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Any action other than down or move, such as up or cancel, ends the gesture.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Example: with a 120 px header, a 270 px drag makes it 150 px, so release starts
				// the refresh and resetHeaderHeight trims it back to 120 px.
				if (mEnablePullRefresh && !mPullRefreshing
						&& mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				if (mEnablePullLoad && !mPullLoading
						&& mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				// The margin drops to zero whether or not a load started.
				mFooterView.setBottomMargin(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
