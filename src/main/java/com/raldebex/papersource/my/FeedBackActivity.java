/*
 * Sends user feedback. On submit, feedback reads the title and the content and shows a toast if
 * either is empty. Otherwise it loads the saved UserInfo and, only when that reports a login,
 * posts the user id, login token, title and content. The shared progress dialog is shown when the
 * request starts and dismissed when it finishes, and an accepted reply shows a toast and closes
 * the screen. When the user is not logged in, nothing is sent and no message is shown.
 */
package com.raldebex.papersource.my;

import android.app.Dialog;
import android.os.Bundle;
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

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText mFeedbackTitle;
	private EditText mFeedbackContent;
	private TextView mSubmit;
	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initTitle();
		initView();
	}

	private void initTitle() {
		ImageView back = (ImageView)findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.titlebar_title);
		title.setText("意见反馈");
	}

	private void initView() {
		mFeedbackTitle = (EditText)findViewById(R.id.feedback_title);
		mFeedbackContent = (EditText)findViewById(R.id.feedback_content);
		mSubmit = (TextView)findViewById(R.id.feedback_submit);
		mSubmit.setOnClickListener(this);
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.feedback_submit:
			feedback();
			break;
		default:
			break;
		}
	}

	private void feedback() {
		String title = mFeedbackTitle.getText().toString();
		String content = mFeedbackContent.getText().toString();
		
		if(StringUtils.isEmpty(title)||StringUtils.isEmpty(content)){
			ToastUtil.show("标题或内容不能为空");
		}else{
			// The login state is read from the stored preferences on every submit, so a change
			// saved elsewhere is seen on the next tap.
			UserInfo info = PreferencesUtils.getUserInfo(this);
			if (info.isIs_login()) {
				RequestParams requestParams = new RequestParams();
				// The id and the token come from the same stored UserInfo, so both describe one
				// saved session. user_fid is a long and goes in as a number.
				requestParams.put("userID", info.getUser_fid());
				requestParams.put("loginToken", info.getUser_token());
				requestParams.put("feedbackTitle", title);
				requestParams.put("feedbackContent", content);
				LogUtil.i("http_server", "https://api.example/appinterface/user/feedback");
				XHttpClient.post("https://api.example/appinterface/user/feedback", requestParams, new AsyncHttpResponseHandler() {
					
					@Override
					public void onStart() {
						super.onStart();
						// show() is guarded by isFinishing and wrapped in a try with an empty
						// catch, so a failure to show the dialog is dropped and the request still
						// goes ahead.
						try {
							if (!progressDialogBar.isShowing()&&!isFinishing()) {
								progressDialogBar.show();
							}
						} catch (Exception e) {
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
							// A null responseBody makes new String throw, which the outer catch
							// turns into a data-error toast. Bad JSON only prints a stack trace
							// and shows nothing to the user.
							String data = new String(responseBody);
							LogUtil.i("http_server", data.toString());
							System.out.println("================     " + data.toString());
							try {
								JSONObject obj = new JSONObject(data);
								// Success is judged by HttpServiceUtils.deelOnSuccess. Only then
								// does the activity show a toast and finish; otherwise the typed
								// title and content stay for another try.
								if (HttpServiceUtils.deelOnSuccess(FeedBackActivity.this, obj)) {
									ToastUtil.show("提交反馈成功");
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
	}

}
