/*
 * Registers the cart, ship address, vehicle, region and order submission handlers on the
 * StubServer, all reading and changing rows in its shared Store and throwing Refused on bad input.
 * Ordering takes calls in sequence: submitCart copies the app's edited fields onto the cart lines,
 * requires a positive price and amount, recomputes lineTotal and records the orderItemIDs with a
 * payDeadline PAY_DAYS ahead as the cart's unsubmitOrder, and getUnsubmitOrder and submitOrder
 * refuse until that exists. submitOrder builds an order from the recorded lines still in the cart,
 * with a chosen vehicle when shipBy is "true" or else a chosen address, appends it to orders,
 * removes those lines from the cart and clears unsubmitOrder. Amounts are parsed as BigDecimal,
 * with blank or bad text counting as zero, and totals are rounded half up to two places; for
 * example, price 2.5, amount 3 and unit 件 with piece weight 10 give a lineTotal of 75.00. Lookups
 * of carts, addresses and vehicles match the caller's userID.
 */
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the cart calls: cart lines, ship addresses and vehicles, getAreaList, submitCart and submitOrder.
 */
class CartCalls {
	static final String[] LINE_FIELDS = {"orderItemID", "branchProductID", "productFullName", "chooseUnit", "chooseUnitID",
			"choosePieceWeight", "priceWeightList", "lineAmount", "lineRemark", "lineTotal", "price"};
	/** The line fields the app may edit and sends back in submitCart's cartProducts. */
	static final String[] EDITED_FIELDS = {"chooseUnit", "chooseUnitID", "choosePieceWeight", "lineAmount", "lineRemark", "price"};
	static final String[] ADDRESS_FIELDS = {"address", "addressID", "areaID", "city", "district", "linkman", "province", "telephone"};
	static final String[] VEHICLE_FIELDS = {"vehicleNo", "driverName", "telephone", "vehicleID"};
	static final String[] SERVICE_FIELDS = {"serviceTelephone", "groupID", "serviceID", "serviceName"};
	/** Days a buyer has to pay a submitted cart: the pay date picker's limit. */
	static final int PAY_DAYS = 7;

	/** Registers the cart calls. */
	static void register(StubServer s) {
		Store store = s.store;
		s.on("product/getCart", r -> {
			JSONObject user = r.user();
			JSONArray units = new JSONArray();
			JSONArray all = store.list("units");
			for (int i = 0; i < all.length(); i++) {
				units.put(Store.pick(all.getJSONObject(i), "unitID", "unitName"));
			}
			JSONArray carts = new JSONArray();
			JSONArray mine = store.where("carts", "userID", user.optString("userID"));
			for (int i = 0; i < mine.length(); i++) {
				JSONObject cart = mine.getJSONObject(i);
				JSONArray lines = new JSONArray();
				JSONArray items = cart.getJSONArray("cartProducts");
				for (int j = 0; j < items.length(); j++) {
					lines.put(Store.pick(items.getJSONObject(j), LINE_FIELDS));
				}
				carts.put(Store.pick(cart, "cartID", "sellerEnterpriseID", "sellerEnterpriseName").put("cartProducts", lines));
			}
			return new JSONObject().put("unitList", units).put("cartList", carts);
		});
		// a free-text line: no product, no piece weights, priced by the buyer
		s.on("product/addNewProductToCart", r -> {
			JSONObject cart = cart(store, r.user(), r.param("cartID", ""));
			String name = r.param("productName", "").trim();
			if (name.isEmpty()) {
				throw new Refused("请输入商品名称");
			}
			JSONObject unit = store.list("units").getJSONObject(0);
			cart.getJSONArray("cartProducts").put(new JSONObject()
					.put("orderItemID", String.valueOf(store.nextId()))
					.put("branchProductID", "0")
					.put("productFullName", name)
					.put("chooseUnit", unit.optString("unitName"))
					.put("chooseUnitID", unit.optString("unitID"))
					.put("choosePieceWeight", "")
					.put("priceWeightList", new JSONArray())
					.put("lineAmount", "")
					.put("lineRemark", "")
					.put("lineTotal", "")
					.put("price", ""));
			return null;
		});
		s.on("product/deleteCartItem", r -> {
			JSONArray items = cart(store, r.user(), r.param("cartID", "")).getJSONArray("cartProducts");
			int at = indexOf(items, "orderItemID", r.param("orderItemID", ""));
			if (at < 0) {
				throw new Refused("购物车中没有该商品");
			}
			items.remove(at);
			return null;
		});
		// saves the edited lines and makes them the cart's unsubmitted order
		s.on("product/submitCart", r -> {
			JSONObject cart = cart(store, r.user(), r.param("cartID", ""));
			JSONArray items = cart.getJSONArray("cartProducts");
			JSONArray sent = new JSONArray(r.param("cartProducts", "[]"));
			JSONArray ids = new JSONArray();
			for (int i = 0; i < sent.length(); i++) {
				JSONObject edited = sent.getJSONObject(i);
				int at = indexOf(items, "orderItemID", edited.optString("orderItemID"));
				if (at < 0) {
					throw new Refused("购物车中没有该商品");
				}
				JSONObject line = items.getJSONObject(at);
				for (String f : EDITED_FIELDS) {
					line.put(f, edited.optString(f));
				}
				if (number(line.optString("price")).signum() <= 0 || number(line.optString("lineAmount")).signum() <= 0) {
					throw new Refused("购物车中的商品单价和数量必须大于0");
				}
				line.put("lineTotal", lineTotal(line));
				ids.put(line.optString("orderItemID"));
			}
			if (ids.length() == 0) {
				throw new Refused("未发现购物车中的商品");
			}
			Calendar deadline = Calendar.getInstance();
			deadline.add(Calendar.DAY_OF_MONTH, PAY_DAYS);
			cart.put("unsubmitOrder", new JSONObject().put("orderItemIDs", ids)
					.put("payDeadline", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(deadline.getTime())));
			return null;
		});
		s.on("product/getUnsubmitOrder", r -> {
			JSONObject user = r.user();
			JSONObject cart = cart(store, user, r.param("cartID", ""));
			JSONArray lines = submitted(cart);
			JSONObject address = mine(store, "addresses", user, "defaultFlag", "true");
			JSONObject vehicle = mine(store, "vehicles", user, "defaultFlag", "true");
			JSONObject shipBySeller = address == null ? new JSONObject()
					: Store.pick(address, "linkman", "telephone", "address", "addressID").put("clientName", address.optString("buyerEnterpriseName"));
			JSONObject shipByBuyer = vehicle == null ? new JSONObject() : Store.pick(vehicle, VEHICLE_FIELDS);
			return Store.pick(user, SERVICE_FIELDS)
					.put("payDeadline", cart.getJSONObject("unsubmitOrder").optString("payDeadline"))
					.put("orderAmonut", sum(lines, "lineAmount").stripTrailingZeros().toPlainString())
					.put("orderTotal", sum(lines, "lineTotal").setScale(2, RoundingMode.HALF_UP).toPlainString())
					.put("productList", products(lines))
					.put("shipExpenseMode", true)
					.put("carryExpenseMode", "01")
					.put("shipMode", new JSONObject().put("shipBy", false)
							.put("shipBySeller", shipBySeller).put("shipByBuyer", shipByBuyer));
		});
		s.on("product/showShipBySellerPage", r -> new JSONObject()
				.put("shipBySellerInfoList", picks(store.where("addresses", "userID", r.user().optString("userID")), ADDRESS_FIELDS)));
		s.on("product/showShipByBuyerPage", r -> new JSONObject()
				.put("shipByBuyerInfoList", picks(store.where("vehicles", "userID", r.user().optString("userID")), VEHICLE_FIELDS)));
		// the district's city and province complete the address the buyer typed
		s.on("product/addShipBySellerInfo", r -> {
			JSONObject user = r.user();
			String linkman = r.param("linkman", ""), telephone = r.param("telephone", ""), street = r.param("address", "");
			if (linkman.isEmpty() || telephone.isEmpty() || street.isEmpty()) {
				throw new Refused("请先填写完整信息");
			}
			JSONObject district = store.find("regions", "areaID", r.param("areaID", ""));
			JSONObject city = district == null ? null : store.find("regions", "areaID", district.optString("parent"));
			JSONObject province = city == null ? null : store.find("regions", "areaID", city.optString("parent"));
			if (province == null) {
				throw new Refused("请先选择要货地址");
			}
			boolean isDefault = "true".equals(r.param("defaultFlag"));
			if (isDefault) {
				undefault(store, "addresses", user);
			}
			JSONObject address = new JSONObject()
					.put("addressID", String.valueOf(store.nextId()))
					.put("userID", user.optString("userID"))
					.put("linkman", linkman)
					.put("telephone", telephone)
					.put("address", province.optString("name") + city.optString("name") + district.optString("name") + street)
					.put("areaID", district.optString("areaID"))
					.put("province", province.optString("name"))
					.put("city", city.optString("name"))
					.put("district", district.optString("name"))
					.put("defaultFlag", String.valueOf(isDefault))
					.put("buyerEnterpriseName", user.optString("buyerEnterpriseName"));
			store.list("addresses").put(address);
			return new JSONObject().put("shipBySellerInfo",
					Store.pick(address, "linkman", "telephone", "address", "buyerEnterpriseName", "addressID"));
		});
		s.on("product/deleteShipBySellerInfo", r -> {
			delete(store, "addresses", "addressID", r.param("addressID", ""), r.user(), "收货地址不存在");
			return null;
		});
		s.on("product/addShipByBuyerInfo", r -> {
			JSONObject user = r.user();
			String vehicleNo = r.param("vehicleNo", ""), driverName = r.param("driverName", ""), telephone = r.param("telephone", "");
			if (vehicleNo.isEmpty() || driverName.isEmpty() || telephone.isEmpty()) {
				throw new Refused("带*号为必须信息");
			}
			JSONObject vehicle = new JSONObject()
					.put("vehicleID", String.valueOf(store.nextId()))
					.put("userID", user.optString("userID"))
					.put("vehicleNo", vehicleNo)
					.put("driverName", driverName)
					.put("telephone", telephone)
					.put("certificateNo", r.param("certificateNo", ""))
					.put("transportCompany", r.param("transportCompany", ""))
					.put("defaultFlag", "false");
			store.list("vehicles").put(vehicle);
			return new JSONObject().put("shipByBuyerInfo", Store.pick(vehicle, VEHICLE_FIELDS));
		});
		s.on("product/deleteShowShipByBuyerInfo", r -> {
			delete(store, "vehicles", "vehicleID", r.param("vehicleID", ""), r.user(), "自提信息不存在");
			return null;
		});
		// provinces for "", else the regions under that areaID
		s.on("user/getAreaList", r -> new JSONObject()
				.put("areaList", picks(store.where("regions", "parent", r.param("areaID", "")), "areaID", "code", "name")));
		// the cart's unsubmitted order becomes an order; its lines leave the cart
		s.on("product/submitOrder", r -> {
			JSONObject user = r.user();
			JSONObject cart = cart(store, user, r.param("cartID", ""));
			JSONArray lines = submitted(cart);
			if (lines.length() == 0) {
				throw new Refused("未发现购物车中的商品");
			}
			boolean shipBy = "true".equals(r.param("shipBy"));
			JSONObject address = null, vehicle = null;
			if (shipBy) {
				vehicle = mine(store, "vehicles", user, "vehicleID", r.param("vehicleID", ""));
				if (vehicle == null) {
					throw new Refused("请先选择自提地址");
				}
			} else {
				address = mine(store, "addresses", user, "addressID", r.param("addressID", ""));
				if (address == null) {
					throw new Refused("请先选择送货地址");
				}
			}
			String today = Store.now().substring(0, 10);
			String orderID = String.valueOf(store.nextId());
			JSONObject order = Store.pick(user, SERVICE_FIELDS)
					.put("orderID", orderID)
					.put("orderCode", orderCode(store, today))
					.put("userID", user.optString("userID"))
					.put("cartID", cart.optString("cartID"))
					.put("sellerEnterpriseID", cart.optString("sellerEnterpriseID"))
					.put("sellerEnterpriseName", cart.optString("sellerEnterpriseName"))
					.put("orderDate", Store.now())
					.put("orderStatus", "PENDING")
					.put("processStatus", "待处理")
					.put("shipStatus", "NOT")
					.put("shipmentStatus", "未发货")
					.put("orderAmount", sum(lines, "lineAmount").stripTrailingZeros().toPlainString())
					.put("orderTotal", sum(lines, "lineTotal").setScale(2, RoundingMode.HALF_UP).toPlainString())
					.put("orderRemark", r.param("orderRemark", ""))
					.put("payDate", r.param("payDate", today))
					.put("shipDate", r.param("shipDate", today))
					.put("shipBy", String.valueOf(shipBy))
					.put("addressID", address == null ? "" : address.optString("addressID"))
					.put("vehicleID", vehicle == null ? "" : vehicle.optString("vehicleID"))
					.put("shipExpenseMode", r.param("shipExpenseMode", "true"))
					.put("carryExpenseMode", r.param("carryExpenseMode", "01"))
					.put("buyerName", user.optString("buyerEnterpriseName"))
					.put("buyerLinkman", shipBy ? vehicle.optString("driverName") : address.optString("linkman"))
					.put("buyerTelephone", shipBy ? vehicle.optString("telephone") : address.optString("telephone"))
					.put("buyerAddress", shipBy ? "客户自提 " + vehicle.optString("vehicleNo") : address.optString("address"))
					.put("consignmentDate", "")
					.put("consignmentDesc", "")
					.put("productList", picks(lines, "branchProductID", "productFullName", "chooseUnit", "price", "lineAmount",
							"lineTotal", "lineRemark"))
					.put("shipmentList", new JSONArray());
			store.list("orders").put(order);
			JSONArray items = cart.getJSONArray("cartProducts");
			for (int i = 0; i < lines.length(); i++) {
				items.remove(indexOf(items, "orderItemID", lines.getJSONObject(i).optString("orderItemID")));
			}
			cart.remove("unsubmitOrder");
			return Store.pick(order, "orderID", "serviceTelephone", "groupID", "serviceID", "serviceName");
		});
	}

	/** The user's cart with that cartID; refuses when there is none. */
	private static JSONObject cart(Store store, JSONObject user, String cartID) {
		JSONObject cart = store.find("carts", "cartID", cartID);
		if (cart == null || !cart.optString("userID").equals(user.optString("userID"))) {
			throw new Refused("购物车不存在");
		}
		return cart;
	}

	/** The cart lines submitCart made the unsubmitted order, those still in the cart; refuses when it was not submitted. */
	private static JSONArray submitted(JSONObject cart) throws Exception {
		JSONObject unsubmit = cart.optJSONObject("unsubmitOrder");
		if (unsubmit == null) {
			throw new Refused("请先提交购物车");
		}
		JSONArray ids = unsubmit.getJSONArray("orderItemIDs");
		JSONArray items = cart.getJSONArray("cartProducts");
		JSONArray lines = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			int at = indexOf(items, "orderItemID", ids.getString(i));
			if (at >= 0) {
				lines.put(items.getJSONObject(at));
			}
		}
		return lines;
	}

	/** The user's first row of the collection whose field equals value, or null. */
	private static JSONObject mine(Store store, String key, JSONObject user, String field, String value) throws Exception {
		JSONArray rows = store.where(key, "userID", user.optString("userID"));
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).optString(field).equals(value)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private static void undefault(Store store, String key, JSONObject user) throws Exception {
		JSONArray rows = store.where(key, "userID", user.optString("userID"));
		for (int i = 0; i < rows.length(); i++) {
			rows.getJSONObject(i).put("defaultFlag", "false");
		}
	}

	private static void delete(Store store, String key, String field, String id, JSONObject user, String missing) throws Exception {
		JSONObject row = mine(store, key, user, field, id);
		if (row == null) {
			throw new Refused(missing);
		}
		store.remove(key, field, id);
	}

	private static int indexOf(JSONArray rows, String field, String value) {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && row.optString(field).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static JSONArray picks(JSONArray rows, String... fields) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			out.put(Store.pick(rows.getJSONObject(i), fields));
		}
		return out;
	}

	private static JSONArray products(JSONArray lines) throws Exception {
		return picks(lines, "productFullName", "lineAmount", "price", "lineTotal", "chooseUnit", "lineRemark");
	}

	/** price × amount, × the piece weight when the unit is 件: the app's own line total. */
	private static String lineTotal(JSONObject line) {
		BigDecimal total = number(line.optString("price")).multiply(number(line.optString("lineAmount")));
		if ("件".equals(line.optString("chooseUnit")) && !line.optString("choosePieceWeight").isEmpty()) {
			total = total.multiply(number(line.optString("choosePieceWeight")));
		}
		return total.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static BigDecimal sum(JSONArray lines, String field) throws Exception {
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < lines.length(); i++) {
			sum = sum.add(number(lines.getJSONObject(i).optString(field)));
		}
		return sum;
	}

	private static BigDecimal number(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/** "PO" + yyyyMMdd + the day's order number, as the seeded orders have it. */
	private static String orderCode(Store store, String today) {
		String prefix = "PO" + today.replace("-", "");
		JSONArray orders = store.list("orders");
		int n = 0;
		for (int i = 0; i < orders.length(); i++) {
			if (orders.optJSONObject(i).optString("orderCode").startsWith(prefix)) {
				n++;
			}
		}
		return prefix + String.format(Locale.ROOT, "%03d", n + 1);
	}
}
