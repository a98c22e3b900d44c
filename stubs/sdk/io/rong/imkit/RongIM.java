/*
 * Stand-in for Rong IM's RongIM: chat is a service that can't be had here, so no messages ever
 * arrive. getInstance() is null until init ran; the unread-count listener the app sets is kept where
 * a test can read it (and call onMessageIncreased on it).
 */
package io.rong.imkit;

import android.content.Context;
import android.util.Log;

import io.rong.imlib.model.Conversation;

public class RongIM {
	private static final String TAG = "RongIMStandIn";

	private static RongIM instance;

	/** The last listener set. */
	public volatile OnReceiveUnreadCountChangedListener unreadCountListener;

	public interface OnReceiveUnreadCountChangedListener {
		void onMessageIncreased(int count);
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new RongIM();
		}
		Log.i(TAG, "init");
	}

	public static synchronized RongIM getInstance() {
		return instance;
	}

	public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener, Conversation.ConversationType... types) {
		unreadCountListener = listener;
		Log.i(TAG, "setOnReceiveUnreadCountChangedListener types=" + java.util.Arrays.toString(types));
	}
}
