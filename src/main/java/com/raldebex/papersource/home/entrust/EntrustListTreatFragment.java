/*
 * Shows a paged, pull-to-refresh list of entrust records requested with status "0", filtered by
 * the optional start and end dates held in EntrustDateUtils. A pull-to-refresh, or an
 * "action_position" or "action_date_set" broadcast whose position extra is 2, resets paging,
 * clears the list and requests page 1; creating the view sends no request by itself. Load-more
 * asks for the next page while mPageIndex is below the server's pageCount. Each accepted reply
 * appends string maps to mListData, which MyListAdapter draws. A version counter drops replies
 * from requests sent before the latest page-1 request.
 */
package com.raldebex.papersource.home.entrust;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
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

@SuppressLint("NewApi")
public class EntrustListTreatFragment extends Fragment implements XListView.OnXScrollListener,
		XListView.IXListViewListener, View.OnClickListener {
	private LayoutInflater mInflater;
	private XListView mListView;
	private MyListAdapter mListAdapter;
	/**
	 * Rows in server order, one map per entrust with the keys approveContent, entrustID,
	 * entrustType, status and createDate; the adapter and the click handler both read it, and it
	 * is cleared before every page-1 request.
	 */
	private List<Map<String, String>> mListData;
	/**
	 * One-based page last requested; stepped back by one when a later page fails or is refused, so
	 * the next load-more asks for it again. Example: a failed page 3 leaves 2, and the next
	 * load-more requests 3.
	 */
	private int mPageIndex = 1;
	/**
	 * Page total from the last accepted reply; it is 0 after a reset, so load-more does nothing
	 * until page 1 has answered.
	 */
	private int mPageCount = 0;
	private int mListVersion; // 每个第一页的请求把列表从头重载，之前发出的请求的回复都作废
	protected Dialog progressDialogBar;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action_position") || action.equals("action_date_set")) {
				// A missing extra reads as 0, so only broadcasts that explicitly carry position 2
				// reload this list.
				int position = intent.getIntExtra("position", 0);
				if (position != 2)
					return;

				mPageIndex = 1;
				mPageCount = 0;
				mListData.clear();
				mListAdapter.notifyDataSetChanged();

				getEntrustList();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_entrust_list_all, container, false);

		mListData = new ArrayList<Map<String, String>>();

		initView(view);

		// Registered each time the view is created and unregistered in onDestroy, both through the
		// hosting activity.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("action_position");
		myIntentFilter.addAction("action_date_set");
		// 注册广播
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	private void initView(View view) {
		mInflater = LayoutInflater.from(getActivity());

		mListView = (XListView) view.findViewById(R.id.entrust_list_all_list);
		mListAdapter = new MyListAdapter();
		mListView.setAdapter(mListAdapter);
		// The list calls back onRefresh and onLoadMore on this fragment, and both lead to
		// getEntrustList.
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has a header view, so item positions start at 1
				Map<String, String> map = mListData.get(position - 1);
				Intent mIntent = new Intent(getActivity(), EntrustDetailsActivity.class);
				mIntent.putExtra("entrustID", map.get("entrustID"));
				startActivity(mIntent);
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onRefresh() {
		mPageIndex = 1;
		mPageCount = 0;
		mListData.clear();
		mListAdapter.notifyDataSetChanged();
		getEntrustList();
	}

	@Override
	public void onLoadMore() {
		// Example: with mPageIndex 2 and mPageCount 3, page 3 is requested; at 3 of 3 the footer
		// is only stopped.
		if (mPageIndex < mPageCount) {
			mPageIndex = mPageIndex + 1;
			getEntrustList();
		} else {
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onXScrolling(View view) {
	}

	/**
	 * 获得委托列表
	 */
	private void getEntrustList() {
		// Without a login no request is sent, and the refresh and load-more indicators are stopped
		// so they do not keep spinning.
		UserInfo ui = PreferencesUtils.getUserInfo(getActivity());
		if (!ui.isIs_login()) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
		} else {
			// Posts the user ID, token, current page and a fixed status "0"; the date filters are
			// added only when EntrustDateUtils holds non-empty values.
			RequestParams rp = new RequestParams();
			rp.put("userID", ui.getUser_fid());
			rp.put("loginToken", ui.getUser_token());
			rp.put("pageIndex", mPageIndex);
			rp.put("status", "0");

			if (!StringUtils.isEmpty(EntrustDateUtils.entrustStartDate)) {
				rp.put("startDate", EntrustDateUtils.entrustStartDate);
			}
			if (!StringUtils.isEmpty(EntrustDateUtils.entrustEndDate)) {
				rp.put("endDate", EntrustDateUtils.entrustEndDate);
			}

			LogUtil.i("http_server", "https://b2b.shop.example/appinterface/entrust/getEntrustList : pageIndex=" + mPageIndex);
			// A page-1 request takes a new version and later pages share the current one. Example:
			// page 1 goes out as version 3, the user refreshes and the new page 1 is version 4, so
			// the first reply finds 3 != 4 and is dropped instead of being added to the reset
			// list.
			final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
			XHttpClient.post("https://b2b.shop.example/appinterface/entrust/getEntrustList", rp, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					// called before request is started
					super.onStart();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Runs after both success and failure, so the pull and load-more indicators
					// close either way.
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtil.show("连接出错");
					// a failed load-more leaves its page to be asked again
					if (mPageIndex > 1) {
						mPageIndex = mPageIndex - 1;
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (listVersion != mListVersion) {
						return; // 列表已从头重载，丢弃这个迟到的回复
					}
					// called when response HTTP status is "200 OK"
					try {
						String strResult = new String(responseBody);

						LogUtil.i("http_server", strResult.toString());
						System.out.println("================   getEntrustList  " + strResult.toString());

						try {
							JSONObject data = new JSONObject(strResult);
							// Rows are added only while the activity is attached and
							// HttpServiceUtils.deelOnSuccess returns true; otherwise a later page
							// is stepped back as on failure.
							if (getActivity() != null && HttpServiceUtils.deelOnSuccess(getActivity(), data)) {
								data = data.getJSONObject("data");
								JSONArray entrustList = data.getJSONArray("entrustList");
								// An empty array adds no rows, but the adapter is still notified
								// and pageCount is still read.
								if (entrustList != null && entrustList.length() > 0) {
									for (int i = 0; i < entrustList.length(); i++) {
										JSONObject entrust = entrustList.getJSONObject(i);

										Map<String, String> map = new HashMap<String, String>();
										// optString turns a missing key into an empty string, so
										// every row holds all five keys with non-null values,
										// which the adapter's equals calls rely on.
										map.put("approveContent", entrust.optString("approveContent"));
										map.put("entrustID", entrust.optString("entrustID"));
										map.put("entrustType", entrust.optString("entrustType"));
										map.put("status", entrust.optString("status"));
										map.put("createDate", entrust.optString("createDate"));

										mListData.add(map);
									}
								}
								mListAdapter.notifyDataSetChanged();

								JSONObject page = data.getJSONObject("page");
								// Read after the rows are shown, so a reply without a page object
								// keeps its rows but lands in the JSONException branch, which
								// steps the page back.
								mPageCount = page.getInt("pageCount");
							} else if (mPageIndex > 1) {
								mPageIndex = mPageIndex - 1;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.show("数据出错");
							if (mPageIndex > 1) {
								mPageIndex = mPageIndex - 1;
							}
						}
					} catch (Exception e) {
						// Any other exception only shows a toast; the page index is kept.
						ToastUtil.show("数据出错");
					}
				}
			});
		}
	}

	/**
	 * Draws one map of mListData per row; positions here start at 0, without the header offset
	 * used by the click handler.
	 */
	class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_entrust, null);
			}

			TextView emtrust_type = ViewHolder.get(convertView, R.id.item_list_entrust_type);
			TextView emtrust_text = ViewHolder.get(convertView, R.id.item_list_entrust_text);
			TextView emtrust_date = ViewHolder.get(convertView, R.id.item_list_entrust_date);
			ImageView emtrust_type_iv = ViewHolder.get(convertView, R.id.item_list_entrust_type_image);
			CheckBox emtrust_status = ViewHolder.get(convertView, R.id.item_list_entrust_check);

			Map<String, String> map = mListData.get(position);
			// Any type other than VOICE_ENTRUST is shown as a text entrust.
			if (map.get("entrustType").equals("VOICE_ENTRUST")) {
				emtrust_type.setText("语音委托");
				emtrust_type_iv.setImageResource(R.drawable.home_page_entrust_voice);
			} else {
				emtrust_type.setText("文字委托");
				emtrust_type_iv.setImageResource(R.drawable.home_page_entrust_text);
			}
			// The type label and the approval text take turns: the label shows only while
			// approveContent is empty, otherwise the approval text replaces it.
			if (StringUtils.isEmpty(map.get("approveContent"))) {
				emtrust_text.setVisibility(View.GONE);
				emtrust_type.setVisibility(View.VISIBLE);
			} else {
				emtrust_type.setVisibility(View.GONE);
				emtrust_text.setVisibility(View.VISIBLE);
				emtrust_text.setText(map.get("approveContent"));
			}

			emtrust_date.setText(map.get("createDate"));

			// Status "1" checks the box and any other value clears it, which also resets a
			// recycled row.
			if (map.get("status").equals("1")) {
				emtrust_status.setChecked(true);
			} else {
				emtrust_status.setChecked(false);
			}

			return convertView;
		}
	}
}
