/*
 * ListView with pull-to-refresh at the top and load-more at the bottom, both driven from
 * onTouchEvent. Dragging down at the top grows the header's height, and dragging up at the bottom
 * adds bottom padding to the footer; the drag distance is divided by OFFSET_RATIO. On release, the
 * header starts a refresh past mHeaderHeight and the footer starts loading past mPullLoadDelta;
 * otherwise both collapse. mRefreshing and mLoading block new pulls until the caller ends them
 * with stopRefresh or stopLoadMore, and updateHints keeps the hint texts in step.
 */
package com.raldebex.papersource.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的 ListView。构造时加一个头（位置 0，点击列表项时要减 1）和一个"查看更多"的尾：
 * 头拉过自身高度后松手调用 onRefresh；点尾或在底部上拉后松手调用 onLoadMore。
 */
public class XListView extends ListView {

	/** 刷新和加载更多的回调。 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 滚动监听，头或尾被拉动时另外回调 onXScrolling。 */
	public interface OnXScrollListener extends AbsListView.OnScrollListener {
		void onXScrolling(View view);
	}

	/** 拉动距离与头/尾伸出距离之比，拉起来有阻力感。 */
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListener;
	/**
	 * The caller's listener; the list's own listener installed in init forwards to it.
	 */
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mRefreshing;

	private LinearLayout mFooterView;
	private TextView mFooterHint;
	/**
	 * Extra bottom padding on the footer in pixels, i.e. how far it has been pulled up.
	 */
	private int mFooterPull;
	/**
	 * Footer pull needed to trigger load more on release: 50dp in pixels.
	 */
	private int mPullLoadDelta;
	/**
	 * Off by default, so the footer stays hidden until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad;
	private boolean mLoading;

	/**
	 * -1 means no baseline yet; the next touch event seeds it, so a MOVE arriving without a DOWN
	 * gives a delta of 0.
	 */
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		// Height of the header hint and also the pull needed to refresh, e.g. 120px at density 2.
		mHeaderHeight = (int) (60 * density);
		mPullLoadDelta = (int) (50 * density);

		// 头：外层高度即露出的高度，里面的提示文字固定高，从底部露出；高度为 0 时提示文字隐藏，头不占位置
		mHeaderView = new LinearLayout(context);
		mHeaderView.setGravity(Gravity.BOTTOM);
		mHeaderHint = new TextView(context);
		mHeaderHint.setGravity(Gravity.CENTER);
		mHeaderView.addView(mHeaderHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
		mHeaderHint.setVisibility(View.GONE);
		// The header starts at height 0, so nothing shows until it is pulled.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Added as non-selectable, so it does not take focus or item clicks.
		addHeaderView(mHeaderView, null, false);

		// 尾：关闭加载更多时提示文字隐藏，尾的高度随之为 0
		mFooterView = new LinearLayout(context);
		mFooterHint = new TextView(context);
		mFooterHint.setGravity(Gravity.CENTER);
		mFooterHint.setVisibility(View.GONE);
		// Tapping the footer also starts loading; startLoadMore ignores the tap while disabled or
		// already loading.
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
		addFooterView(mFooterView, null, false);

		updateHints();
		// Installed once through super, because the public setOnScrollListener below only stores
		// the caller's listener; forwarding therefore works whichever is set first.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Turning it off also drops an active refresh state and collapses the header.
		if (!enable) {
			mRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mLoading = false;
			setFooterPull(0);
		}
		// The footer wraps its hint, so hiding the hint shrinks the footer to zero height.
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
		updateHints();
	}

	/** 刷新结束，收起头。 */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHeight(0);
			updateHints();
		}
	}

	/** 加载更多结束，尾回到"查看更多"。 */
	public void stopLoadMore() {
		// The footer padding was already reset on release, so only the text needs updating.
		if (mLoading) {
			mLoading = false;
			updateHints();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header may grow only at the top and, while still closed, only on a downward
			// move; once open, upward moves shrink it.
			if (mEnablePullRefresh && !mRefreshing && atTop()
					&& (headerHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：头跟着伸出
				setHeaderHeight(headerHeight() + (int) (deltaY / OFFSET_RATIO));
				// Keeps the list pinned at the top while the header grows; for example, a 90px
				// drag adds 90/1.8 = 50px of header.
				setSelection(0);
				updateHints();
				invokeOnScrolling();
			} else if (mEnablePullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// 在底部上拉：尾跟着升起
				setFooterPull(mFooterPull - (int) (deltaY / OFFSET_RATIO));
				// Upward moves have a negative deltaY, so subtracting it raises the footer: a
				// deltaY of -36 adds 20px of padding.
				updateHints();
				invokeOnScrolling();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手
			mLastY = -1;
			// Strictly greater, the same test updateHints uses for its release hint; at exactly
			// mHeaderHeight the header collapses.
			if (mEnablePullRefresh && !mRefreshing && headerHeight() > mHeaderHeight) {
				startRefresh();
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			// The footer padding is reset in both branches; only the loading state and hint text
			// remain.
			if (mEnablePullLoad && !mLoading && mFooterPull > mPullLoadDelta) {
				setFooterPull(0);
				startLoadMore();
			} else {
				setFooterPull(0);
			}
			updateHints();
			break;
		default:
			break;
		}
		// Always passed on, so normal list scrolling and item clicks still work.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		mRefreshing = true;
		// Snaps the header to its full hint height for the duration of the refresh.
		setHeaderHeight(mHeaderHeight);
		updateHints();
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		updateHints();
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/** 列表在顶部：高度为 0 的头不在子视图里时，第一行顶着列表顶也算。 */
	private boolean atTop() {
		int first = getFirstVisiblePosition();
		// && binds tighter than ||, so this reads: first == 0, or first == 1 with the first child
		// not scrolled above the list padding.
		return first == 0 || first == 1 && getChildCount() > 0 && getChildAt(0).getTop() >= getListPaddingTop();
	}

	private int headerHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Clamps at 0 so a large upward drag cannot produce a negative height.
		lp.height = Math.max(0, height);
		mHeaderHint.setVisibility(lp.height > 0 ? View.VISIBLE : View.GONE);
		mHeaderView.setLayoutParams(lp);
	}

	private void setFooterPull(int pull) {
		mFooterPull = Math.max(0, pull);
		// Padding below the hint lifts it up by the pull amount.
		mFooterView.setPadding(0, 0, 0, mFooterPull);
	}

	private void updateHints() {
		if (mRefreshing) {
			mHeaderHint.setText("正在刷新...");
		} else if (headerHeight() > mHeaderHeight) {
			mHeaderHint.setText("松开刷新数据");
		} else {
			mHeaderHint.setText("下拉刷新");
		}
		if (mLoading) {
			mFooterHint.setText("正在加载...");
		} else if (mFooterPull > mPullLoadDelta) {
			mFooterHint.setText("松开载入更多");
		} else {
			mFooterHint.setText("查看更多");
		}
	}

	private void invokeOnScrolling() {
		// Only listeners implementing OnXScrollListener get this extra call.
		if (mScrollListener instanceof OnXScrollListener) {
			((OnXScrollListener) mScrollListener).onXScrolling(this);
		}
	}
}
