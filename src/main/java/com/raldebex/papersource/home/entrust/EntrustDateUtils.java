/*
 * Two mutable static strings, both starting empty, for an entrust start and end date.
 */
package com.raldebex.papersource.home.entrust;

public class EntrustDateUtils {

	public static String entrustStartDate = "";
	public static String entrustEndDate = "";
}
