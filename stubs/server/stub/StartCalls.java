package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the calls of the app's start and login: userLogin, getAndroidVersion, getAreaListAsRelationShip, getBanners.
 */
class StartCalls {
	/** The user fields the login answer carries (data.user). */
	static final String[] USER_FIELDS = {"userID", "loginID", "buyerEnterpriseName", "buyerEnterpriseID", "cellphone",
			"realName", "userArea", "groupID", "serviceID", "serviceName", "serviceTelephone", "userPic"};
	static final String[] AREA_FIELDS = {"userArea", "serviceTelephone", "groupID", "serviceID", "serviceName"};

	static void register(StubServer s) {
		Store store = s.store;
		s.on("user/userLogin", r -> {
			String login = r.param("loginID", r.param("cellphone", ""));
			JSONObject user = store.find("users", "loginID", login);
			if (user == null) {
				user = store.find("users", "cellphone", login);
			}
			if (user == null || login.isEmpty() || !user.optString("password").equalsIgnoreCase(r.param("password", ""))) {
				throw new Refused("用户名或密码错误");
			}
			return new JSONObject()
					.put("loginToken", store.login(user))
					.put("user", Store.pick(user, USER_FIELDS));
		});
		s.on("common/getAndroidVersion", r -> Store.pick(store.object("appVersion"), "version", "downLoadUrl", "updateDescription"));
		// the user's service areas: those named in its "areas", or all of them when it has none
		s.on("user/getAreaListAsRelationShip", r -> {
			JSONArray mine = r.user().optJSONArray("areas");
			JSONArray all = store.list("serviceAreas");
			JSONArray areas = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject area = all.getJSONObject(i);
				if (mine == null || contains(mine, area.optString("userArea"))) {
					areas.put(Store.pick(area, AREA_FIELDS));
				}
			}
			return new JSONObject().put("areaList", areas);
		});
		s.on("common/getBanners", r -> new JSONObject().put("picList", new JSONArray(store.list("banners").toString())));
	}

	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (value.equals(a.optString(i))) {
				return true;
			}
		}
		return false;
	}
}
