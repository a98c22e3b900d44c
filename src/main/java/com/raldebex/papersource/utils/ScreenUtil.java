/*
 * Width lookups that delegate to ScreenUtils; getScreenWidthPix and getScreenWidth return the same
 * pixel width.
 */
package com.raldebex.papersource.utils;

import android.content.Context;

/**
 * 屏幕尺寸的另一个名字，转给 ScreenUtils。
 */
public class ScreenUtil {

	/** 屏幕宽度，像素 */
	public static int getScreenWidthPix(Context context) {
		return ScreenUtils.getScreenWidth(context);
	}

	/** 屏幕宽度，像素 */
	public static int getScreenWidth(Context context) {
		return ScreenUtils.getScreenWidth(context);
	}
}
