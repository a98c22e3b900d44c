/*
 * Tests the order screen reached from the cart tab's 下一步 button, against the stub server's store.
 * One test adds, chooses and deletes delivery addresses and pick-up vehicles, and sets fees, dates
 * and a remark. It then checks what the placed order holds. Another test checks the refusals when
 * nothing is preselected, and the last two drive the order-submitted screen. Robolectric only
 * records started screens, so the tests build each next screen from its intent and relay results
 * with receiveResult.
 */
package com.raldebex.papersource.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TabHost;

import com.mechat.mechatlibrary.MCClient;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.myorder.OrderDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The order screen (delivery address or pick-up vehicle, fees, dates, remark) and the order submitted screen.
 */
public class CheckoutTest extends CartScreens {

	@Test
	public void checksOutWithAddressesVehiclesFeesAndDates() throws Exception {
		loginSeededUser();
		final OrderSubmitActivity order = openCheckout(openCartTab());
		// 5600 × 2 + 5500 × 10 × 0.5 = 11200 + 27500 = 38700 for the seeded first cart.
		assertEquals("合计：￥38700.00", text(order, R.id.order_submit_orderTotal_2));
		// The seeded address is preselected; checkoutAsksForWhatIsMissing shows that nothing is
		// once its default flag is cleared.
		assertEquals("张三", text(order, R.id.order_submit_ship_by_seller_name));

		// delivery: a new address through the area cascade, then the seeded one chosen, the new one deleted
		click(order.findViewById(R.id.order_submit_ship_by_seller));
		Dialog seller = dialogWith(R.id.ship_by_seller_submit);
		// The province, city and area fields are tapped in that order, each choosing its row from
		// the list dialog it opens.
		int[][] cascade = {{R.id.ship_by_seller_province}, {R.id.ship_by_seller_city}, {R.id.ship_by_seller_area}};
		String[] areas = {"浙江省", "杭州市", "滨江区"};
		for (int i = 0; i < 3; i++) {
			click(seller.findViewById(cascade[i][0]));
			// All three levels open a dialog that holds R.id.province_list.
			clickRow(dialogWith(R.id.province_list), R.id.province_list, areas[i], 0);
		}
		type(seller, R.id.ship_by_seller_name, "王五");
		type(seller, R.id.ship_by_seller_phone, "13700137000");
		type(seller, R.id.ship_by_seller_address, "江南大道1号");
		click(seller.findViewById(R.id.ship_by_seller_submit));
		// Saving goes through the server, so the test waits for the chosen name before checking
		// the toast.
		waitFor(() -> text(order, R.id.order_submit_ship_by_seller_name).equals("王五"));
		assertToast("新增送货信息成功");
		// The shown address joins the three areas and the street: 浙江省 + 杭州市 + 滨江区 + 江南大道1号.
		assertEquals("浙江省杭州市滨江区江南大道1号", text(order, R.id.order_submit_ship_by_seller_adds));

		click(order.findViewById(R.id.order_submit_ship_by_seller));
		// Tapping the select control in 张三's row chooses the seeded address.
		clickRow(dialogWith(R.id.ship_by_seller_submit), R.id.ship_by_buyer_shipBySellerInfoList, "张三", R.id.item_list_ship_by_buyer_select);
		assertEquals("张三", text(order, R.id.order_submit_ship_by_seller_name));
		click(order.findViewById(R.id.order_submit_ship_by_seller));
		seller = dialogWith(R.id.ship_by_seller_submit);
		// After ship_by_seller_operate, the same row control deletes instead of choosing, as the
		// toast awaited below shows.
		click(seller.findViewById(R.id.ship_by_seller_operate));
		clickRow(seller, R.id.ship_by_buyer_shipBySellerInfoList, "王五", R.id.item_list_ship_by_buyer_select);
		waitFor(() -> "删除收货信息成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only the seeded address of user 10001 is left.
		assertEquals(1, server.store.where("addresses", "userID", "10001").length());

		// pick-up: a new vehicle, then the seeded one chosen, the new one deleted
		((TabHost) order.findViewById(R.id.myTabHost)).setCurrentTab(1); // what tapping 客户自提 does
		click(order.findViewById(R.id.order_submit_ship_by_buyer));
		Dialog buyer = dialogWith(R.id.ship_by_buyer_submit);
		type(buyer, R.id.ship_by_buyer_vehicleNo, "浙A88888");
		type(buyer, R.id.ship_by_buyer_driverName, "赵六");
		type(buyer, R.id.ship_by_buyer_telephone, "13600136000");
		click(buyer.findViewById(R.id.ship_by_buyer_submit));
		waitFor(() -> text(order, R.id.order_submit_ship_by_buyer_name).equals("赵六"));
		assertToast("新增自提信息成功");

		click(order.findViewById(R.id.order_submit_ship_by_buyer));
		clickRow(dialogWith(R.id.ship_by_buyer_submit), R.id.ship_by_buyer_shipByBuyerInfoList, "李四", R.id.item_list_ship_by_buyer_select);
		// Choosing 李四's row shows the seeded vehicle's plate.
		assertEquals("沪A12345", text(order, R.id.order_submit_ship_by_buyer_vehicle));
		click(order.findViewById(R.id.order_submit_ship_by_buyer));
		buyer = dialogWith(R.id.ship_by_buyer_submit);
		click(buyer.findViewById(R.id.ship_by_buyer_operate));
		clickRow(buyer, R.id.ship_by_buyer_shipByBuyerInfoList, "赵六", R.id.item_list_ship_by_buyer_select);
		waitFor(() -> "删除自提信息成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only the seeded vehicle is left.
		assertEquals(1, server.store.where("vehicles", "userID", "10001").length());

		// fees, dates (the pay date no later than the deadline) and remark
		click(order.findViewById(R.id.order_submit_shipExpenseMode_radiobutton_2));
		click(order.findViewById(R.id.order_submit_carryExpenseMode_radiobutton_2));
		String deadline = server.store.find("carts", "cartID", "6001").getJSONObject("unsubmitOrder").getString("payDeadline");
		// Asking for 2099-01-01 as the pay date leaves the cart's payDeadline shown instead.
		pickDate(order, R.id.order_submit_payDate, 2099, 0, 1);
		assertEquals(deadline, text(order, R.id.order_submit_payDate));
		// The ship date takes the date as picked.
		pickDate(order, R.id.order_submit_shipDate, 2099, 0, 1);
		assertEquals("2099-01-01", text(order, R.id.order_submit_shipDate));
		type(order.getWindow().getDecorView(), R.id.order_submit_orderRemark, "请走货梯");

		click(order.findViewById(R.id.order_submit_submit));
		Intent success = waitForStarted(order);
		assertEquals(OrderSubmitSuccessActivity.class.getName(), success.getComponent().getClassName());
		// The placed order is found by the orderID extra of the intent that starts the success
		// screen.
		JSONObject placed = server.store.find("orders", "orderID", success.getStringExtra("orderID"));
		// The pick-up tab was current, so shipBy is "true" and the order carries the seeded
		// vehicle, 8001.
		assertEquals("true", placed.getString("shipBy"));
		assertEquals("8001", placed.getString("vehicleID"));
		assertEquals("false", placed.getString("shipExpenseMode"));
		assertEquals("02", placed.getString("carryExpenseMode"));
		assertEquals(deadline, placed.getString("payDate"));
		assertEquals("2099-01-01", placed.getString("shipDate"));
		assertEquals("请走货梯", placed.getString("orderRemark"));
	}

	@Test
	public void checkoutAsksForWhatIsMissing() throws Exception {
		// With no default flag on any address or vehicle, nothing is preselected and submit asks
		// for one.
		for (String key : new String[] {"addresses", "vehicles"}) {
			JSONArray rows = server.store.list(key);
			for (int i = 0; i < rows.length(); i++) {
				rows.getJSONObject(i).put("defaultFlag", "false");
			}
		}
		loginSeededUser();
		OrderSubmitActivity order = openCheckout(openCartTab());
		click(order.findViewById(R.id.order_submit_submit));
		assertToast("请先选择送货地址");

		click(order.findViewById(R.id.order_submit_ship_by_seller));
		Dialog seller = dialogWith(R.id.ship_by_seller_submit);
		// An empty form is refused; with name, phone and street but no area, the area is asked
		// for.
		click(seller.findViewById(R.id.ship_by_seller_submit));
		assertToast("新增收货地址信息时，请先填写完整信息");
		type(seller, R.id.ship_by_seller_name, "王五");
		type(seller, R.id.ship_by_seller_phone, "13700137000");
		type(seller, R.id.ship_by_seller_address, "江南大道1号");
		click(seller.findViewById(R.id.ship_by_seller_submit));
		assertToast("新增收货地址信息时，请先选择要货地址");
		// The dialog is closed without saving.
		click(seller.findViewById(R.id.dialog_close));

		((TabHost) order.findViewById(R.id.myTabHost)).setCurrentTab(1); // what tapping 客户自提 does
		click(order.findViewById(R.id.order_submit_submit));
		assertToast("请先选择自提地址");
		click(order.findViewById(R.id.order_submit_ship_by_buyer));
		Dialog buyer = dialogWith(R.id.ship_by_buyer_submit);
		type(buyer, R.id.ship_by_buyer_vehicleNo, "浙A88888");
		click(buyer.findViewById(R.id.ship_by_buyer_submit));
		// A vehicle with only its plate is refused.
		assertToast("带*号为必须信息");

		// Nothing was started, and the store still holds its 1 address, 1 vehicle and 4 orders.
		assertNull(shadowOf(order).getNextStartedActivity());
		assertEquals(1, server.store.list("addresses").length());
		assertEquals(1, server.store.list("vehicles").length());
		assertEquals(4, server.store.list("orders").length());
	}

	@Test
	public void orderSubmittedShowsTheOrderReachesTheServiceAndBackReloadsTheCart() throws Exception {
		loginSeededUser();
		final MainActivity host = openCartTab();
		OrderSubmitActivity order = openCheckout(host);
		click(order.findViewById(R.id.order_submit_submit));
		Intent started = waitForStarted(order);
		// The success screen is built from the intent the order screen started.
		OrderSubmitSuccessActivity success = Robolectric.buildActivity(OrderSubmitSuccessActivity.class, started).setup().get();

		click(success.findViewById(R.id.order_submit_success_view_order));
		Intent details = shadowOf(success).getNextStartedActivity();
		assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		JSONObject placed = server.store.find("orders", "orderID", details.getStringExtra("orderID"));
		// The new order is pending, with the default address 7001, the cart's total and both of
		// its lines.
		assertEquals("PENDING", placed.getString("orderStatus"));
		assertEquals("7001", placed.getString("addressID"));
		assertEquals("38700.00", placed.getString("orderTotal"));
		assertEquals(2, placed.getJSONArray("productList").length());

		click(success.findViewById(R.id.order_submit_success_sellerTelephone_tv));
		Intent call = shadowOf(success).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number dialled is the seeded user's service phone; orderWithoutServiceSaysSo blanks
		// it and gets a toast.
		assertEquals("tel:400-800-1000", call.getDataString());
		click(success.findViewById(R.id.order_submit_success_sellerIMNo_tv));
		assertEquals("mc-group-1", MCClient.lastConfig.getGroupId());

		// back: 10004 closes the order screen too, and the cart tab reloads its now empty cart
		click(success.findViewById(R.id.titlebar_back));
		// Back on the success screen sets 10004, which is relayed so the order screen finishes
		// with 10004 too, and relayed again to the host.
		assertEquals(10004, shadowOf(success).getResultCode());
		shadowOf(order).receiveResult(started, 10004, null);
		assertTrue(order.isFinishing());
		assertEquals(10004, shadowOf(order).getResultCode());
		shadowOf(host).receiveResult(order.getIntent(), 10004, null);
		waitFor(() -> row(host, "上海华纸贸易有限公司") != null);
		// The cart is reloaded: the seller stays listed, its submitted line is gone and the stored
		// cart is empty.
		assertNull(row(host, "金鹰铜版纸 157g 787×1092"));
		assertEquals(0, server.store.find("carts", "cartID", "6001").getJSONArray("cartProducts").length());
	}

	@Test
	public void orderWithoutServiceSaysSo() throws Exception {
		// Blanking the seeded user's service fields makes both taps answer with a toast and start
		// nothing.
		JSONObject user = server.store.find("users", "userID", "10001");
		for (String f : new String[] {"serviceTelephone", "groupID", "serviceID", "serviceName"}) {
			user.put(f, "");
		}
		loginSeededUser();
		OrderSubmitActivity order = openCheckout(openCartTab());
		click(order.findViewById(R.id.order_submit_submit));
		OrderSubmitSuccessActivity success = Robolectric.buildActivity(OrderSubmitSuccessActivity.class, waitForStarted(order))
				.setup().get();
		click(success.findViewById(R.id.order_submit_success_sellerTelephone_tv));
		assertToast("暂无联系电话");
		click(success.findViewById(R.id.order_submit_success_sellerIMNo_tv));
		assertToast("暂无客服信息");
		assertNull(shadowOf(success).getNextStartedActivity());
	}
}
