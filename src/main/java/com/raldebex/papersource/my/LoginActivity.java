/*
 * Shows a login form, posts the entered login ID and hashed password to the user-login endpoint,
 * and on an accepted response stores the returned token and user profile through PreferencesUtils.
 * After saving, it registers the user ID as the JPush alias, broadcasts two refresh actions,
 * returns result code 1002 to the caller and closes. Alias registration that times out is retried:
 * mAliasCallback posts a delayed message to mHandler, whose handler calls JPushInterface again
 * with the same callback. The retry therefore repeats for as long as the timeouts continue and a
 * network is reported.
 */
package com.raldebex.papersource.my;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.JPushUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;

import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // 调试
    private static final String TAG = "PageSource JPush";
    /**
     * Message code handled by mHandler; the message's obj carries the alias string to set again.
     */
    private static final int MSG_SET_ALIAS = 1001;

    /**
     * Created once in initView and reused across login attempts; shown in the request's onStart
     * and dismissed in its onFinish.
     */
    protected Dialog progressDialogBar;

    private TextView mForgetPassword;
    private TextView mLogin;
    private TextView mRegister;

    private EditText mUserName;
    private EditText mPassword;

    /**
     * Receives the outcome of each setAliasAndTags call. Code 0 is only logged. Code 6002
     * schedules a retry of the same alias after 1000 * 60 ms, which is 60 seconds, through
     * mHandler, but only when JPushUtils.isConnected reports a network. Any other code is logged
     * as an error and not retried.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (JPushUtils.isConnected(getApplicationContext())) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }

        }
    };

    /**
     * Delivers the delayed alias retries posted by mAliasCallback; the alias is read back from
     * msg.obj and set with null tags.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitle and initView, since both look up views by id in
        // it.
        setContentView(R.layout.activity_login);
        initTitle();
        initView();
    }

    /**
     * Wires the title bar back arrow to this activity's onClick, where it finishes the activity.
     */
    private void initTitle() {
        ImageView back = (ImageView) findViewById(R.id.titlebar_back);
        back.setOnClickListener(this);
        TextView TitleName = (TextView) findViewById(R.id.titlebar_title);
        TitleName.setText("登录");
    }

    private void initView() {

        mUserName = (EditText) findViewById(R.id.login_name);
        mPassword = (EditText) findViewById(R.id.login_pwd);

        mForgetPassword = (TextView) findViewById(R.id.login_forget_password);
        mLogin = (TextView) findViewById(R.id.login_login);
        mRegister = (TextView) findViewById(R.id.login_register);

        mForgetPassword.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mRegister.setOnClickListener(this);

        // The dialog exists from here on, so the request callbacks in login() can use it without a
        // null check.
        progressDialogBar = ProgressDialogBar.createDialog(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four clickable views and dispatches by id. Leaving through the
        // back arrow sets no result, so the caller never sees 1002 that way.
        switch (v.getId()) {
            case R.id.titlebar_back:
                finish();
                break;
            case R.id.login_forget_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.login_login:
                login();
                break;
            case R.id.login_register:
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;

            default:
                break;
        }

    }

    /**
     * Validates input, then sends an asynchronous request. The activity only finishes later,
     * inside onSuccess, and only when the response is accepted and parsed.
     */
    private void login() {
        String name = mUserName.getText().toString();
        String pwd = mPassword.getText().toString();
        // If StringUtils.isEmpty flags either field, a toast ("username or password cannot be
        // empty") is shown and no request is sent.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(pwd)) {
            ToastUtil.show("用户名或密码不能为空");
            return;
        }

        // 登录
        RequestParams requestParams = new RequestParams();
        requestParams.put("loginID", name);
        // The password is sent only as the value returned by StringUtils.getMD5Str, not as typed.
        requestParams.put("password", StringUtils.getMD5Str(pwd));

        // 请求参数含密码，不写入日志
        LogUtil.i("http_server", "https://b2b.shop.example/appinterface/user/userLogin");

        XHttpClient.post("https://b2b.shop.example/appinterface/user/userLogin", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                try {
                    // The dialog is not shown on a finishing activity. Any exception from show()
                    // is swallowed, so the request goes on without a dialog.
                    if (!progressDialogBar.isShowing() && !LoginActivity.this.isFinishing()) {
                        progressDialogBar.show();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the dialog is dismissed either
                // way.
                if (progressDialogBar.isShowing()) {
                    progressDialogBar.dismiss();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // A failure only shows a toast; the form stays open for another try.
                ToastUtil.show("连接出错");
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // Decodes the body with the platform default charset. A null body throws here
                    // and ends in the data-error toast below.
                    String data = new String(arg2);
                    LogUtil.i("http_server", data.toString());
                    System.out.println("================     " + data.toString());
                    try {
                        JSONObject obj = new JSONObject(data);
                        // Nothing happens unless deelOnSuccess returns true. After that, "data"
                        // must hold a "user" object, or getJSONObject throws a JSONException that
                        // is only printed, and the user sees no message.
                        if (HttpServiceUtils.deelOnSuccess(LoginActivity.this, obj)) {
                            JSONObject info = obj.getJSONObject("data");
                            UserInfo user_info = new UserInfo();
                            user_info.setIs_login(true);
                            // The opt* calls return defaults ("" or 0) for missing keys, so absent
                            // profile fields are stored as empty or zero rather than failing the
                            // login.
                            user_info.setUser_token(info.optString("loginToken"));

                            JSONObject user = info.getJSONObject("user");
                            user_info.setUser_fid(user.optLong("userID"));
                            user_info.setUser_login_id(user.optString("loginID"));
                            user_info.setUser_company_name(user.optString("buyerEnterpriseName"));
                            user_info.setUser_company_id(user.optLong("buyerEnterpriseID"));
                            user_info.setUser_cellphone(user.optString("cellphone"));
                            user_info.setUser_realname(user.optString("realName"));
                            user_info.setUser_area(user.optString("userArea"));

                            user_info.setService_group_id(user.optString("groupID"));
                            user_info.setService_service_id(user.optString("serviceID"));
                            user_info.setService_service_name(user.optString("serviceName"));
                            user_info.setService_phone(user.optString("serviceTelephone"));

                            // Saved before the refresh broadcasts are sent, so the stored login is
                            // already in place when they go out.
                            PreferencesUtils.saveUserInfo(LoginActivity.this, user_info);

                            // The alias is the same userID that was saved as a long just above,
                            // read here as a string.
                            setAlias(user.optString("userID"));

                            Intent intent = new Intent("action_shop_refresh");
                            sendBroadcast(intent);
                            Intent intent2 = new Intent("action_area_refresh");
                            sendBroadcast(intent2);

                            // 1002 is the result code that MainMyPageFragment.onActivityResult
                            // checks before refreshing the user profile and chat settings.
                            setResult(1002);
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
     * Skips the JPush call when JPushUtils.isValidTagAndAlias rejects the alias. Otherwise it sets
     * the alias with no tags and leaves the result, and any timeout retry, to mAliasCallback.
     */
    private void setAlias(String alias){
        if (!JPushUtils.isValidTagAndAlias(alias)) {
            Log.i(TAG, "Not valid alias!");
            return;
        }
        //调用JPush API设置Alias
        JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, mAliasCallback);
    }

}
