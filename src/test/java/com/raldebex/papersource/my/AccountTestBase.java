package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the account tests share: the My tab in a plain host, following a started screen, typing, clicking, toasts.
 */
abstract class AccountTestBase extends AppTestBase {

	/** MainMyPageFragment, resumed in a plain FragmentActivity as MainActivity holds it. */
	static ActivityController<FragmentActivity> myTab() {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new MainMyPageFragment()).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	/** Clicks a row of a fresh My tab and returns its host, which started the row's screen. */
	static FragmentActivity clickMyTab(int id) {
		FragmentActivity host = myTab().get();
		click(host, id);
		return host;
	}

	/** Builds the screen the activity started last, with the intent it was started with. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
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
