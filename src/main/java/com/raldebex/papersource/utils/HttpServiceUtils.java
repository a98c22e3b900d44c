/*
 * Checks the common state/code envelope of a server JSON reply. It returns true only when state is
 * "true" and code is "0". Otherwise it shows a toast and returns false, and code "1" also opens
 * the login screen.
 */
package com.raldebex.papersource.utils;

import android.content.Context;
import android.content.Intent;

import com.raldebex.papersource.my.LoginActivity;

import org.json.JSONObject;

public class HttpServiceUtils {

	public static boolean deelOnSuccess(Context context, JSONObject obj) {

		// optString returns "" for a missing key, so a reply without state counts as a system
		// error.
		if (obj.optString("state").equals("true")) {
			if (obj.optString("code").equals("0")) {
				return true;
			} else if (obj.optString("code").equals("1")) {
				ToastUtil.show("登录超时，请重新登录");
				context.startActivity(new Intent(context, LoginActivity.class));
			} else {
				ToastUtil.show(obj.optString("codeInfo"));
			}
		} else {
			ToastUtil.show("系统异常，请联系客服");
		}

		return false;
	}

}
