/*
 * Shows the user's orders as a paged, pull-to-refresh list, filtered by the optional dates in
 * OrderDateUtils and by the order code in the search box. The first page is requested as soon as
 * the view is created. Pull-to-refresh, the search icon, or an "action_position" or
 * "action_date_set" broadcast with position 0 resets paging, clears mListData and requests page 1
 * again, while load-more advances the page up to the server's pageCount. getOrderList shows a
 * progress dialog during each request and appends one string map per order. Each order's product
 * list is kept as raw JSON text that MyListAdapter parses when it draws the row.
 */
package com.raldebex.papersource.home.myorder;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

@SuppressLint("NewApi")
public class MyOrderAllFragment extends Fragment implements XListView.OnXScrollListener, XListView.IXListViewListener,
		View.OnClickListener {

	private LayoutInflater mInflater;
	private XListView mListView;
	private MyListAdapter mListAdapter;
	/**
	 * One map per order with eleven keys, including productList as JSON array text; the adapter
	 * and the click handler both read it.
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
	/**
	 * Its text is read on every request as the orderCode filter, so whatever the box shows is what
	 * gets searched.
	 */
	private EditText mOrderCode;
	private ImageView mSearch;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action_position") || action.equals("action_date_set")) {
				// A missing extra reads as 0, so a broadcast without a position also reloads this
				// list.
				int position = intent.getIntExtra("position", 0);
				if (position != 0)
					return;

				// Copied into the search box first, because getOrderList reads the code from the
				// box, not from OrderDateUtils.
				mOrderCode.setText(OrderDateUtils.orderCode);

				mPageIndex = 1;
				mPageCount = 0;
				mListData.clear();
				mListAdapter.notifyDataSetChanged();

				getOrderList();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myorder_all, container, false);

		mListData = new ArrayList<Map<String, String>>();
		// a rebuilt view starts from page 1 again, as its list starts empty
		mPageIndex = 1;
		mPageCount = 0;

		initView(view);

		// Loads right away, using whatever dates OrderDateUtils currently holds.
		getOrderList();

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

		mListView = (XListView) view.findViewById(R.id.myorder_all_list);
		mListAdapter = new MyListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has a header view, so item positions start at 1
				Map<String, String> map = mListData.get(position - 1);
				Intent mIntent = new Intent(getActivity(), OrderDetailsActivity.class);
				mIntent.putExtra("orderID", map.get("orderID"));
				startActivity(mIntent);
			}
		});

		// One dialog is created per view, and every request's onStart and onFinish share it.
		progressDialogBar = ProgressDialogBar.createDialog(getActivity());

		mOrderCode = (EditText) view.findViewById(R.id.order_search_et);
		mSearch = (ImageView) view.findViewById(R.id.order_search_et_iv);
		mSearch.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_search_et_iv:
			// searching by order code clears the date filter
			OrderDateUtils.orderCode = mOrderCode.getText().toString();
			OrderDateUtils.orderStartDate = "";
			OrderDateUtils.orderEndDate = "";

			// The reload then starts from page 1 with only the typed code as filter.
			mPageIndex = 1;
			mPageCount = 0;
			mListData.clear();
			mListAdapter.notifyDataSetChanged();

			getOrderList();
			break;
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

		getOrderList();
	}

	@Override
	public void onLoadMore() {
		// Example: with mPageIndex 1 and mPageCount 4, page 2 is requested; once mPageIndex equals
		// mPageCount the footer is only stopped.
		if (mPageIndex < mPageCount) {
			mPageIndex = mPageIndex + 1;
			getOrderList();
		} else {
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onXScrolling(View view) {
	}

	/**
	 * 获得订单列表
	 */
	private void getOrderList() {
		UserInfo ui = PreferencesUtils.getUserInfo(getActivity());
		// Without a login nothing is sent, and the indicators are stopped so they do not keep
		// spinning.
		if (!ui.isIs_login()) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
		} else {
			// Posts the user ID, area, token and page; startDate, endDate and orderCode are added
			// only when non-empty.
			RequestParams rp = new RequestParams();
			rp.put("userID", ui.getUser_fid());
			rp.put("userArea", ui.getUser_area());
			rp.put("loginToken", ui.getUser_token());
			rp.put("pageIndex", mPageIndex);

			if (!StringUtils.isEmpty(OrderDateUtils.orderStartDate)) {
				rp.put("startDate", OrderDateUtils.orderStartDate);
			}
			if (!StringUtils.isEmpty(OrderDateUtils.orderEndDate)) {
				rp.put("endDate", OrderDateUtils.orderEndDate);
			}

			String orderCode = mOrderCode.getText().toString();
			if (!StringUtils.isEmpty(orderCode)) {
				rp.put("orderCode", orderCode);
			}

			LogUtil.i("http_server", "https://b2b.shop.example/appinterface/product/getOrderList : pageIndex=" + mPageIndex);
			// A page-1 request takes a fresh version and later pages reuse it, so a reply from
			// before the latest reset fails the check in onSuccess and is dropped. Example: page 1
			// goes out as version 5, a search sends a new page 1 as version 6, and the version-5
			// reply is ignored.
			final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
			XHttpClient.post("https://b2b.shop.example/appinterface/product/getOrderList", rp, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					// called before request is started
					super.onStart();
					// Shown only while the fragment is attached, its activity is not finishing and
					// the dialog is not already up, so overlapping requests share one dialog.
					if (getActivity() != null && !progressDialogBar.isShowing() && !getActivity().isFinishing()) {
						progressDialogBar.show();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					mListView.stopRefresh();
					mListView.stopLoadMore();

					// The first request to finish dismisses the shared dialog, even if another
					// request is still running.
					if (progressDialogBar.isShowing()) {
						progressDialogBar.dismiss();
					}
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
						System.out.println("================     " + strResult.toString());

						try {
							JSONObject data = new JSONObject(strResult);
							// Rows are added only while the activity is attached and
							// HttpServiceUtils.deelOnSuccess returns true; otherwise a later page
							// is stepped back as on failure.
							if (getActivity() != null && HttpServiceUtils.deelOnSuccess(getActivity(), data)) {
								data = data.getJSONObject("data");

								// getJSONArray throws when orderList is missing, which lands in
								// the JSONException branch and steps a later page back.
								JSONArray orderList = data.getJSONArray("orderList");
								for (int i = 0; i < orderList.length(); i++) {
									JSONObject order = orderList.getJSONObject(i);

									Map<String, String> map = new HashMap<String, String>();
									// optString turns missing fields into empty strings, so every
									// row holds all eleven keys with non-null values.
									map.put("orderAmount", order.optString("orderAmount"));
									map.put("orderTotal", order.optString("orderTotal"));
									map.put("orderCode", order.optString("orderCode"));
									map.put("orderDate", order.optString("orderDate"));
									map.put("orderID", order.optString("orderID"));
									map.put("orderStatus", order.optString("orderStatus"));
									map.put("orderRemark", order.optString("orderRemark"));
									map.put("processStatus", order.optString("processStatus"));
									map.put("sellerEnterpriseName", order.optString("sellerEnterpriseName"));
									map.put("shipStatus", order.optString("shipStatus"));
									// Stored as JSON text, "[]" when absent, and parsed again in
									// getView each time the row is drawn.
									map.put("productList", order.optString("productList", "[]"));

									mListData.add(map);
								}
								mListAdapter.notifyDataSetChanged();

								JSONObject page = data.getJSONObject("page");
								// Read after the rows are shown, so a reply without pageCount
								// keeps its rows but steps the page back through the JSONException
								// branch.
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
	 * Draws one order per row; positions here start at 0, without the header offset used by the
	 * click handler.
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
				convertView = mInflater.inflate(R.layout.item_list_myorder, null);
			}

			TextView order_id = ViewHolder.get(convertView, R.id.item_list_myorder_id);
			TextView order_date = ViewHolder.get(convertView, R.id.item_list_myorder_date);
			TextView order_enterprise = ViewHolder.get(convertView, R.id.item_list_myorder_enterprise);
			TextView order_amount = ViewHolder.get(convertView, R.id.item_list_myorder_amount);
			TextView order_total = ViewHolder.get(convertView, R.id.item_list_myorder_total);
			TextView order_processStatus = ViewHolder.get(convertView, R.id.item_list_myorder_processStatus);
			TextView order_shipStatus = ViewHolder.get(convertView, R.id.item_list_myorder_shipStatus);
			LinearLayout product_layout = ViewHolder.get(convertView, R.id.item_list_myorder_product_list);

			Map<String, String> map = mListData.get(position);
			order_id.setText(map.get("orderCode"));

			// show only the date part of the order timestamp
			String _date = map.get("orderDate");
			// An orderDate without a space is shown whole; an empty one splits into a single empty
			// string.
			String[] _dates = _date.split(" ");
			if (_dates != null && _dates.length > 0) {
				order_date.setText(_dates[0]);
			}

			order_enterprise.setText(map.get("sellerEnterpriseName"));
			// Amount and total are inserted as text into format strings from the resources, so
			// they show exactly as the server sent them.
			order_amount.setText(String.format(getResources().getString(R.string.order_amount), map.get("orderAmount")));
			order_total.setText(String.format(getResources().getString(R.string.order_total), map.get("orderTotal")));

			try {
				JSONArray productList = new JSONArray(map.get("productList"));
				// A recycled row still holds the previous order's product views, so they are
				// removed before the new ones are added.
				product_layout.removeAllViews();

				// show at most two products per order
				for (int i = 0; i < productList.length() && i < 2; i++) {
					// Example: an order with five products shows its first two; one with an empty
					// list shows none.
					JSONObject product = productList.getJSONObject(i);

					View product_view = mInflater.inflate(R.layout.layout_product_item, null);

					TextView full_name = (TextView) product_view.findViewById(R.id.product_item_product_fullname);
					full_name.setText(product.optString("productFullName"));

					TextView line_remark = (TextView) product_view.findViewById(R.id.product_item_product_lineremark);
					line_remark.setText(product.optString("lineRemark"));

					TextView price = (TextView) product_view.findViewById(R.id.product_item_product_price);
					price.setText(String.format(getResources().getString(R.string.price), product.optString("price")));

					TextView lineAmount = (TextView) product_view.findViewById(R.id.product_item_product_lineamount);
					lineAmount.setText(String.format(getResources().getString(R.string.amount), product.optString("lineAmount")));

					product_layout.addView(product_view);
				}

				// The status texts are set only after the product list has parsed; a JSONException
				// skips them and only prints the trace.
				order_processStatus.setText(map.get("processStatus"));
				order_shipStatus.setText(map.get("shipStatus"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
