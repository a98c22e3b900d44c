/*
 * Tests the cart tab of MainActivity against the stub server's seeded carts. The tests cover the
 * totals as lines are edited and rows are reused, scrolling on a small screen, and recreating the
 * activity while a reload is held. They also cover the empty-cart hint, adding a free-text line,
 * deleting a line, and the checks made before a cart is submitted. Rows are found by the text they
 * show, through CartScreens.row, which returns null once a line has left the list.
 */
package com.raldebex.papersource.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.AccurateSearchCategoryActivity;
import com.raldebex.papersource.models.CartProduct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The cart tab: its carts and totals, line edits, free-text lines, deleting lines and submitting a cart.
 */
public class ShopCartTest extends CartScreens {

	@Test
	public void listsCartsAndRecomputesTotalsAsLinesAreEdited() throws Exception {
		final MainActivity host = openCartTab();
		// Before login the tab shows its hint.
		assertEquals(View.VISIBLE, host.findViewById(R.id.fragment_shop_page_hint).getVisibility());

		// a login broadcasts action_shop_refresh: the tab reloads its carts
		loginSeededUser();
		waitFor(() -> host.findViewById(R.id.shop_page_next_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, host.findViewById(R.id.fragment_shop_page_hint).getVisibility());
		// the first cart is chosen: 5600 × 2 吨 + 5500 × 10 件 × 0.5
		assertEquals("合计：￥38700.00", text(host, R.id.shop_page_total_price));

		// to another seller's cart and back: the reused rows keep each line's unit and amount
		click(row(host, "广州南纸实业有限公司"));
		click(row(host, "上海华纸贸易有限公司"));
		assertEquals("2", ((TextView) row(host, "金鹰铜版纸 157g 787×1092")
				.findViewById(R.id.item_list_shop_content_lineAmount)).getText().toString());
		assertEquals("合计：￥38700.00", text(host, R.id.shop_page_total_price));

		View piece = row(host, "海鸥铜版纸 128g 787×1092");
		// piece weight 0.25, then price 6000: 6000 × 10 × 0.25
		click(((RadioGroup) piece.findViewById(R.id.item_list_shop_content_radiogroup_weight)).getChildAt(0));
		type(piece, R.id.item_list_shop_content_price, "6000");
		assertEquals("合计：￥15000.00",
				((TextView) piece.findViewById(R.id.item_list_shop_content_lineTotal)).getText().toString());
		assertEquals("合计：￥26200.00", text(host, R.id.shop_page_total_price));

		// to 件: the amount is asked again, as pieces of the first weight
		View ton = row(host, "金鹰铜版纸 157g 787×1092");
		// In 件, the line is 5600 × 4 × 0.25 = 5600, and 5600 + 15000 = 20600.
		click(ton.findViewById(R.id.item_list_shop_content_radiogroup_unit_2));
		type(ton, R.id.item_list_shop_content_lineAmount, "4");
		assertEquals("合计：￥20600.00", text(host, R.id.shop_page_total_price));

		click(row(host, "广州南纸实业有限公司"));
		// The other cart's only line is 5400 × 1.
		assertEquals("合计：￥5400.00", text(host, R.id.shop_page_total_price));
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void scrollingThePhoneScreenKeepsEachLinesValues() throws Exception {
		loginSeededUser();
		MainActivity host = openCartTab();
		View ton = row(host, "金鹰铜版纸 157g 787×1092");
		type(ton, R.id.item_list_shop_content_lineAmount, "3");
		type(ton, R.id.item_list_shop_content_lineRemark, "周五前到");
		// 5600 × 3 + 27500 = 16800 + 27500 = 44300.
		assertEquals("合计：￥44300.00", text(host, R.id.shop_page_total_price));

		// a finger's scroll down to 广州南纸's line and back, three times: the list hands rows to other lines
		ExpandableListView list = (ExpandableListView) host.findViewById(android.R.id.list);
		for (int i = 0; i < 3; i++) {
			// The list moves down 30 pixels at a time until the 广州南纸 line shows or the list can't
			// scroll further.
			while (row(host, "银河铜版纸 105g 787×1092") == null && list.canScrollList(1)) {
				list.scrollListBy(30);
			}
			while (list.canScrollList(-1)) {
				list.scrollListBy(-30);
				idle();
			}
		}
		String[][] lines = {{"5600.00", "3", "周五前到"}, {"5500.00", "10", "加急"}, {"5400.00", "1", ""}};
		for (int i = 0; i < lines.length; i++) {
			// Children (0,0), (0,1) and (1,0) are the first cart's two lines and the second cart's
			// first line. They are read from the adapter's models, not the rows.
			CartProduct cp = (CartProduct) list.getExpandableListAdapter().getChild(i / 2, i % 2);
			assertEquals(String.join(" ", lines[i]),
					cp.getPrice() + " " + cp.getLineAmount() + " " + cp.getLineRemark());
		}
		assertEquals("合计：￥44300.00", text(host, R.id.shop_page_total_price));
	}

	@Test
	public void turningThePhoneWhileTheCartReloadsKeepsTheAppRunning() throws Exception {
		loginSeededUser();
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		click(controller.get().findViewById(R.id.activity_main_indicator_three));
		// every call of the start has been answered
		waitOutRequests();
		idle();
		final MainShopPageFragment cart = (MainShopPageFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.activity_fragment_three);
		View pull = controller.get().findViewById(R.id.expandable_listview);
		// the server holds its reply to the pull down until the phone has turned
		synchronized (server.store) {
			long t = SystemClock.uptimeMillis();
			// Down, a 990-pixel drag and up at one timestamp make the pull-down gesture.
			pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
			pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
			waitFor(() -> cart.progressDialogBar.isShowing());
			// The activity is recreated while the reload's progress dialog shows; the held reply
			// is sent only after the lock is released.
			controller.recreate();
		}
		// The test passes if the recreated activity shows its cart.
		waitFor(() -> controller.get().findViewById(R.id.shop_page_next_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void emptyCartsOfferTheExactSearch() throws Exception {
		// With every cart emptied, the tab offers the go-shop layout, which starts the exact
		// search.
		JSONArray carts = server.store.list("carts");
		for (int i = 0; i < carts.length(); i++) {
			carts.getJSONObject(i).put("cartProducts", new JSONArray());
		}
		loginSeededUser();
		MainActivity host = openCartTab();
		assertEquals(View.VISIBLE, host.findViewById(R.id.fragment_shop_page_goshop_layout).getVisibility());
		click(host.findViewById(R.id.fragment_shop_page_goshop));
		Intent search = shadowOf(host).getNextStartedActivity();
		assertEquals(AccurateSearchCategoryActivity.class.getName(), search.getComponent().getClassName());
	}

	@Test
	public void addsAFreeTextLineAndDeletesALine() throws Exception {
		loginSeededUser();
		final MainActivity host = openCartTab();
		View last = row(host, "海鸥铜版纸 128g 787×1092");
		// Tapping add with an empty name field is refused.
		click(last.findViewById(R.id.shop_content_add_iv));
		assertToast("要添加商品名称，请先输入商品名称");

		type(last, R.id.shop_content_add_value, "特种纸 自定规格");
		click(last.findViewById(R.id.shop_content_add_iv));
		waitFor(() -> row(host, "特种纸 自定规格") != null);
		assertToast("添加成功");
		JSONArray lines = server.store.find("carts", "cartID", "6001").getJSONArray("cartProducts");
		// The free-text line is stored third, with branchProductID "0".
		assertEquals("0", lines.getJSONObject(2).getString("branchProductID"));

		// Deleting the first line leaves 6102 first, with the free-text line still listed.
		click(row(host, "金鹰铜版纸 157g 787×1092").findViewById(R.id.item_list_shop_content_delete));
		waitFor(() -> row(host, "金鹰铜版纸 157g 787×1092") == null && row(host, "特种纸 自定规格") != null);
		assertToast("删除成功");
		assertEquals("6102", server.store.find("carts", "cartID", "6001").getJSONArray("cartProducts")
				.getJSONObject(0).getString("orderItemID"));
	}

	@Test
	public void submitsTheCartAndOpensTheOrderScreen() throws Exception {
		loginSeededUser();
		MainActivity host = openCartTab();
		type(row(host, "金鹰铜版纸 157g 787×1092"), R.id.item_list_shop_content_lineRemark, "周五前到");
		// Submitting saves the typed remark and the line total 5600 × 2 = 11200.00, and attaches
		// an unsubmitOrder to cart 6001.
		click(host.findViewById(R.id.shop_page_next));
		Intent next = waitForStarted(host);
		assertEquals(OrderSubmitActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("6001", next.getStringExtra("cartID"));

		JSONObject cart = server.store.find("carts", "cartID", "6001");
		assertNotNull(cart.optJSONObject("unsubmitOrder"));
		JSONObject line = cart.getJSONArray("cartProducts").getJSONObject(0);
		assertEquals("周五前到", line.getString("lineRemark"));
		assertEquals("11200.00", line.getString("lineTotal"));
	}

	@Test
	public void submitChecksEachLinesPriceAndAmountAndAnEmptyCart() throws Exception {
		// Cart 6002 is emptied so the last check can submit an empty cart.
		server.store.find("carts", "cartID", "6002").put("cartProducts", new JSONArray());
		loginSeededUser();
		MainActivity host = openCartTab();
		View line = row(host, "金鹰铜版纸 157g 787×1092");
		String[][] cases = {
				{"", "2", "请先输入购物车中的商品单价"},
				{"0", "2", "购物车中的商品单价必须大于0"},
				{"5600", "", "请先输入购物车中的商品数量"},
				{"5600", "0", "购物车中的商品数量必须大于0"}};
		// Each case types a price and an amount and submits; the toast names the first field at
		// fault.
		for (String[] c : cases) {
			type(line, R.id.item_list_shop_content_price, c[0]);
			type(line, R.id.item_list_shop_content_lineAmount, c[1]);
			click(host.findViewById(R.id.shop_page_next));
			assertToast(c[2]);
		}
		click(row(host, "广州南纸实业有限公司"));
		click(host.findViewById(R.id.shop_page_next));
		assertToast("未发现购物车中的商品");
		assertNull(shadowOf(host).getNextStartedActivity());
		// No refusal attached an unsubmitOrder to cart 6001.
		assertNull(server.store.find("carts", "cartID", "6001").optJSONObject("unsubmitOrder"));
	}
}
