/*
 * Feeds JPush intents straight into MyJPushReceiver and checks what follows in MainActivity. A
 * received message sets the have_new_message preference and swaps the top message icon. An opened
 * notification starts MainActivity with the jpush_open flag. When that intent reaches a running
 * MainActivity, it opens MessageActivity only if a user is logged in.
 */
package com.raldebex.papersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.raldebex.papersource.message.MessageActivity;
import com.raldebex.papersource.utils.PreferencesUtils;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * JPush: MyJPushReceiver marks a new message, which MainActivity shows, and an opened notification leads to
 * MessageActivity through MainActivity.
 */
public class PushTest extends AppTestBase {

	@Test
	public void aReceivedMessageLightsTheMessageIcon() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		ImageView icon = (ImageView) main.findViewById(R.id.main_message);
		// The icon starts as the plain message drawable, which shows that the later swap comes
		// from the receiver.
		assertEquals(R.drawable.icon_top_message, shadowOf(icon.getDrawable()).getCreatedFromResId());

		new MyJPushReceiver().onReceive(app, new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_MESSAGE, "您有新的订单消息"));
		// Idles the main looper before checking, so any posted icon update has run.
		ShadowLooper.idleMainLooper();
		assertTrue(PreferencesUtils.getBoolean(app, "have_new_message", false));
		assertEquals(R.drawable.icon_top_message_reice, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anOpenedNotificationOpensTheMessagesOfALoggedInUser() throws Exception {
		loginSeededUser();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		// newIntent delivers the notification's intent to the already running activity, as a
		// second launch would.
		main.newIntent(openNotification());
		assertEquals(MessageActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOpenedNotificationOpensNothingMoreWhenLoggedOut() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		main.newIntent(openNotification());
		// When logged out, the same intent starts no activity at all.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	/** Hands the receiver an opened notification and returns the intent it starts MainActivity with. */
	private static Intent openNotification() {
		Application app = RuntimeEnvironment.getApplication();
		// The opened-notification intent carries no extras, yet the receiver must still start
		// MainActivity with jpush_open set.
		new MyJPushReceiver().onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("jpush_open", false));
		return intent;
	}
}
