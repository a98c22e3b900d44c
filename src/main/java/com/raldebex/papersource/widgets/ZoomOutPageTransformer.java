/*
 * ViewPager page transformer. Within one page of center, a page shrinks to no less than 85% and
 * fades to no less than 50% opacity as it moves away, with a horizontal shift that pulls it toward
 * the center; pages further out are hidden.
 */
package com.raldebex.papersource.widgets;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * ViewPager 翻页动画：离开中间的页缩小并变淡。
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();

		if (position < -1 || position > 1) {
			// 完全在屏幕外
			view.setAlpha(0);
			return;
		}
		// For example, position 0.1 gives scale 0.9 and alpha 0.5 + (0.05/0.15)*0.5 ≈ 0.67; from
		// 0.15 on, both stay at their minimums.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vertMargin = pageHeight * (1 - scale) / 2;
		float horzMargin = pageWidth * (1 - scale) / 2;
		if (position < 0) {
			// Shift for a page left of center: width 1000 and height 1600 at scale 0.9 give 50 -
			// 40 = 10px to the right.
			view.setTranslationX(horzMargin - vertMargin / 2);
		} else {
			view.setTranslationX(-horzMargin + vertMargin / 2);
		}
		view.setScaleX(scale);
		view.setScaleY(scale);
		view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
