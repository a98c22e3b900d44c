package com.raldebex.papersource.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.raldebex.papersource.R;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.widgets.SelectPicPopupWindow;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Adds photos to an entrust screen as the user does: the grid's add cell opens SelectPicPopupWindow, whose camera
 * or gallery answer goes back to the screen.
 */
class EntrustPhotos {

	/** A small picture at this path, as a camera or the gallery would leave it. */
	static File writePhoto(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * Taps the add cell and hands the screen what SelectPicPopupWindow answers after the camera took this photo
	 * (result 1001 with "photoUrl"); the popup's own camera start can't run here, as the platform then asks the
	 * media provider to scan the file.
	 */
	static void takePhoto(Activity screen, GridView grid, File photo) throws Exception {
		Intent popup = clickAddCell(screen, grid);
		writePhoto(photo);
		shadowOf(screen).receiveResult(popup, IntentControl.INTENT_IMAGE_CAPTURE, new Intent().putExtra("photoUrl", photo.getPath()));
	}

	/** Taps the add cell and picks these files in the popup's gallery. */
	static void pickPhotos(Activity screen, GridView grid, File... files) throws Exception {
		SelectPicPopupWindow popup = openPopup(screen, grid);
		popup.findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(popup).getNextStartedActivityForResult();
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
		for (int i = 1; i < files.length; i++) {
			clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
		}
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(popup).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
		answer(screen, popup);
	}

	private static SelectPicPopupWindow openPopup(Activity screen, GridView grid) {
		return Robolectric.buildActivity(SelectPicPopupWindow.class, clickAddCell(screen, grid)).setup().get();
	}

	/** Taps the grid's last cell, the add cell, and returns the popup it starts. */
	private static Intent clickAddCell(Activity screen, GridView grid) {
		shadowOf(Looper.getMainLooper()).idle();
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(add), add, 0);
		ShadowActivity.IntentForResult popup = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), popup.intent.getComponent().getClassName());
		assertEquals(1001, popup.requestCode);
		return popup.intent;
	}

	private static void answer(Activity screen, SelectPicPopupWindow popup) {
		assertTrue(popup.isFinishing());
		shadowOf(screen).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(),
				shadowOf(popup).getResultIntent());
	}
}
