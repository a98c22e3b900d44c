/*
 * Resets a password with an SMS code, using two server calls. Tapping the code button checks the
 * phone format, disables the button, starts a one-second countdown on mHandler and posts the phone
 * number. A successful reply stores validateToken in mValidateToken. Submitting checks that the
 * fields are filled, the phone is valid and both passwords match, then posts the phone, the MD5
 * hashes of both passwords, the code and the stored token. The countdown state, the shared
 * progress dialog and mValidateToken link these steps, so the password change expects a code
 * request to have succeeded first.
 */
package com.raldebex.papersource.my;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

	private TextView mGetVerificationCodeButton;
	/**
	 * Delay in milliseconds between countdown ticks, passed to postDelayed.
	 */
	private static final int TIME = 1000;
	private static final int DEFAULT_SECONDS = 60;
	/**
	 * Seconds left on the countdown. The runnable shows it and decrements it on each tick, and
	 * restores DEFAULT_SECONDS once it reaches 0.
	 */
	private int mIndex = DEFAULT_SECONDS;
	private EditText mCellPhone;
	private EditText mPassword;
	private EditText mPasswordPre;
	private TextView mSubmit;
	private EditText mVerificationCode;
	protected Dialog progressDialogBar;
	/**
	 * Token from the last successful code request, sent back with the password change. It starts
	 * as an empty string.
	 */
	private String mValidateToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initTitle();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending posts of mRunnable stops the countdown from touching the button
		// after the activity is destroyed.
		mHandler.removeCallbacks(mRunnable);
	}

	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("修改密码");
	}

	private void initView() {
		mGetVerificationCodeButton = (TextView) findViewById(R.id.change_password_verification_code);
		mGetVerificationCodeButton.setOnClickListener(this);
		mCellPhone = (EditText) findViewById(R.id.change_password_cellphone);
		mPassword = (EditText) findViewById(R.id.change_password_password);
		mPasswordPre = (EditText) findViewById(R.id.change_password_password_pre);
		mVerificationCode = (EditText) findViewById(R.id.change_password_verification_code_tv);
		mSubmit = (TextView) findViewById(R.id.change_password_submit);
		mSubmit.setOnClickListener(this);
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			case R.id.change_password_verification_code:
				getVerification();
				break;
			case R.id.change_password_submit:
				submit();
				break;
			default:
				break;
		}
	}

	private void getVerification() {
		String mobilePhone = mCellPhone.getText().toString();

		if (!StringUtils.isMobileNO(mobilePhone)) {
			ToastUtil.show("请输入正确的手机号");
		} else {
			// The button is disabled before the request and the first tick is posted a second
			// later, which blocks repeat taps. That first tick shows 60s.
			mGetVerificationCodeButton.setEnabled(false);
			mHandler.postDelayed(mRunnable, TIME);
			getValidateCode(mobilePhone);
		}
	}

	private void submit() {
		String pwd = mPassword.getText().toString();
		String pwd_pre = mPasswordPre.getText().toString();
		String phone = mCellPhone.getText().toString();
		String v_code = mVerificationCode.getText().toString();

		// Only the password and the code are checked for emptiness. An empty confirmation is
		// caught by the equality check below instead.
		if (StringUtils.isEmpty(pwd) || StringUtils.isEmpty(v_code)) {
			ToastUtil.show("请填写完整信息");
			return;
		}

		if (!StringUtils.isMobileNO(phone)) {
			ToastUtil.show("手机格式不正确");
		} else {
			// The passwords are compared as plain text here. Each one is then hashed separately
			// and sent as newPassword and pwdRepeat.
			if (!pwd.equals(pwd_pre)) {
				ToastUtil.show("两次输入的密码不一致");
			} else {
				modifyUserPwd(phone, pwd, pwd_pre, v_code);
			}
		}
	}

	private void getValidateCode(String cellPhone) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("cellphone", cellPhone);
		requestParams.put("validateCodeType", "PASSWORD_BACK");
		LogUtil.i("http_server", "https://api.example/appinterface/common/getValidateCode : " + requestParams.toString());
		XHttpClient.post("https://api.example/appinterface/common/getValidateCode", requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				if (!progressDialogBar.isShowing()) {
					progressDialogBar.show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// The dialog is left alone once the activity is finishing, since its window may
				// already be going away.
				if (progressDialogBar.isShowing()&&!isFinishing()) {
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
						// HttpServiceUtils.deelOnSuccess decides whether the reply counts as
						// accepted, and only then is the token read. optString yields an empty
						// string when the key is missing.
						if (HttpServiceUtils.deelOnSuccess(ChangePasswordActivity.this, obj)) {
							ToastUtil.show("已发送验证码，请注意查收");
							mValidateToken = obj.optString("validateToken");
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

	private void modifyUserPwd(String phone, String pwd, String pwd_pre, String vc) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("cellphone", phone);
		// Both passwords go to the server only as hashes from StringUtils.getMD5Str.
		requestParams.put("newPassword", StringUtils.getMD5Str(pwd));
		requestParams.put("pwdRepeat", StringUtils.getMD5Str(pwd_pre));
		requestParams.put("validateCode", vc);
		// This stays at its initial value unless a code request succeeded earlier in this activity
		// instance.
		requestParams.put("validateToken", mValidateToken);
		LogUtil.i("http_server", "https://api.example/appinterface/user/modifyUserPwd");
		XHttpClient.post("https://api.example/appinterface/user/modifyUserPwd", requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				if (!progressDialogBar.isShowing()) {
					progressDialogBar.show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (progressDialogBar.isShowing()) {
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
					System.out.println("================     " + data.toString());
					try {
						JSONObject obj = new JSONObject(data);
						if (HttpServiceUtils.deelOnSuccess(ChangePasswordActivity.this, obj)) {
							ToastUtil.show("修改密码成功");
							// The activity closes only on an accepted reply. Otherwise the form
							// stays filled for another try.
							finish();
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

	/**
	 * The Handler is created with the activity on the main thread, so the runnable it posts runs
	 * there and may update the button.
	 */
	Handler mHandler = new Handler();
	// Counts the resend button down once per second, then re-enables it.
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Trace with DEFAULT_SECONDS at 60: the ticks show 60s down to 1s while mIndex
				// falls to 0. The next tick resets mIndex to 60 and re-enables the button, about
				// 61 seconds after the tap, so a later request starts a full countdown.
				if (mIndex > 0) {
					mHandler.postDelayed(this, TIME);
					mGetVerificationCodeButton.setEnabled(false);
					mGetVerificationCodeButton.setText("已发送（" + mIndex + "s）");
					mIndex--;
				} else {
					mIndex = DEFAULT_SECONDS;
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setText("获取验证码");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
