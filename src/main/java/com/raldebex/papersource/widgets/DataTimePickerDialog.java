/*
 * DialogFragment wrapping a DatePickerDialog. It opens on the date already in the target TextView,
 * or today, and onDateSet writes the picked day back as yyyy-MM-dd. An optional deadline kept in
 * the fragment arguments caps the picker and also clamps the chosen date. The target view is held
 * directly, and its id is stored in the arguments so onCreateDialog can find it again in the
 * activity after the fragment is recreated with the empty constructor.
 */
package com.raldebex.papersource.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期选择对话框（付款日期）：选中的日期以 yyyy-MM-dd 写进目标 TextView，
 * 不能晚于最后付款日 payDeadline（yyyy-MM-dd，为空则不限）。
 * DataTimePickerDialog2、DataTimePickerDialog3 是它的不设上限的版本。
 */
public class DataTimePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String KEY_TARGET_ID = "targetId";
	private static final String KEY_MAX_DATE = "maxDate";

	private View mTarget;

	/** 系统重建对话框时使用。 */
	public DataTimePickerDialog() {
	}

	public DataTimePickerDialog(View target, String payDeadline) {
		mTarget = target;
		Bundle args = new Bundle();
		// The id is what survives recreation; the View reference itself is lost.
		args.putInt(KEY_TARGET_ID, target == null ? View.NO_ID : target.getId());
		args.putString(KEY_MAX_DATE, payDeadline);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (mTarget == null && args != null) {
			// 重建后找回 Activity 里的目标控件（对话框里的控件找不到就不写）
			mTarget = getActivity().findViewById(args.getInt(KEY_TARGET_ID, View.NO_ID));
		}

		Calendar calendar = Calendar.getInstance();
		// Only a TextView target holding a parsable date changes the start date; any other text
		// leaves the calendar at now.
		Date current = mTarget instanceof TextView ? parse(((TextView) mTarget).getText().toString()) : null;
		if (current != null) {
			calendar.setTime(current);
		}
		// Calendar.MONTH is 0-based, which is what DatePickerDialog expects.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		Date max = maxDate();
		if (max != null) {
			// 最后付款日当天的最后一刻，当天仍可选
			Calendar end = Calendar.getInstance();
			end.setTime(max);
			end.add(Calendar.DAY_OF_MONTH, 1);
			dialog.getDatePicker().setMaxDate(end.getTimeInMillis() - 1);
		}
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Without a TextView target, e.g. when the view was not found after recreation, the choice
		// is dropped.
		if (!(mTarget instanceof TextView)) {
			return;
		}
		Calendar chosen = Calendar.getInstance();
		// clear() zeroes the time fields, so chosen is midnight, the same as the parsed deadline.
		chosen.clear();
		chosen.set(year, month, dayOfMonth);
		Date max = maxDate();
		// Moved to the deadline only when it falls on a later day; a date equal to the deadline is
		// not after it and is kept.
		if (max != null && chosen.getTime().after(max)) {
			chosen.setTime(max);
		}
		((TextView) mTarget).setText(String.format(Locale.US, "%04d-%02d-%02d", chosen.get(Calendar.YEAR),
				chosen.get(Calendar.MONTH) + 1, chosen.get(Calendar.DAY_OF_MONTH)));
	}

	private Date maxDate() {
		Bundle args = getArguments();
		// Re-read from the arguments on each call, so it survives recreation; a null or unparsable
		// deadline means no cap.
		return args == null ? null : parse(args.getString(KEY_MAX_DATE));
	}

	/** 解析 yyyy-MM-dd（后面带时间也可），解析不了返回 null。 */
	private static Date parse(String text) {
		// Fewer than 10 chars after trim cannot hold yyyy-MM-dd, so it returns null before
		// substring could throw.
		if (text == null || text.trim().length() < 10) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Strict parsing rejects values such as month 13 or day 32 instead of rolling them into
		// the next month or year.
		format.setLenient(false);
		try {
			// Only the first 10 chars are parsed, so a trailing time such as " 10:30" is ignored.
			return format.parse(text.trim().substring(0, 10));
		} catch (ParseException e) {
			return null;
		}
	}
}
