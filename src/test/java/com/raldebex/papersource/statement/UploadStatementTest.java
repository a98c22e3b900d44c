/*
 * Drives the statement upload screen through Robolectric against the stub server's store, and
 * checks both what the screen shows and what the server keeps. Robolectric only records the
 * activities the app starts, so each test builds every screen itself from the recorded intent and
 * hands results back with receiveResult. Results appear only after the app's requests are
 * answered, so the tests poll with waitFor instead of asserting right after a click. The helpers
 * add a camera photo, find a stored checksheet by seller and month, and read the tick drawable of
 * a month cell.
 */
package com.raldebex.papersource.statement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loveplusplus.demo.image.ImagePagerActivity;
import com.mechat.mechatlibrary.MCClient;
import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.DBManager;
import com.raldebex.papersource.widgets.SelectPicPopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploading a statement: seller enterprise, date, photos, submit, delete; and the screen's 客服 and 电话.
 */
public class UploadStatementTest extends AppTestBase {

	@Test
	public void uploadsPhotosOfADateForAPickedSellerAndDeletesOne() throws Exception {
		// from the home tab's 对账单: it swaps to the top, then opens the screen
		loginSeededUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.home_page_statement1).performClick();
		// Runs main-looper tasks due within the next second, so an intent started after a delay is
		// recorded before it is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The upload screen is built from this same intent, so it gets whatever extras the home
		// tab put in.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(UploadStatementActivity.class.getName(), open.getComponent().getClassName());
		final UploadStatementActivity upload = Robolectric.buildActivity(UploadStatementActivity.class, open).setup().get();
		final TextView seller = (TextView) upload.findViewById(R.id.upload_statement_enterprise_name);
		// The later check for the 广州 seller only means something once the first seller has been
		// filled in here.
		waitFor(() -> "上海华纸贸易有限公司".equals(seller.getText().toString()));

		// the four-step guide covers the screen first
		View guide = upload.findViewById(R.id.upload_sheet_guide_view);
		// The guide must stay visible for each of the four taps and be gone only after the fourth,
		// so a guide that hides early or needs a fifth tap fails.
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, guide.getVisibility());
			guide.performClick();
		}
		assertEquals(View.GONE, guide.getVisibility());

		// pick the seller by name
		upload.findViewById(R.id.upload_statement_enterprise).performClick();
		// The record gives both the intent to build the picker from and the request that
		// receiveResult answers later.
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		final SelectEnterpriseActivity select = Robolectric.buildActivity(SelectEnterpriseActivity.class, pick).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.select_enterprise_listview);
		// The unfiltered list of four loads before any search, so the counts below come from the
		// searches alone.
		waitFor(() -> list.getAdapter().getCount() == 4);
		// 上海 searched, the list laid out at once, then 广州 searched before that reply: 广州's row only
		EditText name = (EditText) select.findViewById(R.id.select_enterprise_search_name);
		name.setText("上海");
		select.findViewById(R.id.select_enterprise_search).performClick();
		layOut(list);
		name.setText("广州");
		select.findViewById(R.id.select_enterprise_search).performClick();
		waitFor(() -> list.getAdapter().getCount() > 0 && "广州南纸实业有限公司".equals(((TextView) list.getAdapter()
				.getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.item_select_enterprise_name)).getText().toString()));
		// A count of one shows that the earlier 上海 reply neither added rows nor replaced the 广州
		// result.
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_select_enterprise_btn_select).performClick();
		assertEquals(2002, shadowOf(select).getResultCode());
		// The picker's result code and intent are passed back by hand.
		shadowOf(upload).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// till the seller's dates come, the date grid lays out none of the first seller's
		final GridView dates = (GridView) upload.findViewById(R.id.upload_statement_date);
		layOut(dates);
		// Laid out right after the result, the grid has no cells, so the old seller's months are
		// not shown while the new seller's are loading.
		assertEquals(0, dates.getChildCount());
		waitFor(() -> "广州南纸实业有限公司".equals(seller.getText().toString()));

		// pick 3月 and add a photo from the gallery
		final GridView sheet = (GridView) upload.findViewById(R.id.upload_statement_sheet);
		dates.performItemClick(null, 2, 0);
		assertEquals("2024-03对账单", ((TextView) upload.findViewById(R.id.upload_statement_sheet_date)).getText().toString());
		// With no photos the sheet grid holds a single cell, the one that opens the picture popup.
		assertEquals(1, sheet.getAdapter().getCount());
		sheet.performItemClick(null, 0, 0);
		Intent popup = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(SelectPicPopupWindow.class.getName(), popup.getComponent().getClassName());
		File photo = File.createTempFile("sheet", ".png");
		// The picked photo is a temp copy, so the later byte comparisons can show the screen left
		// it untouched.
		Files.copy(new File("stubs/server/files/picture.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(photo.getAbsolutePath());
		// The popup's gallery reply is code 1002 with an imageList extra; takePhoto uses 1001 with
		// photoUrl for the camera.
		shadowOf(upload).receiveResult(popup, 1002, new Intent().putStringArrayListExtra("imageList", picked));
		waitFor(() -> sheet.getAdapter().getCount() == 2);

		// open it: the screen shows its own compressed copy, and the gallery's photo stays as it was
		sheet.performItemClick(null, 0, 0);
		Intent pager = shadowOf(upload).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		String copy = pager.getStringArrayListExtra("image_urls").get(0);
		assertTrue(copy.contains("/image_chche/"));
		byte[] original = Files.readAllBytes(new File("stubs/server/files/picture.png").toPath());
		assertArrayEquals(original, Files.readAllBytes(photo.toPath()));

		// submit: the server keeps it and 3月 shows the red tick
		upload.findViewById(R.id.btn_submit_check_sheet).performClick();
		waitFor(() -> "上传对账单成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the upload succeeds the screen deletes its own copy, but the picked photo still
		// has the original's bytes.
		assertFalse(new File(copy).exists());
		assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
		JSONObject kept = sheetOf("3002", "2024-03");
		assertEquals(1, kept.getJSONArray("picList").length());
		String fileUrl = kept.getJSONArray("picList").getJSONObject(0).getString("fileUrl");
		// The store keeps uploaded files by name, so the last path segment of fileUrl must be one
		// of its keys.
		assertTrue(server.store.files.containsKey(fileUrl.substring(fileUrl.lastIndexOf('/') + 1)));
		// The grid shows the uploaded photo and the add cell again, and the tick turns red only
		// for the month that now has a photo; position 1 stays grey.
		waitFor(() -> sheet.getAdapter().getCount() == 2 && tick(dates, 2) == R.drawable.icon_tick_red);
		assertEquals(R.drawable.icon_tick_gray, tick(dates, 1));

		// delete it after the question: it leaves the server and the tick turns grey
		sheet.getAdapter().getView(0, null, sheet).findViewById(R.id.upload_check_sheet_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除图片？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes the photo from the grid and turns the month's tick grey, and the
		// stored sheet ends with no pictures.
		waitFor(() -> sheet.getAdapter().getCount() == 1 && tick(dates, 2) == R.drawable.icon_tick_gray);
		assertEquals(0, sheetOf("3002", "2024-03").getJSONArray("picList").length());
	}

	@Test
	public void serviceAndPhoneReachTheUsersServiceChatAndTelephone() throws Exception {
		loginSeededUser();
		// lastConfig is static and keeps its value across tests, so it is cleared first to show
		// that this click set it.
		MCClient.lastConfig = null;
		UploadStatementActivity upload = Robolectric.buildActivity(UploadStatementActivity.class, new Intent()).setup().get();

		upload.findViewById(R.id.upload_sheet_service).performClick();
		assertEquals("mc-agent-1", MCClient.lastConfig.getAgentId());
		assertEquals("mc-group-1", MCClient.lastConfig.getGroupId());
		// The chat contact is expected in the app's local database under the agent ID; closing the
		// DBManager leaves no open database behind.
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		assertEquals("纸源客服", db.queryByService("mc-agent-1").get(0).name);
		db.closeDB();

		upload.findViewById(R.id.upload_sheet_phone).performClick();
		Intent call = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1000", call.getDataString());
	}

	@Test
	public void searchWithoutMatchSaysSoAndAnUnsentPhotoIsOnlyDroppedLocally() throws Exception {
		loginSeededUser();
		SelectEnterpriseActivity select = Robolectric.buildActivity(SelectEnterpriseActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.select_enterprise_listview);
		waitFor(() -> list.getAdapter().getCount() == 4);
		((EditText) select.findViewById(R.id.select_enterprise_search_name)).setText("没有这家");
		select.findViewById(R.id.select_enterprise_search).performClick();
		waitFor(() -> "搜索不到相关信息".equals(ShadowToast.getTextOfLatestToast()));
		// The list is emptied rather than left showing the four enterprises loaded before.
		assertEquals(0, list.getAdapter().getCount());

		// 6月 of the first seller holds a server photo; of two new local ones the first is removed without a call
		UploadStatementActivity upload = Robolectric.buildActivity(UploadStatementActivity.class, new Intent()).setup().get();
		final GridView dates = (GridView) upload.findViewById(R.id.upload_statement_date);
		final GridView sheet = (GridView) upload.findViewById(R.id.upload_statement_sheet);
		// All six month cells must be there before a tick is read or a month is picked.
		waitFor(() -> dates.getAdapter().getCount() == 6);
		assertEquals(R.drawable.icon_tick_red, tick(dates, 5));
		dates.performItemClick(null, 5, 0);
		// One server photo plus the add cell.
		assertEquals(2, sheet.getAdapter().getCount());
		File photo = File.createTempFile("sheet", ".png");
		Files.copy(new File("stubs/server/files/picture.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		takePhoto(upload, sheet, photo);
		takePhoto(upload, sheet, photo);
		// Cell 0 is the server photo, so cell 1 is the first of the two new local photos.
		sheet.getAdapter().getView(1, null, sheet).findViewById(R.id.upload_check_sheet_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> sheet.getAdapter().getCount() == 3);
		// The server's sheet still holds its one picture, so the photo that was never sent was
		// removed only on the screen.
		assertEquals(1, sheetOf("3001", "2024-06").getJSONArray("picList").length());

		// a third photo gets a file of its own, not the second's
		takePhoto(upload, sheet, photo);
		sheet.performItemClick(null, 0, 0);
		ArrayList<String> urls = shadowOf(upload).getNextStartedActivity().getStringArrayListExtra("image_urls");
		// All local photos came from one file, so distinct paths show that each copy gets a file
		// of its own.
		assertNotEquals(urls.get(1), urls.get(2));
	}

	@Test
	public void submitAfterThePageFailedToLoadIsAskedForADate() throws Exception {
		loginSeededUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.home_page_statement1).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The server is taken down before setup(), so the screen's first request is the one that
		// fails.
		server.down = true;
		UploadStatementActivity upload = Robolectric.buildActivity(UploadStatementActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// the page's call has failed
		waitOutRequests();
		// Runs the failure handling queued on the main looper before the server comes back.
		ShadowLooper.idleMainLooper();
		// The server is back up so that the submit reaches it and its refusal can show as a toast.
		server.down = false;
		// 提交 after the page failed to load: sent without a seller, the server asks for the date
		upload.findViewById(R.id.btn_submit_check_sheet).performClick();
		waitFor(() -> "请选择对账单日期".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the add cell and hands back a photo taken with the camera. */
	private static void takePhoto(UploadStatementActivity upload, final GridView sheet, File photo) throws Exception {
		// The count is taken before the tap, because the wait below expects exactly one more cell.
		final int cells = sheet.getAdapter().getCount();
		// The add cell is the last cell, so tapping it opens the picture popup.
		sheet.performItemClick(null, cells - 1, 0);
		Intent popup = shadowOf(upload).getNextStartedActivityForResult().intent;
		shadowOf(upload).receiveResult(popup, 1001, new Intent().putExtra("photoUrl", photo.getAbsolutePath()));
		waitFor(() -> sheet.getAdapter().getCount() == cells + 1);
	}

	/** Lays the list out again a pixel lower, as when the screen's layout moves it, without measuring it first. */
	private static JSONObject sheetOf(String sellerID, String date) throws Exception {
		// Searches the stored checksheets of user 10001 for this seller ID and month, so this
		// reads what the server kept and not what the screen shows.
		JSONArray sheets = server.store.where("checksheets", "userID", "10001");
		for (int i = 0; i < sheets.length(); i++) {
			JSONObject s = sheets.getJSONObject(i);
			if (s.getString("sellerEnterpriseID").equals(sellerID) && s.getString("date").equals(date)) {
				return s;
			}
		}
		// fail throws an AssertionError, so the return below is there only for the compiler.
		fail("no sheet " + sellerID + " " + date);
		return null;
	}

	/** The tick the date grid shows for that date. */
	private static int tick(GridView dates, int position) {
		// A fresh row is built with no view to reuse, so the tick follows the adapter's current
		// data even if the grid was not laid out again.
		View row = dates.getAdapter().getView(position, null, dates);
		// The drawable's shadow gives the resource ID it was created from, which the tests compare
		// with the red and grey ticks.
		return shadowOf(((ImageView) row.findViewById(R.id.item_statement_date_tick)).getDrawable()).getCreatedFromResId();
	}
}
