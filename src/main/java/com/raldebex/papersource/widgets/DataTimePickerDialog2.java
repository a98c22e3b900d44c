/*
 * DataTimePickerDialog with a null deadline, so any date can be chosen; the empty constructor is
 * used for recreation.
 */
package com.raldebex.papersource.widgets;

import android.view.View;

/**
 * 日期选择对话框（发货日期）：选中的日期以 yyyy-MM-dd 写进目标 TextView，不设上限。
 */
public class DataTimePickerDialog2 extends DataTimePickerDialog {

	public DataTimePickerDialog2() {
	}

	public DataTimePickerDialog2(View target) {
		super(target, null);
	}
}
