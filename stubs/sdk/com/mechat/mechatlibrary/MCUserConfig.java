/*
 * Stand-in for the MeChat SDK's MCUserConfig: customer chat is a service that can't be had here, so
 * setUserInfo keeps the user info in a public static field a test can read, logs it,
 * and reports success at once.
 */
package com.mechat.mechatlibrary;

import android.content.Context;
import android.util.Log;

import com.mechat.mechatlibrary.callback.UpdateUserInfoCallback;

import java.util.HashMap;
import java.util.Map;

public class MCUserConfig {
	private static final String TAG = "MCUserConfigStandIn";

	/** A copy of the user info of the last setUserInfo call. */
	public static volatile Map<String, String> userInfo;

	public void setUserInfo(Context context, Map<String, String> userInfo, Map<String, String> extra, UpdateUserInfoCallback callback) {
		MCUserConfig.userInfo = userInfo == null ? null : new HashMap<String, String>(userInfo);
		Log.i(TAG, "setUserInfo " + userInfo + " extra=" + extra);
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
