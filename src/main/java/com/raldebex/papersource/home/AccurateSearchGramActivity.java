package com.raldebex.papersource.home;

import android.os.Bundle;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;

/**
 * 品种克重
 */
public class AccurateSearchGramActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accurate_search_gram);
	}
}
