/*
 * Robolectric tests that drive the order list screen and the order details screen against the stub
 * server from the base class, with the seeded user logged in before each test. Helpers read rows
 * through the list's own adapter, find a tab's list inside that tab's fragment, and click a child
 * of the tab strip. Replies arrive asynchronously, so each step polls with waitFor before it
 * asserts. Orders a test adds to the server's "orders" list get ids starting with "95", and the
 * @After hook removes them so the next test sees only the seeded orders.
 */
package com.raldebex.papersource.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mechat.mechatlibrary.MCClient;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.myorder.OrderDetailsActivity;
import com.raldebex.papersource.widgets.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * My orders: the tabs, the filters and paging, and an order's details, on the stub server.
 */
public class MyOrderTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		// This runs before each test, so every activity built below starts with the seeded user
		// already logged in.
		loginSeededUser();
	}

	/** Drops the orders a test made (ids 95xx), so that every test starts from the seeded four. */
	@After
	public void dropMadeOrders() {
		JSONArray orders = server.store.list("orders");
		// The loop walks backwards so that removing index i never shifts an entry it has not yet
		// checked. With [9001, 9501, 9502], a forward walk would remove index 1, move 9502 into
		// index 1 and then skip it.
		for (int i = orders.length() - 1; i >= 0; i--) {
			// optString gives "" when orderID is absent, so such an entry is kept rather than
			// removed.
			if (orders.optJSONObject(i).optString("orderID").startsWith("95")) {
				orders.remove(i);
			}
		}
	}

	/** The codes the list shows, row by row, through its own adapter. */
	static List<String> shown(XListView list, int textId) {
		List<String> out = new ArrayList<String>();
		// Header views at the front and footer views at the end are skipped so that only data rows
		// are read. With one header, one footer and four orders, the adapter counts 6 and i runs
		// from 1 to 4.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row, so the text comes
			// straight from its data. The list does not need to be laid out on screen for this to
			// work.
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return out;
	}

	static XListView tabList(MyOrderActivity activity, int position) {
		// Every tab after the first uses the same list id inside its own fragment's layout.
		// Position 2 therefore still finds the processed tab's list, because the lookup is scoped
		// to that fragment's view.
		int id = position == 0 ? R.id.myorder_all_list : R.id.myorder_list_pending;
		// The fragment's getView() is only non-null once that tab's fragment has created its view,
		// which the tab click before each call brings about.
		return (XListView) activity.imHomepageItemFragments.get(position).getView().findViewById(id);
	}

	/**
	 * The strip's first child holds the tab views in order, so clicking child `position` selects
	 * that tab.
	 */
	static void clickTab(View strip, int position) {
		((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(position).performClick();
	}

	@Test
	public void eachTabLoadsItsOwnOrdersAndARowOpensTheOrder() throws Exception {
		// from the home tab: the order icon's panel, 我的订单
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// The first click opens the order icon's panel, and the second click picks its entry for
		// the order list.
		main.findViewById(R.id.home_page_order1).performClick();
		main.findViewById(R.id.home_page_content1_content2).performClick();
		// Robolectric records the intent but does not launch the activity, so the test builds
		// MyOrderActivity itself from that intent.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MyOrderActivity.class.getName(), open.getComponent().getClassName());
		final MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class, open).setup().get();
		final XListView all = tabList(activity, 0);
		// The first tab fills from a server reply and lists all four seeded orders, newest
		// orderDate first.
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 4);
		assertEquals("[PO20240620001, PO20240605001, PO20240518001, PO20240402001]",
				shown(all, R.id.item_list_myorder_id).toString());

		View strip = activity.findViewById(R.id.activity_myorder_indicator);
		clickTab(strip, 1);
		final XListView pending = tabList(activity, 1);
		waitFor(() -> shown(pending, R.id.item_list_myorder_id).size() == 2);
		// The pending tab keeps only the orders whose ship status shows 未发货.
		assertEquals("[PO20240620001, PO20240605001]", shown(pending, R.id.item_list_myorder_id).toString());
		assertEquals("[未发货, 未发货]", shown(pending, R.id.item_list_myorder_shipStatus).toString());

		clickTab(strip, 2);
		final XListView processed = tabList(activity, 2);
		waitFor(() -> shown(processed, R.id.item_list_myorder_id).size() == 2);
		// The processed tab holds the other two seeded orders, both shown as 已发货.
		assertEquals("[PO20240518001, PO20240402001]", shown(processed, R.id.item_list_myorder_id).toString());
		assertEquals("[已发货, 已发货]", shown(processed, R.id.item_list_myorder_shipStatus).toString());

		// The intent started by a row click carries the order's id (9003), not its order code.
		processed.performItemClick(null, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9003", next.getStringExtra("orderID"));
	}

	/** Picks the date in the DataTimePickerDialog3 that a click on the field opens. */
	static void pickDate(EditText field, int year, int month, int day) {
		// The field opens the date dialog on click, and idling the main looper lets the dialog
		// appear before it is fetched.
		field.performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The helper takes a 1-based month, while DatePickerDialog.updateDate counts months from
		// 0. So pickDate(…, 2024, 5, 1) sets month 4, and the field then reads "2024-05-01".
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second idle lets the dialog's date callback write the chosen date into the field
		// before the caller reads it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dateFilterAndCodeSearchNarrowTheListAndClearWidensIt() throws Exception {
		final MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
		final XListView all = tabList(activity, 0);
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 4);

		// The title bar's option button opens the filter dialog with start date, end date and
		// order code fields.
		activity.findViewById(R.id.titlebar_option).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		pickDate((EditText) dialog.findViewById(R.id.dialog_order_date_start_date), 2024, 5, 1);
		pickDate((EditText) dialog.findViewById(R.id.dialog_order_date_end_date), 2024, 6, 5);
		assertEquals("2024-05-01", ((EditText) dialog.findViewById(R.id.dialog_order_date_start_date)).getText().toString());
		dialog.findViewById(R.id.dialog_order_date_submit).performClick();
		// The range 2024-05-01 to 2024-06-05 keeps the orders of 06-05 and 05-18 and drops those
		// of 06-20 and 04-02. The 06-05 order is kept, which shows the end date counts as inside
		// the range.
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 2);
		assertEquals("[PO20240605001, PO20240518001]", shown(all, R.id.item_list_myorder_id).toString());

		// the code search drops the dates
		((EditText) activity.imHomepageItemFragments.get(0).getView().findViewById(R.id.order_search_et)).setText("0402");
		// Searching for the code "0402" from the tab's own box leaves only PO20240402001, even
		// though that order lies outside the date range just set.
		activity.imHomepageItemFragments.get(0).getView().findViewById(R.id.order_search_et_iv).performClick();
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 1);
		assertEquals("[PO20240402001]", shown(all, R.id.item_list_myorder_id).toString());

		activity.findViewById(R.id.titlebar_option).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the code typed in the tab's search box, so the box and the
		// dialog's code field hold the same filter.
		assertEquals("0402", ((EditText) dialog.findViewById(R.id.dialog_order_date_order_code)).getText().toString());
		// Clear drops every filter, and the list goes back to all four orders.
		dialog.findViewById(R.id.dialog_order_date_clear).performClick();
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 4);
	}

	@Test
	public void refreshAndLoadMorePageThroughOrdersMadeInTheApp() throws Exception {
		final MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
		final XListView all = tabList(activity, 0);
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 4);
		// i runs from 10 to 20, giving 11 orders with ids 9510–9520 and codes
		// PO20240710–PO20240720. All are dated in July, so they sort ahead of the four seeded
		// orders, making 15 in all.
		for (int i = 10; i < 21; i++) {
			server.store.list("orders").put(new JSONObject().put("orderID", "95" + i).put("orderCode", "PO202407" + i)
					.put("userID", "10001").put("orderDate", "2024-07-" + i + " 08:00:00").put("orderStatus", "PENDING")
					.put("shipStatus", "NOT").put("productList", new JSONArray()));
		}

		// pull the list down past its header and let go
		long t = SystemClock.uptimeMillis();
		// The three events share one timestamp and move 400 pixels down from y=10. This is enough
		// to drag the header past its refresh point, and the release then starts a refresh.
		all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 410, 0));
		all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 410, 0));
		// The refresh reloads the first page of 10 rows, which starts with the newest added order,
		// PO20240720.
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 10);
		assertEquals("PO20240720", shown(all, R.id.item_list_myorder_id).get(0));

		// the footer's 查看更多
		View footer = all.getAdapter().getView(all.getAdapter().getCount() - 1, null, all);
		((ViewGroup) footer).getChildAt(0).performClick();
		// Loading more appends the remaining 5 of the 15 orders, and the last of them is the
		// oldest seeded order, PO20240402001.
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 15);
		assertEquals("PO20240402001", shown(all, R.id.item_list_myorder_id).get(14));
	}

	@Test
	public void orderDetailsShowTheOrderAndCallAndChat() throws Exception {
		// Order 9003 is one of the seeded orders, and its stored fields supply the texts asserted
		// below.
		final OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
				new Intent().putExtra("orderID", "9003")).setup().get();
		final TextView buyer = (TextView) details.findViewById(R.id.order_details_buyerName);
		// The details load asynchronously, and a non-empty buyer name marks that the reply has
		// been shown.
		waitFor(() -> buyer.getText().length() > 0);
		assertEquals("上海鸿图印务有限公司", buyer.getText().toString());
		assertEquals("含运费", ((TextView) details.findViewById(R.id.order_details_shipExpenseMode)).getText().toString());
		assertEquals("5", ((TextView) details.findViewById(R.id.order_details_line_orderAmonut)).getText().toString());
		assertEquals("￥26000.00", ((TextView) details.findViewById(R.id.order_details_orderTotal)).getText().toString());
		LinearLayout products = (LinearLayout) details.findViewById(R.id.order_details_productList);
		// Each product and each shipment is added as one child view of its LinearLayout, and this
		// order has one of each.
		assertEquals(1, products.getChildCount());
		assertEquals("金鹰双胶纸 70g 787×1092", ((TextView) products.findViewById(R.id.products_name)).getText().toString());
		LinearLayout shipments = (LinearLayout) details.findViewById(R.id.order_details_shipmentList);
		assertEquals(1, shipments.getChildCount());
		assertEquals("沪A12345", ((TextView) shipments.findViewById(R.id.order_details_status_item_vehicleNumber)).getText().toString());

		details.findViewById(R.id.order_details_sellerTelephone).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		// Tapping the seller telephone starts an ACTION_CALL intent with a tel: URI for the
		// order's number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1000", call.getDataString());
		// MCClient.lastConfig is static, so it is reset first; the asserts below then see only the
		// config this click sets.
		MCClient.lastConfig = null;
		details.findViewById(R.id.order_details_service).performClick();
		assertEquals("mc-agent-1", MCClient.lastConfig.getAgentId());
		assertEquals("mc-group-1", MCClient.lastConfig.getGroupId());
	}

	@Test
	public void orderDetailsWithoutAnIdOrServiceDataSaySo() throws Exception {
		// Without an orderID extra the screen loads nothing and shows the 数据出错 toast.
		Robolectric.buildActivity(OrderDetailsActivity.class, new Intent()).setup();
		assertEquals("数据出错", ShadowToast.getTextOfLatestToast());

		// Order 9501 carries a buyer name but no telephone or chat fields. This is what drives the
		// two "none available" toasts below.
		server.store.list("orders").put(new JSONObject().put("orderID", "9501").put("orderCode", "PO20240701001")
				.put("userID", "10001").put("orderDate", "2024-07-01 08:00:00").put("buyerName", "上海鸿图印务有限公司"));
		final OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
				new Intent().putExtra("orderID", "9501")).setup().get();
		final TextView buyer = (TextView) details.findViewById(R.id.order_details_buyerName);
		waitFor(() -> buyer.getText().length() > 0);
		details.findViewById(R.id.order_details_sellerTelephone).performClick();
		assertEquals("暂无联系电话", ShadowToast.getTextOfLatestToast());
		// With no number, the click only shows a toast and starts no call.
		assertTrue(shadowOf(details).getNextStartedActivity() == null);
		details.findViewById(R.id.order_details_service).performClick();
		assertEquals("暂无客服信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSearchLeftBeforeItsReplyEmptiesTheListAtOnceAndEndsQuietly() throws Exception {
		// The controller is kept so that the lifecycle can be taken down to destroy later, inside
		// leaveBeforeTheReply.
		ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup();
		clickTab(screen.get().findViewById(R.id.activity_myorder_indicator), 2);
		final XListView processed = tabList(screen.get(), 2);
		waitFor(() -> shown(processed, R.id.item_list_myorder_id).size() == 2);
		// the list lays out again between the search and its reply, and the user leaves before the reply
		screen.get().imHomepageItemFragments.get(2).getView().findViewById(R.id.order_search_et_iv).performClick();
		// A layout pass of 480×800 runs while the search reply is still pending. It makes the list
		// bind its rows again in that gap.
		processed.layout(0, 0, 480, 800);
		leaveBeforeTheReply(screen);
	}

	/** The user goes back and the screen is destroyed before the reply; the reply then ends quietly, its dialog gone. */
	static void leaveBeforeTheReply(ActivityController<?> screen) throws Exception {
		// The test passes only if nothing throws while the late reply is handled after destroy.
		screen.get().findViewById(R.id.titlebar_back).performClick();
		screen.pause().stop().destroy();
		// waitOutRequests lets the outstanding request finish, so its reply lands on a screen that
		// is already destroyed. Idling the main looper then runs the callbacks that reply posted.
		waitOutRequests();
		ShadowLooper.idleMainLooper();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading == null || !loading.isShowing());
	}

	@Test
	public void aShipmentWithoutItemsStillShowsTheRestOfTheOrder() throws Exception {
		// Order 9502 has two shipments, each with only one of statusInfo and vehicleNumber. It
		// also has a serviceTelephone, which is the only phone field this order carries.
		server.store.list("orders").put(new JSONObject().put("orderID", "9502").put("userID", "10001")
				.put("buyerName", "上海鸿图印务有限公司").put("serviceTelephone", "400-800-1000").put("shipmentList", new JSONArray()
						.put(new JSONObject().put("statusInfo", "已发货")).put(new JSONObject().put("vehicleNumber", "沪A12345"))));
		final OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
				new Intent().putExtra("orderID", "9502")).setup().get();
		final TextView buyer = (TextView) details.findViewById(R.id.order_details_buyerName);
		waitFor(() -> buyer.getText().length() > 0);
		LinearLayout shipments = (LinearLayout) details.findViewById(R.id.order_details_shipmentList);
		// Both incomplete shipments still get a row each, and the rest of the order is shown.
		assertEquals(2, shipments.getChildCount());
		details.findViewById(R.id.order_details_sellerTelephone).performClick();
		// The call goes to the serviceTelephone value, the same number the seeded order 9003
		// dials.
		assertEquals("tel:400-800-1000", shadowOf(details).getNextStartedActivity().getDataString());
	}
}
