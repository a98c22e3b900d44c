/*
 * Builds a loading dialog in code: a rounded, translucent dark box holding a spinning ProgressBar
 * above white text. The box sits inside a titleless dialog whose own window background is made
 * transparent, so only the box shows. Touches outside do not dismiss it, and each call returns a
 * new Dialog that the caller must show and dismiss.
 */
package com.raldebex.papersource.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：一个转圈的 ProgressBar 加 "加载中..."，点外面不会关闭。
 */
public class ProgressDialogBar {

	public static Dialog createDialog(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// 20dp in pixels, e.g. 40 at density 2; half of it separates the text from the spinner.
		int padding = (int) (20 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		// ARGB with alpha 0xCC (204 of 255), about 80% opaque black.
		background.setColor(0xCC000000);
		background.setCornerRadius(8 * density);
		layout.setBackground(background);

		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("加载中...");
		text.setTextColor(Color.WHITE);
		text.setPadding(0, padding / 2, 0, 0);
		layout.addView(text);

		Dialog dialog = new Dialog(context);
		// Must come before setContentView, because requesting a window feature after content is
		// added throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Only outside touches are blocked; the Dialog stays cancelable, so the back key still
		// dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
