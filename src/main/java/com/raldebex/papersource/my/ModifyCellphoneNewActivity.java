/*
 * Second step of a phone-number change: the user types a new number, asks the server to text a
 * verification code to it, then submits that code to have the number replaced. getVerification
 * checks the number, starts a one-second countdown on the code button through mHandler and
 * mRunnable, and calls getValidateCode, whose success stores the server's validateToken in
 * mValidateToken. submit checks both fields and calls verifyNewCellphone, which sends the token
 * back with the code. On success it writes the new number into the saved UserInfo, sets result
 * 1034 and closes, so a code should be requested before submitting.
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

public class ModifyCellphoneNewActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Length of the resend countdown in seconds; mIndex starts here and is set back to this value
     * when the countdown ends.
     */
    private static final int DEFAULT_SECONDS = 60;
    /**
     * Delay in milliseconds between countdown ticks, also used as the delay before the first tick.
     */
    private static final int TIME = 1000;

    private TextView mGetVerificationCodeButton;
    private EditText mCellPhone;
    private EditText mVerificationCode;
    private TextView mNext;
    protected Dialog progressDialogBar;

    /**
     * Seconds still to show on the code button; mRunnable shows it, then decrements it, and
     * restores DEFAULT_SECONDS at zero so the next request starts a full countdown.
     */
    private int mIndex = DEFAULT_SECONDS;
    /**
     * Token returned with the verification code; empty until getValidateCode succeeds, and
     * overwritten by each later successful request.
     */
    private String mValidateToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_cellphone_new);
        initTitle();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending callbacks stops the countdown from rescheduling itself and touching the
        // button after the activity is gone.
        mHandler.removeCallbacks(mRunnable);
    }

    private void initTitle() {
        ImageView back = (ImageView) findViewById(R.id.titlebar_back);
        back.setOnClickListener(this);
        TextView text = (TextView) findViewById(R.id.titlebar_title);
        text.setText("修改手机号");
    }

    private void initView() {
        mGetVerificationCodeButton = (TextView) findViewById(R.id.modify_cellphone_new_verification_code_get);
        mGetVerificationCodeButton.setOnClickListener(this);
        mCellPhone = (EditText) findViewById(R.id.modify_cellphone_new_phone);
        mVerificationCode = (EditText) findViewById(R.id.modify_cellphone_new_verification_code);
        mNext = (TextView) findViewById(R.id.modify_cellphone_new_next);
        mNext.setOnClickListener(this);
        progressDialogBar = ProgressDialogBar.createDialog(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.titlebar_back:
            finish();
            break;
        case R.id.modify_cellphone_new_verification_code_get:
            getVerification();
            break;
        case R.id.modify_cellphone_new_next:
            submit();
            break;
        }
    }

    Handler mHandler = new Handler();
    /**
     * Countdown tick, run on the main thread through mHandler. With DEFAULT_SECONDS 60, the first
     * tick (one second after the request) shows 60s and leaves mIndex at 59. The tick showing 1s
     * leaves it at 0, and the tick after that resets the counter and re-enables the button, so the
     * button stays disabled for about 61 seconds.
     */
    Runnable mRunnable = new Runnable() {
        public void run() {
            try {
                if (mIndex > 0) {
                    // Rescheduling comes first, so the chain keeps going even if a later statement
                    // in this branch throws into the catch below.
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

    /**
     * 手机验证
     */
    private void getVerification() {
        String mobilePhone = mCellPhone.getText().toString();
        if (!StringUtils.isMobileNO(mobilePhone)) {
            ToastUtil.show("请输入正确的手机号");
            return;
        }
        // Disabled at once so a second tap cannot send another request during the second before
        // the first tick; the countdown runs whatever the request's outcome, including failure.
        mGetVerificationCodeButton.setEnabled(false);
        mHandler.postDelayed(mRunnable, TIME);
        // Send validate code
        getValidateCode(mobilePhone);
    }

    /**
     * 提交
     */
    private void submit() {
        // The phone is only checked for emptiness here, not with isMobileNO as in getVerification,
        // and it is checked before the code.
        String v_code = mVerificationCode.getText().toString();
        String phone = mCellPhone.getText().toString();
        if (StringUtils.isEmpty(phone)) {
            ToastUtil.show("手机号不能为空");
            return;
        }
        if (StringUtils.isEmpty(v_code)) {
            ToastUtil.show("验证码不能为空");
            return;
        }
        //验证
        verifyNewCellphone(phone, v_code);
    }

    private void getValidateCode(final String cellPhone) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("cellphone", cellPhone);
        // Code type telling the server this code is for the new number; the old-number screen
        // sends its own type.
        requestParams.put("validateCodeType", "VERIFY_NEW_CELL_PHONES");
        LogUtil.i("http_server", "https://api.example/appinterface/common/getValidateCode"+" : "+  requestParams.toString());
        XHttpClient.post("https://api.example/appinterface/common/getValidateCode", requestParams,
                new AsyncHttpResponseHandler() {
                    public void onStart() {
                        super.onStart();
                        if (!progressDialogBar.isShowing()) {
                            progressDialogBar.show();
                        }
                    }
                    public void onFinish() {
                        super.onFinish();
                        // The dialog is dismissed only while the activity is not finishing, so no
                        // dismiss is attempted on a window that is going away.
                        if (progressDialogBar.isShowing()&& !isFinishing()) {
                            progressDialogBar.dismiss();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        ToastUtil.show("连接出错");
                        return;
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                          byte[] responseBody) {
                        try {
                            // The body is decoded with the platform default charset before
                            // parsing.
                            String data = new String(responseBody);
                            LogUtil.i("http_server", data.toString());
                            
                            try {
                                JSONObject obj = new JSONObject(data);
                                // HttpServiceUtils.deelOnSuccess decides from the parsed reply
                                // whether the call succeeded; only then is the toast shown and the
                                // token kept.
                                if (HttpServiceUtils.deelOnSuccess(ModifyCellphoneNewActivity.this, obj)) {
                                    ToastUtil.show("已发送验证码，请注意查收");
                                    // optString yields an empty string when the reply has no
                                    // validateToken, so such a reply clears any earlier token.
                                    mValidateToken = obj.optString("validateToken");
                                }

                            } catch (JSONException e) {
                                // Malformed JSON is only logged; the user sees no message.
                                e.printStackTrace();
                                
                            }
                        } catch (Exception e) {
                            // Any other failure, such as a null body, is reported with a generic
                            // data-error toast.
                            ToastUtil.show("数据出错");
                            return;
                        }

                    }

                });
    }
    
    private void verifyNewCellphone(final String phone, String vc){
        UserInfo info = PreferencesUtils.getUserInfo(ModifyCellphoneNewActivity.this);
        // When the saved user is not logged in, nothing is sent and no message is shown.
        if (info.isIs_login()) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userID", info.getUser_fid());
        requestParams.put("loginToken", info.getUser_token());
        requestParams.put("newCellphone", phone);
        requestParams.put("validateCode", vc);
        // Sends back the token from the last successful code request so the server can match the
        // code; it is empty if no request has succeeded.
        requestParams.put("validateToken", mValidateToken);
        LogUtil.i("http_server", "https://api.example/appinterface/user/verifyNewCellphone");
        XHttpClient.post("https://api.example/appinterface/user/verifyNewCellphone", requestParams,
                new AsyncHttpResponseHandler() {
                    public void onStart() {
                        super.onStart();
                        if (!progressDialogBar.isShowing()) {
                            progressDialogBar.show();
                        }
                    }
                    public void onFinish() {
                        super.onFinish();
                        // The dialog is dismissed whenever it is showing, including after
                        // onSuccess has already called finish.
                        if (progressDialogBar.isShowing()) {
                            progressDialogBar.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        ToastUtil.show("连接出错");
                        return;
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        try {
                            String data = new String(responseBody);
                            LogUtil.i("http_server", data.toString());
                            System.out.println("================     "+data.toString());
                            try {
                                final JSONObject obj = new JSONObject(data);
                                if (HttpServiceUtils.deelOnSuccess(ModifyCellphoneNewActivity.this, obj)) {
                                    ToastUtil.show("修改手机号成功");
                                    // Reloads the stored user rather than reusing info, then
                                    // stores it back with only the phone number changed, so later
                                    // reads of the preferences see the new number.
                                    UserInfo user_info=PreferencesUtils.getUserInfo(ModifyCellphoneNewActivity.this);
                                    user_info.setUser_cellphone(phone);
                                    PreferencesUtils.saveUserInfo(ModifyCellphoneNewActivity.this, user_info);
                                    // Result code 1034 tells ModifyCellphoneOldActivity, which
                                    // starts this screen for a result, to close as well.
                                    ModifyCellphoneNewActivity.this.setResult(1034);
                                    ModifyCellphoneNewActivity.this.finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                
                            }
                        } catch (Exception e) {
                            ToastUtil.show("数据出错");
                            return;
                        }

                    }

                });
        }
    }

}
