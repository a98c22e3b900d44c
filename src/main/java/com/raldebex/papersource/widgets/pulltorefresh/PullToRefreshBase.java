/*
 * Lets the user pull a scrollable child down from its top to ask for a refresh.
 * onInterceptTouchEvent watches touches headed for the child and takes over the gesture once it
 * moves down past the touch slop while isReadyForPull holds. onTouchEvent then sizes the header to
 * half the drag. On release the header either closes or, if it reached full height, stays open
 * while the listener refreshes. All touches are ignored until onRefreshComplete closes the header
 * again.
 */
package com.raldebex.papersource.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新容器：上面一个提示头，下面是子类创建的可刷新控件。
 * 控件在顶部时下拉，头跟着露出，拉过头的高度后松手调用 OnRefreshListener.onRefresh，
 * 刷新完由 onRefreshComplete 收起。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 拉动距离与头露出高度之比。 */
	private static final float FRICTION = 2f;

	private final TextView mHeader;
	/**
	 * Pull threshold in pixels, set to 60 dp: for example 120 px at density 2.
	 */
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private final T mRefreshableView;

	private OnRefreshListener<T> mListener;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mInitialY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText("下拉刷新");
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// Called from this constructor before any subclass field initialisers run, so
		// implementations must not depend on their own fields.
		mRefreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 lets the child take all the height the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** 创建被包住的可刷新控件。 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可刷新控件是否已在最顶部，可以开始下拉。 */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	/** 刷新结束，收起头。 */
	public void onRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
		mHeader.setText("下拉刷新");
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Upward moves, small jitters and pulls made while the child is scrolled down all stay
			// with the child.
			if (!mBeingDragged && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		default:
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 子控件没接手时事件才到这里
			mInitialY = ev.getY();
			// Returning true keeps the rest of the gesture here; returning false hands it back.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mInitialY;
			if (!mBeingDragged && deltaY > mTouchSlop) {
				mBeingDragged = true;
			}
			if (mBeingDragged) {
				// Upward drags clamp to 0. For example, a 300 px pull gives a 150 px header, which
				// is past the 120 px threshold at density 2.
				int height = (int) (Math.max(0, deltaY) / FRICTION);
				setHeaderHeight(height);
				mHeader.setText(height >= mHeaderHeight ? "松开刷新" : "下拉刷新");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				// Compares the header height last set, which is half the drag, with the threshold.
				if (mHeader.getLayoutParams().height >= mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		mHeader.setText("正在刷新...");
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}
}
