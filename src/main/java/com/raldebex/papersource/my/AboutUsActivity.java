/*
 * Shows the about-us screen. onCreate sets the layout, then gives this activity as the click
 * listener to the title bar's back arrow and to one button. onClick finishes the activity on back
 * and opens CompanyProfileActivity on the button.
 */
package com.raldebex.papersource.my;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.widgets.ProgressDialogBar;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{


	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initTitle();
		initView();
	}

	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("关于我们");
	}

	private void initView() {
		TextView aboutAs = (TextView) findViewById(R.id.bt_about_us);
		aboutAs.setOnClickListener(this);
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	@Override
	public void onClick(View v) {
		// Both views share this one listener, so the switch on the view id picks the action. Any
		// other id reaches default and does nothing.
		switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			case R.id.bt_about_us:
				startActivity(new Intent(AboutUsActivity.this,CompanyProfileActivity.class));
				break;
			default:
				break;
		}
	}

}
