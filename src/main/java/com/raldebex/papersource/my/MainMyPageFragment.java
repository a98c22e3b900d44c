/*
 * Builds the personal page: it shows the logged-in user's real name or a login prompt, and routes
 * taps to order, entrust, collection, profile, about, feedback and update actions. Login state is
 * read fresh from PreferencesUtils on every resume and on every tap, so it reflects what
 * LoginActivity saved. When LoginActivity returns result 1002, the fragment fetches the user
 * profile from the server, saves it back to preferences, and pushes the name, ID and phone to
 * MCUserConfig. A separate update check compares the server's version string with the installed
 * version name and offers a download link.
 */
package com.raldebex.papersource.my;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mechat.mechatlibrary.MCUserConfig;
import com.mechat.mechatlibrary.callback.UpdateUserInfoCallback;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.EntrustListActivity;
import com.raldebex.papersource.home.MyCollectionsActivity;
import com.raldebex.papersource.home.MyOrderActivity;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.ToolsUtils;
import com.raldebex.papersource.utils.XHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMyPageFragment extends Fragment implements View.OnClickListener {

	/**
	 * The status label doubles as the login entry point.
	 */
	private TextView mLoginStatus;
	private RelativeLayout mMyOrder;
	private RelativeLayout mMyEntrust;
	private RelativeLayout mUserInfo;
	private RelativeLayout mCollections;
	private RelativeLayout mAboutUs;
	private RelativeLayout mFeedBack;
	private RelativeLayout mCheckUpdate;

	/**
	 * Inflated with attachToRoot false because the fragment system attaches the returned view
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_my_page,
				container, false);

		initView(view);

		return view;
	}

	/**
	 * Re-reads the stored user on every resume, so the label updates after returning from
	 * LoginActivity or other screens.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 刷新
		UserInfo info = PreferencesUtils.getUserInfo(getActivity());
		if (info.isIs_login()){
			mLoginStatus.setText(info.getUser_realname());
		}else
			mLoginStatus.setText("登录");
	}

	/**
	 * Binds all eight rows and labels to this fragment's onClick.
	 */
	private void initView(View view) {

		mLoginStatus = (TextView) view.findViewById(R.id.my_page_login);
		mLoginStatus.setOnClickListener(this);
		mUserInfo = (RelativeLayout) view.findViewById(R.id.my_page_userinfo);
		mCollections = (RelativeLayout) view
				.findViewById(R.id.my_page_mycollections);
		mAboutUs = (RelativeLayout) view.findViewById(R.id.my_page_aboutus);
		mFeedBack = (RelativeLayout) view.findViewById(R.id.my_page_feedback);
		mCheckUpdate = (RelativeLayout) view.findViewById(R.id.my_page_update);
		mCheckUpdate.setOnClickListener(this);

		mUserInfo.setOnClickListener(this);
		mCollections.setOnClickListener(this);
		mAboutUs.setOnClickListener(this);
		mFeedBack.setOnClickListener(this);

		mMyOrder = (RelativeLayout) view.findViewById(R.id.my_page_myorder);
		mMyEntrust = (RelativeLayout) view.findViewById(R.id.my_page_myentrust);
		mMyOrder.setOnClickListener(this);
		mMyEntrust.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Login state is read at tap time. Only the login label and the user-info row use
	 * startActivityForResult (request 1001), so only logins started from them reach
	 * onActivityResult and trigger the refresh. The other login-gated rows start LoginActivity
	 * plainly.
	 */
	@Override
	public void onClick(View v) {

		UserInfo info = PreferencesUtils.getUserInfo(getActivity());

		switch (v.getId()) {
		// When the user is already logged in, tapping the name does nothing.
		case R.id.my_page_login:
			if (!info.isIs_login())
				startActivityForResult(new Intent(getActivity(),
						LoginActivity.class), 1001);
			break;
		case R.id.my_page_myorder:
			if (!info.isIs_login())
				startActivity(new Intent(getActivity(), LoginActivity.class));
			else
				startActivity(new Intent(getActivity(), MyOrderActivity.class));
			break;
		case R.id.my_page_myentrust:
			if (!info.isIs_login())
				startActivity(new Intent(getActivity(), LoginActivity.class));
			else
				startActivity(new Intent(getActivity(),
						EntrustListActivity.class));
			break;
		case R.id.my_page_userinfo:
			if (!info.isIs_login())
				startActivityForResult(new Intent(getActivity(),
						LoginActivity.class), 1001);
			else
				startActivity(new Intent(getActivity(), UserInfoActivity.class));
			break;
		case R.id.my_page_mycollections:
			if (!info.isIs_login())
				startActivity(new Intent(getActivity(), LoginActivity.class));
			else
				startActivity(new Intent(getActivity(),
						MyCollectionsActivity.class));
			break;
		// About, feedback and update are reachable without logging in.
		case R.id.my_page_aboutus:
			startActivity(new Intent(getActivity(),
					AboutUsActivity.class));
			break;
		case R.id.my_page_feedback:
			startActivity(new Intent(getActivity(), FeedBackActivity.class));
			break;
		case R.id.my_page_update:
			checkUpdate();
			break;
		default:
			break;
		}

	}

	/**
	 * Posts an empty parameter set. No progress is shown, and a network failure is silent because
	 * onFailure is empty.
	 */
	private void checkUpdate() {

		RequestParams requestParams = new RequestParams();

		LogUtil.i("http_server", "https://b2b.shop.example/appinterface/common/getAndroidVersion" + " : "
				+ requestParams.toString());

		XHttpClient.post("https://b2b.shop.example/appinterface/common/getAndroidVersion", requestParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFinish() {
						super.onFinish();

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							String data = new String(arg2);
							LogUtil.i("http_server", data.toString());
							try {
								JSONObject obj = new JSONObject(data);
								if (HttpServiceUtils.deelOnSuccess(
										getActivity(), obj)) {
									JSONObject json_data = obj
											.getJSONObject("data");

									String version = json_data
											.optString("version");
									// The check is plain string inequality, so any mismatch with
									// the installed versionName opens the dialog. An equal value
									// gives the "already the latest version" toast. If
									// getVersionName throws, the outer catch shows the data-error
									// toast.
									if (!version.equals(getVersionName())) {
										showUpdateDialog(
												json_data
														.optString("downLoadUrl"),
												json_data
														.optString("updateDescription"));
									} else {
										ToastUtil.show("已是最新版本！");
									}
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
	 * Reads this app's own versionName; flags 0 request no extra package details. A lookup failure
	 * propagates through throws Exception.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity()
				.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * The window content is set after show(), replacing what the AlertDialog displayed with the
	 * inflated dialog_update layout. The server's update description goes into the title view.
	 */
	private void showUpdateDialog(final String url, String desc) {

		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.dialog_update, null);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		dialog.getWindow().setContentView(layout);

		TextView title = (TextView) layout
				.findViewById(R.id.dialog_update_title);
		title.setText(desc);

		TextView btnCancel = (TextView) layout
				.findViewById(R.id.dialog_update_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnSubmit = (Button) layout
				.findViewById(R.id.dialog_update_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Hands the download URL to ToolsUtils.openBrowser, then closes the dialog.
				ToolsUtils.openBrowser(getActivity(), url);
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the result code is checked, not request code 1001. updateMC runs immediately on the
		// values already stored, while getUserInfo's response arrives later and only then
		// overwrites the name and phone.
		if (resultCode == 1002){
			getUserInfo();
			updateMC();
		}
	}
	
	/**
	 * Maps stored user fields to MCUserConfig keys. realName and appNickName both take the company
	 * name, and appUserId is the numeric fid turned into a decimal string. Success is only
	 * printed, and failure is ignored.
	 */
	private void updateMC(){
		UserInfo info = PreferencesUtils.getUserInfo(getActivity());
		MCUserConfig mcUserConfig = new MCUserConfig();
		Map<String,String> userInfo = new HashMap<String, String>();
		userInfo.put("realName", info.getUser_company_name());
		userInfo.put("appNickName", info.getUser_company_name());
		userInfo.put("appUserId", info.getUser_fid()+"");
		userInfo.put("tel", info.getUser_cellphone());
		Map<String,String> extraInfo = new HashMap<String, String>();
		extraInfo.put("extra_key","extra_value");
    	if(mcUserConfig != null){
    		mcUserConfig.setUserInfo(getActivity(), userInfo, null, new UpdateUserInfoCallback() {
			
				@Override
				public void onSuccess() {
					System.out.println("----------------ok");
				}
				
				@Override
				public void onFailure(String message) {
				}
			});
    		System.out.println("------------------update   "+info.getUser_fid());
    	} 
	}

	/**
	 * Does nothing unless the stored login flag is set. Otherwise it sends the stored userID and
	 * loginToken, and on an accepted response reads data.userInfo to update the avatar, company
	 * name, real name and phone. Network failures are silent.
	 */
	private void getUserInfo() {

		UserInfo info = PreferencesUtils.getUserInfo(getActivity());
		if (info.isIs_login()) {
			// 获取用户信息
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());

			// 请求参数含登录令牌，不写入日志
			LogUtil.i("http_server",
					"https://b2b.shop.example/appinterface/user/getUserInfo");

			XHttpClient.post("https://b2b.shop.example/appinterface/user/getUserInfo", requestParams,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();

						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
						}

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							try {
								String data = new String(arg2);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================  getUserInfo   "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											getActivity(), obj)) {
										JSONObject info = obj.getJSONObject(
												"data").getJSONObject(
												"userInfo");

										// Starts from the stored UserInfo rather than a new one,
										// so the token, IDs and service fields saved at login are
										// kept by the save below.
										UserInfo user_info = PreferencesUtils
												.getUserInfo(getActivity());
										user_info.setUser_avatar_uri(info
												.optString("userPic"));
										user_info.setUser_company_name(info
												.optString("buyerEnterpriseName"));
										user_info.setUser_realname(info
												.optString("realName"));
										user_info.setUser_cellphone(info
												.optString("cellphone"));

										PreferencesUtils.saveUserInfo(
												getActivity(), user_info);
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
