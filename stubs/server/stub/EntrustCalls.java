package stub;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the entrust calls: text and voice entrust page and submit.
 */
class EntrustCalls {
	static final String[] SERVICE_FIELDS = {"serviceTelephone", "groupID", "serviceID", "serviceName"};

	/** Registers the entrust calls. */
	static void register(StubServer s) {
		Store store = s.store;
		// the contact to prefill and the service to reach: the user's, or the first service area's when logged out
		s.on("entrust/showTextEntrustPage", r -> {
			JSONObject user = user(r);
			JSONObject data = Store.pick(service(store, user), SERVICE_FIELDS);
			JSONObject contact = new JSONObject();
			if (user != null) {
				contact.put("linkman", user.optString("linkman", user.optString("realName")))
						.put("cellphone", user.optString("cellphone"));
			}
			return data.put("user", contact);
		});
		s.on("entrust/submitTextEntrust", r -> {
			String content = r.param("textEntrustContent", "");
			if (content.trim().isEmpty()) {
				throw new Refused("委托内容不能为空");
			}
			JSONObject entrust = entrust(store, r, "TEXT_ENTRUST");
			entrust.put("textEntrustContent", content);
			return null;
		});
		s.on("entrust/submitVoiceEntrust", r -> {
			Upload voice = r.file("uploadFile");
			if (voice == null || voice.bytes.length == 0) {
				throw new Refused("语音文件不存在");
			}
			JSONObject entrust = entrust(store, r, "VOICE_ENTRUST");
			entrust.put("voiceUrl", store.keep(voice));
			return null;
		});
	}

	/** The user of the loginToken sent (code "1" when it is unknown), or null when none was sent. */
	private static JSONObject user(Request r) {
		return r.param("loginToken") == null ? null : r.user();
	}

	/** The user's service, or the default one (the first service area) for an anonymous caller. */
	private static JSONObject service(Store store, JSONObject user) throws Exception {
		if (user != null) {
			return user;
		}
		JSONArray areas = store.list("serviceAreas");
		return areas.length() > 0 ? areas.getJSONObject(0) : new JSONObject();
	}

	/** A new pending entrust of the caller (no owner when anonymous) with its contact and kept photos, added to "entrusts". */
	private static JSONObject entrust(Store store, Request r, String type) throws Exception {
		JSONObject user = user(r);
		String linkman = r.param("linkman", "");
		String cellphone = r.param("cellphone", "");
		if (linkman.trim().isEmpty()) {
			throw new Refused("姓名不能为空");
		}
		if (cellphone.trim().isEmpty()) {
			throw new Refused("联系方式不能为空");
		}
		JSONArray pics = new JSONArray();
		for (Map.Entry<String, Upload> f : r.files().entrySet()) {
			if (f.getKey().startsWith("image[")) {
				pics.put(store.keep(f.getValue()));
			}
		}
		JSONObject entrust = Store.pick(service(store, user), SERVICE_FIELDS)
				.put("entrustID", String.valueOf(store.nextId()))
				.put("userID", user == null ? "" : user.optString("userID"))
				.put("entrustType", type)
				.put("status", "0")
				.put("createDate", Store.now())
				.put("textEntrustContent", "")
				.put("voiceUrl", "")
				.put("linkman", linkman)
				.put("telephone", cellphone)
				.put("picList", pics)
				.put("approveContent", "")
				.put("approveDate", "");
		store.list("entrusts").put(entrust);
		return entrust;
	}
}
