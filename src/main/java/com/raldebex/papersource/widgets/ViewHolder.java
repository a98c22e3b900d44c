/*
 * Finds child views of a list row by id and caches each result in a SparseArray stored as the
 * row's tag, so later lookups on a recycled row skip findViewById.
 */
package com.raldebex.papersource.widgets;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表行的控件缓存：查找结果存在行 View 的 tag（SparseArray）里，下次直接取。
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		Object tag = convertView.getTag();
		SparseArray<View> views;
		// Any other tag on the row is replaced, so a row that uses this cannot keep its own tag.
		if (tag instanceof SparseArray) {
			views = (SparseArray<View>) tag;
		} else {
			views = new SparseArray<View>();
			convertView.setTag(views);
		}
		View child = views.get(id);
		if (child == null) {
			child = convertView.findViewById(id);
			// A null result is stored too, but get() treats null as absent, so that id is searched
			// again next time.
			views.put(id, child);
		}
		// Unchecked cast: a wrong T fails with ClassCastException at the caller.
		return (T) child;
	}
}
