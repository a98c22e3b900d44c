/*
 * Shows the logged-in user's followed products as a paged, pull-to-refresh list where each row can
 * be deleted or added to the cart. getCollectionsList posts the current mPageIndex and appends the
 * returned rows to mListData, which MyListAdapter renders directly. onRefresh and a successful
 * delete clear the list and restart at page 1, while onLoadMore advances only while the page is
 * below the server-reported mPageCount. mListVersion tags each list request so that replies issued
 * before a page-1 reload are dropped. All three network calls send nothing when the stored user is
 * not logged in, and they share progressDialogBar.
 */
package com.raldebex.papersource.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
 * Only onRefresh and onLoadMore do work among the XListView callbacks; the scroll callbacks are
 * empty.
 */
public class MyCollectionsActivity extends BaseActivity implements
		XListView.OnXScrollListener, XListView.IXListViewListener, View.OnClickListener {
	// ui
	private XListView mListView;
	/**
	 * One dialog is shared by all three requests: each shows it in onStart if it is hidden, and
	 * dismisses it in onFinish only while it is showing and the activity is not finishing.
	 */
	protected Dialog progressDialogBar;
	private LayoutInflater mInflater;

	// data
	private MyListAdapter mListAdapter;
	/**
	 * Each entry holds the eight string fields copied from one followList item; the adapter reads
	 * this list in place, so every change is followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> mListData;
	/**
	 * One-based page to request; onLoadMore increments it before sending, and onFailure steps it
	 * back when it is above 1.
	 */
	private int mPageIndex = 1;
	/**
	 * Taken from page.pageCount of the last successful reply; while it is 0, onLoadMore refuses
	 * because 1 < 0 is false.
	 */
	private int mPageCount = 0;
	/**
	 * Example: page 2 is in flight with version 3, then a refresh sends page 1 as version 4; the
	 * late page-2 reply sees 3 != 4 and is discarded.
	 */
	private int mListVersion; // 每个第一页的请求把列表从头重载，之前发出的请求的回复都作废

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collections);
		initTitle();
		initView();
		// The first load has mPageIndex 1, so it takes list version 1.
		getCollectionsList();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("我的收藏");
	}

	private void initView() {
		progressDialogBar = ProgressDialogBar.createDialog(this);
		// The list must exist before the adapter is attached, because getCount reads it.
		initListData();
		mInflater = LayoutInflater.from(this);
		mListView = (XListView) findViewById(R.id.my_collections_listview);
		mListAdapter = new MyListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setXListViewListener(this);
		// Pull-down calls onRefresh and pull-up calls onLoadMore through the listener set above.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
	}

	private void initListData() {
		mListData = new ArrayList<Map<String, String>>();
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onRefresh() {
		// The list is emptied first so the page-1 reply appends to an empty list rather than after
		// the old rows.
		mListData.clear();
		mListAdapter.notifyDataSetChanged();
		// With the count reset to 0, load-more is refused until the new page info arrives.
		mPageCount = 0;
		mPageIndex = 1;
		getCollectionsList();
	}

	@Override
	public void onLoadMore() {
		// Example: with mPageCount 3, index 2 requests page 3, while index 3 only closes the
		// footer.
		if (mPageIndex < mPageCount) {
			mPageIndex++;
			getCollectionsList();
		} else {
			mListView.stopLoadMore();
		}
	}

	@Override
	public void onXScrolling(View v) {
	}

	// ###############################################################################################################################

	private void getCollectionsList() {
		UserInfo info = PreferencesUtils.getUserInfo(MyCollectionsActivity.this);
		// When the user is not logged in, no request is sent and none of the handler callbacks
		// run.
		if (info.isIs_login()) {
			String prodouctUrl = "https://b2b.shop.example/appinterface/product/getFollowList";
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("userArea", info.getUser_area());
			requestParams.put("pageIndex", mPageIndex);
			LogUtil.i("http_server", prodouctUrl);
			// Only page-1 requests take a new version; later pages reuse the current one, so they
			// stay valid within the same reload.
			final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
			XHttpClient.post(prodouctUrl, requestParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							// Any exception thrown while showing the dialog is swallowed, and the
							// request goes on.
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
							// Both indicators are stopped whichever gesture started the request;
							// this also happens after a failure or a discarded stale reply.
							mListView.stopRefresh();
							mListView.stopLoadMore();
							if (progressDialogBar.isShowing()
									&& !isFinishing()) {
								progressDialogBar.dismiss();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtil.show("连接出错");
							// Stepping back undoes the increment from onLoadMore, so the next
							// pull-up retries the same page; page 1 is left as it is.
							if (mPageIndex > 1) {
								mPageIndex--;
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// Only success replies are checked against the version; onFailure and
							// onFinish still run for stale requests.
							if (listVersion != mListVersion) {
								return; // 列表已从头重载，丢弃这个迟到的回复
							}
							try {
								String data = new String(responseBody);
								LogUtil.i("http_server", (data.toString()));
								System.out.println("================     "
										+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									// When deelOnSuccess returns false, nothing is appended and
									// the page count stays as it was.
									if (HttpServiceUtils.deelOnSuccess(MyCollectionsActivity.this, obj)) {
										JSONObject _data = obj.getJSONObject("data");
										// If followList is absent, optJSONArray gives null, and
										// the length call throws; the outer catch turns that into
										// the data-error toast.
										JSONArray followList = _data.optJSONArray("followList");
										for (int i = 0; i < followList.length(); i++) {
											JSONObject follow = followList.getJSONObject(i);
											Map<String, String> map = new HashMap<String, String>();
											// optString returns an empty string for missing keys,
											// so every map holds all eight keys; getView relies on
											// price being non-null.
											map.put("branchProductID", follow.optString("branchProductID"));
											map.put("followID", follow.optString("followID"));
											map.put("price", follow.optString("price"));
											map.put("productArea", follow.optString("productArea"));
											map.put("productFullName", follow.optString("productFullName"));
											map.put("sellerEnterpriseName", follow.optString("sellerEnterpriseName"));
											map.put("stockAmount", follow.optString("stockAmount"));
											map.put("unit", follow.optString("unit"));
											mListData.add(map);
										}
										// Rows are shown before the page info is read; if "page"
										// is missing, the JSONException is printed and mPageCount
										// keeps its old value.
										mListAdapter.notifyDataSetChanged();
										// 获取page信息
										JSONObject page_info = _data.getJSONObject("page");
										mPageCount = page_info.getInt("pageCount");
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

	/**
	 * Posts the follow id for removal; on success the whole list reloads from page 1 instead of
	 * removing a single row locally.
	 */
	private void deleteFollowItem(final String follow_id) {
		UserInfo info = PreferencesUtils.getUserInfo(MyCollectionsActivity.this);
		if (info.isIs_login()) {
			String prodouctUrl = "https://b2b.shop.example/appinterface/product/deleteFollowItem";
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("followID", follow_id);
			LogUtil.i("http_server", prodouctUrl);
			XHttpClient.post(prodouctUrl, requestParams,
					new AsyncHttpResponseHandler() {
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
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtil.show("连接出错");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String data = new String(responseBody);
								LogUtil.i("http_server", (data.toString()));
								System.out.println("================     "
										+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(MyCollectionsActivity.this, obj)) {
										ToastUtil.show("删除成功");
										// 成功则清空数据,从第一页重新加载
										mListData.clear();
										mListAdapter.notifyDataSetChanged();
										// Setting page 1 before the call makes getCollectionsList
										// take a new mListVersion, so any earlier page reply still
										// in flight is dropped.
										mPageIndex = 1;
										getCollectionsList();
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

	/**
	 * Sends one unit of the row's product with the row's unit string, and a price rebuilt from the
	 * display value.
	 */
	private void addToCart(Map<String, String> map) {
		UserInfo info = PreferencesUtils.getUserInfo(MyCollectionsActivity.this);
		if (info.isIs_login()) {
			String prodouctUrl = "https://b2b.shop.example/appinterface/product/addToCart";
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("branchProductID", map.get("branchProductID"));
			requestParams.put("chooseUnit", map.get("unit"));
			requestParams.put("chooseUnitID", "201470");
			requestParams.put("amount", "1");
			// Strips the currency sign and thousands separators, for example "1,250.00" becomes
			// "1250.00"; the value comes from optString, so it is never null.
			String price = map.get("price").replace("￥", "").replace(",", "");
			// The 面议 price text is sent as an empty price instead of a number.
			if (price.equals("面议")) {
				requestParams.put("price", "");
			} else {
				requestParams.put("price", price);
			}
			LogUtil.i("http_server", prodouctUrl);
			XHttpClient.post(prodouctUrl, requestParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							// Unlike the other two requests, showing the dialog here is not
							// wrapped in a try block.
							if (!progressDialogBar.isShowing()
									&& !isFinishing()) {
								progressDialogBar.show();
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
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtil.show("数据出错");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String data = new String(responseBody);
								LogUtil.i("http_server", (data.toString()));
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(MyCollectionsActivity.this, obj)) {
										ToastUtil.show("加入购物车成功");
										// A broadcast with this action lets any receiver
										// registered for it refresh cart data after the add.
										Intent intent = new Intent("action_shop_refresh");
										sendBroadcast(intent);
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

	/**
	 * Renders mListData rows, using the position as the item id, and wires each row's delete and
	 * add buttons to the network calls above.
	 */
	class MyListAdapter extends BaseAdapter {
		private int selectItem = -1;

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled row views are reused; the layout is inflated only when none is offered.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_list_my_collections, null);
			}
			TextView productFullName = ViewHolder.get(convertView,
					R.id.item_list_my_collections_productFullName);
			TextView productArea = ViewHolder.get(convertView,
					R.id.item_list_my_collections_productArea);
			TextView sellerEnterpriseName = ViewHolder.get(convertView,
					R.id.item_list_my_collections_sellerEnterpriseName);
			TextView stockAmount = ViewHolder.get(convertView,
					R.id.item_list_my_collections_stockAmount);
			TextView price = ViewHolder.get(convertView,
					R.id.item_list_my_collections_price);
			ImageView delete = ViewHolder.get(convertView,
					R.id.item_list_my_collections_delete);
			ImageView add = ViewHolder.get(convertView,
					R.id.item_list_my_collections_add);
			// The map is captured by the add listener, so a click sends the row as it was bound in
			// this call.
			final Map<String, String> map = mListData.get(position);
			productFullName.setText(map.get("productFullName"));
			productArea.setText(map.get("productArea"));
			sellerEnterpriseName.setText(map.get("sellerEnterpriseName"));
			// The amount and unit are joined with no space; for example, "120" and "t" show as
			// "120t".
			stockAmount.setText(map.get("stockAmount")
					+ map.get("unit"));
			// Every price except the 面议 text gets a ￥ prefix; addToCart strips that prefix again.
			if (map.get("price").equals("面议")) {
				price.setText(map.get("price"));
			} else {
				price.setText("￥" + map.get("price"));
			}
			// Listeners are set again on every bind, so a recycled view's buttons always act on
			// the row currently shown.
			final String follow_id = map.get("followID");
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFollowItem(follow_id);
				}
			});
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addToCart(map);
				}
			});
			// Backgrounds alternate by position: even rows are gray and odd rows are white.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.item_gray_bg);
			} else {
				convertView.setBackgroundResource(R.drawable.item_white_bg);
			}
			return convertView;
		}
	}
}
