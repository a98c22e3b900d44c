/*
 * Draws a rounded track with a round knob. Each click flips the on state, redraws, and reports the
 * new state to the listener before the normal click handling.
 */
package com.raldebex.papersource.widgets.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关控件：圆角底条加一个圆点，点一下在开/关之间切换并通知 OnToggleChanged。
 */
public class ToggleButton extends View {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private static final int ON_COLOR = 0xFF4EBB7F;
	private static final int OFF_COLOR = 0xFFFFFFFF;
	private static final int OFF_BORDER_COLOR = 0xFFDADBDA;
	private static final int SPOT_COLOR = 0xFFFFFFFF;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mToggleOn;
	private OnToggleChanged mListener;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Clickable so that taps reach performClick, which does the toggling.
		setClickable(true);
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		mListener = listener;
	}

	public boolean isToggleOn() {
		return mToggleOn;
	}

	@Override
	public boolean performClick() {
		// The state flips before the listener runs, so onToggle receives the new value and
		// isToggleOn returns it.
		mToggleOn = !mToggleOn;
		invalidate();
		if (mListener != null) {
			mListener.onToggle(mToggleOn);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 50 by 30 dp, for example 100 by 60 px at density 2, but resolveSize lets an
		// exact or smaller parent limit win.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float border = 2 * getResources().getDisplayMetrics().density;
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// Using half the full height as the radius makes both ends of the track semicircles.
		float radius = mRect.height() / 2;

		// 底条：开为绿色，关为带灰边的白色
		mPaint.setColor(mToggleOn ? ON_COLOR : OFF_BORDER_COLOR);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		if (!mToggleOn) {
			mPaint.setColor(OFF_COLOR);
			// When off, a white track inset by the border is painted over the grey one, leaving a
			// grey rim. The inset is undone afterwards so the knob uses the full rect.
			mRect.inset(border, border);
			canvas.drawRoundRect(mRect, radius - border, radius - border, mPaint);
			mRect.inset(-border, -border);
		}

		// 圆点：开在右，关在左
		float spotRadius = radius - border;
		// The knob's centre sits one track radius in from the chosen end, so the knob lines up
		// with that semicircular end.
		float cx = mToggleOn ? mRect.right - radius : mRect.left + radius;
		mPaint.setColor(mToggleOn ? SPOT_COLOR : OFF_BORDER_COLOR);
		canvas.drawCircle(cx, mRect.centerY(), spotRadius, mPaint);
		if (!mToggleOn) {
			mPaint.setColor(SPOT_COLOR);
			// When off, the knob is a white disc inside a grey ring half a border wide.
			canvas.drawCircle(cx, mRect.centerY(), spotRadius - border / 2, mPaint);
		}
	}
}
