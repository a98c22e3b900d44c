/*
 * Registers account request handlers on the StubServer, all sharing its Store. getValidateCode
 * replies with a validateToken from the Store, and checkCode hands it back to the Store with the
 * cellphone, code type and validateCode before registration, password change or cellphone change
 * proceeds. A cellphone change needs two calls in order: verifyOldCellphone adds the userID to a
 * set kept by the closure, and verifyNewCellphone refuses unless it is there, then removes it.
 */
package stub;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Part of the stub server that stands in for the app's backend, which can't be had here:
 * the account calls: validate codes, register, password, cellphone, realName, feedback, getUserInfo.
 */
class AccountCalls {
	/** Registers the account calls. */
	static void register(StubServer s) {
		Store store = s.store;
		// userIDs whose old cellphone was verified, until they set the new one
		Set<String> oldVerified = new HashSet<String>();

		s.on("common/getValidateCode", r -> {
			String cellphone = r.param("cellphone", "");
			String type = r.param("validateCodeType", "");
			if (cellphone.isEmpty() || type.isEmpty()) {
				throw new Refused("手机号或验证码类型为空");
			}
			r.top("validateToken", store.issueCode(cellphone, type));
			return null;
		});
		s.on("user/userRegister", r -> {
			String cellphone = r.param("cellphone", "");
			if (store.find("users", "cellphone", cellphone) != null || store.find("users", "loginID", cellphone) != null) {
				throw new Refused("该手机号已注册");
			}
			checkCode(store, r, cellphone, "REG");
			JSONObject area = store.find("serviceAreas", "userArea", "全国");
			JSONObject user = area == null ? new JSONObject() : Store.pick(area, StartCalls.AREA_FIELDS);
			Store.put(user, "userID", String.valueOf(store.nextId()));
			Store.put(user, "loginID", cellphone);
			Store.put(user, "cellphone", cellphone);
			Store.put(user, "password", r.param("password", ""));
			Store.put(user, "realName", r.param("realName", ""));
			Store.put(user, "linkman", r.param("realName", ""));
			Store.put(user, "buyerEnterpriseID", String.valueOf(store.nextId()));
			Store.put(user, "buyerEnterpriseName", r.param("buyerEnterpriseName", ""));
			Store.put(user, "userPic", "");
			store.list("users").put(user);
			return null;
		});
		s.on("user/modifyUserPwd", r -> {
			String cellphone = r.param("cellphone", "");
			JSONObject user = store.find("users", "cellphone", cellphone);
			if (user == null) {
				throw new Refused("该手机号未注册");
			}
			checkCode(store, r, cellphone, "PASSWORD_BACK");
			Store.put(user, "password", r.param("newPassword", ""));
			return null;
		});
		s.on("user/verifyOldCellphone", r -> {
			JSONObject user = r.user();
			checkCode(store, r, user.optString("cellphone"), "VERIFY_OLD_CELL_PHONES");
			oldVerified.add(user.optString("userID"));
			return null;
		});
		s.on("user/verifyNewCellphone", r -> {
			JSONObject user = r.user();
			String cellphone = r.param("newCellphone", "");
			if (!oldVerified.contains(user.optString("userID"))) {
				throw new Refused("请先验证旧手机");
			}
			if (store.find("users", "cellphone", cellphone) != null || store.find("users", "loginID", cellphone) != null) {
				throw new Refused("该手机号已注册");
			}
			checkCode(store, r, cellphone, "VERIFY_NEW_CELL_PHONES");
			if (user.optString("loginID").equals(user.optString("cellphone"))) {
				Store.put(user, "loginID", cellphone);
			}
			Store.put(user, "cellphone", cellphone);
			oldVerified.remove(user.optString("userID"));
			return null;
		});
		s.on("user/modifyRealName", r -> {
			JSONObject user = r.user();
			String realName = r.param("realName", "");
			if (realName.trim().isEmpty()) {
				throw new Refused("姓名不能为空");
			}
			Store.put(user, "realName", realName);
			return null;
		});
		s.on("user/feedback", r -> {
			JSONObject user = r.user();
			JSONObject feedback = new JSONObject();
			Store.put(feedback, "feedbackID", String.valueOf(store.nextId()));
			Store.put(feedback, "userID", user.optString("userID"));
			Store.put(feedback, "feedbackTitle", r.param("feedbackTitle", ""));
			Store.put(feedback, "feedbackContent", r.param("feedbackContent", ""));
			Store.put(feedback, "createDate", Store.now());
			store.list("feedbacks").put(feedback);
			return null;
		});
		s.on("user/getUserInfo", r -> new JSONObject()
				.put("userInfo", Store.pick(r.user(), "userPic", "buyerEnterpriseName", "realName", "cellphone")));
	}

	/** Refuses unless the request's validateCode and validateToken were issued for this cellphone and type. */
	private static void checkCode(Store store, Request r, String cellphone, String type) {
		if (!store.checkCode(r.param("validateToken"), cellphone, type, r.param("validateCode", ""))) {
			throw new Refused("验证码错误或已过期");
		}
	}
}
