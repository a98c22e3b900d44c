/*
 * Hosts the message screen, which uses a radio group to switch between a message panel and a
 * contacts panel. onCreate builds the views, posts one request for the latest order and system
 * messages when the stored user is logged in, and clears the have_new_message preference;
 * refreshView copies the reply into four labels. Each onResume runs Task, which counts the
 * customer service rows in the local database and shows that count. The commodity and logistics
 * rows open MessageListActivity with a type extra, and the store row opens the customer service
 * list. The contacts list holds fixed sample data and its callbacks do nothing.
 */
package com.raldebex.papersource.message;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseFragmentActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.db.DBManager;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.ViewHolder;
import com.raldebex.papersource.widgets.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息主页
 * 
 */
public class MessageActivity extends BaseFragmentActivity implements
		XListView.OnXScrollListener, XListView.IXListViewListener, View.OnClickListener {

	private TextView mLatestSystemMsg;
	private TextView mLatestSystemMsgTime;
	private TextView mLatestOrderMsg;
	private TextView mLatestOrderMsgTime;
	private XListView mFriendsList;
	private MyAdapter mFriendsListAdapter;
	/**
	 * Filled only by initListData; nothing else in this class adds or removes entries.
	 */
	private List<Map<String, String>> mFriendsListData;
	private LayoutInflater mInflater;
	private RadioGroup mRadioGroup;
	private LinearLayout mMessageLayout;
	private LinearLayout mFriendsLayout;
	private TextView mCustomerServiceCount;
	/**
	 * Created first in initView because the request handler's onStart and onFinish use it.
	 */
	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initView();
		getLatestInfoMessage();
		// The flag is cleared as soon as the request is queued, so it is reset whatever the
		// request later returns.
		PreferencesUtils.putBoolean(MessageActivity.this, "have_new_message", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than once in onCreate, so deletions made in the customer
		// service list show up when the user comes back.
		Task task = new Task();
		task.execute();
	}

	private void initView() {
		progressDialogBar = ProgressDialogBar.createDialog(this);
		mInflater = LayoutInflater.from(this);
		mMessageLayout = (LinearLayout) findViewById(R.id.message_message_layout);
		mFriendsLayout = (LinearLayout) findViewById(R.id.message_friends_layout);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group_message);
		// The listener is attached before the check call below so that the initial check fires it,
		// leaving the message panel visible and the contacts panel hidden.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio_group_message_message:
							// 消息
							mFriendsLayout.setVisibility(View.GONE);
							mMessageLayout.setVisibility(View.VISIBLE);
							break;
						case R.id.radio_group_message_friends:
							// 联系人
							mMessageLayout.setVisibility(View.GONE);
							mFriendsLayout.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}
					}
				});
		mRadioGroup.check(R.id.radio_group_message_message);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		initListView();
		findViewById(R.id.activity_message_commdity_layout).setOnClickListener(
				this);
		findViewById(R.id.activity_message_logistics_layout)
				.setOnClickListener(this);
		findViewById(R.id.activity_message_store_layout).setOnClickListener(
				this);
		mLatestSystemMsg = (TextView) findViewById(R.id.message_system_latest_msg);
		mLatestSystemMsgTime = (TextView) findViewById(R.id.message_system_latest_msg_time);
		mLatestOrderMsg = (TextView) findViewById(R.id.message_order_latest_msg);
		mLatestOrderMsgTime = (TextView) findViewById(R.id.message_order_latest_msg_time);
		mCustomerServiceCount = (TextView) findViewById(R.id.activity_message_customer_service_count);
	}

	private void initListView() {
		initListData();
		mFriendsList = (XListView) findViewById(R.id.message_friends);
		mFriendsListAdapter = new MyAdapter();
		mFriendsList.setAdapter(mFriendsListAdapter);
		mFriendsList.setXListViewListener(this);
		// Pull refresh and load more are enabled, but onRefresh and onLoadMore are empty, so
		// neither gesture loads anything.
		mFriendsList.setPullRefreshEnable(true);
		mFriendsList.setPullLoadEnable(true);
		mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}

	private void initListData() {
		mFriendsListData = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", "建发小许");
		map.put("content", "早上好！");
		mFriendsListData.add(map);
		// The same map instance is added twice, so the contacts list shows two identical rows and
		// changing one entry changes both.
		mFriendsListData.add(map);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onXScrolling(View view) {
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFriendsListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mFriendsListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_firends,
						null);
			}
			TextView name = ViewHolder.get(convertView,
					R.id.item_list_friends_name);
			TextView content = ViewHolder.get(convertView,
					R.id.item_list_friends_content);
			Map<String, String> map = mFriendsListData.get(position);
			name.setText(map.get("name"));
			content.setText(map.get("content"));
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.activity_message_commdity_layout:
			// 商品消息
			Intent intent = new Intent(MessageActivity.this,
					MessageListActivity.class);
			// MessageListActivity receives the type extra: 1 for the commodity row here, 2 for the
			// logistics row below.
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.activity_message_logistics_layout:
			// 物流消息
			Intent intent2 = new Intent(MessageActivity.this,
					MessageListActivity.class);
			intent2.putExtra("type", 2);
			startActivity(intent2);
			break;
		case R.id.activity_message_store_layout:
			// 客服消息
			startActivity(new Intent(this, CustomerServiceListActivity.class));
			break;
		default:
			break;
		}

	}

	private void getLatestInfoMessage() {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		// When the stored user is not logged in, no request is made and the latest-message labels
		// keep their layout text.
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			LogUtil.i("http_server",
					"https://b2b.shop.example/appinterface/message/getLatestInfoMessage");
			XHttpClient.post("https://b2b.shop.example/appinterface/message/getLatestInfoMessage", requestParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							// Any exception from showing the dialog is swallowed so that a failed
							// show does not stop the request.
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
							if (progressDialogBar.isShowing() && !isFinishing()) {
								progressDialogBar.dismiss();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtil.show("连接出错");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								// Decoded with the platform default charset; a null body throws
								// here and ends in the outer catch with the data error toast.
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out.println("================     "
										+ data.toString());
								JSONObject obj = null;
								// A JSON parse error is caught by this inner handler and only
								// printed, so the user sees no toast for a malformed body.
								try {
									obj = new JSONObject(data);
									// The labels are refreshed only when
									// HttpServiceUtils.deelOnSuccess accepts the parsed reply.
									if (HttpServiceUtils.deelOnSuccess(
											MessageActivity.this, obj)) {
										refreshView(obj);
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

	private void refreshView(JSONObject obj) {
		try {
			// A missing data object or list throws JSONException, which is printed and leaves all
			// four labels unchanged.
			JSONArray latestInfoMessagelist = obj.getJSONObject("data")
					.getJSONArray("latestInfoMessagelist");
			for (int i = 0; i < latestInfoMessagelist.length(); i++) {
				JSONObject info = latestInfoMessagelist.getJSONObject(i);
				// optString yields an empty string for a missing businessType, so such entries
				// match neither branch. Later entries overwrite earlier ones of the same type: for
				// [ORDER "A", ORDER "B"] the order label ends up showing B.
				if (info.optString("businessType").equals("ORDER")) {
					mLatestOrderMsg.setText(info.optString("infoMessageTitle"));
					mLatestOrderMsgTime.setText(info.optString("occurDate"));
				}
				if (info.optString("businessType").equals("SYSTEM")) {
					mLatestSystemMsg
							.setText(info.optString("infoMessageTitle"));
					mLatestSystemMsgTime.setText(info.optString("occurDate"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	class Task extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			DBManager dbManager = new DBManager(MessageActivity.this);
			List<CustomerService> css = dbManager.query();
			dbManager.closeDB();
			// The count is returned as a string, so three stored rows yield "3", which
			// onPostExecute shows followed by the suffix text.
			return css.size() + "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mCustomerServiceCount.setText(result + "个客服");
		}
	}
}
