/*
 * Drives the customer-service features through Robolectric, sharing the application's database and
 * preferences between steps. The second tab of MainActivity shows the logged-in user's service,
 * and clicking its row opens a chat configured with that service's agent and group ids and saves
 * the contact through DBManager. The message centre's store row leads to the list of saved
 * contacts, which opens chats and deletes contacts. Opened chats are observed through
 * MCClient.lastConfig, and every DBManager opened here is closed before the next step reads the
 * database.
 */
package com.raldebex.papersource.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mechat.mechatlibrary.MCClient;
import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.db.DBManager;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.widgets.XListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The customer-service tab and the saved customer-service contacts.
 */
public class CustomerServiceTest extends AppTestBase {

	@Test
	public void tabShowsTheUsersServiceAndOpensItsChatSavingTheContact() throws Exception {
		// Cleared first, so the assertNull below can only pass if the hidden row's click really
		// opened no chat.
		MCClient.lastConfig = null;
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.activity_main_indicator_two).performClick();
		// Runs what the tab switch posted to the main looper before the tab's views are looked up.
		ShadowLooper.idleMainLooper();
		TextView hint = (TextView) main.findViewById(R.id.fragment_customer_service_temp_hint);
		View row = main.findViewById(R.id.fragment_customer_service_temp_layout);
		// With nobody logged in, the hint reads "尚未登录" and the service row stays hidden.
		assertEquals("尚未登录", hint.getText().toString());
		assertEquals(View.GONE, row.getVisibility());
		row.performClick();
		assertNull(MCClient.lastConfig);

		loginSeededUser();
		// Pausing and resuming makes the tab read the user again; the hint and row found above are
		// the same views, so they must change in place.
		controller.pause().resume();
		assertEquals(View.GONE, hint.getVisibility());
		assertEquals("纸源客服", ((TextView) main.findViewById(R.id.fragment_customer_service_temp_name)).getText().toString());
		row.performClick();
		// The agent and group ids come from the seeded user's service.
		assertEquals("mc-agent-1", MCClient.lastConfig.getAgentId());
		assertEquals("mc-group-1", MCClient.lastConfig.getGroupId());
		DBManager db = new DBManager(app);
		// Opening the chat saved exactly one contact for this agent.
		assertEquals(1, db.queryByService("mc-agent-1").size());
		db.closeDB();

		// an area without a service, as the area pick broadcasts it
		UserInfo info = PreferencesUtils.getUserInfo(app);
		info.setService_service_id("");
		PreferencesUtils.saveUserInfo(app, info);
		app.sendBroadcast(new Intent("action_service_refresh"));
		// Lets the broadcast receiver run before the hint is checked.
		ShadowLooper.idleMainLooper();
		assertEquals("暂无客服", hint.getText().toString());
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void contactListOpensAChatAndDeletesAContact() throws Exception {
		loginSeededUser();
		Application app = RuntimeEnvironment.getApplication();
		DBManager db = new DBManager(app);
		// Added in this order, so the wrapped adapter below holds the first contact at 0 and the
		// second at 1.
		db.add(new CustomerService("mc-group-1", "mc-agent-1", "纸源客服", "纸源客服"));
		db.add(new CustomerService("mc-group-2", "mc-agent-2", "华南客服", "华南客服"));
		db.closeDB();

		MessageActivity centre = Robolectric.buildActivity(MessageActivity.class, new Intent()).setup().get();
		centre.findViewById(R.id.activity_message_store_layout).performClick();
		CustomerServiceListActivity list = Robolectric.buildActivity(CustomerServiceListActivity.class,
				shadowOf(centre).getNextStartedActivity()).setup().get();
		final XListView listView = (XListView) list.findViewById(R.id.customer_service_list_view);
		// The wrapped adapter leaves out the list's header and footer, so its indexes start at the
		// first contact.
		final ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		// The contacts are read in the background, so the test waits for both rows.
		waitFor(() -> rows.getCount() == 2);
		assertEquals("华南客服", ((TextView) rows.getView(1, null, listView).findViewById(R.id.item_list_customer_service_name)).getText().toString());

		// Positions count the header as 0, so position 2 is the second contact, the one with
		// mc-agent-2.
		listView.performItemClick(null, 2, 0);
		assertEquals("mc-agent-2", MCClient.lastConfig.getAgentId());
		assertEquals("mc-group-2", MCClient.lastConfig.getGroupId());

		// Deletes the contact at row 0, the mc-agent-1 one.
		rows.getView(0, null, listView).findViewById(R.id.item_list_customer_delete).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// the list lays out again before the reload has read the database
		layOut(listView);
		waitFor(() -> rows.getCount() == 1);
		db = new DBManager(app);
		// Reads the database again to prove the delete reached it, not only the list.
		List<CustomerService> left = db.query();
		db.closeDB();
		assertEquals(1, left.size());
		assertEquals("mc-agent-2", left.get(0).getService_id());
	}
}
