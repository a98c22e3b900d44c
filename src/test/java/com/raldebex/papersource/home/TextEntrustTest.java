/*
 * Robolectric tests of the text entrust screen. It prefills name and phone for a logged-in user,
 * adds photos from the camera or the gallery through EntrustPhotos, and checks its fields before
 * submitting. open() builds the screen and waits until the service phone view has a click
 * listener, which these tests treat as the sign the screen is ready. A successful submit is
 * checked on the stub server: the new last entry in its "entrusts" list, and the uploaded photo in
 * server.store.files.
 */
package com.raldebex.papersource.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loveplusplus.demo.image.ImagePagerActivity;
import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The text entrust: write a request, add photos, submit.
 */
public class TextEntrustTest extends AppTestBase {

	private TextEntrustActivity open(Intent intent) throws Exception {
		final TextEntrustActivity screen = Robolectric.buildActivity(TextEntrustActivity.class, intent).setup().get();
		waitFor(() -> screen.findViewById(R.id.text_entrust_service_phone).hasOnClickListeners());
		return screen;
	}

	private static String text(TextEntrustActivity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedInUserSubmitsTextEntrustWithCameraPhoto() throws Exception {
		loginSeededUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// the home tab: 委托 swaps to the top and opens its panel, whose first entry is 文字委托
		main.findViewById(R.id.home_page_entrust1).performClick();
		// Running the main looper for one second lets the home tab finish swapping the entrust
		// icon to the top before its panel text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("文字委托", ((TextView) main.findViewById(R.id.home_page_content1_content1_text)).getText().toString());
		main.findViewById(R.id.home_page_content1_content1).performClick();
		final TextEntrustActivity screen = open(shadowOf(main).getNextStartedActivity());
		// Name and phone come prefilled from the logged-in seeded user.
		assertEquals("张三", text(screen, R.id.text_entrust_name));
		assertEquals("13800138000", text(screen, R.id.text_entrust_phone));

		((EditText) screen.findViewById(R.id.text_entrust_content)).setText("求购157g铜版纸10吨");
		GridView grid = (GridView) screen.findViewById(R.id.text_entrust_img_gridview);
		EntrustPhotos.takePhoto(screen, grid, new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg"));
		// The grid counts its photo tiles plus one add tile, so 2 means one photo has been added.
		waitFor(() -> grid.getAdapter().getCount() == 2);

		screen.findViewById(R.id.text_entrust_submit).performClick();
		// The screen finishes only after the server accepts the entrust, so waiting for
		// isFinishing waits for the reply.
		waitFor(screen::isFinishing);
		assertEquals("提交文字委托成功", ShadowToast.getTextOfLatestToast());

		JSONArray entrusts = server.store.list("entrusts");
		JSONObject entrust = entrusts.getJSONObject(entrusts.length() - 1);
		assertEquals("TEXT_ENTRUST", entrust.getString("entrustType"));
		assertEquals("0", entrust.getString("status"));
		assertEquals("10001", entrust.getString("userID"));
		assertEquals("求购157g铜版纸10吨", entrust.getString("textEntrustContent"));
		assertEquals("张三", entrust.getString("linkman"));
		assertEquals("13800138000", entrust.getString("telephone"));
		assertEquals(1, entrust.getJSONArray("picList").length());
		String url = entrust.getJSONArray("picList").getString(0);
		// The stored file is keyed by the URL's last path segment, so "…/a.jpg" gives the key
		// "a.jpg". A non-empty byte array shows the photo itself was uploaded.
		assertTrue(server.store.files.get(url.substring(url.lastIndexOf('/') + 1)).bytes.length > 0);
	}

	@Test
	public void galleryAddsAtMostFivePhotosThatOpenAndDelete() throws Exception {
		final TextEntrustActivity screen = open(new Intent());
		final GridView grid = (GridView) screen.findViewById(R.id.text_entrust_img_gridview);
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File[] picked = new File[6];
		for (int i = 0; i < picked.length; i++) {
			// Six photos are offered when only five can be added.
			picked[i] = EntrustPhotos.writePhoto(new File(dir, "gallery" + i + ".jpg"));
		}
		byte[] original = Files.readAllBytes(picked[1].toPath());
		EntrustPhotos.pickPhotos(screen, grid, picked);
		// Five photos plus the add tile give 6 entries; the sixth picked photo is not added.
		waitFor(() -> grid.getAdapter().getCount() == 6);
		// The screen works on its own copy, so the picked file keeps its original bytes.
		assertArrayEquals("the user's photo stays as it was", original, Files.readAllBytes(picked[1].toPath()));
		shadowOf(Looper.getMainLooper()).idle();
		// With five photos the grid is full, so the add tile at position 5 hides its layout.
		assertEquals(View.GONE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.upload_check_sheet_layout).getVisibility());

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent pager = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		ArrayList<String> urls = pager.getStringArrayListExtra("image_urls");
		assertEquals(5, urls.size());
		// The pager receives all five photo paths and the tapped position, 1.
		assertEquals(1, pager.getIntExtra("image_index", -1));
		// the screen lists its own copy of the photo, in its image folder
		String copy = urls.get(1);
		assertEquals("image_chche", new File(copy).getParentFile().getName());
		// the pager opens on the tapped photo and shows it
		ViewPager pages = (ViewPager) Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get()
				.findViewById(android.R.id.content).findViewWithTag(copy).getParent();
		assertEquals(1, pages.getCurrentItem());
		Bitmap shown = ((BitmapDrawable) ((ImageView) pages.findViewWithTag(copy)).getDrawable()).getBitmap();
		// The pager shows a decoded bitmap of the copy, 40 pixels wide.
		assertEquals(40, shown.getWidth());

		// Deleting a tile asks for confirmation first, and only the positive button removes the
		// photo.
		grid.getChildAt(0).findViewById(R.id.upload_check_sheet_delete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("确定删除图片？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the grid refresh after the removal.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, grid.getAdapter().getCount());
		// Four photos remain plus the add tile, which shows its default image again at position 4.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.upload_check_sheet_default).getVisibility());
	}

	@Test
	public void emptyContentNameOrPhoneIsNotSent() throws Exception {
		TextEntrustActivity screen = open(new Intent());
		View submit = screen.findViewById(R.id.text_entrust_submit);
		// The checks run in a fixed order (content, then name, then phone), and each click toasts
		// only the first empty field. Without a login, name and phone start empty.
		submit.performClick();
		assertEquals("委托内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.text_entrust_content)).setText("求购白卡纸");
		submit.performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.text_entrust_name)).setText("李四");
		submit.performClick();
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
	}
}
