/*
 * Activity shown as a bottom sheet that lets the user take a photo or pick images, then returns
 * file paths to its caller. Taking a photo first reserves a file path in the image folder and
 * hands its Uri to the camera app. The path is kept in mPhotoPath and in the saved state, so it
 * survives this activity being recreated while the camera runs. Picking asks a content chooser for
 * one or more images and, on return, turns each result Uri into a file path, copying content Uris
 * into the same folder.
 */
package com.raldebex.papersource.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.raldebex.papersource.BaseApplication;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.IntentControl;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 选择图片的底部弹窗（Activity）：拍照回传结果码 1001 和 "photoUrl"（照片文件路径），
 * 从相册选择回传结果码 1002 和 "imageList"（图片文件路径列表），取消回传 RESULT_CANCELED。
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PICK = 2;
	private static final String KEY_PHOTO_PATH = "photoPath";

	/**
	 * Set when the camera starts and read back when it returns; null means no capture is pending.
	 */
	private String mPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popupwindow_select_pic);
		// Full width, content height, pinned to the bottom.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		// Tapping outside finishes without setting a result here, so the caller gets the default
		// RESULT_CANCELED.
		setFinishOnTouchOutside(true);
		if (savedInstanceState != null) {
			// Restores the reserved photo path when the activity was rebuilt during capture.
			mPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
		}
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PHOTO_PATH, mPhotoPath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// Timestamped name, so each capture gets a new file in the image folder.
			File photo = new File(imageDir(), "capture_" + System.currentTimeMillis() + ".jpg");
			mPhotoPath = photo.getAbsolutePath();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			start(camera, REQUEST_CAMERA);
			break;
		case R.id.btn_pick_photo:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			// Allows several images; whether more than one comes back depends on the chosen app.
			pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			start(pick, REQUEST_PICK);
			break;
		// Handles dialog_cancel and any other clicked view.
		default:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void start(Intent intent, int requestCode) {
		// If no app handles the intent, a toast is shown and the popup stays open so another
		// option can be chosen.
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, including the user backing out of the camera or gallery, cancels.
		if (resultCode != RESULT_OK) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Without a reserved path there is nothing to return, so it falls through to the cancel
		// branch.
		if (requestCode == REQUEST_CAMERA && mPhotoPath != null) {
			Intent result = new Intent();
			result.putExtra("photoUrl", mPhotoPath);
			setResult(IntentControl.INTENT_IMAGE_CAPTURE, result);
		} else if (requestCode == REQUEST_PICK && data != null) {
			ArrayList<String> imageList = pickedPaths(data);
			// An empty list, for example when every copy failed, is reported as a cancel rather
			// than as an empty success.
			if (imageList.isEmpty()) {
				setResult(RESULT_CANCELED);
			} else {
				Intent result = new Intent();
				result.putStringArrayListExtra("imageList", imageList);
				setResult(IntentControl.INTENT_ACTION_PICK, result);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		// Reached on every path, so the popup always closes once a launched app returns.
		finish();
	}

	/**
	 * 相册返回的图片（单选在 getData，多选在 ClipData）转成文件路径：
	 * file:// 直接取路径，其他（content://）复制到图片缓存目录，因为调用方用 Uri.fromFile 读取。
	 */
	private ArrayList<String> pickedPaths(Intent data) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// ClipData carries a multi-selection. contains() skips repeats, and getData is added last
		// only if it is not already listed, so a Uri given in both places is copied once.
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null && !uris.contains(uri)) {
					uris.add(uri);
				}
			}
		}
		if (data.getData() != null && !uris.contains(data.getData())) {
			uris.add(data.getData());
		}

		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < uris.size(); i++) {
			Uri uri = uris.get(i);
			if ("file".equals(uri.getScheme())) {
				paths.add(uri.getPath());
			} else {
				// Timestamp plus index keeps names distinct when several copies are made within
				// one millisecond.
				File copy = new File(imageDir(), "pick_" + System.currentTimeMillis() + "_" + i + ".jpg");
				if (copyTo(uri, copy)) {
					paths.add(copy.getAbsolutePath());
				} else {
					// Removes any partial file left by a failed copy.
					copy.delete();
				}
			}
		}
		return paths;
	}

	private boolean copyTo(Uri uri, File file) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// The resolver can return null; this is treated as a failed copy.
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (SecurityException e) {
			// SecurityException covers a Uri this activity has no permission to read.
			e.printStackTrace();
			return false;
		} finally {
			// Both streams are closed here whether the copy succeeded, failed or returned early;
			// close tolerates null.
			close(in);
			close(out);
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static File imageDir() {
		File dir = new File(BaseApplication.APP_PATH + "image_chche/");
		// Called on every use so the folder exists before a file is written; the mkdirs result is
		// ignored.
		dir.mkdirs();
		return dir;
	}
}
