/*
 * Stand-in for the JPush SDK's JPushInterface: push is a service that can't be had here, so this
 * keeps what the app hands it (the alias and tags) where a test can read them, logs it, and answers
 * success on the main thread. The action and extra names are the ones MyJPushReceiver compares with.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
	private static final String TAG = "JPushStandIn";

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	/** The alias and tags of the last setAliasAndTags call (tags may be null, as the app passes). */
	public static volatile String alias;
	public static volatile Set<String> tags;

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
		Log.i(TAG, "setAliasAndTags alias=" + alias + " tags=" + tags);
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
