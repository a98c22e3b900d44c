/*
 * Custom view that draws a full light-grey ring and, over it, a blue arc starting at 12 o'clock
 * whose sweep is progress out of 180. setProgressNotInUiThread clamps the value, stores it in a
 * volatile field and calls postInvalidate. Any thread can therefore update it, and onDraw on the
 * UI thread reads the latest value.
 */
package com.raldebex.papersource.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音进度圈：灰色底圈上从 12 点钟顺时针画一段弧，满值 180（秒）。
 */
public class CircleProgressBar extends View {

	private static final int MAX = 180;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private volatile int mProgress;

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setStyle(Paint.Style.STROKE);
		// Stroke width is 4dp converted to pixels, e.g. 8px at density 2; onDraw uses it to keep
		// the ring inside the view.
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	/**
	 * 设置进度（0..180），可在任意线程调用。
	 */
	public void setProgressNotInUiThread(int progress) {
		// Clamps to 0..MAX: -5 becomes 0 and 200 becomes 180.
		mProgress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Half the stroke lies outside the path, so subtracting the full stroke width keeps it
		// inside. A 100x80 content area with an 8px stroke gives radius 36, centered.
		float radius = (Math.min(width, height) - mPaint.getStrokeWidth()) / 2;
		float cx = getPaddingLeft() + width / 2;
		float cy = getPaddingTop() + height / 2;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		mPaint.setColor(0xFFDDDDDD);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(0xFF3CA0E6);
		// Android angles start at 3 o'clock and run clockwise, so -90 is 12 o'clock; progress 45
		// sweeps 360*45/180 = 90 degrees, ending at 3 o'clock.
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
	}
}
