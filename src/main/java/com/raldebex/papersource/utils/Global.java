/*
 * Holds one process-wide Context, written by the synchronized setter and read by the getter; it is
 * null until set.
 */
package com.raldebex.papersource.utils;

import android.content.Context;

/**
 * 此类中存放的全局对象、成员变量
 */
public class Global {

	public static Context mContext;

	public static synchronized void setApplicationContext(Context context) {
		mContext = context;
	}

	public static Context getApplicationContext() {
		return mContext;
	}

}
