/*
 * Serializable value for one day of a statement, holding the supplier, the date, its display form
 * and whether that day already has an image. Being Serializable, it can travel in an Intent extra
 * or Bundle.
 */
package com.raldebex.papersource.models;

import java.io.Serializable;

/**
 * 对账单的一天：供应商企业、日期、显示的日期、当天是否已有图片。
 */
public class ChecksheetModel implements Serializable {

	/**
	 * Fixed so instances serialized with this class shape still deserialize after compatible
	 * edits.
	 */
	private static final long serialVersionUID = 1L;
	private String sellerEnterpriseName;
	private String sellerEnterpriseID;
	private String date;
	private String displayDate;
	/**
	 * Read with isHasPicFlag; the supplier name and ID have setters only in this class.
	 */
	private boolean hasPicFlag;

	public void setSellerEnterpriseName(String sellerEnterpriseName) {
		this.sellerEnterpriseName = sellerEnterpriseName;
	}

	public void setSellerEnterpriseID(String sellerEnterpriseID) {
		this.sellerEnterpriseID = sellerEnterpriseID;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public boolean isHasPicFlag() {
		return hasPicFlag;
	}

	public void setHasPicFlag(boolean hasPicFlag) {
		this.hasPicFlag = hasPicFlag;
	}
}
