package com.raldebex.papersource.utils;

import android.util.Log;

/**
 * 日志工具，转到 android.util.Log。
 */
public class LogUtil {

	public static void i(String tag, String msg) {
		// Log 不接受 null 的消息
		Log.i(tag, String.valueOf(msg));
	}
}
