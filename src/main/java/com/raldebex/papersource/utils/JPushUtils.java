/*
 * Helpers for push setup: a check for an active network connection and a character check for push
 * aliases and tags.
 */
package com.raldebex.papersource.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Pattern;

/**
 * 极光推送用到的工具：网络状态、别名/标签校验。
 */
public class JPushUtils {

	/** 别名和标签允许的字符：字母、数字、_!@#$&*+=.| 和汉字 */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");

	/** 当前是否有可用的网络连接 */
	public static boolean isConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			return false;
		}
		NetworkInfo info = conn.getActiveNetworkInfo();
		// A null active network means no connection at all; isConnected then confirms the network
		// is usable, not just present.
		return info != null && info.isConnected();
	}

	/** 别名或标签是否合法（非空且只含允许的字符） */
	public static boolean isValidTagAndAlias(String s) {
		// The "+" quantifier rejects the empty string, and anything outside the listed set (a
		// space, for example) fails the whole match.
		return s != null && TAG_ALIAS.matcher(s).matches();
	}
}
