/*
 * Horizontal tab bar bound to a ViewPager. setViewPager builds one equally weighted TextView per
 * adapter page, installs its own page listener and records the current page. That listener keeps
 * three pieces of state in step: mCurrentPosition and mCurrentPositionOffset drive the scroll
 * position and the indicator drawn in onDraw, while mSelectedPosition drives the tab colors. Each
 * page event is then passed to the optional delegate, and a page selection is also broadcast with
 * its position.
 */
package com.raldebex.papersource.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldebex.papersource.models.BroadcastAction;

/**
 * ViewPager 的标签栏：一排标签（取自适配器的 getPageTitle），点标签翻到该页，
 * 当前标签文字高亮，下方一条指示线跟随翻页移动。翻页事件可经 setOnPageChangeListener 转出。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int TEXT_COLOR = 0xFF666666;
	private static final int SELECTED_COLOR = 0xFF3CA0E6;

	/**
	 * Sole child of the scroll view; tab index equals page index, which onDraw and scrollToChild
	 * rely on.
	 */
	private final LinearLayout mTabsContainer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mIndicatorHeight;
	private final int mTabPadding;

	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegateListener;
	private int mCurrentPosition;
	private float mCurrentPositionOffset;
	private int mSelectedPosition;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Stretches the tab row to at least the visible width so the weighted tabs fill the bar.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; this lets the indicator be drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		float density = getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int) (3 * density);
		mTabPadding = (int) (16 * density);
		mPaint.setColor(SELECTED_COLOR);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// Replaces any listener already on the pager; callers register theirs through
		// setOnPageChangeListener so they still get events.
		pager.setOnPageChangeListener(new PageListener());
		mCurrentPosition = pager.getCurrentItem();
		mSelectedPosition = mCurrentPosition;
		mCurrentPositionOffset = 0;

		// Old tabs are removed, so calling setViewPager again rebuilds the row from the new
		// adapter.
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// A pager without an adapter gives an empty strip; onDraw then finds no child and draws
		// nothing.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Final copy so each click listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row's width evenly across the tabs.
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		updateTabStyles();
	}

	/** 转发 ViewPager 的翻页事件（本控件已占用 ViewPager 的监听）。 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegateListener = listener;
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) mTabsContainer.getChildAt(i);
			tab.setTextColor(i == mSelectedPosition ? SELECTED_COLOR : TEXT_COLOR);
		}
	}

	private void scrollToChild(int position, float offset) {
		View tab = mTabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// x is the point offset tabs into the current tab. For example, tab left 300, width 100,
		// offset 0.5 and view width 400 give x 350 and scrollTo 200; HorizontalScrollView clamps
		// the result to the scrollable range.
		int x = tab.getLeft() + (int) (offset * tab.getWidth());
		// 让当前标签尽量居中
		scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View current = mTabsContainer.getChildAt(mCurrentPosition);
		if (current == null) {
			return;
		}
		float left = current.getLeft();
		float right = current.getRight();
		View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
		// Blends the current tab's edges toward the next tab's by the offset: edges 0..100 and
		// 100..200 at offset 0.25 give an indicator from 25 to 125.
		if (mCurrentPositionOffset > 0f && next != null) {
			left += (next.getLeft() - left) * mCurrentPositionOffset;
			right += (next.getRight() - right) * mCurrentPositionOffset;
		}
		int height = getHeight();
		// mIndicatorHeight (3dp) tall, flush with the bottom edge.
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the page at the left of the visible area and offset is its fraction
			// toward the next page, which is exactly what onDraw interpolates.
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			scrollToChild(position, positionOffset);
			invalidate();
			if (mDelegateListener != null) {
				mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mSelectedPosition = position;
			updateTabStyles();
			// Sent to any receiver of ACTION_POSITION with the new index in the extra "position",
			// in addition to the delegate below.
			getContext().sendBroadcast(new Intent(BroadcastAction.ACTION_POSITION).putExtra("position", position));
			if (mDelegateListener != null) {
				mDelegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// On settle, state is reset from the pager itself, so the indicator and scroll
				// rest on the current tab with no leftover fraction.
				mCurrentPosition = mPager.getCurrentItem();
				mCurrentPositionOffset = 0;
				scrollToChild(mCurrentPosition, 0);
				invalidate();
			}
			if (mDelegateListener != null) {
				mDelegateListener.onPageScrollStateChanged(state);
			}
		}
	}
}
