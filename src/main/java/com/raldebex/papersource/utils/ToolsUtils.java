/*
 * Two helpers. openBrowser fires an ACTION_VIEW intent for a URL and logs instead of throwing when
 * no app can handle it. writeFile overwrites a file with bytes, creates missing parent folders and
 * logs any IOException.
 */
package com.raldebex.papersource.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 杂项工具：打开浏览器、写文件。
 */
public class ToolsUtils {

	/**
	 * 用系统浏览器打开网址；没有能打开的应用时只记日志。
	 */
	public static void openBrowser(Context context, String url) {
		if (context == null || url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Required when context is not an Activity, such as an application context; without it
		// startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogUtil.i("ToolsUtils", "no activity to open " + url);
		}
	}

	/**
	 * 把数据写到文件（覆盖），需要时创建上级目录。数据为 null 或空时不写，以免清空原有文件；
	 * 写失败只记日志。
	 */
	public static void writeFile(String path, byte[] data) {
		if (path == null || data == null || data.length == 0) {
			return;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		// The mkdirs result is ignored; if it fails, the FileOutputStream below throws
		// FileNotFoundException, which is logged.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} catch (IOException e) {
			LogUtil.i("ToolsUtils", "write " + path + " failed: " + e);
		} finally {
			// Closing in finally releases the descriptor even when the write fails; a close error
			// is ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
