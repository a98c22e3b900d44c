/*
 * Shows a static company profile page. onCreate sets the layout, and initTitle wires the back
 * arrow to finish, sets the title text and makes the link TextView respond to taps.
 */
package com.raldebex.papersource.my;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;

public class CompanyProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_profile);
		initTitle();

	}

	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CompanyProfileActivity.this.finish();
			}
		});

		TextView tv = (TextView) findViewById(R.id.titlebar_title);
		tv.setText("公司介绍");

		TextView link= (TextView)findViewById(R.id.link_paper_source);
		// LinkMovementMethod makes the link spans in this TextView respond to taps. Without it
		// they are drawn but do nothing.
		link.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
