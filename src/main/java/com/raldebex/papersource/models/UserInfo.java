/*
 * Holds one user's session and profile data: a login flag, a token, numeric user and company ids,
 * contact and display strings, and the assigned service staff's id, name and phone. It has no
 * logic. Callers fill it through the all-fields constructor or the setters and read it back
 * through the matching getters. FeedBackActivity gets one from PreferencesUtils.getUserInfo and
 * checks isIs_login before it sends the stored id and token.
 */
package com.raldebex.papersource.models;

public class UserInfo {
	/** 用户登录状态 */
	private boolean is_login;
	/** 用户token */
	private String user_token;
	/** 用户登录id */
	private long user_fid;
	/** 用户账号 */
	private String user_login_id;
	/** 用户公司名称 */
	private String user_company_name;
	/** 用户公司id */
	private long user_company_id;
	/** 用户手机 */
	private String user_cellphone;
	/** 用户实名 */
	private String user_realname;
	/** 用户所在城市 */
	private String user_area;
	/** 用户头像 */
	private String user_avatar_uri;
	/** 用户业务组id */
	private String service_group_id;
	/** 用户业务员id */
	private String service_service_id;
	/** 用户业务员姓名 */
	private String service_service_name;
	/** 用户业务员手机 */
	private String service_phone;

	/**
	 * Leaves is_login false, both long ids at 0 and every String field null until the setters run,
	 * so an unfilled instance reports the user as logged out.
	 */
	public UserInfo() {

	}

	/**
	 * The arguments follow the field declaration order exactly. Most of them are Strings, so
	 * swapping two neighbouring String arguments still compiles and silently puts values in the
	 * wrong fields.
	 */
	public UserInfo(boolean is_login, String user_token, long user_fid,
			String user_login_id, String user_company_name,
			long user_company_id, String user_cellphone, String user_realname,
			String user_area, String user_avatar_uri, String service_group_id,
			String service_service_id, String service_service_name,
			String service_phone) {
		this.is_login = is_login;
		this.user_token = user_token;
		this.user_fid = user_fid;
		this.user_login_id = user_login_id;
		this.user_company_name = user_company_name;
		this.user_company_id = user_company_id;
		this.user_cellphone = user_cellphone;
		this.user_realname = user_realname;
		this.user_area = user_area;
		this.user_avatar_uri = user_avatar_uri;
		this.service_group_id = service_group_id;
		this.service_service_id = service_service_id;
		this.service_service_name = service_service_name;
		this.service_phone = service_phone;
	}

	/**
	 * The doubled prefix comes from applying the boolean getter pattern, is plus the field name,
	 * to a field already called is_login.
	 */
	public boolean isIs_login() {
		return is_login;
	}

	public void setIs_login(boolean is_login) {
		this.is_login = is_login;
	}

	public String getUser_token() {
		return user_token;
	}

	public void setUser_token(String user_token) {
		this.user_token = user_token;
	}

	/**
	 * user_fid and user_company_id are long while the other ids are String, so this one goes into
	 * requests as a number, as in FeedBackActivity.
	 */
	public long getUser_fid() {
		return user_fid;
	}

	public void setUser_fid(long user_fid) {
		this.user_fid = user_fid;
	}

	public String getUser_login_id() {
		return user_login_id;
	}

	public void setUser_login_id(String user_login_id) {
		this.user_login_id = user_login_id;
	}

	public String getUser_company_name() {
		return user_company_name;
	}

	public void setUser_company_name(String user_company_name) {
		this.user_company_name = user_company_name;
	}

	public long getUser_company_id() {
		return user_company_id;
	}

	public void setUser_company_id(long user_company_id) {
		this.user_company_id = user_company_id;
	}

	public String getUser_cellphone() {
		return user_cellphone;
	}

	public void setUser_cellphone(String user_cellphone) {
		this.user_cellphone = user_cellphone;
	}

	public String getUser_realname() {
		return user_realname;
	}

	public void setUser_realname(String user_realname) {
		this.user_realname = user_realname;
	}

	public String getUser_area() {
		return user_area;
	}

	public void setUser_area(String user_area) {
		this.user_area = user_area;
	}

	public String getUser_avatar_uri() {
		return user_avatar_uri;
	}

	public void setUser_avatar_uri(String user_avatar_uri) {
		this.user_avatar_uri = user_avatar_uri;
	}

	public String getService_group_id() {
		return service_group_id;
	}

	public void setService_group_id(String service_group_id) {
		this.service_group_id = service_group_id;
	}

	public String getService_service_id() {
		return service_service_id;
	}

	public void setService_service_id(String service_service_id) {
		this.service_service_id = service_service_id;
	}

	public String getService_service_name() {
		return service_service_name;
	}

	public void setService_service_name(String service_service_name) {
		this.service_service_name = service_service_name;
	}

	public String getService_phone() {
		return service_phone;
	}

	public void setService_phone(String service_phone) {
		this.service_phone = service_phone;
	}
}
