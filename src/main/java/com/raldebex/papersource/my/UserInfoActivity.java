/*
 * Shows the logged-in user's name, company and phone from stored preferences, and lets the user
 * change the name and the phone. A name edit opens a dialog, posts the new name, and on success
 * writes it to preferences and to the screen. A phone edit starts a separate activity, and a 1034
 * result reloads the phone from preferences. The company is shown but cannot be changed here.
 */
package com.raldebex.papersource.my;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.HttpUrls;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView mName;
	private TextView mCompany;
	private TextView mCellphone;
	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		initTitle();
		initView();
	}

	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("个人信息");
	}

	private void initView() {
		mName = (TextView) findViewById(R.id.user_info_name_tv);
		mCompany = (TextView) findViewById(R.id.user_info_company_tv);
		mCellphone = (TextView) findViewById(R.id.user_info_cellphone_tv);
		findViewById(R.id.user_info_name).setOnClickListener(this);
		findViewById(R.id.user_info_cellphone).setOnClickListener(this);

		// All three values come from the local store, not the server, so they are only as current
		// as the last save.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		mName.setText(info.getUser_realname());
		mCompany.setText(info.getUser_company_name());
		mCellphone.setText(info.getUser_cellphone());
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.user_info_name:
			showModifyDialog();
			break;
		case R.id.user_info_cellphone:
			// onActivityResult checks only the result code, not this request code.
			startActivityForResult(new Intent(this, ModifyCellphoneOldActivity.class), 1001);
			break;
		default:
			break;
		}
	}

	private void showModifyDialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_myinfo_modify, null);
		// show() comes before setContentView on the window because AlertDialog installs its own
		// layout when first shown, which would replace content set earlier.
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.getWindow().setContentView(layout);
		// 让对话框里的输入框能弹出软键盘
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		TextView title = (TextView) layout.findViewById(R.id.dialog_myinfo_title);
		title.setText("修改姓名");
		final EditText content = (EditText) layout.findViewById(R.id.dialog_myinfo_content);
		// Starts from the name currently on screen, which can be null if none was stored.
		content.setText(mName.getText());

		TextView cancel = (TextView) layout.findViewById(R.id.dialog_myinfo_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView submit = (TextView) layout.findViewById(R.id.dialog_myinfo_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = content.getText().toString();
				// An empty name leaves the dialog open with a toast, and no request is sent.
				if (StringUtils.isEmpty(name)) {
					ToastUtil.show("姓名不能为空");
				} else {
					modifyRealName(name, dialog);
				}
			}
		});
	}

	/**
	 * Unlike the other requests in these screens, this one is sent without checking the login
	 * flag. The dialog is passed in so it closes only after the server accepts the change.
	 */
	private void modifyRealName(final String name, final Dialog dialog) {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		RequestParams requestParams = new RequestParams();
		requestParams.put("userID", info.getUser_fid());
		requestParams.put("loginToken", info.getUser_token());
		requestParams.put("realName", name);
		LogUtil.i("http_server", HttpUrls.MODIFY_REAL_NAME);
		XHttpClient.post(HttpUrls.MODIFY_REAL_NAME, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// No isFinishing check here, unlike onFinish below.
				if (!progressDialogBar.isShowing()) {
					progressDialogBar.show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show("连接出错");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String data = new String(responseBody);
					LogUtil.i("http_server", data.toString());
					try {
						JSONObject obj = new JSONObject(data);
						if (HttpServiceUtils.deelOnSuccess(UserInfoActivity.this, obj)) {
							ToastUtil.show("修改姓名成功");
							// Re-reads the stored user and changes only the real name, so every
							// other saved field is written back as it is.
							UserInfo user_info = PreferencesUtils.getUserInfo(UserInfoActivity.this);
							user_info.setUser_realname(name);
							PreferencesUtils.saveUserInfo(UserInfoActivity.this, user_info);
							mName.setText(name);
							// On any failure path the dialog stays open so the user can retry.
							dialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					ToastUtil.show("数据出错");
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the phone is refreshed, and it is read from preferences, so the phone screen must
		// have saved the new number before returning 1034.
		if (resultCode == 1034) {
			mCellphone.setText(PreferencesUtils.getUserInfo(this).getUser_cellphone());
		}
	}
}
