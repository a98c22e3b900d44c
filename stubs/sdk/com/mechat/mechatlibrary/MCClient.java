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

	/** True once init ran. */
	public static volatile boolean initialized;
	/** The config of the last chat the app asked to open, and how many it asked for. */
	public static volatile MCOnlineConfig lastConfig;
	public static volatile int conversationsStarted;

	public static void init(Context context) {
		initialized = true;
		Log.i(TAG, "init");
	}

	/** Never null, so a chat asked for before init is still recorded. */
	public static MCClient getInstance() {
		return INSTANCE;
	}

	public void startMCConversationActivity(MCOnlineConfig config) {
		lastConfig = config;
		conversationsStarted++;
		Log.i(TAG, "startMCConversationActivity " + config);
	}
}
