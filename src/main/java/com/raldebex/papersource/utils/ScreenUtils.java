/*
 * Reads screen width and height in pixels from the DisplayMetrics of the given context's
 * resources; both getters share one private lookup.
 */
package com.raldebex.papersource.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸（像素）。
 */
public class ScreenUtils {

	/** 屏幕宽度，像素 */
	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	/** 屏幕高度，像素 */
	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
		// Needs a non-null context.
		return context.getResources().getDisplayMetrics();
	}
}
