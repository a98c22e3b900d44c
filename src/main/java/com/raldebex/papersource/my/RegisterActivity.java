/*
 * Registration screen: it checks the typed fields, asks the server for an SMS verification code,
 * and then posts the registration form. A click on the code button starts two things at once: a
 * countdown on the shared Handler that relabels and locks the button each second, and a code
 * request whose reply stores a token in mValidateToken. submit() sends that token along with the
 * form, so the code request must succeed before a registration can carry a token. Both requests
 * share one progress dialog, shown in onStart and dismissed in onFinish.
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private static final int DEFAULT_SECONDS = 60;
	/**
	 * Seconds left in the resend countdown. The Runnable changes it and sets it back to
	 * DEFAULT_SECONDS when it reaches zero.
	 */
	private int mIndex = DEFAULT_SECONDS;
	private static final int TIME = 1000;
	private TextView mGetVerificationCodeButton;
	private EditText mCellPhone;
	private EditText mPassword;
	private EditText mPasswordPre;
	private EditText mVerificationCode;
	private EditText mCompanyName;
	private EditText mRealName;
	/**
	 * Set only by a successful code request, and sent unchanged with registration as
	 * validateToken.
	 */
	private String mValidateToken = "";
	private TextView mRegister;
	protected Dialog progressDialogBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initTitle();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending countdown tick so the Runnable does not touch this Activity's views
		// after it is destroyed.
		mHandler.removeCallbacks(mRunnable);
	}

	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("注册");
	}

	private void initView() {
		mGetVerificationCodeButton = (TextView) findViewById(R.id.register_verification_code);
		mGetVerificationCodeButton.setOnClickListener(this);
		mCellPhone = (EditText) findViewById(R.id.register_mobile_phone);
		mPassword = (EditText) findViewById(R.id.register_user_info_password);
		mPasswordPre = (EditText) findViewById(R.id.register_user_info_password_pre);
		mVerificationCode = (EditText) findViewById(R.id.register_user_info_verification_code);
		mCompanyName = (EditText) findViewById(R.id.register_company_name);
		mRealName = (EditText) findViewById(R.id.register_real_name);
		mRegister = (TextView) findViewById(R.id.register);
		mRegister.setOnClickListener(this);
		
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.register_verification_code:
			getVerification();
			break;
		case R.id.register:
			submit();
			break;
		default:
			;
		}
	}

	private void getVerification() {
		String mobilePhone = mCellPhone.getText().toString();
		if (!StringUtils.isMobileNO(mobilePhone)) {
			ToastUtil.show("请输入正确的手机号");
		} else {
			// The button is disabled right away because the first tick runs only TIME (1000 ms)
			// later. The tick then keeps it disabled until the countdown ends.
			mGetVerificationCodeButton.setEnabled(false);
			mHandler.postDelayed(mRunnable, TIME);
			getValidateCode(mobilePhone);
		}
	}
	

	private void submit() {
		String pwd = mPassword.getText().toString();
		String pwd_pre = mPasswordPre.getText().toString();
		String phone = mCellPhone.getText().toString();
		String v_code  = mVerificationCode.getText().toString();
		String company_name = mCompanyName.getText().toString();
		String real_name = mRealName.getText().toString();
		
		
		// pwd_pre is not checked for emptiness here. The equality check below still rejects an
		// empty repeat, because pwd is known to be non-empty at that point.
		if(StringUtils.isEmpty(company_name)
				|| StringUtils.isEmpty(real_name)
				|| StringUtils.isEmpty(pwd)
				|| StringUtils.isEmpty(v_code)) {
			ToastUtil.show("请填写完整信息");
			return;
		}
		
		// Checks run in a fixed order (complete fields, then phone format, then matching
		// passwords), and only the first failure is shown.
		if(!StringUtils.isMobileNO(phone)) {
			ToastUtil.show("手机格式不正确");
		} else if(!pwd.equals(pwd_pre)) {
			ToastUtil.show("两次输入的密码不一致");
		} else {
			regisiter(phone, pwd, pwd_pre, company_name, real_name, v_code);
		}
	}

	Handler mHandler = new Handler();
	// 倒计时实现
	Runnable mRunnable = new Runnable() {
		public void run() {
			try {
				// Trace: the first tick shows 60 and leaves 59, and the tick at 1 shows 1 and
				// leaves 0. The next tick posts nothing and re-enables the button, about 61
				// seconds after the click.
				if (mIndex > 0) {
					mHandler.postDelayed(this, TIME);
					mGetVerificationCodeButton.setEnabled(false);
					mGetVerificationCodeButton.setText("已发送（" + mIndex + "s）");
					mIndex--;
				} else {
					// Sets the counter back to DEFAULT_SECONDS so a later click counts down from
					// 60 again.
					mIndex = DEFAULT_SECONDS;
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setText("获取验证码");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void getValidateCode(String cellPhone) {
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("cellphone", cellPhone);
		requestParams.put("validateCodeType", "REG");
		LogUtil.i("http_server", "https://b2b.shop.example/appinterface/common/getValidateCode" + " : " + requestParams.toString());
		
		XHttpClient.post("https://b2b.shop.example/appinterface/common/getValidateCode", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// Both requests use the same dialog, so this check stops show() from being called
				// on a dialog that is already showing.
				if(!progressDialogBar.isShowing()) {
					progressDialogBar.show();
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// The isFinishing() check skips dismiss() while the Activity is finishing.
				if(progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.dismiss();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtil.show("连接出错");
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String data = new String(arg2);
					LogUtil.i("http_server", data.toString());
					try {
						JSONObject object = new JSONObject(data);
						// The success toast and the token are used only if
						// HttpServiceUtils.deelOnSuccess accepts the parsed object. Other outcomes
						// are left to that helper.
						if(HttpServiceUtils.deelOnSuccess(RegisterActivity.this, object)) {
							ToastUtil.show("已发送验证码，请注意查收");
							// optString returns an empty string when the key is absent, so the
							// token is never null.
							mValidateToken = object.optString("validateToken");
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
	
	private void regisiter(String phone, String pwd, String pwd_pre, 
			String company_name, String real_name, String vc) {

		RequestParams requestParams = new RequestParams();
		requestParams.put("cellphone", phone);
		requestParams.put("buyerEnterpriseName", company_name);
		// Both password fields go through StringUtils.getMD5Str before they are sent, never as
		// typed. They have already been checked equal, so both values match.
		requestParams.put("password", StringUtils.getMD5Str(pwd));
		requestParams.put("pwdRepeat", StringUtils.getMD5Str(pwd_pre));
		requestParams.put("realName", real_name);
		requestParams.put("validateCode", vc);
		// Carries the token from the last successful getValidateCode reply, or its initial value
		// if there was none.
		requestParams.put("validateToken", mValidateToken);
		LogUtil.i("http_server", "https://b2b.shop.example/appinterface/user/userRegister");
		
		XHttpClient.post("https://b2b.shop.example/appinterface/user/userRegister", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				if(!progressDialogBar.isShowing()) {
					progressDialogBar.show();
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if(progressDialogBar.isShowing()) {
					progressDialogBar.dismiss();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtil.show("连接出错");
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String data = new String(arg2);
					LogUtil.i("http_server", data.toString());
					System.out.println("================     " + data.toString());
					try {
						JSONObject object = new JSONObject(data);
						if(HttpServiceUtils.deelOnSuccess(RegisterActivity.this, object)) {
							ToastUtil.show("注册成功");
							// The screen closes only when deelOnSuccess accepts the reply. On a
							// rejection the form stays filled so the user can try again.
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
	
}
