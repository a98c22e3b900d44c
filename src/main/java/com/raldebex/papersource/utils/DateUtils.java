/*
 * Formatting helper that gives today's date as a zero-padded year-month-day string.
 */
package com.raldebex.papersource.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具。
 */
public class DateUtils {

	/**
	 * 今天的日期，格式 yyyy-MM-dd。
	 */
	public static String getStringDateShort() {
		// Locale.US keeps ASCII digits on any device locale; the time zone is the device default.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return formatter.format(new Date());
	}
}
