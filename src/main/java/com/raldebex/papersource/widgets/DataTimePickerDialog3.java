/*
 * DataTimePickerDialog for an EditText target with no deadline, so any date can be chosen; the
 * empty constructor is used for recreation.
 */
package com.raldebex.papersource.widgets;

import android.widget.EditText;

/**
 * 日期选择对话框（筛选的开始/结束日期）：选中的日期以 yyyy-MM-dd 写进目标输入框，不设上限。
 */
public class DataTimePickerDialog3 extends DataTimePickerDialog {

	public DataTimePickerDialog3() {
	}

	public DataTimePickerDialog3(EditText target) {
		super(target, null);
	}
}
