/*
 * Loads images from a Uri at reduced size and encodes images as JPEG bytes. Loading reads the file
 * twice: once for its size only, then again with a power-of-two sample size chosen from that size.
 * Any failure along the way gives null or an empty array instead of throwing.
 */
package com.raldebex.papersource.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具：按比例缩小读取图片、压缩为 JPEG 字节。
 */
public class ImageFactory {

	/** 读取后图片长边的上限（像素） */
	private static final int MAX_SIDE = 1024;
	/** JPEG 压缩质量 */
	private static final int JPEG_QUALITY = 80;

	/**
	 * 从 content:// 或 file:// 的 Uri 读取缩小后的图片（长边不超过 1024 像素左右），失败返回 null。
	 *
	 * @param ignored 调用方都传 false，目前不起作用
	 */
	public static Bitmap getBitmapFormUri(Context context, Uri uri, boolean ignored) {
		if (context == null || uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = openInputStream(context, uri);
			try {
				// With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
				// returns no pixels; the stream is then used up, so a fresh one is opened for the
				// real decode.
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			// A size of zero or less means the data could not be read as an image.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			int sampleSize = 1;
			// Doubles until both sides fit: a 4000x3000 image goes 1 to 2 (2000 is still over
			// 1024) to 4, giving about 1000x750.
			while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE) {
				sampleSize *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = openInputStream(context, uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 把图片压缩为 JPEG 字节；null（或已回收的图片）返回空数组。
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		// Callers get an empty array, never null, so they can check length instead.
		if (bitmap == null || bitmap.isRecycled()) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (RuntimeException e) {
			return new byte[0];
		}
		return out.toByteArray();
	}

	/** 经 ContentResolver 打开；file:// 打不开时再直接读文件 */
	private static InputStream openInputStream(Context context, Uri uri) throws IOException {
		// ContentResolver.openInputStream can throw or return null; both cases end up at the
		// fallback below.
		ContentResolver resolver = context.getContentResolver();
		InputStream in = null;
		IOException error = null;
		try {
			in = resolver.openInputStream(uri);
		} catch (IOException e) {
			error = e;
		}
		if (in == null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
			return new FileInputStream(uri.getPath());
		}
		if (in == null) {
			// Rethrows the resolver's own error when there was one, so the cause is not lost.
			throw error != null ? error : new IOException("cannot open " + uri);
		}
		return in;
	}
}
