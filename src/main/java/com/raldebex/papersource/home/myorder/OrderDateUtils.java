/*
 * Static order filters shared process-wide; the list fragment reads and resets them.
 */
package com.raldebex.papersource.home.myorder;

public class OrderDateUtils {

	public static String orderStartDate = "";
	public static String orderEndDate = "";
	public static String orderCode = "";
}
