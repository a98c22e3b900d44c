package com.raldebex.papersource.my;

import android.os.Bundle;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;

/**
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
	}
}
