package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What the account tests share: the My tab of a started app, following a started screen, typing, clicking, toasts.
 */
abstract class AccountTestBase extends AppTestBase {

	/** MainActivity as the app starts it, switched to its fourth tab, the My tab. */
	static ActivityController<MainActivity> myTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		click(main.get(), R.id.activity_main_indicator_four);
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Clicks a row of the My tab of a freshly started app and returns MainActivity, which started the row's screen. */
	static MainActivity clickMyTab(int id) {
		MainActivity main = myTab().get();
		click(main, id);
		return main;
	}

	/** Builds the screen the activity started last, with the intent it was started with. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		return followScreen(from, screen).get();
	}

	/** As follow, but hands back the screen's controller, to leave the screen and come back to it. */
	static <T extends Activity> ActivityController<T> followScreen(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	/**
	 * With a code just sent: the countdown starts, the user leaves the screen and comes back, and the countdown still
	 * runs out and gives the button back.
	 */
	static void leaveDuringCountdown(ActivityController<?> screen, int button) {
		TextView b = (TextView) screen.get().findViewById(button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("已发送（60s）", b.getText().toString());
		screen.pause().stop();
		screen.restart().resume();
		// some slack, as the clock at times moves past idleFor with MainActivity beneath
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
		assertEquals("获取验证码", b.getText().toString());
		assertTrue(b.isEnabled());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until this toast shows, then forgets the toasts so the next wait sees only new ones. */
	static void waitToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}
}
