package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the product calls: categories, brands, grams, product list and detail, addToCart, follows.
 */
class SearchCalls {
	static final String[] LIST_FIELDS = {"branchProductID", "tradeItemID", "productFullName", "sellerEnterpriseName",
			"stockAmount", "unit", "price"};
	static final String[] DETAIL_FIELDS = {"branchProductID", "tradeItemID", "productFullName", "category", "brand", "gram",
			"productArea", "sellerEnterpriseName", "stockAmount", "unit", "price"};
	static final String[] FOLLOW_FIELDS = {"branchProductID", "productFullName", "productArea", "sellerEnterpriseName",
			"stockAmount", "unit", "price"};

	/** Registers the product calls. */
	static void register(StubServer s) {
		Store store = s.store;
		// categories and brands that have a product in the user's area ("全国" or none: all of them)
		s.on("product/getProductCategory", r -> {
			r.user();
			String area = r.param("userArea", "");
			JSONArray out = new JSONArray();
			JSONArray all = store.list("categories");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				if (inArea(store, area, c.optString("categoryID"), null)) {
					out.put(Store.pick(c, "categoryID", "category"));
				}
			}
			return store.page(out, r.pageIndex(), "categoryList");
		});
		s.on("product/getProductBrand", r -> {
			r.user();
			String area = r.param("userArea", "");
			String categoryID = r.param("categoryID", "");
			JSONArray out = new JSONArray();
			JSONArray brands = store.where("brands", "categoryID", categoryID);
			for (int i = 0; i < brands.length(); i++) {
				JSONObject b = brands.getJSONObject(i);
				if (inArea(store, area, categoryID, b.optString("brand"))) {
					out.put(Store.pick(b, "brand", "brandShow"));
				}
			}
			return store.page(out, r.pageIndex(), "brandList");
		});
		// the grams the catalogue gives the category's brand
		s.on("product/getProductGram", r -> {
			r.user();
			JSONArray out = new JSONArray();
			JSONArray brands = store.where("brands", "categoryID", r.param("categoryID", ""));
			for (int i = 0; i < brands.length(); i++) {
				JSONObject b = brands.getJSONObject(i);
				JSONArray grams = b.optJSONArray("grams");
				if (b.optString("brand").equals(r.param("brand", "")) && grams != null) {
					for (int j = 0; j < grams.length(); j++) {
						out.put(new JSONObject().put("gram", grams.optString(j)));
					}
				}
			}
			return new JSONObject().put("gramList", out);
		});
		// every word of searchName ("null" and blanks left out) in the name, category, brand or gram
		s.on("product/getProductList", r -> {
			r.user();
			String area = r.param("userArea", "");
			String searchName = r.param("searchName", "");
			List<JSONObject> found = new ArrayList<JSONObject>();
			JSONArray all = store.list("products");
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (inArea(area, p) && matches(p, searchName)) {
					found.add(p);
				}
			}
			if ("销量优先".equals(r.param("sortBy"))) {
				found.sort((a, b) -> Integer.compare(b.optInt("sales"), a.optInt("sales")));
			}
			JSONArray out = new JSONArray();
			for (JSONObject p : found) {
				out.put(Store.pick(p, LIST_FIELDS));
			}
			return store.page(out, r.pageIndex(), "productList").put("searchName", searchName);
		});
		s.on("product/getProductDetail", r -> {
			r.user();
			JSONObject p = product(store, r.param("branchProductID", ""));
			return Store.pick(p, DETAIL_FIELDS).put("unitList", new JSONArray(store.list("units").toString()));
		});
		// a line in the user's cart group of the product's seller, the group made when there is none
		s.on("product/addToCart", r -> {
			JSONObject user = r.user();
			JSONObject p = product(store, r.param("branchProductID", ""));
			JSONObject cart = null;
			JSONArray carts = store.where("carts", "userID", user.optString("userID"));
			for (int i = 0; i < carts.length(); i++) {
				if (carts.getJSONObject(i).optString("sellerEnterpriseID").equals(p.optString("sellerEnterpriseID"))) {
					cart = carts.getJSONObject(i);
				}
			}
			if (cart == null) {
				cart = new JSONObject().put("cartID", String.valueOf(store.nextId())).put("userID", user.optString("userID"))
						.put("sellerEnterpriseID", p.optString("sellerEnterpriseID"))
						.put("sellerEnterpriseName", p.optString("sellerEnterpriseName"))
						.put("cartProducts", new JSONArray());
				store.list("carts").put(cart);
			}
			JSONArray weights = p.optJSONArray("priceWeightList");
			String price = "面议".equals(p.optString("price")) ? "" : p.optString("price");
			String unit = r.param("chooseUnit", "");
			String amount = r.param("amount", "");
			String weight = weights == null || weights.length() == 0 ? "" : weights.optString(0);
			cart.getJSONArray("cartProducts").put(new JSONObject()
					.put("orderItemID", String.valueOf(store.nextId()))
					.put("branchProductID", p.optString("branchProductID"))
					.put("productFullName", p.optString("productFullName"))
					.put("chooseUnit", unit)
					.put("chooseUnitID", r.param("chooseUnitID", ""))
					.put("choosePieceWeight", weight)
					.put("priceWeightList", weights == null ? new JSONArray() : new JSONArray(weights.toString()))
					.put("lineAmount", amount)
					.put("lineRemark", "")
					.put("lineTotal", price.isEmpty() ? "面议" : total(price, amount, "件".equals(unit) ? weight : ""))
					.put("price", price));
			return null;
		});
		s.on("product/getFollowList", r -> {
			JSONObject user = r.user();
			String area = r.param("userArea", "");
			JSONArray out = new JSONArray();
			JSONArray follows = store.where("follows", "userID", user.optString("userID"));
			for (int i = 0; i < follows.length(); i++) {
				JSONObject f = follows.getJSONObject(i);
				JSONObject p = store.find("products", "branchProductID", f.optString("branchProductID"));
				if (p != null && inArea(area, p)) {
					out.put(Store.pick(p, FOLLOW_FIELDS).put("followID", f.optString("followID")));
				}
			}
			return store.page(out, r.pageIndex(), "followList");
		});
		s.on("product/deleteFollowItem", r -> {
			JSONObject user = r.user();
			JSONObject f = store.find("follows", "followID", r.param("followID", ""));
			if (f == null || !f.optString("userID").equals(user.optString("userID"))) {
				throw new Refused("收藏不存在");
			}
			store.remove("follows", "followID", f.optString("followID"));
			return null;
		});
	}

	private static JSONObject product(Store store, String branchProductID) {
		JSONObject p = store.find("products", "branchProductID", branchProductID);
		if (p == null) {
			throw new Refused("商品不存在");
		}
		return p;
	}

	private static boolean inArea(String area, JSONObject product) {
		return area.isEmpty() || "全国".equals(area) || area.equals(product.optString("productArea"));
	}

	/** True if the area is "全国" or none, or a product of the area has this category (and brand, when not null). */
	private static boolean inArea(Store store, String area, String categoryID, String brand) {
		if (area.isEmpty() || "全国".equals(area)) {
			return true;
		}
		JSONArray all = store.list("products");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.optJSONObject(i);
			if (p.optString("categoryID").equals(categoryID) && (brand == null || brand.equals(p.optString("brand")))
					&& inArea(area, p)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(JSONObject p, String searchName) {
		String text = p.optString("productFullName") + " " + p.optString("category") + " " + p.optString("brand") + " "
				+ p.optString("gram");
		for (String word : searchName.trim().split("\\s+")) {
			if (!word.isEmpty() && !"null".equals(word) && !text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** price × amount (× piece weight when given), two decimals; "" when amount is not a number. */
	private static String total(String price, String amount, String weight) {
		try {
			BigDecimal t = new BigDecimal(price).multiply(new BigDecimal(amount));
			if (!weight.isEmpty()) {
				t = t.multiply(new BigDecimal(weight));
			}
			return t.setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
