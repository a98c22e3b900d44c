/*
 * Shows one message's time, title and body, fetched from the server using the msgContentID extra
 * the activity was started with. onCreate reads the id, wires the back button and builds the
 * dialog and text views in initView. It then calls getInfoMessageDetail, which must come last
 * because its handler uses the dialog and refresh writes to the views. The request is sent only
 * for a non-empty id and a logged-in user. A reply accepted by HttpServiceUtils.deelOnSuccess is
 * passed to refresh, which fills the three views.
 */
package com.raldebex.papersource.message;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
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

/**
 * 消息详细
 */
public class MessageDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTime;
	private TextView mContent;
	private TextView mTitle;
	private String msgContentID;
	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_details);
		// getStringExtra returns null when the extra is absent; getInfoMessageDetail checks the
		// value with StringUtils.isEmpty before use.
		msgContentID = getIntent().getStringExtra("msgContentID");
		initTitle();
		initView();
		getInfoMessageDetail();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("消息详细");
	}

	private void initView() {
		progressDialogBar = ProgressDialogBar.createDialog(this);
		mTime = (TextView) findViewById(R.id.message_details_time);
		mTitle = (TextView) findViewById(R.id.message_details_title);
		mContent = (TextView) findViewById(R.id.message_details_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询消息详细信息
	 */
	private void getInfoMessageDetail() {
		if (StringUtils.isEmpty(msgContentID)) {
			// An empty id stops here with only a toast; the dialog is never shown and the views
			// keep their layout text.
			ToastUtil.show("数据出错");
		} else {
			UserInfo info = PreferencesUtils.getUserInfo(this);
			// For a user who is not logged in, nothing is sent and no message is shown.
			if (info.isIs_login()) {
				RequestParams requestParams = new RequestParams();
				requestParams.put("userID", info.getUser_fid());
				requestParams.put("loginToken", info.getUser_token());
				// Sent along with the user id and token so the server can look up this one
				// message.
				requestParams.put("msgContentID", msgContentID);
				LogUtil.i("http_server",
						"https://b2b.shop.example/appinterface/message/getInfoMessageDetail");
				XHttpClient.post("https://b2b.shop.example/appinterface/message/getInfoMessageDetail",
						requestParams, new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								super.onStart();
								try {
									if (!progressDialogBar.isShowing()
											&& !isFinishing()) {
										progressDialogBar.show();
									}
								} catch (Exception e) {
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
								if (progressDialogBar.isShowing()
										&& !isFinishing()) {
									progressDialogBar.dismiss();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								ToastUtil.show("连接出错");
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									// Decoded with the platform default charset. A JSON parse
									// error is only printed, while other exceptions, such as a
									// null body, end in the data error toast.
									String data = new String(responseBody);
									LogUtil.i("http_server", data.toString());
									System.out.println("================     "
											+ data.toString());
									JSONObject obj = null;
									try {
										obj = new JSONObject(data);
										if (HttpServiceUtils.deelOnSuccess(
												MessageDetailsActivity.this,
												obj)) {
											refresh(obj);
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

	private void refresh(JSONObject obj) {
		try {
			// A missing data or messageDetail object throws JSONException, which is printed and
			// leaves every view unchanged. Missing fields inside messageDetail show as empty text
			// through optString.
			JSONObject msgDetail = obj.getJSONObject("data").getJSONObject(
					"messageDetail");
			mTime.setText(msgDetail.optString("occurDate"));
			mTitle.setText(msgDetail.optString("infoMessageTitle"));
			// Each "<br>" becomes a line break, and "&nbsp;" is removed rather than turned into a
			// space. For example, "a<br>b&nbsp;c" shows as "a", a new line, then "bc". Other
			// markup is displayed as plain text.
			String content = msgDetail.optString("infoMessageContent").replace(
					"<br>", "\r\n").replace("&nbsp;", "");
			mContent.setText(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
