/*
 * Lets the user pick a product category and then one of its brands before moving on to the
 * precise-search screen. On creation it requests the first page of categories, and the first
 * successful non-paged response selects category 0 and requests that category's brands. Tapping a
 * category resets brand paging, clears the brands and requests the new ones; tapping a brand
 * starts AccurateSearchGramActivity with the chosen category and brand. Both lists page through
 * load-more callbacks that compare a page index with the page count from the last response. The
 * screen closes itself when the next screen reports that the search finished.
 */
package com.raldebex.papersource.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
 * @Description: 精确搜索 选择分类
 */
public class AccurateSearchCategoryActivity extends BaseActivity implements View.OnClickListener {
	
	
	/**
	 * @Fields mInflater : 解析xml文件的工具类
	 */
	private LayoutInflater mInflater;
	
	/**
	 * 类别列表
	 */
	private XListView mCategoryList;
	/**
	 * Category rows, each a map with keys categoryID and category; pages are only ever appended to
	 * this list, so it grows with each page loaded.
	 */
	private List<Map<String, String>> mCategoryListData;
	/**
	 * Its selectItem index counts into mCategoryListData, not into list-view positions.
	 */
	private CategoryListAdapter mCategoryListAdapter;
	
	/**
	 * 品牌列表
	 */
	private XListView mBrandList ;
	/**
	 * Brands of the selected category, each holding brand (sent to the next screen) and brandShow
	 * (the shown text); emptied whenever a category is chosen.
	 */
	private List<Map<String, String>> mBrandListData;
	private BrandListAdapter mBrandListAdapter;
	/**
	 * Brand page last requested, starting at 1; set back to 1 for each new category and raised by
	 * onLoadMore.
	 */
	private int mBrandPageIndex = 1;
	/**
	 * Total brand pages from the last brand response; it stays 0 until one arrives, so onLoadMore
	 * stops at once because 1 < 0 is false.
	 */
	private int mBrandPageCount = 0;
	
	
	
	/**
	 * mCurrentID lets getProductBrand drop responses for a category that is no longer selected,
	 * and the brand click passes both values to the next screen.
	 */
	private String mCurrentID = "";
	private String mCurrentCategory = "";
	/**
	 * Views and the dialog are built before the first category request, because the request
	 * callbacks use progressDialogBar and the adapters made in initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accurate_search_category);
		initTitle();
		initView();
		getProductCategory(false);
	}
	
	//###################################初始化##########################################
	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView)findViewById(R.id.titlebar_title)).setText("请选择类别");
	}
	/**
	 * @Title: initView
	 * @Description: 初始化列表
	 */
	private void initView() {
		// The data lists must exist before the adapters are attached, since getCount reads their
		// size.
		initListData();
		mInflater = LayoutInflater.from(this);
		//初始化类别列表
		mCategoryList =(XListView) findViewById(R.id.category_listview);
		mCategoryListAdapter = new CategoryListAdapter();
		mCategoryList.setAdapter(mCategoryListAdapter);
		mCategoryList.setXListViewListener(new CategoryIXListViewListener());
		// Only load-more paging is enabled; onRefresh in both listeners does nothing.
		mCategoryList.setPullRefreshEnable(false);
		mCategoryList.setPullLoadEnable(true);
		mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is one ahead of the data index, so clicking position 1
				// selects element 0 of mCategoryListData.
				mCategoryListAdapter.setSelectItem(position-1);
				mCategoryListAdapter.notifyDataSetChanged();
				//初次加载品牌列表
				mBrandPageIndex = 1;
				mBrandPageCount = 0;
				mBrandListData.clear();
				mBrandListAdapter.notifyDataSetChanged();
				
				Map<String, String> map = mCategoryListData.get(position-1);
				// mCurrentID is set right after the request is sent; the response handler compares
				// against it, so replies for a category the user has since left are ignored.
				getProductBrand(map.get("categoryID"));
				mCurrentID = map.get("categoryID");
				mCurrentCategory = map.get("category");
			}
		});
		
		//品牌列表
		mBrandList =(XListView) findViewById(R.id.brand_listview);
		mBrandListAdapter = new BrandListAdapter();
		mBrandList.setAdapter(mBrandListAdapter);
		mBrandList.setXListViewListener(new BrandIXListViewListener());
		mBrandList.setPullRefreshEnable(false);
		mBrandList.setPullLoadEnable(true);
		mBrandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Opens the gram screen with request code 1001; onActivityResult checks only
					// the result code, not this request code.
					Intent intent = new Intent(AccurateSearchCategoryActivity.this,AccurateSearchGramActivity.class);
					Map<String, String> map = mBrandListData.get(position-1);
					intent.putExtra("categoryID", mCurrentID);
					intent.putExtra("category", mCurrentCategory);
					intent.putExtra("brand", map.get("brand"));
					startActivityForResult(intent, 1001);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		// Only category requests show this dialog; brand requests do not.
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	/**
	 * @Title: initListData
	 * @Description: 初始化列表数据
	 */
	private void initListData() {
		mCategoryListData = new ArrayList<Map<String,String>>();
		mBrandListData = new ArrayList<Map<String,String>>();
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
	
	
	
	//###################################网络请求部分#############################################
	/**
	 * 获取分类列表，首次加载时自动获取第一个分类的品牌列表
	 * @param isLoad 是否是加载分页
	 */
	private void getProductCategory(final boolean isLoad){
		// Nothing is sent when the stored user is not logged in, so the category list then stays
		// empty.
		UserInfo user_detaiil = PreferencesUtils.getUserInfo(this);
		if (user_detaiil.isIs_login()) {
			RequestParams params = new RequestParams();
			params.put("userID", user_detaiil.getUser_fid());
			params.put("loginToken", user_detaiil.getUser_token());
			params.put("userArea", user_detaiil.getUser_area());
			// mPageIndex is 1 on the first call and already raised by onLoadMore for later pages.
			params.put("pageIndex", mPageIndex);
			LogUtil.i("http_server", "https://b2b.shop.example/appinterface/product/getProductCategory");
			XHttpClient.post("https://b2b.shop.example/appinterface/product/getProductCategory", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							// isFinishing keeps the dialog from being shown or dismissed once the
							// activity has begun to close.
							if (!progressDialogBar.isShowing() && !isFinishing()) {
								progressDialogBar.show();
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// Ends the list's load-more state whether the request succeeded or
							// failed.
							mCategoryList.stopLoadMore();
							
							if (progressDialogBar.isShowing() && !isFinishing()) {
								progressDialogBar.dismiss();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Undoes the raise made in onLoadMore so the same page is asked for on
							// the next load-more; the first load (isLoad false) leaves index 1 as
							// it is.
							if (isLoad) {
								mPageIndex--;
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String str = new String(responseBody);
								LogUtil.i("http_server", str.toString());
								try {
									JSONObject json = new JSONObject(str);
									// Rows are parsed only when HttpServiceUtils.deelOnSuccess
									// accepts the response.
									if (HttpServiceUtils.deelOnSuccess(
											AccurateSearchCategoryActivity.this, json)) {
										JSONObject data = json.getJSONObject("data");
										
										JSONArray category_list = data.getJSONArray("categoryList");
										// New rows go after those of earlier pages.
										for (int i = 0; i < category_list.length(); i++) {
											JSONObject json_category = category_list.getJSONObject(i);
											Map<String, String> map = new HashMap<String, String>();
											map.put("categoryID", json_category.optString("categoryID"));
											map.put("category", json_category.optString("category"));
											mCategoryListData.add(map);
										}
										mCategoryListAdapter.notifyDataSetChanged();
										
										//首次加载时默认选中第一个分类并加载其品牌列表
										if ( (mCategoryListData.size() > 0) && !isLoad ) {
											mCategoryListAdapter.setSelectItem(0);
											mCategoryListAdapter.notifyDataSetChanged();
											//初次加载品牌列表
											mBrandListData.clear();
											
											Map<String, String> map = mCategoryListData.get(0);
											getProductBrand(map.get("categoryID"));
											mCurrentID = map.get("categoryID");
											mCurrentCategory = map.get("category");
										}
										//获取页码
										JSONObject json_page = data.getJSONObject("page");
										// Read after the rows are added; if the page object is
										// missing, the JSONException is caught below, the new rows
										// stay and mPageCount keeps its old value.
										mPageCount = json_page.getInt("pageCount");//页码
										
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								// Any other failure while handling the body is reported to the
								// user with a toast.
								ToastUtil.show("数据出错");
							}
						}
					});
		}
		
	}
	
	/**
	 * @Title: getProductBrand
	 * @Description: 获取品牌列表
	 * @param category_id 分类ID
	 */
	private void getProductBrand(final String category_id){
		
		// As with categories, nothing is requested for a logged-out user.
		UserInfo user_detaiil = PreferencesUtils.getUserInfo(this);
		if (user_detaiil.isIs_login()) {

			RequestParams params = new RequestParams();
			params.put("userID", user_detaiil.getUser_fid());// 员工
			params.put("loginToken", user_detaiil.getUser_token());// 令牌
			params.put("userArea", user_detaiil.getUser_area());
			params.put("categoryID", category_id);
			// Sends page 1 after a category click, or the page raised by onLoadMore.
			params.put("pageIndex", mBrandPageIndex);
			LogUtil.i("http_server", "https://b2b.shop.example/appinterface/product/getProductBrand");
			XHttpClient.post("https://b2b.shop.example/appinterface/product/getProductBrand", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// Brand requests end the load-more state but use no progress dialog.
							mBrandList.stopLoadMore();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Undoes onLoadMore's raise so the failed page is retried, but never
							// goes below 1, so a failed first page keeps index 1.
							if (mBrandPageIndex > 1) {
								mBrandPageIndex--;
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							if (!category_id.equals(mCurrentID)) {
								return; // 已选了别的分类,丢弃这个分类迟到的品牌
							}
							try {
								String str = new String(responseBody);
								LogUtil.i("http_server", str.toString());
								System.out.println("================     " + str.toString());
								try {
									JSONObject json = new JSONObject(str);
									if (HttpServiceUtils.deelOnSuccess(AccurateSearchCategoryActivity.this, json)) {
										
										JSONObject data = json.getJSONObject("data");
										JSONArray brand_list = data.getJSONArray("brandList");
										// Appends this page's brands after those already shown.
										for (int i = 0; i < brand_list.length(); i++) {
											JSONObject json_brand = brand_list.getJSONObject(i);
											Map<String, String> map = new HashMap<String, String>();
											map.put("brand", json_brand.optString("brand"));
											map.put("brandShow", json_brand.optString("brandShow"));
											mBrandListData.add(map);
										}
										mBrandListAdapter.notifyDataSetChanged();
										
										
										//获取页码
										JSONObject json_page = data.getJSONObject("page");
										// Sets the bound onLoadMore checks; for example, a
										// pageCount of 2 allows one more request, for page 2.
										mBrandPageCount = json_page.getInt("pageCount");//页码
										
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

	//#########################################内部类#########################################
//	#####################################################ListView适配器########################################################
	class BrandListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mBrandListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mBrandListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is passed in, and its text is
			// reset below in every case.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_search_brand, null);
			}
			
			TextView brand_text = ViewHolder.get(convertView, R.id.item_list_search_brand_text);
			// Shows brandShow; the brand value is what the click handler sends on.
			brand_text.setText(mBrandListData.get(position).get("brandShow"));
			
			return convertView;
		}
		
		
		
		
		
	}
	
	
	
//	#####################################################ListView适配器########################################################
	class CategoryListAdapter extends BaseAdapter{
		/**
		 * -1 until a selection is made, so at first no row is highlighted.
		 */
		private int selectItem = -1;
		public void setSelectItem(int pos){
			selectItem = pos;
		}
		
		@Override
		public int getCount() {
			return mCategoryListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mCategoryListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_search_category, null);
			}
			
			TextView category_text = ViewHolder.get(convertView, R.id.item_list_search_category_text);
			View view_line = ViewHolder.get(convertView, R.id.item_list_search_category_line);
			category_text.setText(mCategoryListData.get(position).get("category"));
			
			// Both branches set colour, line visibility and background, because a recycled view
			// may still carry the other state.
			if (position == selectItem) {
				category_text.setTextColor(getResources().getColor(R.color.blue));
				view_line.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.item_list_white_bg);
			}else{
				category_text.setTextColor(getResources().getColor(R.color.text_color_gray_1));
				view_line.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.item_list_board_gray_bg);
			}
			return convertView;
		}
	}
	
	
	/**
	 * @Fields mPageIndex :  当前所在的页码 
	 */
	private int mPageIndex = 1;
	/**
	 * @Fields mPageCount :  总页码，用户初始化请求的时候默认的pageCount为0.第一次请求页码就是第一页，所以初始页码为1 
	 */
	private int mPageCount = 0;
	
	/**
	 * @Fields progressDialogBar : 加载圈 
	 */
	protected Dialog progressDialogBar;
	
	/**
	 * @Title: onActivityResult
	 * @Description: 精确搜索完成（resultCode 为 10002）时，将结果传回并关闭此界面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the search-finished result closes this screen and passes the same code up to its
		// caller; any other result, such as plain back from the gram screen, leaves it open.
		if (resultCode==IntentControl.INTENT_SEARCH_FINISH) {
			setResult(IntentControl.INTENT_SEARCH_FINISH);
			finish();
		}
	}
//	#########################################适配器监听器#######################################
	class CategoryIXListViewListener implements XListView.IXListViewListener, XListView.OnXScrollListener {

		@Override
		public void onXScrolling(View view) {
		}

		@Override
		public void onRefresh() {

		}

		@Override
		public void onLoadMore() {
			// Requests the next page only while pages remain: with mPageCount 3 the index goes to
			// 2, then 3, and the next call stops. Before the first response mPageCount is 0, so
			// nothing is requested.
			if (mPageIndex < mPageCount) {// 分页
				mPageIndex++;
				getProductCategory(true);
			} else {
				mCategoryList.stopLoadMore();// 停止加载更多。
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	}
	
	
	class BrandIXListViewListener implements XListView.IXListViewListener, XListView.OnXScrollListener {

		@Override
		public void onXScrolling(View view) {
		}

		@Override
		public void onRefresh() {

		}

		@Override
		public void onLoadMore() {
			if (mBrandPageIndex < mBrandPageCount) {// 分页
				mBrandPageIndex++;
				// Pages through the selected category, so new rows extend the list already shown.
				getProductBrand(mCurrentID);
			} else {
				mBrandList.stopLoadMore();// 停止加载更多。
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	}
	
}
