package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the statement calls: checksheets, disableFile, messages.
 * A checksheet row is {userID, sellerEnterpriseID, date, picList[{attachmentID, fileUrl}]}; its dates are those of
 * "checksheetDates". A message with an empty userID goes to every user; "readBy" holds the userIDs that read it.
 */
class StatementCalls {
	static final String[] MESSAGE_FIELDS = {"msgContentID", "businessType", "infoMessageTitle", "occurDate"};

	/** Registers the statement calls. */
	static void register(StubServer s) {
		final Store store = s.store;
		// the seller enterprises whose name holds sellerEnterpriseName, all of them without it
		s.on("checksheet/selectChecksheetSellerEnterprise", r -> {
			r.user();
			String name = r.param("sellerEnterpriseName", "");
			JSONArray all = store.list("sellerEnterprises");
			JSONArray found = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject e = all.getJSONObject(i);
				if (e.optString("sellerEnterpriseName").contains(name)) {
					found.put(Store.pick(e, "sellerEnterpriseID", "sellerEnterpriseName"));
				}
			}
			return store.page(found, r.pageIndex(), "sellerEnterpriseList");
		});
		// every statement date with the user's photos for that seller (the first seller when none is sent)
		s.on("checksheet/showUploadChecksheetPage", r -> {
			JSONObject user = r.user();
			JSONObject seller = seller(store, r.param("sellerEnterpriseID", ""));
			String sellerID = seller.optString("sellerEnterpriseID");
			JSONArray dates = store.list("checksheetDates");
			JSONArray list = new JSONArray();
			for (int i = 0; i < dates.length(); i++) {
				JSONObject d = dates.getJSONObject(i);
				JSONObject sheet = sheet(store, user.optString("userID"), sellerID, d.optString("date"));
				JSONArray pics = sheet == null ? new JSONArray() : new JSONArray(sheet.getJSONArray("picList").toString());
				list.put(new JSONObject().put("date", d.optString("date")).put("displayDate", d.optString("displayDate"))
						.put("hasPicFlag", pics.length() > 0).put("picList", pics));
			}
			return Store.pick(seller, "sellerEnterpriseID", "sellerEnterpriseName").put("checksheetList", list);
		});
		// keeps checksheetList[0].image[i] under the date's sheet, each with a new attachmentID
		s.on("checksheet/submitChecksheet", r -> {
			JSONObject user = r.user();
			String sellerID = seller(store, r.param("sellerEnterpriseID", "")).optString("sellerEnterpriseID");
			String date = r.param("checksheetList[0].date", "");
			if (store.find("checksheetDates", "date", date) == null) {
				throw new Refused("请选择对账单日期");
			}
			List<Upload> images = new ArrayList<Upload>();
			for (int i = 0; r.file("checksheetList[0].image[" + i + "]") != null; i++) {
				images.add(r.file("checksheetList[0].image[" + i + "]"));
			}
			if (images.isEmpty()) {
				throw new Refused("请添加对账单图片");
			}
			JSONObject sheet = sheet(store, user.optString("userID"), sellerID, date);
			if (sheet == null) {
				sheet = new JSONObject().put("userID", user.optString("userID")).put("sellerEnterpriseID", sellerID)
						.put("date", date).put("picList", new JSONArray());
				store.list("checksheets").put(sheet);
			}
			for (Upload image : images) {
				sheet.getJSONArray("picList").put(new JSONObject()
						.put("attachmentID", String.valueOf(store.nextId())).put("fileUrl", store.keep(image)));
			}
			return null;
		});
		// takes the photo out of its sheet; the app sends no login for it
		s.on("common/disableFile", r -> {
			String id = r.param("attachmentID", "");
			JSONArray sheets = store.list("checksheets");
			for (int i = 0; i < sheets.length(); i++) {
				JSONArray pics = sheets.getJSONObject(i).getJSONArray("picList");
				for (int j = 0; j < pics.length(); j++) {
					if (pics.getJSONObject(j).optString("attachmentID").equals(id)) {
						pics.remove(j);
						return null;
					}
				}
			}
			throw new Refused("文件不存在");
		});
		// the newest message of each type
		s.on("message/getLatestInfoMessage", r -> {
			List<JSONObject> mine = messages(store, r.user(), null);
			JSONArray latest = new JSONArray();
			for (String type : new String[] {"SYSTEM", "ORDER"}) {
				for (JSONObject m : mine) {
					if (type.equals(m.optString("businessType"))) {
						latest.put(Store.pick(m, MESSAGE_FIELDS));
						break;
					}
				}
			}
			return new JSONObject().put("latestInfoMessagelist", latest);
		});
		// the user's messages of one type, newest first, with readFalg
		s.on("message/getLatestInfoMessageList", r -> {
			JSONObject user = r.user();
			JSONArray rows = new JSONArray();
			for (JSONObject m : messages(store, user, r.param("businessType", ""))) {
				rows.put(Store.pick(m, MESSAGE_FIELDS).put("readFalg", String.valueOf(readBy(m, user))));
			}
			return store.page(rows, r.pageIndex(), "latestInfoMessageList");
		});
		// one message, which is read from now on
		s.on("message/getInfoMessageDetail", r -> {
			JSONObject user = r.user();
			JSONObject m = store.find("messages", "msgContentID", r.param("msgContentID", ""));
			if (m == null || !m.optString("userID").isEmpty() && !m.optString("userID").equals(user.optString("userID"))) {
				throw new Refused("消息不存在");
			}
			if (!readBy(m, user)) {
				if (!m.has("readBy")) {
					m.put("readBy", new JSONArray());
				}
				m.getJSONArray("readBy").put(user.optString("userID"));
			}
			return new JSONObject().put("messageDetail", Store.pick(m, "msgContentID", "businessType", "infoMessageTitle",
					"infoMessageContent", "occurDate"));
		});
	}

	/** The seller enterprise of this id, the first one when the id is empty. */
	private static JSONObject seller(Store store, String id) {
		JSONObject seller = id.isEmpty() ? store.list("sellerEnterprises").optJSONObject(0)
				: store.find("sellerEnterprises", "sellerEnterpriseID", id);
		if (seller == null) {
			throw new Refused("供应商企业不存在");
		}
		return seller;
	}

	private static JSONObject sheet(Store store, String userID, String sellerID, String date) {
		JSONArray sheets = store.where("checksheets", "userID", userID);
		for (int i = 0; i < sheets.length(); i++) {
			JSONObject sheet = sheets.optJSONObject(i);
			if (sheet.optString("sellerEnterpriseID").equals(sellerID) && sheet.optString("date").equals(date)) {
				return sheet;
			}
		}
		return null;
	}

	/** The messages to every user and to this one, of the type (all types for null), newest first. */
	private static List<JSONObject> messages(Store store, JSONObject user, String type) {
		JSONArray all = store.list("messages");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.optJSONObject(i);
			String to = m.optString("userID");
			if ((to.isEmpty() || to.equals(user.optString("userID")))
					&& (type == null || type.equals(m.optString("businessType")))) {
				out.add(m);
			}
		}
		Collections.sort(out, (a, b) -> b.optString("occurDate").compareTo(a.optString("occurDate")));
		return out;
	}

	private static boolean readBy(JSONObject m, JSONObject user) {
		JSONArray by = m.optJSONArray("readBy");
		for (int i = 0; by != null && i < by.length(); i++) {
			if (by.optString(i).equals(user.optString("userID"))) {
				return true;
			}
		}
		return false;
	}
}
