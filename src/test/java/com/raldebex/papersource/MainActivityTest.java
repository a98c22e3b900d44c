/*
 * Covers MainActivity's launch state and its main interactions against the stub server. These are
 * tab switching between four fragments, the version check's update dialog, the area popup, and the
 * guide overlay on first and later launches. The area popup needs a login and rewrites the saved
 * customer-service contact. launch builds the activity and idles the main looper once. Tests that
 * depend on a reply then wait either for its visible effect or, through waitForAnswer, for the
 * app's log of that reply. Server data is changed in the stub store before launch so the first
 * requests see it.
 */
package com.raldebex.papersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldebex.papersource.friends.CustomerServiceTempFragment;
import com.raldebex.papersource.home.MainHomePageFragment1;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.MainMyPageFragment;
import com.raldebex.papersource.shop.MainShopPageFragment;
import com.raldebex.papersource.utils.PreferencesUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/**
 * The launcher: its four tabs, the update check, the area popup and the guide overlay.
 */
public class MainActivityTest extends AppTestBase {

	/**
	 * TABS and FRAGMENTS are paired by index: clicking tab i shows the fragment in container i.
	 */
	private static final int[] TABS = {R.id.activity_main_indicator_one, R.id.activity_main_indicator_two,
			R.id.activity_main_indicator_three, R.id.activity_main_indicator_four};
	private static final int[] FRAGMENTS = {R.id.activity_fragment_one, R.id.activity_fragment_two,
			R.id.activity_fragment_three, R.id.activity_fragment_four};

	@Test
	public void opensOnHomeAndTheFourTabsSwitch() {
		MainActivity main = launch();
		assertTrue(fragment(main, 0) instanceof MainHomePageFragment1);
		assertTrue(fragment(main, 1) instanceof CustomerServiceTempFragment);
		assertTrue(fragment(main, 2) instanceof MainShopPageFragment);
		assertTrue(fragment(main, 3) instanceof MainMyPageFragment);
		assertShown(main, 0);

		// Visits each other tab and ends back on home, checking after each click that only that
		// tab's fragment is visible.
		for (int tab : new int[] {1, 2, 3, 0}) {
			main.findViewById(TABS[tab]).performClick();
			ShadowLooper.idleMainLooper();
			assertShown(main, tab);
		}
	}

	@Test
	public void aNewServerVersionShowsTheUpdateDialogWhoseSubmitOpensTheDownload() throws Exception {
		Store.put(server.store.object("appVersion"), "version", "1.1");
		MainActivity main = launch();
		// The dialog appears only after the version reply has been handled.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog text and the download URL are compared with the store's own values, so the
		// test holds whatever the seed data contains.
		assertEquals(server.store.object("appVersion").getString("updateDescription"),
				((TextView) dialog.findViewById(R.id.dialog_update_title)).getText().toString());

		dialog.findViewById(R.id.dialog_update_submit).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.store.object("appVersion").getString("downLoadUrl"), browser.getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theAppsOwnVersionShowsNoDialog() throws Exception {
		Store.put(server.store.object("appVersion"), "version", "1.0");
		launch();
		// A missing dialog gives no event to wait for, so the test first waits for the logged
		// reply containing updateDescription.
		waitForAnswer("updateDescription");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void pickingAnAreaSetsTheLabelAndTheServiceTheCustomerServiceTabShows() throws Exception {
		MainActivity main = launch();
		// Logs in after launch, then waits for the logged areaList reply so that the popup's rows
		// are filled.
		loginSeededUser();
		waitForAnswer("areaList");
		TextView area = (TextView) main.findViewById(R.id.main_area);
		area.performClick();

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		LinearLayout rows = (LinearLayout) popup.getContentView().findViewById(R.id.dropview_layout);
		// The three rows come from the store's area list, in the store's order.
		assertEquals(3, rows.getChildCount());
		assertEquals("全国", text(rows.getChildAt(0)));
		assertEquals("广州市", text(rows.getChildAt(2)));
		rows.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("上海市", area.getText().toString());
		assertFalse(popup.isShowing());
		UserInfo info = PreferencesUtils.getUserInfo(main);
		assertEquals("上海市", info.getUser_area());
		assertEquals("mc-group-2", info.getService_group_id());
		assertEquals("mc-agent-2", info.getService_service_id());
		assertEquals("上海客服", info.getService_service_name());
		assertEquals("021-6000-1000", info.getService_phone());

		// The customer-service tab reads the saved contact, so it shows the picked area's service
		// name.
		main.findViewById(R.id.activity_main_indicator_two).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("上海客服", ((TextView) main.findViewById(R.id.fragment_customer_service_temp_name)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_customer_service_temp_layout).getVisibility());
	}

	@Test
	public void theAreaNeedsALogin() {
		MainActivity main = launch();
		main.findViewById(R.id.main_area).performClick();
		// The toast text is matched exactly, including its trailing space.
		assertEquals("您还没有登录，请先登录 ", ShadowToast.getTextOfLatestToast());
		// When logged out, no popup at all may have been created.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void theFirstRunGuideStepsThroughFourPicturesAndTheLastTapHidesIt() {
		MainActivity main = launch();
		View guide = main.findViewById(R.id.main_guide_view);
		int[] pictures = {R.drawable.main_guide_take_order, R.drawable.main_guide_entrust,
				R.drawable.main_guide_entrust1, R.drawable.main_guide_upload_sheet};
		// Each tap moves to the next picture, and the fourth tap hides the overlay.
		for (int picture : pictures) {
			assertEquals(View.VISIBLE, guide.getVisibility());
			assertEquals(picture, shadowOf(guide.getBackground()).getCreatedFromResId());
			guide.performClick();
		}
		assertEquals(View.GONE, guide.getVisibility());
	}

	@Test
	public void onALaterLaunchTheOrderPanelAndCartGuidesHideOnOneTap() throws Exception {
		// Marks the first guide as already seen, so the overlay starts hidden and only the later
		// guides appear.
		PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "guide_main_1_first", true);
		loginSeededUser();
		MainActivity main = launch();
		View guide = main.findViewById(R.id.main_guide_view);
		assertEquals(View.GONE, guide.getVisibility());

		// Opening the order panel shows its own guide picture, and one tap hides it.
		main.findViewById(R.id.home_page_order1).performClick();
		assertEquals(R.drawable.guide_view_main_2_bg, shadowOf(guide.getBackground()).getCreatedFromResId());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());

		// Switching to the third tab shows the next guide picture, which also hides on one tap.
		main.findViewById(R.id.activity_main_indicator_three).performClick();
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertEquals(R.drawable.guide_view_6, shadowOf(guide.getBackground()).getCreatedFromResId());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
	}

	private static MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// One idle runs the work posted during setup; replies from the stub server may still be
		// pending.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Waits until the app has logged a server answer holding this text: its handler has run. */
	private static void waitForAnswer(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A log line under the http_server tag that contains the text means that reply has
				// been logged.
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("http_server")) {
					if (item.msg.contains(text)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.dialog_item_select)).getText().toString();
	}

	private static Fragment fragment(MainActivity main, int i) {
		return main.getSupportFragmentManager().findFragmentById(FRAGMENTS[i]);
	}

	private static void assertShown(MainActivity main, int shown) {
		for (int i = 0; i < 4; i++) {
			// The tab index goes into the message so that a failure names the wrong tab.
			assertEquals("tab " + i, i == shown ? View.VISIBLE : View.GONE, fragment(main, i).getView().getVisibility());
		}
	}
}
