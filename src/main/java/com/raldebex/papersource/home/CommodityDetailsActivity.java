package com.raldebex.papersource.home;

import android.os.Bundle;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;

/**
 * 商品详情
 */
public class CommodityDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_details);
	}
}
