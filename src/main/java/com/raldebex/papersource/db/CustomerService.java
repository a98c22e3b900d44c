/*
 * Plain holder for one row of the local cs table; its public fields match the table columns by
 * name.
 */
package com.raldebex.papersource.db;

/**
 * 表 cs 的一行：一位客服（所属客服组、客服 id、名称、说明）。
 */
public class CustomerService {
	public int _id;
	public String group_id;
	public String service_id;
	public String name;
	public String info;

	public CustomerService() {

	}

	/**
	 * Leaves _id at 0, because the table assigns it on insert.
	 */
	public CustomerService(String group_id, String service_id, String name, String info) {
		this.group_id = group_id;
		this.service_id = service_id;
		this.name = name;
		this.info = info;
	}

	public String getService_id() {
		return service_id;
	}

	public String getGroup_id() {
		return group_id;
	}
}
