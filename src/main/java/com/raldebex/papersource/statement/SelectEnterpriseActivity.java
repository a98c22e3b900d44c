/*
 * Lets the user choose a seller enterprise from a server list, optionally filtered by name.
 * onCreate loads the unfiltered list, and the search button sends whatever is in the search box.
 * Each request clears the shared mEnterpriseList and posts the user ID, token and page index. The
 * success handler refills the list from data.sellerEnterpriseList, and onFinish refreshes the
 * adapter. Tapping an item's select button returns that EnterpriseModel as the serializable extra
 * "enterprise" with result code 2002, then closes the screen.
 */
package com.raldebex.papersource.statement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.EnterpriseModel;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ViewHolder;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectEnterpriseActivity extends BaseActivity implements
		OnClickListener {

	private ListView mListView;
	private EnterpriseAdapter mEnterpriseAdapter;
	/**
	 * This value is sent with every request; it starts at 1 and nothing here changes it.
	 */
	private int pageIndex = 1;
	private EditText mSearchName;
	private ImageView mBtnSearch;
	/**
	 * The adapter and the response handler share this list; the adapter reads it by position.
	 */
	private ArrayList<EnterpriseModel> mEnterpriseList = new ArrayList<EnterpriseModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_enterprise);
		initView();
		initListView();
		initData();
	}

	private void initView() {
		this.findViewById(R.id.titlebar_back).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.select_enterprise_listview);
		mBtnSearch = (ImageView) findViewById(R.id.select_enterprise_search);
		mBtnSearch.setOnClickListener(this);
		mSearchName = (EditText) findViewById(R.id.select_enterprise_search_name);
	}

	private void initListView() {
		mEnterpriseAdapter = new EnterpriseAdapter();
		mListView.setAdapter(mEnterpriseAdapter);
	}

	private void initData() {
		// An empty name means no filter, because enterpriseRequest then leaves out the
		// sellerEnterpriseName parameter.
		enterpriseRequest("");
	}

	private void enterpriseRequest(String enterpriseName) {
		// The list is cleared before sending, and again when the answer is read, so each search
		// replaces the earlier results. On a failed or rejected request the list stays empty.
		mEnterpriseList.clear();
		mEnterpriseAdapter.notifyDataSetChanged();
		// The stored user's ID and login token go with the request so the server can identify the
		// caller.
		final UserInfo userInfo = PreferencesUtils
				.getUserInfo(SelectEnterpriseActivity.this);
		RequestParams requestParams = new RequestParams();
		requestParams.put("userID", userInfo.getUser_fid());
		requestParams.put("loginToken", userInfo.getUser_token());
		requestParams.put("pageIndex", pageIndex);
		// Only exact empty text skips the filter; a lone space, for example, is still sent as the
		// name.
		if (!"".equals(enterpriseName)) {
			requestParams.put("sellerEnterpriseName", enterpriseName);
		}
		XHttpClient.post("https://b2b.example/appinterface/checksheet/selectChecksheetSellerEnterprise",
				requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the list is redrawn either way;
				// after a failure it is empty.
				mEnterpriseAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtil.show("连接出错");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// The response bytes are decoded with the platform default charset.
				String responseString = new String(arg2);
				int totalCount = 0;
				try {
					JSONObject obj = new JSONObject(responseString);
					// This is true only for state "true" and code "0"; in every other case
					// deelOnSuccess has already shown a toast, so the code returns and the list
					// stays empty.
					if (HttpServiceUtils.deelOnSuccess(
							SelectEnterpriseActivity.this, obj)) {

						JSONObject objData = obj.getJSONObject("data");
						JSONObject pageObj = objData.getJSONObject("page");

						// Of the page fields, only totalCount is used below.
						@SuppressWarnings("unused")
						int limit = pageObj.optInt("limit");

						@SuppressWarnings("unused")
						int pageCount = pageObj.optInt("pageCount");

						// This local variable shadows the field, so the field keeps its value of
						// 1.
						@SuppressWarnings("unused")
						int pageIndex = pageObj.optInt("pageIndex");

						@SuppressWarnings("unused")
						int start = pageObj.optInt("start");

						totalCount = pageObj.optInt("totalCount");
						// A zero count shows a toast but still goes on to read the array; a
						// missing array throws and is caught below.
						if (totalCount <= 0) {
							ToastUtil.show("搜索不到相关信息");
						}
						JSONArray jsonArray = objData
								.getJSONArray("sellerEnterpriseList");
						// The list is cleared again here, so when two searches overlap, whichever
						// response arrives last replaces the other's items.
						mEnterpriseList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							EnterpriseModel enterpriseModel = new EnterpriseModel();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// optString gives "" when a key is missing, so an entry without a name
							// still shows up as a blank row.
							String sellerEnterpriseID = jsonObject
									.optString("sellerEnterpriseID");
							String sellerEnterpriseName = jsonObject
									.optString("sellerEnterpriseName");
							enterpriseModel.setSellerEnterpriseID(sellerEnterpriseID);
							enterpriseModel.setSellerEnterpriseName(sellerEnterpriseName);
							mEnterpriseList.add(enterpriseModel);
						}
					} else {
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.select_enterprise_search:
			enterpriseRequest(mSearchName.getText().toString());
			break;
		default:
			break;
		}
	}

	private class EnterpriseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getItem and getItemId return placeholders; the click handler reads mEnterpriseList
			// directly instead.
			return mEnterpriseList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows are reused, so every field below is set again on each bind.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_select_enterprise, null);
			}
			TextView enterpriseName = ViewHolder.get(convertView,
					R.id.item_select_enterprise_name);
			TextView btnSelect = ViewHolder.get(convertView,
					R.id.item_select_enterprise_btn_select);
			enterpriseName.setText(mEnterpriseList.get(position)
					.getSellerEnterpriseName());
			// A new listener is made on each bind, so a recycled row selects the item at its
			// current position.
			btnSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("enterprise",
							mEnterpriseList.get(position));
					intent.putExtras(bundle);
					// The caller tells this result apart by code 2002 and reads the choice from
					// the "enterprise" extra.
					setResult(2002, intent);
					finish();
				}

			});
			return convertView;
		}

	}

}
