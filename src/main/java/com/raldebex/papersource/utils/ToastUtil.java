/*
 * Shows a short toast using the global application context; when that context is null the message
 * is silently dropped.
 */
package com.raldebex.papersource.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时 Toast 提示，使用全局的 Application Context，只在主线程调用。
 */
public class ToastUtil {

	public static void show(String msg) {
		Context context = Global.getApplicationContext();
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
