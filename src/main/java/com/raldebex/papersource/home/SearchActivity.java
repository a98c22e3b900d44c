/*
 * Reads a search text and, for a logged-in user, opens AccurateSearchFindActivity in search mode
 * with that text. When that screen returns INTENT_SEARCH_FINISH, this activity passes the same
 * result to its caller and closes.
 */
package com.raldebex.papersource.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.papersource.BaseFragmentActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;

/**
 * 普通搜索
 * 
 * @ClassName: SearchActivity
 * 
 */
public class SearchActivity extends BaseFragmentActivity implements View.OnClickListener{
	private EditText mEdittext;
	private TextView mSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initTitle();
		initView();
	}

	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("搜索");
	}

	private void initView() {
		mEdittext = (EditText) findViewById(R.id.search_edittext);
		mSearch = (TextView) findViewById(R.id.search_submit);
		mSearch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		// Empty input only shows a toast; a logged-out user is sent to login without searching,
		// and must tap search again afterwards.
		case R.id.search_submit:
			String content = mEdittext.getText().toString();
			if (StringUtils.isEmpty(content)) {
				ToastUtil.show("请输入要搜索的内容");
				return;
			}
			UserInfo info = PreferencesUtils.getUserInfo(SearchActivity.this);
			if (!info.isIs_login()) {
				startActivity(new Intent(SearchActivity.this, LoginActivity.class));
				return;
			}
			// 显示产品列表
			Intent intent = new Intent(SearchActivity.this, AccurateSearchFindActivity.class);
			intent.putExtra("isSearch", true);
			intent.putExtra("search", content);
			// The request code is not checked in onActivityResult; the result code alone decides
			// what happens.
			startActivityForResult(intent, 1001);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == IntentControl.INTENT_SEARCH_FINISH) {
			// Passing the same result upward lets the caller close too, so the finish chains back
			// through the screens.
			setResult(IntentControl.INTENT_SEARCH_FINISH);
			finish();
		}
	}
}
