/*
 * Stand-in for the MeChat SDK's MCClient: customer chat is a service that can't be had here, so no
 * chat screen opens. startMCConversationActivity keeps the last config (agent and group) in a public
 * static field a test can read, and logs it.
 */
package com.mechat.mechatlibrary;

import android.content.Context;
import android.util.Log;

public class MCClient {
	private static final String TAG = "MCClientStandIn";

	private static final MCClient INSTANCE = new MCClient();

	/** The config of the last chat the app asked to open. */
	public static volatile MCOnlineConfig lastConfig;

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	/** Never null, so a chat asked for before init is still recorded. */
	public static MCClient getInstance() {
		return INSTANCE;
	}

	public void startMCConversationActivity(MCOnlineConfig config) {
		lastConfig = config;
		Log.i(TAG, "startMCConversationActivity " + config);
	}
}
