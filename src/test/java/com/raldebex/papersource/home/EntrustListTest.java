/*
 * Covers the entrust list screen and the entrust details screen against the stub server. The
 * seeded user is logged in before each test, and any entrusts a test added (ids starting 95) are
 * dropped after it. The list screen has three tab fragments, each with its own XListView reached
 * through tabList. The tests drive the tabs, the date dialog, pull-to-refresh and load-more, then
 * wait on the rows shown, using MyOrderTest's helpers. The details tests cover a text entrust's
 * photo, call and chat buttons, a voice download and its playback, a voice entrust with no file,
 * and a download cut off midway.
 */
package com.raldebex.papersource.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loveplusplus.demo.image.ImagePagerActivity;
import com.mechat.mechatlibrary.MCClient;
import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.entrust.EntrustDetailsActivity;
import com.raldebex.papersource.utils.file.FileManager;
import com.raldebex.papersource.widgets.XListView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The entrust list: its tabs, date filter and paging, and an entrust's details with photos and voice, on the stub server.
 */
public class EntrustListTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		loginSeededUser();
	}

	/** Drops the entrusts a test made (ids 95xx), so that every test starts from the seeded three. */
	@After
	public void dropMadeEntrusts() {
		// Brings the stub back up first, so a test that failed while the network was down does not
		// leave it down for the next one.
		server.down = false;
		JSONArray entrusts = server.store.list("entrusts");
		// Walks backwards so that removing index i does not shift the entries still to be checked.
		for (int i = entrusts.length() - 1; i >= 0; i--) {
			if (entrusts.optJSONObject(i).optString("entrustID").startsWith("95")) {
				entrusts.remove(i);
			}
		}
	}

	static XListView tabList(EntrustListActivity activity, int position) {
		// Each tab's fragment view holds that tab's own list; the tests below use positions 0, 1
		// and 2 for the all, processed and pending tabs.
		return (XListView) activity.imHomepageItemFragments.get(position).getView().findViewById(R.id.entrust_list_all_list);
	}

	/** The rows' dates, through the list's own adapter. */
	static String dates(XListView list) {
		// Uses MyOrderTest.shown, which collects the text of the given view in each row, so the
		// result reads as a list's toString with the dates in row order.
		return MyOrderTest.shown(list, R.id.item_list_entrust_date).toString();
	}

	@Test
	public void eachTabLoadsItsOwnEntrustsAndARowOpensTheEntrust() throws Exception {
		// from the home tab: the entrust icon swaps to the top and opens its panel, 委托清单
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.home_page_entrust1).performClick();
		// Idles the main looper for a second so everything the icon's click posted has run before
		// the panel's third cell is clicked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		main.findViewById(R.id.home_page_content1_content3).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(EntrustListActivity.class.getName(), open.getComponent().getClassName());
		final EntrustListActivity activity = Robolectric.buildActivity(EntrustListActivity.class, open).setup().get();
		final XListView all = tabList(activity, 0);
		// The all tab shows the three seeded entrusts, newest first.
		waitFor(() -> MyOrderTest.shown(all, R.id.item_list_entrust_date).size() == 3);
		assertEquals("[2024-06-19 09:30:00, 2024-06-18 11:00:00, 2024-05-30 15:00:00]", dates(all));

		View strip = activity.findViewById(R.id.activity_entrust_list_indicator);
		MyOrderTest.clickTab(strip, 1);
		final XListView processed = tabList(activity, 1);
		waitFor(() -> MyOrderTest.shown(processed, R.id.item_list_entrust_date).size() == 1);
		// The processed tab's one entrust sits at adapter position 1, after the view at position
		// 0. It shows the matched message with its check box ticked.
		View row = processed.getAdapter().getView(1, null, processed);
		assertEquals("已为您匹配卖家，客服将电话联系您", ((TextView) row.findViewById(R.id.item_list_entrust_text)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.item_list_entrust_check)).isChecked());

		MyOrderTest.clickTab(strip, 2);
		final XListView pending = tabList(activity, 2);
		waitFor(() -> MyOrderTest.shown(pending, R.id.item_list_entrust_date).size() == 2);
		// The pending tab holds the two seeded unprocessed entrusts, a voice one first and a text
		// one second.
		assertEquals("[语音委托, 文字委托]", MyOrderTest.shown(pending, R.id.item_list_entrust_type).toString());

		// Position 1 is the first entrust row, and clicking it starts the details screen with that
		// entrust's id, 9103.
		pending.performItemClick(null, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntrustDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9103", next.getStringExtra("entrustID"));
	}

	@Test
	public void dateFilterNeedsBothDatesAndClearWidensTheList() throws Exception {
		final EntrustListActivity activity = Robolectric.buildActivity(EntrustListActivity.class, new Intent()).setup().get();
		final XListView all = tabList(activity, 0);
		waitFor(() -> MyOrderTest.shown(all, R.id.item_list_entrust_date).size() == 3);

		// The title bar's option button opens the date dialog.
		activity.findViewById(R.id.titlebar_option).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		MyOrderTest.pickDate((EditText) dialog.findViewById(R.id.dialog_order_date_start_date), 2024, 6, 1);
		// With only a start date set, submit is refused with a toast and the list keeps its three
		// rows.
		dialog.findViewById(R.id.dialog_order_date_submit).performClick();
		assertEquals("请选择开始时间和结束时间", ShadowToast.getTextOfLatestToast());
		MyOrderTest.pickDate((EditText) dialog.findViewById(R.id.dialog_order_date_end_date), 2024, 6, 18);
		dialog.findViewById(R.id.dialog_order_date_submit).performClick();
		// With both dates set, the all list narrows to the one entrust inside the range.
		waitFor(() -> MyOrderTest.shown(all, R.id.item_list_entrust_date).size() == 1);
		assertEquals("[2024-06-18 11:00:00]", dates(all));

		activity.findViewById(R.id.titlebar_option).performClick();
		// Clear drops the range, and the list goes back to all three entrusts.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_order_date_clear).performClick();
		waitFor(() -> MyOrderTest.shown(all, R.id.item_list_entrust_date).size() == 3);
	}

	@Test
	public void refreshAndLoadMorePageThroughEntrustsMadeInTheApp() throws Exception {
		final EntrustListActivity activity = Robolectric.buildActivity(EntrustListActivity.class, new Intent()).setup().get();
		MyOrderTest.clickTab(activity.findViewById(R.id.activity_entrust_list_indicator), 2);
		final XListView pending = tabList(activity, 2);
		waitFor(() -> MyOrderTest.shown(pending, R.id.item_list_entrust_date).size() == 2);
		// Adds eleven pending text entrusts, 9510 to 9520, newer than the seeded ones, after the
		// first load, so only a refresh or load-more can show them.
		for (int i = 10; i < 21; i++) {
			server.store.list("entrusts").put(new JSONObject().put("entrustID", "95" + i).put("userID", "10001")
					.put("entrustType", "TEXT_ENTRUST").put("status", "0").put("createDate", "2024-07-" + i + " 08:00:00"));
		}

		// A down, a 400-pixel drag and an up make the list's pull-to-refresh. It reloads page one:
		// ten rows, with the newest added entrust first.
		long t = SystemClock.uptimeMillis();
		pending.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pending.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 410, 0));
		pending.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 410, 0));
		waitFor(() -> MyOrderTest.shown(pending, R.id.item_list_entrust_date).size() == 10);
		assertEquals("2024-07-20 08:00:00", MyOrderTest.shown(pending, R.id.item_list_entrust_date).get(0));

		// The footer is the adapter's last view, and clicking its first child asks for page two.
		// With 11 added and 2 seeded pending entrusts, 13 in all, page two holds the last three,
		// so the oldest seeded entrust ends up at index 12.
		View footer = pending.getAdapter().getView(pending.getAdapter().getCount() - 1, null, pending);
		((ViewGroup) footer).getChildAt(0).performClick();
		waitFor(() -> MyOrderTest.shown(pending, R.id.item_list_entrust_date).size() == 13);
		assertEquals("2024-06-18 11:00:00", MyOrderTest.shown(pending, R.id.item_list_entrust_date).get(12));
	}

	@Test
	public void eachTabEmptiesAtOnceOnRefreshAndAsksAFailedPageAgain() throws Exception {
		// Adds 22 entrusts, 9510 to 9531, with the eleven from 10 to 20 at status 1 and the rest
		// at 0. The processed tab then holds 11 + 1 = 12, the pending tab 11 + 2 = 13, and the all
		// tab 25, of which two pages of ten show 20.
		for (int i = 10; i < 32; i++) {
			server.store.list("entrusts").put(new JSONObject().put("entrustID", "95" + i).put("userID", "10001")
					.put("entrustType", "TEXT_ENTRUST").put("status", i < 21 ? "1" : "0").put("createDate", "2024-07-" + i + " 08:00:00"));
		}
		EntrustListActivity activity = Robolectric.buildActivity(EntrustListActivity.class, new Intent()).setup().get();
		int[] rows = {20, 12, 13};
		for (int tab = 0; tab < 3; tab++) {
			MyOrderTest.clickTab(activity.findViewById(R.id.activity_entrust_list_indicator), tab);
			final XListView list = tabList(activity, tab);
			waitFor(() -> MyOrderTest.shown(list, R.id.item_list_entrust_date).size() == 10);
			// the list lays out again between the pull and the reply
			XLists.pullDown(list);
			// Laying the list out after the pull and before the reply must not bring old rows
			// back; the reply then leaves exactly one page of ten.
			list.layout(0, 0, 480, 800);
			waitFor(() -> MyOrderTest.shown(list, R.id.item_list_entrust_date).size() == 10);

			// page 2 fails while the network is down, and is the page asked for once it is back
			server.down = true;
			// While the stub is down, the load fails with the 连接出错 toast. The toast is reset
			// afterwards so it cannot satisfy a later wait.
			XLists.loadMore(list);
			waitFor(() -> "连接出错".equals(ShadowToast.getTextOfLatestToast()));
			server.down = false;
			ShadowToast.reset();
			// The retried load must ask for page two again, so each tab ends with its next rows:
			// 20, 12 and 13 for the three tabs.
			XLists.loadMore(list);
			final int all = rows[tab];
			waitFor(() -> MyOrderTest.shown(list, R.id.item_list_entrust_date).size() == all);
		}
	}

	@Test
	public void leavingTheListBeforeItsReplyEndsQuietly() throws Exception {
		// Keeps the controller so MyOrderTest.leaveBeforeTheReply can take the screen through its
		// end of life while the refresh's reply is still pending.
		ActivityController<EntrustListActivity> screen = Robolectric.buildActivity(EntrustListActivity.class, new Intent()).setup();
		final XListView all = tabList(screen.get(), 0);
		waitFor(() -> MyOrderTest.shown(all, R.id.item_list_entrust_date).size() == 3);
		XLists.pullDown(all);
		MyOrderTest.leaveBeforeTheReply(screen);
	}

	@Test
	public void textEntrustDetailsShowItsPhotoAndCallAndChat() throws Exception {
		final EntrustDetailsActivity details = Robolectric.buildActivity(EntrustDetailsActivity.class,
				new Intent().putExtra("entrustID", "9101")).setup().get();
		// Entrust 9101 is a text entrust, and its content appears only once the details reply has
		// been bound.
		final TextView content = (TextView) details.findViewById(R.id.entrust_details_textEntrustContent);
		waitFor(() -> content.getText().length() > 0);
		assertEquals("求购157g铜版纸20吨，787×1092，月底前到货。", content.getText().toString());
		assertEquals("文字委托", ((TextView) details.findViewById(R.id.entrust_details_type)).getText().toString());
		assertEquals("张三", ((TextView) details.findViewById(R.id.entrust_details_linkman)).getText().toString());

		LinearLayout photos = (LinearLayout) details.findViewById(R.id.entrust_details_image_layout);
		// The entrust has one photo, and tapping it opens the image pager with that photo's url as
		// its only entry.
		assertEquals(1, photos.getChildCount());
		photos.findViewById(R.id.layout_image_upload_image).performClick();
		Intent pager = shadowOf(details).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(Arrays.asList("http://b2b.example/files/picture.png"), pager.getStringArrayListExtra("image_urls"));

		details.findViewById(R.id.entrust_details_service_phone).performClick();
		assertEquals("tel:400-800-1000", shadowOf(details).getNextStartedActivity().getDataString());
		// Clears the chat client's recorded config first, so the assertion reads only the one that
		// the customer-service button sets.
		MCClient.lastConfig = null;
		details.findViewById(R.id.entrust_details_customer_service).performClick();
		assertEquals("mc-group-1", MCClient.lastConfig.getGroupId());
	}

	@Test
	public void voiceEntrustDownloadsAndPlaysAndOneWithoutVoiceSaysSo() throws Exception {
		String path = FileManager.getSaveImagePath() + "seed-voice.amr";
		// Registers a 3000 ms media info for the path the download will write to, so the shadow
		// media player can play that file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		final EntrustDetailsActivity details = Robolectric.buildActivity(EntrustDetailsActivity.class,
				new Intent().putExtra("entrustID", "9103")).setup().get();
		final TextView operate = (TextView) details.findViewById(R.id.entrust_details_voiceEntrustContent_operate);
		// Waits until the play control shows and the file has bytes, then checks that the file has
		// the same length as the stub server's source.
		waitFor(() -> operate.getVisibility() == View.VISIBLE && new File(path).length() > 0);
		assertEquals(new File("stubs/server/files/seed-voice.amr").length(), new File(path).length());

		// Playing flips the label to 停止播放, and idling three seconds lets the 3000 ms clip finish,
		// which turns the label back to 开始播放.
		operate.performClick();
		assertEquals("停止播放", operate.getText().toString());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("开始播放", operate.getText().toString());

		// An entrust whose voice url is empty shows a toast instead of starting a download.
		server.store.list("entrusts").put(new JSONObject().put("entrustID", "9501").put("userID", "10001")
				.put("entrustType", "VOICE_ENTRUST").put("status", "0").put("voiceUrl", ""));
		Robolectric.buildActivity(EntrustDetailsActivity.class, new Intent().putExtra("entrustID", "9501")).setup();
		waitFor(() -> "无语音文件，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aVoiceCutOffMidwayIsNotKept() throws Exception {
		// Listens on a free local port with a backlog of one; this entrust's voiceUrl points at
		// it.
		final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// a server that starts the voice file and drops the connection
		Thread dropper = new Thread(() -> {
			try (Socket s = cut.accept(); OutputStream out = s.getOutputStream()) {
				s.getInputStream().read(new byte[4096]);
				// Sends a chunked reply that announces a chunk of hex 1000, that is 4096 bytes,
				// but writes only a few bytes before the socket closes, so the body ends early.
				out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n#!AMR\n".getBytes("UTF-8"));
			} catch (Exception e) {
			}
		});
		// A daemon thread, so the test run does not wait on it if accept never returns.
		dropper.setDaemon(true);
		dropper.start();
		File kept = new File(FileManager.getSaveImagePath() + "cut-voice.amr");
		// Deletes any earlier file, so if the file exists afterwards it came from this download.
		kept.delete();
		server.store.list("entrusts").put(new JSONObject().put("entrustID", "9502").put("userID", "10001")
				.put("entrustType", "VOICE_ENTRUST").put("status", "0").put("voiceUrl", "http://127.0.0.1:" + cut.getLocalPort() + "/cut-voice.amr"));
		EntrustDetailsActivity details = Robolectric.buildActivity(EntrustDetailsActivity.class,
				new Intent().putExtra("entrustID", "9502")).setup().get();
		final TextView desc = (TextView) details.findViewById(R.id.entrust_details_voiceEntrustContent_desc);
		final View operate = details.findViewById(R.id.entrust_details_voiceEntrustContent_operate);
		// Waits for either outcome, the failure text or the play control. A download wrongly taken
		// as complete still ends the wait and then fails the asserts below instead of timing out.
		waitFor(() -> "加载失败".equals(desc.getText().toString()) || operate.getVisibility() == View.VISIBLE);
		cut.close();
		assertTrue("the cut-off file is kept", !kept.exists());
		assertEquals("加载失败", desc.getText().toString());
	}
}
