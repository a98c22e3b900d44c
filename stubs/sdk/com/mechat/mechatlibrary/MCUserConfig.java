/*
 * Stand-in for the MeChat SDK's MCUserConfig: customer chat is a service that can't be had here, so
 * setUserInfo keeps the user info (and extra info) in public static fields a test can read, logs it,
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

	/** Copies of the maps of the last setUserInfo call (null where the app passed null). */
	public static volatile Map<String, String> userInfo;
	public static volatile Map<String, String> extraInfo;

	public void setUserInfo(Context context, Map<String, String> userInfo, Map<String, String> extra, UpdateUserInfoCallback callback) {
		MCUserConfig.userInfo = userInfo == null ? null : new HashMap<String, String>(userInfo);
		MCUserConfig.extraInfo = extra == null ? null : new HashMap<String, String>(extra);
		Log.i(TAG, "setUserInfo " + userInfo + " extra=" + extra);
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
