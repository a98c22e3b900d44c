package stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the my-orders calls: order list and detail, entrust list and detail.
 */
class OrderCalls {
	static final String[] ORDER_ROW_FIELDS = {"orderID", "orderCode", "orderDate", "sellerEnterpriseName", "orderAmount",
			"orderTotal", "orderStatus", "orderRemark", "processStatus", "shipStatus"};
	static final String[] ORDER_DETAIL_FIELDS = {"orderID", "orderCode", "buyerName", "buyerLinkman", "buyerTelephone",
			"buyerAddress", "orderTotal", "shipmentStatus", "processStatus", "consignmentDate", "consignmentDesc",
			"serviceTelephone", "groupID", "serviceID", "serviceName"};
	static final String[] ENTRUST_ROW_FIELDS = {"entrustID", "entrustType", "status", "createDate", "approveContent"};
	static final String[] ENTRUST_DETAIL_FIELDS = {"entrustID", "entrustType", "status", "createDate",
			"textEntrustContent", "voiceUrl", "linkman", "telephone", "approveContent", "approveDate",
			"serviceTelephone", "groupID", "serviceID", "serviceName"};

	/** Registers the my-orders calls. */
	static void register(StubServer s) {
		Store store = s.store;
		// the user's orders, newest first: status (orderStatus), orderCode (part of it) and dates (on the date part)
		s.on("product/getOrderList", r -> {
			JSONObject user = r.user();
			String status = r.param("status", "");
			String code = r.param("orderCode", "");
			JSONArray rows = new JSONArray();
			for (JSONObject o : newestFirst(store.where("orders", "userID", user.optString("userID")), "orderDate")) {
				if ((status.isEmpty() || status.equals(o.optString("orderStatus")))
						&& o.optString("orderCode").contains(code) && inDates(r, o.optString("orderDate"))) {
					JSONObject row = Store.pick(o, ORDER_ROW_FIELDS);
					row.put("productList", o.has("productList") ? o.getJSONArray("productList") : new JSONArray());
					rows.put(row);
				}
			}
			return store.page(rows, r.pageIndex(), "orderList");
		});
		s.on("product/getOrderDetail", r -> {
			JSONObject user = r.user();
			JSONObject o = store.find("orders", "orderID", r.param("orderID", ""));
			if (o == null || !o.optString("userID").equals(user.optString("userID"))) {
				throw new Refused("订单不存在");
			}
			JSONObject d = Store.pick(o, ORDER_DETAIL_FIELDS);
			// the detail spells the amount orderAmonut and shows the expense modes as text
			d.put("orderAmonut", o.optString("orderAmount"));
			String ship = o.optString("shipExpenseMode");
			d.put("shipExpenseMode", ship.equals("true") ? "含运费" : ship.equals("false") ? "不含运费" : ship);
			String carry = o.optString("carryExpenseMode");
			d.put("carryExpenseMode", carry.equals("01") ? "卖方承担装卸费" : carry.equals("02") ? "买方承担装卸费" : carry);
			d.put("productList", o.has("productList") ? o.getJSONArray("productList") : new JSONArray());
			d.put("shipmentList", o.has("shipmentList") ? o.getJSONArray("shipmentList") : new JSONArray());
			return d;
		});
		// the user's entrusts, newest first: status "0" or "1" and dates (on the date part of createDate)
		s.on("entrust/getEntrustList", r -> {
			JSONObject user = r.user();
			String status = r.param("status", "");
			JSONArray rows = new JSONArray();
			for (JSONObject e : newestFirst(store.where("entrusts", "userID", user.optString("userID")), "createDate")) {
				if ((status.isEmpty() || status.equals(e.optString("status"))) && inDates(r, e.optString("createDate"))) {
					rows.put(Store.pick(e, ENTRUST_ROW_FIELDS));
				}
			}
			return store.page(rows, r.pageIndex(), "entrustList");
		});
		s.on("entrust/getEntrustDetail", r -> {
			JSONObject user = r.user();
			JSONObject e = store.find("entrusts", "entrustID", r.param("entrustID", ""));
			if (e == null || !e.optString("userID").equals(user.optString("userID"))) {
				throw new Refused("委托不存在");
			}
			JSONObject d = Store.pick(e, ENTRUST_DETAIL_FIELDS);
			d.put("picList", e.has("picList") ? e.getJSONArray("picList") : new JSONArray());
			return d;
		});
	}

	/** The rows sorted on the date field, newest first. */
	private static List<JSONObject> newestFirst(JSONArray rows, String field) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			list.add(rows.optJSONObject(i));
		}
		list.sort((a, b) -> b.optString(field).compareTo(a.optString(field)));
		return list;
	}

	/** True if the date part of the value lies within the request's startDate and endDate (yyyy-MM-dd, each optional). */
	private static boolean inDates(Request r, String value) {
		String day = value.length() >= 10 ? value.substring(0, 10) : value;
		String start = r.param("startDate", "");
		String end = r.param("endDate", "");
		return (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
	}
}
