/*
 * Stand-in for Baidu Mobstat's StatService: analytics is a service that can't be had here; the page
 * start and end calls only log.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatServiceStandIn";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + (context == null ? null : context.getClass().getName()));
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + (context == null ? null : context.getClass().getName()));
	}
}
