package com.raldebex.papersource.home;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldebex.papersource.widgets.XListView;

/**
 * What a user does to an XListView in the search tests: rows (the header at 0 and the footer left out),
 * a tap on a row, a pull down from the top and a tap on "查看更多"; the list laid out on a phone's screen and a
 * finger on a row it shows.
 */
final class XLists {
	private XLists() {
	}

	static int count(XListView list) {
		return list.getAdapter().getCount() - 2;
	}

	/** Row i as the list's adapter draws it. */
	static View row(XListView list, int i) {
		return list.getAdapter().getView(i + 1, null, list);
	}

	static String text(XListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	static void tap(XListView list, int i) {
		list.performItemClick(row(list, i), i + 1, i + 1);
	}

	/** Pulls the header down well past its height and lets go. */
	static void pullDown(XListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** Taps the footer's "查看更多". */
	static void loadMore(XListView list) {
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.getChildAt(0).performClick();
	}

	/** Lays the list out on a phone's screen, so that it shows rows. */
	static void layOut(XListView list) {
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** A finger taps the row shown at this list position (the header at 0). */
	static void touch(XListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = (row.getTop() + row.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
	}
}
