/*
 * Shows a paged product list from a remote search, filtered by the area label and a sort label,
 * with a search box and an area drop-down above it. onCreate reads the intent extras, builds the
 * views, fetches the area list into mDropListData and loads page 1. Refresh, a sort change and a
 * search all clear the list, set mPageIndex to 1 and mPageCount to 0 before fetching, while
 * load-more asks for the next page until mPageCount is reached. Both product requests share
 * mListVersion: every page-1 request raises it, and a success callback whose captured version no
 * longer matches is dropped. Tapping a row opens the detail screen, and an INTENT_SEARCH_FINISH
 * result from it closes this screen too.
 */
package com.raldebex.papersource.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.IntentControl;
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

public class AccurateSearchFindActivity extends BaseActivity implements
		XListView.OnXScrollListener, XListView.IXListViewListener, View.OnClickListener {
	private LayoutInflater mInflater;
	private XListView mListView;
	private List<Map<String, String>> mListData;
	private MyListAdapter mListAdapter;
	/**
	 * 1-based number of the page last requested; load-more raises it and a failed getProductList
	 * request lowers it again.
	 */
	private int mPageIndex = 1;
	/**
	 * Total pages reported by the server in data.page.pageCount; it stays 0 until a reply arrives,
	 * so load-more stops at once before then.
	 */
	private int mPageCount = 0;
	/**
	 * For example, a page-1 request captures version 3, then a refresh captures 4; when the reply
	 * tagged 3 arrives, 3 != 4 and it is ignored.
	 */
	private int mListVersion; // 每个第一页的请求把列表从头重载，之前发出的请求的回复都作废

	protected Dialog progressDialogBar;

	private ImageView mSearch;
	private EditText mSearchName;
	private TextView mArea;
	/**
	 * Sort label sent as sortBy; it is either the comprehensive or the sales-first label set by
	 * the radio group.
	 */
	private String mSoryBy;
	private RadioGroup mRadioGroup;

	private PopupWindow mPopView;
	/**
	 * Filled asynchronously by getAreaListAsRelationShip; showDropView builds its rows from
	 * whatever is here when tapped, so it shows none before the reply.
	 */
	private List<Map<String, String>> mDropListData;

	/**
	 * These four are overwritten by intent extras in onCreate; category, brand and gram are joined
	 * with spaces into searchName whenever mIsSearch is false.
	 */
	private String categoryID = "";
	private String category = "";
	private String brand = "";
	private String gram = "";
	private String mSearchContent;
	/**
	 * Chooses the searchName source in getProductList: mSearchContent when true, the
	 * category/brand/gram string otherwise.
	 */
	private boolean mIsSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accurate_search_find);
		mIsSearch = getIntent().getBooleanExtra("isSearch", false);
		mSearchContent = getIntent().getStringExtra("search");
		categoryID = getIntent().getStringExtra("categoryID");
		category = getIntent().getStringExtra("category");
		brand = getIntent().getStringExtra("brand");
		gram = getIntent().getStringExtra("gram");
		initTitle();
		initDropListData();
		initView();
		// The area and product requests run independently; nothing orders their replies.
		getAreaListAsRelationShip();
		// Reads the area label that initView has just set, so initView must run before this call.
		getProductList(mArea.getText().toString(), mSoryBy);
	}

	private void initDropListData() {
		mDropListData = new ArrayList<Map<String, String>>();
	}

	private void initTitle() {
		View titleBarBack = findViewById(R.id.titlebar_back);
		titleBarBack.setOnClickListener(this);
	}

	private void initView() {
		mSearchName = (EditText) findViewById(R.id.accurate_search_find_searchname);
		mSearch = (ImageView) findViewById(R.id.accurate_search_find_searchname_search);
		mSearch.setOnClickListener(this);

		mArea = (TextView) findViewById(R.id.accurate_search_find_area);
		mArea.setOnClickListener(this);

		UserInfo info = PreferencesUtils.getUserInfo(this);
		// A logged-in user starts with their saved area; otherwise the national label is shown.
		if (info.isIs_login()) {
			mArea.setText(info.getUser_area());
		} else {
			mArea.setText("全国");
		}

		// 处理综合排序和销量优先
		mRadioGroup = (RadioGroup) findViewById(R.id.find_radio_group);
		// The default is checked before the listener is attached, so this initial check does not
		// fire an extra product request.
		mRadioGroup.check(R.id.find_radio_group_comprehensive); // comprehensive
																// 综合排序
		mSoryBy = "综合排序";
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.find_radio_group_comprehensive:
					// Each sort change restarts the list from page 1 with the new label.
					mListData.clear();
					mListAdapter.notifyDataSetChanged();
					mSoryBy = "综合排序";
					mPageCount = 0;
					mPageIndex = 1;
					getProductList(mArea.getText().toString(), mSoryBy);
					break;
				case R.id.find_radio_group_sales:
					mListData.clear();
					mListAdapter.notifyDataSetChanged();
					mSoryBy = "销量优先"; // sales 销量优先
					mPageCount = 0;
					mPageIndex = 1;
					getProductList(mArea.getText().toString(), mSoryBy);
					break;
				default:
					break;
				}
			}
		});

		// mListData must exist before the adapter is set, because the adapter reads it directly.
		initListData();
		mInflater = LayoutInflater.from(this);
		mListView = (XListView) findViewById(R.id.find_listview);
		mListAdapter = new MyListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AccurateSearchFindActivity.this,
						CommodityDetailsActivity.class);
				// Positions include one leading row ahead of the data, so mListData index 0 sits
				// at position 1.
				intent.putExtra("branchProductID", mListData.get(position - 1)
						.get("branchProductID"));
				startActivityForResult(intent, 1001);
			}
		});
		// One dialog instance is shared by both product requests' start and finish callbacks.
		progressDialogBar = ProgressDialogBar
				.createDialog(AccurateSearchFindActivity.this);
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
		case R.id.accurate_search_find_searchname_search:
			
			// A non-empty query becomes the saved search text, so later refresh, sort and
			// load-more calls through getProductList keep using it.
			String search_name = mSearchName.getText().toString();
			if (StringUtils.isEmpty(search_name)) {
				ToastUtil.show("请输入搜索内容");
				return; // 如果输入的内容为空返回且不做处理
			}
			mListData.clear();
			mListAdapter.notifyDataSetChanged();
			mPageCount = 0;
			mPageIndex = 1;
			mIsSearch = true;
			mSearchContent = search_name;
			// Sends the typed text directly rather than through mSearchContent, and restarts at
			// page 1.
			getProductListPre(mArea.getText().toString(), mSoryBy, search_name);

			break;
		case R.id.accurate_search_find_area:
			// Swaps the arrow to the open state; the popup's dismiss listener swaps it back.
			Drawable nav_up = getResources().getDrawable(
					R.drawable.icon_area_drop_down);
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
					nav_up.getMinimumHeight());
			mArea.setCompoundDrawables(null, null, nav_up, null);
			showDropView();
			break;
		default:
			break;
		}
	}

	// 弹出 popview
	private void showDropView() {
		// 获取自定义布局文件dropview_dialog_layout.xml的视图
		View view = LayoutInflater.from(this).inflate(
				R.layout.dropview_dialog_layout, null);
		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.dropview_layout);

		// One row per loaded area, labelled with its userArea value.
		for (int i = 0; i < mDropListData.size(); i++) {
			View item_View = LayoutInflater.from(this).inflate(
					R.layout.item_dropview_dialog, null);
			TextView tv = (TextView) item_View
					.findViewById(R.id.dialog_item_select);
			final Map<String, String> map = mDropListData.get(i);
			tv.setText(map.get("userArea")); // key 为userArea 的值
			item_View.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting an area only changes the label; the list reloads on the next
					// refresh, sort change or search, which read this text.
					mArea.setText(map.get("userArea"));
					UserInfo info = PreferencesUtils
							.getUserInfo(AccurateSearchFindActivity.this);
					// Logged-in users also get the area's service details saved and a refresh
					// broadcast sent; guests only get the label.
					if (info.isIs_login()) {
						info.setUser_area(map.get("userArea"));
						info.setService_group_id(map.get("groupID"));
						info.setService_phone(map.get("serviceTelephone"));
						info.setService_service_id(map.get("serviceID"));
						info.setService_service_name(map.get("serviceName"));
						PreferencesUtils.saveUserInfo(
								AccurateSearchFindActivity.this, info);
						Intent intent = new Intent("action_service_refresh");
						sendBroadcast(intent); // 发送service刷新广播
					}
					if (mPopView != null && mPopView.isShowing()) {
						mPopView.dismiss(); // 如果遮罩成功显示且没有被隐藏，则隐藏它
					}
				}
			});

			linearLayout.addView(item_View);
		}
		view.setBackgroundColor(getResources().getColor(
				android.R.color.transparent)); // 透明颜色
		// 创建一个PopupWindow
		// 参数1：contentView 指定PopupWindow的内容
		// 参数2：width 指定PopupWindow的width
		// 参数3：height 指定PopupWindow的height
		initPopView(view);

		// 设置PopupWindow显示在一个指定的View的下方
		mPopView.showAsDropDown(findViewById(R.id.accurate_search_find_area)); // 显示弹出框在该区域下方
		// Registered after showing; it restores the closed-arrow icon however the popup is
		// dismissed.
		mPopView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Drawable nav_up = getResources().getDrawable(
						R.drawable.icon_area_drop);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
						nav_up.getMinimumHeight());
				mArea.setCompoundDrawables(null, null, nav_up, null);
			}
		});

		// Tapping the popup's background area closes it without changing the selection.
		view.findViewById(R.id.dropview_background).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopView.dismiss(); // 消除弹出
					}
				});
	}

	private void initPopView(View view) {
		// Created anew on each opening with the freshly built rows.
		mPopView = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// 设置PopupWindow是否能响应外部点击事件
		mPopView.setOutsideTouchable(false);
		// Focusable so the popup takes key input, letting the back key dismiss it.
		mPopView.setFocusable(true);
		mPopView.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Binds each mListData map to a row; item ids are simply positions.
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

			// Reuses a recycled row when given one and looks up its children through
			// ViewHolder.get.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_search_find,
						null);
			}
			TextView title = ViewHolder.get(convertView,
					R.id.item_list_search_find_title);
			TextView stock = ViewHolder.get(convertView,
					R.id.item_list_search_find_stock);
			TextView sellerEnterpriseName = ViewHolder.get(convertView,
					R.id.item_list_search_find_sellerEnterpriseName);
			TextView price = ViewHolder.get(convertView,
					R.id.item_list_search_find_price);

			Map<String, String> map = mListData.get(position);
			title.setText(map.get("productFullName"));
			String stockAmount = map.get("stockAmount");
			// An empty stockAmount is shown as "0.00" through the same R.string.stock format.
			if (!StringUtils.isEmpty(stockAmount)) {
				stock.setText(String.format(getResources().getString(
						R.string.stock), stockAmount));
			} else {
				stock.setText(String.format(
						getResources().getString(R.string.stock), "0.00"));
			}
			sellerEnterpriseName.setText(map.get("sellerEnterpriseName"));
			// optString yields "" rather than null for a missing price, so this comparison runs;
			// "面议" is shown as-is, while "12.5" becomes "￥12.5".
			if (map.get("price").equals("面议")) {
				price.setText(map.get("price"));
			} else {
				price.setText("￥" + map.get("price"));
			}
			return convertView;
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
		// Clears before fetching so the page-1 reply replaces rather than appends; the fetch also
		// raises mListVersion.
		mListData.clear();
		mListAdapter.notifyDataSetChanged();
		mPageCount = 0;
		mPageIndex = 1;

		getProductList(mArea.getText().toString(), mSoryBy);
	}

	@Override
	public void onLoadMore() {

		// With mPageIndex 2 and mPageCount 3, page 3 is requested; at 3 of 3 only the footer
		// indicator is stopped.
		if (mPageIndex < mPageCount) {
			mPageIndex = mPageIndex + 1;
			getProductList(mArea.getText().toString(), mSoryBy);
		} else {
			mListView.stopLoadMore();
		}

	}

	@Override
	public void onXScrolling(View view) {
	}

	/**
	 * Builds the request from the saved login, the given area and sort, and the current page, then
	 * appends the reply's products to mListData.
	 */
	private void getProductList(String area, String sortby) {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {

			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("userArea", area);
			requestParams.put("sortBy", sortby);
			// After any search from the box mIsSearch stays true, so paging and refresh repeat
			// that query.
			if (mIsSearch) {
				requestParams.put("searchName", mSearchContent);
			} else {
				requestParams.put("searchName", category + " " + brand + " "
						+ gram);
			}
			requestParams.put("pageIndex", mPageIndex);

			LogUtil.i("http_server",
					"https://b2b.shop.example/appinterface/product/getProductList");
			// Later pages capture the current version, so a page-2 reply is also dropped if a
			// reset happened while it was in flight.
			final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
			XHttpClient.post("https://b2b.shop.example/appinterface/product/getProductList", requestParams,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							// Skipped while the activity is finishing, and skipped when another
							// request already showed the shared dialog.
							if (!progressDialogBar.isShowing()
									&& !isFinishing()) {
								progressDialogBar.show();
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// Runs after success or failure, so both pull indicators always stop.
							mListView.stopRefresh();
							mListView.stopLoadMore();
							if (progressDialogBar.isShowing() && !isFinishing()) {
								progressDialogBar.dismiss();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtil.show("连接出错");
							// Rolls back so the next load-more retries the same page; a failed
							// page 3 leaves mPageIndex at 2, while page 1 is never lowered.
							if (mPageIndex > 1) {
								mPageIndex = mPageIndex - 1;
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// Stale replies leave the list, search box and page count untouched.
							if (listVersion != mListVersion) {
								return; // 列表已从头重载，丢弃这个迟到的回复
							}
							try {
								// Decoded with the platform default charset.
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											AccurateSearchFindActivity.this,
											obj)) {

										// A missing data, productList or page key throws
										// JSONException, which is only printed; products already
										// appended from the array stay.
										JSONObject content = obj
												.getJSONObject("data");
										JSONArray product_list = content
												.getJSONArray("productList");
										for (int i = 0; i < product_list
												.length(); i++) {
											JSONObject product = product_list
													.getJSONObject(i);

											Map<String, String> map = new HashMap<String, String>();
											map.put("branchProductID",
													product.optString("branchProductID"));
											map.put("price",
													product.optString("price"));
											map.put("productFullName",
													product.optString("productFullName"));
											map.put("sellerEnterpriseName",
													product.optString("sellerEnterpriseName"));
											map.put("stockAmount",
													product.optString("stockAmount"));
											map.put("tradeItemID",
													product.optString("tradeItemID"));
											map.put("unit",
													product.optString("unit"));

											// Appended; page-1 requests rely on the caller having
											// cleared the list first.
											mListData.add(map);
										}
										mListAdapter.notifyDataSetChanged();
										// The box is filled with the searchName the server echoes
										// back.
										mSearchName.setText(content
												.getString("searchName"));
										JSONObject page_info = content
												.getJSONObject("page");
										// Updated on every successful reply so onLoadMore knows
										// the current limit.
										mPageCount = page_info
												.getInt("pageCount");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								ToastUtil.show("数据出错");
							}
						}
					});
		} else {
			// Without a login no request is made, so only the pull-down indicator is stopped here.
			mListView.stopRefresh();
		}
	}

	// 查询框，搜索该内容
	private void getProductListPre(String area, String sortby,
			String searchName) {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {

			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("userArea", area);
			requestParams.put("sortBy", sortby);
			requestParams.put("searchName", searchName);
			requestParams.put("pageIndex", mPageIndex);

			LogUtil.i("http_server",
					"https://b2b.shop.example/appinterface/product/getProductList");
			// Search always starts at page 1, so this always raises mListVersion and voids earlier
			// replies.
			final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
			XHttpClient.post("https://b2b.shop.example/appinterface/product/getProductList", requestParams,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							if (!progressDialogBar.isShowing()
									&& !isFinishing()) {
								progressDialogBar.show();
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							mListView.stopRefresh();
							mListView.stopLoadMore();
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
							if (listVersion != mListVersion) {
								return; // 列表已从头重载，丢弃这个迟到的回复
							}
							try {
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											AccurateSearchFindActivity.this,
											obj)) {

										JSONObject content = obj
												.getJSONObject("data");
										JSONArray product_list = content
												.getJSONArray("productList");
										for (int i = 0; i < product_list
												.length(); i++) {
											JSONObject product = product_list
													.getJSONObject(i);

											Map<String, String> map = new HashMap<String, String>();
											map.put("branchProductID",
													product.optString("branchProductID"));
											map.put("price",
													product.optString("price"));
											map.put("productFullName",
													product.optString("productFullName"));
											map.put("sellerEnterpriseName",
													product.optString("sellerEnterpriseName"));
											map.put("stockAmount",
													product.optString("stockAmount"));
											map.put("tradeItemID",
													product.optString("tradeItemID"));
											map.put("unit",
													product.optString("unit"));

											mListData.add(map);
										}
										mListAdapter.notifyDataSetChanged();
										mSearchName.setText(content
												.getString("searchName"));
										// Puts the cursor after the echoed search text.
										mSearchName
												.setSelection(mSearchName
														.getText().length());
										JSONObject page_info = content
												.getJSONObject("page");
										mPageCount = page_info
												.getInt("pageCount");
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

	// 获取地区信息
	private void getAreaListAsRelationShip() {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {

			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			LogUtil.i("http_server",
					"https://b2b.shop.example/appinterface/user/getAreaListAsRelationShip");

			XHttpClient.post("https://b2b.shop.example/appinterface/user/getAreaListAsRelationShip",
					requestParams, new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											AccurateSearchFindActivity.this,
											obj)) {
										// Each area keeps the service fields that the drop-down's
										// click handler copies into the saved user info.
										JSONArray areaListData = obj
												.getJSONObject("data")
												.getJSONArray("areaList");
										for (int i = 0; i < areaListData
												.length(); i++) {
											JSONObject area = areaListData
													.getJSONObject(i);

											Map<String, String> map = new HashMap<String, String>();
											map.put("userArea",
													area.optString("userArea"));
											map.put("serviceTelephone",
													area.optString("serviceTelephone"));
											map.put("groupID",
													area.optString("groupID"));
											map.put("serviceID",
													area.optString("serviceID"));
											map.put("serviceName",
													area.optString("serviceName"));

											mDropListData.add(map);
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
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; the finish result is passed up to this screen's caller and
		// this screen closes, so the whole search chain unwinds.
		if (resultCode == IntentControl.INTENT_SEARCH_FINISH) {
			setResult(IntentControl.INTENT_SEARCH_FINISH);
			finish();
		}
	}

}
