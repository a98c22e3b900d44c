/*
 * Checks three things: adding a service whose id is already saved still leaves one row for it,
 * query returns the rows in the order they were first added, and deleting by service id removes
 * only that row.
 */
package com.raldebex.papersource.db;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The saved customer-service contacts, through DBManager and the app's DBHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	@Test
	public void addKeepsOneRowPerServiceAndDeletesByService() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		db.add(new CustomerService("g1", "s1", "小王", "小王"));
		db.add(new CustomerService("g2", "s2", "小李", "小李"));
		// This uses the same service id as the first add, so the row count must stay at two.
		db.add(new CustomerService("g1", "s1", "小王", "小王"));

		List<CustomerService> all = db.query();
		assertEquals(2, all.size());
		assertEquals("s1", all.get(0).getService_id());
		assertEquals("g2", all.get(1).getGroup_id());
		assertEquals("小李", all.get(1).name);

		db.deleteCSByService("s1");
		all = db.query();
		assertEquals(1, all.size());
		assertEquals("s2", all.get(0).service_id);
		db.closeDB();
	}
}
