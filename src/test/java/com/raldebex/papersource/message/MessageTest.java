/*
 * Tests the message screens against the test server. MainActivity's message button opens
 * MessageActivity, which shows the latest system and order messages and the number of saved
 * customer-service contacts. Its rows open MessageListActivity with an int "type" extra (1 for
 * system, 2 for order messages), and a list row opens MessageDetailsActivity, which marks the
 * message read. The list shows ten rows per page, adds the next page on the footer's load-more and
 * starts over on a pull-down. The helpers index rows through the wrapped adapter, where 0 is the
 * first message, while performItemClick takes positions that count the header as 0.
 */
package com.raldebex.papersource.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.db.DBManager;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.widgets.XListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The message centre, the message lists and a message's details.
 */
public class MessageTest extends AppTestBase {

	@Test
	public void centreShowsTheLatestAndAListRowOpensItsDetailsWhichReadsIt() throws Exception {
		loginSeededUser();
		Application app = RuntimeEnvironment.getApplication();
		// Set here so the test can show that opening the centre clears the flag.
		PreferencesUtils.putBoolean(app, "have_new_message", true);
		DBManager db = new DBManager(app);
		db.add(new CustomerService("mc-group-1", "mc-agent-1", "纸源客服", "纸源客服"));
		db.closeDB();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.main_message).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		final MessageActivity centre = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
		// The centre loads from the server and the database in the background, so both texts are
		// waited for together.
		waitFor(() -> "系统维护通知".equals(text(centre, R.id.message_system_latest_msg))
				&& "1个客服".equals(text(centre, R.id.activity_message_customer_service_count)));
		assertEquals("2024-06-15 20:00:00", text(centre, R.id.message_system_latest_msg_time));
		assertEquals("订单PO20240620001已提交", text(centre, R.id.message_order_latest_msg));
		assertFalse(PreferencesUtils.getBoolean(app, "have_new_message"));

		centre.findViewById(R.id.activity_message_commdity_layout).performClick();
		Intent toList = shadowOf(centre).getNextStartedActivity();
		// The system-message row passes type 1.
		assertEquals(1, toList.getIntExtra("type", 0));
		ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class, toList).setup();
		MessageListActivity list = controller.get();
		final XListView listView = (XListView) list.findViewById(R.id.message_listview);
		waitFor(() -> rows(listView).getCount() == 2);
		assertEquals("系统消息", text(list, R.id.titlebar_title));
		assertEquals("系统维护通知", rowText(listView, 0, R.id.item_list_message_title));
		// Compares the resource each row's read icon was loaded from: the first message is unread,
		// the second read.
		assertEquals(R.drawable.icon_message_unread, readIcon(listView, 0));
		assertEquals(R.drawable.icon_message_read, readIcon(listView, 1));

		// Position 1 is the first message, since the header is at 0.
		listView.performItemClick(null, 1, 0);
		Intent toDetails = shadowOf(list).getNextStartedActivity();
		final MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, toDetails).setup().get();
		waitFor(() -> "系统维护通知".equals(text(details, R.id.message_details_title)));
		assertEquals("2024-06-15 20:00:00", text(details, R.id.message_details_time));
		// The content is shown as the server sent it, line break included.
		assertEquals("系统将于6月30日22:00至24:00维护。\r\n维护期间暂停下单。", text(details, R.id.message_details_content));

		// back on the list, it reloads and shows the message read
		controller.pause().resume();
		// The list reloads on resume; its first row showing read proves the details screen marked
		// the message read.
		waitFor(() -> rows(listView).getCount() == 2 && readIcon(listView, 0) == R.drawable.icon_message_read);
	}

	@Test
	public void orderListPagesOnLoadMoreAndRefreshStartsOver() throws Exception {
		loginSeededUser();
		// older than the seeded ones, so the other tests' latest messages stay
		JSONArray messages = server.store.list("messages");
		// Adds 11 order messages for user 10001, ids 9510 to 9520, all older than the seeded ones,
		// so with the two seeded order messages the list has 13.
		for (int i = 10; i < 21; i++) {
			messages.put(new JSONObject().put("msgContentID", "95" + i).put("businessType", "ORDER").put("userID", "10001")
					.put("infoMessageTitle", "订单消息" + i).put("infoMessageContent", "内容").put("occurDate", "2023-01-" + i + " 09:00:00"));
		}
		Intent intent = new Intent().putExtra("type", 2);
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
		final XListView listView = (XListView) list.findViewById(R.id.message_listview);
		// The first page holds 10 of the 13.
		waitFor(() -> rows(listView).getCount() == 10);
		assertEquals("订单消息", text(list, R.id.titlebar_title));
		// The newest message comes first, so a seeded one is row 0.
		assertEquals("订单PO20240620001已提交", rowText(listView, 0, R.id.item_list_message_title));

		// the footer's 查看更多 loads page 2: the rest of the 13 order messages, also after a try that failed
		ListAdapter all = listView.getAdapter();
		View more = ((android.view.ViewGroup) all.getView(all.getCount() - 1, null, listView)).getChildAt(0);
		// While server.down is set the request fails with the toast "连接出错"; the same footer view
		// is then clicked again, so a failed load must leave load-more working.
		server.down = true;
		more.performClick();
		waitFor(() -> "连接出错".equals(ShadowToast.getTextOfLatestToast()));
		server.down = false;
		more.performClick();
		// Page 2 adds the remaining 3 rows to the 10.
		waitFor(() -> rows(listView).getCount() == 13);
		// Row 12, the last, is the oldest message added above.
		assertEquals("订单消息10", rowText(listView, 12, R.id.item_list_message_title));

		// pulling the header down far enough reloads page 1 only
		long t = SystemClock.uptimeMillis();
		// Calls onTouchEvent directly with a 990-pixel pull from y 10 to y 1000, far past the
		// header's height.
		listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
		// the emptied list lays out again before the reply
		layOut(listView);
		// Back to 10 rows: the refresh replaces the rows rather than appending page 1 to them.
		waitFor(() -> rows(listView).getCount() == 10);
	}

	@Test
	public void badTypeOrIdSaysDataErrorAndAnExpiredLoginOpensLogin() throws Exception {
		loginSeededUser();
		// With no "type" extra, the list toasts "数据出错" and finishes.
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, new Intent()).setup().get();
		assertEquals("数据出错", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
		ShadowToast.reset();
		// The details screen without a message id refuses in the same way.
		Robolectric.buildActivity(MessageDetailsActivity.class, new Intent()).setup();
		assertEquals("数据出错", ShadowToast.getTextOfLatestToast());

		UserInfo info = PreferencesUtils.getUserInfo(RuntimeEnvironment.getApplication());
		// The test server answers this token with "登录超时，请重新登录", and the centre then starts
		// LoginActivity.
		info.setUser_token("expired");
		PreferencesUtils.saveUserInfo(RuntimeEnvironment.getApplication(), info);
		final MessageActivity centre = Robolectric.buildActivity(MessageActivity.class, new Intent()).setup().get();
		waitFor(() -> "登录超时，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message rows, without the list's header and footer. */
	private static ListAdapter rows(XListView listView) {
		// The list's adapter is a HeaderViewListAdapter because of the header and footer, so this
		// cast holds for any XListView here.
		return ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
	}

	private static String rowText(XListView listView, int row, int id) {
		return ((TextView) rows(listView).getView(row, null, listView).findViewById(id)).getText().toString();
	}

	private static int readIcon(XListView listView, int row) {
		View v = rows(listView).getView(row, null, listView);
		// The shadow records the resource id the drawable was created from, which makes it
		// comparable with R.drawable values.
		return shadowOf(((ImageView) v.findViewById(R.id.item_list_message_read)).getDrawable()).getCreatedFromResId();
	}
}
