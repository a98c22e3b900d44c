/*
 * Wraps one private preferences file that holds the logged-in user, the assigned customer service
 * and free boolean flags. getUserInfo and saveUserInfo map each UserInfo field to its own key, so
 * the two methods must be changed together when a field is added. The boolean helpers use the same
 * file, so their keys must not collide with these names.
 */
package com.raldebex.papersource.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldebex.papersource.models.UserInfo;

/**
 * SharedPreferences 封装：登录用户信息和布尔开关。
 */
public class PreferencesUtils {

	private static final String PREFERENCE_NAME = "papersource";

	private static final String KEY_IS_LOGIN = "user_is_login";
	private static final String KEY_USER_TOKEN = "user_token";
	private static final String KEY_USER_FID = "user_fid";
	private static final String KEY_USER_LOGIN_ID = "user_login_id";
	private static final String KEY_USER_COMPANY_NAME = "user_company_name";
	private static final String KEY_USER_COMPANY_ID = "user_company_id";
	private static final String KEY_USER_CELLPHONE = "user_cellphone";
	private static final String KEY_USER_REALNAME = "user_realname";
	private static final String KEY_USER_AREA = "user_area";
	private static final String KEY_USER_AVATAR_URI = "user_avatar_uri";
	private static final String KEY_SERVICE_GROUP_ID = "service_group_id";
	private static final String KEY_SERVICE_SERVICE_ID = "service_service_id";
	private static final String KEY_SERVICE_SERVICE_NAME = "service_service_name";
	private static final String KEY_SERVICE_PHONE = "service_phone";

	/**
	 * 读取保存的用户信息，从不返回 null：没有保存过时返回未登录（isIs_login() 为 false）的对象。
	 */
	public static UserInfo getUserInfo(Context context) {
		// Fields never saved keep these defaults: false for the login flag, 0 for the two ids and
		// null for every string.
		SharedPreferences sp = getPreferences(context);
		UserInfo info = new UserInfo();
		// Screens read this flag to decide whether to send a request at all.
		info.setIs_login(sp.getBoolean(KEY_IS_LOGIN, false));
		info.setUser_token(sp.getString(KEY_USER_TOKEN, null));
		info.setUser_fid(sp.getLong(KEY_USER_FID, 0));
		info.setUser_login_id(sp.getString(KEY_USER_LOGIN_ID, null));
		info.setUser_company_name(sp.getString(KEY_USER_COMPANY_NAME, null));
		info.setUser_company_id(sp.getLong(KEY_USER_COMPANY_ID, 0));
		info.setUser_cellphone(sp.getString(KEY_USER_CELLPHONE, null));
		info.setUser_realname(sp.getString(KEY_USER_REALNAME, null));
		info.setUser_area(sp.getString(KEY_USER_AREA, null));
		info.setUser_avatar_uri(sp.getString(KEY_USER_AVATAR_URI, null));
		info.setService_group_id(sp.getString(KEY_SERVICE_GROUP_ID, null));
		info.setService_service_id(sp.getString(KEY_SERVICE_SERVICE_ID, null));
		info.setService_service_name(sp.getString(KEY_SERVICE_SERVICE_NAME, null));
		info.setService_phone(sp.getString(KEY_SERVICE_PHONE, null));
		return info;
	}

	/**
	 * 保存用户信息的全部字段；传 null 时清除已保存的用户信息（即退出登录）。
	 */
	public static void saveUserInfo(Context context, UserInfo info) {
		// Every key is rewritten on each save, so a partly filled UserInfo overwrites stored
		// values with its empty fields. Callers that change one field first load the full object.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (info == null) {
			info = new UserInfo();
		}
		editor.putBoolean(KEY_IS_LOGIN, info.isIs_login());
		editor.putString(KEY_USER_TOKEN, info.getUser_token());
		editor.putLong(KEY_USER_FID, info.getUser_fid());
		editor.putString(KEY_USER_LOGIN_ID, info.getUser_login_id());
		editor.putString(KEY_USER_COMPANY_NAME, info.getUser_company_name());
		editor.putLong(KEY_USER_COMPANY_ID, info.getUser_company_id());
		editor.putString(KEY_USER_CELLPHONE, info.getUser_cellphone());
		editor.putString(KEY_USER_REALNAME, info.getUser_realname());
		editor.putString(KEY_USER_AREA, info.getUser_area());
		editor.putString(KEY_USER_AVATAR_URI, info.getUser_avatar_uri());
		editor.putString(KEY_SERVICE_GROUP_ID, info.getService_group_id());
		editor.putString(KEY_SERVICE_SERVICE_ID, info.getService_service_id());
		editor.putString(KEY_SERVICE_SERVICE_NAME, info.getService_service_name());
		editor.putString(KEY_SERVICE_PHONE, info.getService_phone());
		// commit() writes synchronously, so a getUserInfo call right after returns the new values.
		editor.commit();
	}

	/**
	 * Reads any boolean key from the same file that holds the user data.
	 */
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	/** 默认值为 false */
	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// Also saved synchronously with commit().
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE limits the file to this app; every method here goes through this single
		// file name.
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
