/*
 * Supplies PullToRefreshBase with an ExpandableListView and allows a pull only when the list is
 * empty or scrolled fully to its top.
 */
package com.raldebex.papersource.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * 可下拉刷新的 ExpandableListView。
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context) {
		super(context);
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		ExpandableListView listView = new ExpandableListView(context);
		// 用固定 id 让列表保存和恢复自己的状态
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ExpandableListView listView = getRefreshableView();
		// An empty list has nothing to scroll, so a pull may always start.
		if (listView.getCount() == 0) {
			return true;
		}
		View first = listView.getChildAt(0);
		// first is null when the list has items but no laid-out children yet, and that case
		// refuses the pull.
		return listView.getFirstVisiblePosition() == 0 && first != null
				&& first.getTop() >= listView.getPaddingTop();
	}
}
