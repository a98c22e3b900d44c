package com.raldebex.papersource.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/**
 * What the cart and checkout tests share: the cart tab of MainActivity, its rows, and the dialogs of the order screen.
 */
@Config(qualifiers = "w480dp-h2400dp")
public abstract class CartScreens extends AppTestBase {

	/** Every test starts from the seeded carts, addresses, vehicles, orders and user. */
	@Before
	public void resetStore() throws Exception {
		JSONObject seed = Store.load().data;
		for (String key : new String[] {"carts", "addresses", "vehicles", "orders", "users"}) {
			Store.put(server.store.data, key, seed.get(key));
		}
	}

	/** Starts the app, taps its third tab and waits for the carts (or the logged-out hint). */
	protected static MainActivity openCartTab() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		click(main.findViewById(R.id.activity_main_indicator_three));
		waitFor(() -> main.findViewById(R.id.shop_page_next_layout).getVisibility() == View.VISIBLE
				|| main.findViewById(R.id.fragment_shop_page_hint).getVisibility() == View.VISIBLE);
		idle();
		return main;
	}

	/** Runs the main looper a little, so that lists lay out their rows. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The cart list's row (a seller or a line) that shows this text, or null. */
	protected static View row(Activity host, String text) {
		idle();
		ExpandableListView list = (ExpandableListView) host.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected static void click(View v) {
		v.performClick();
		idle();
	}

	protected static void type(View row, int id, String text) {
		((EditText) row.findViewById(id)).setText(text);
		idle();
	}

	protected static void type(Dialog dialog, int id, String text) {
		type(dialog.getWindow().getDecorView(), id, text);
	}

	/** Opens the date picker of that date field, picks the date and confirms it. */
	protected static void pickDate(final Activity a, int id, int year, int month, int day) throws Exception {
		click(a.findViewById(id));
		waitFor(() -> a.getFragmentManager().findFragmentByTag("") != null);
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("")).getDialog();
		picker.updateDate(year, month, day);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void assertToast(String expected) {
		idle();
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	/** Submits the chosen cart with 下一步 and opens the order screen it starts, once its order is shown. */
	protected static OrderSubmitActivity openCheckout(MainActivity main) throws Exception {
		main.findViewById(R.id.shop_page_next).performClick();
		Intent next = waitForStarted(main);
		assertEquals(OrderSubmitActivity.class.getName(), next.getComponent().getClassName());
		final OrderSubmitActivity order = Robolectric.buildActivity(OrderSubmitActivity.class, next).setup().get();
		waitFor(() -> text(order, R.id.order_submit_orderTotal_2).length() > 0);
		return order;
	}

	/** The next screen the activity started, once it has started one. */
	protected static Intent waitForStarted(Activity a) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The dialog shown last, once the one shown last holds this view. */
	protected static Dialog dialogWith(int id) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the child of the dialog's list that shows this text (an area, an address or a vehicle). */
	protected static void clickRow(Dialog dialog, int listId, String text, int clickId) {
		ViewGroup list = (ViewGroup) dialog.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (shows(child, text)) {
				(clickId == 0 ? child : child.findViewById(clickId)).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
