/*
 * Lists the grams offered for one category and brand, which come from the intent. onCreate wires
 * the title and list, then posts one request whose response fills mGramListData and refreshes the
 * adapter. Tapping a gram opens the product search with all four values. When a child returns
 * INTENT_SEARCH_FINISH, this screen passes the same code to its own caller and closes, so the
 * search screens close one after another.
 */
package com.raldebex.papersource.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.HttpUrls;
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
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品种克重
 */
public class AccurateSearchGramActivity extends BaseActivity implements View.OnClickListener {

	private LayoutInflater mInflater;

	/**
	 * 克重列表
	 */
	private XListView mGramList;
	private List<String> mGramListData;
	private GramListAdapter mGramListAdapter;

	/**
	 * These defaults are replaced in onCreate by getStringExtra, which gives null when the caller
	 * left an extra out.
	 */
	private String categoryID = "";
	private String category = "";
	private String brand = "";

	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accurate_search_gram);
		categoryID = getIntent().getStringExtra("categoryID");
		category = getIntent().getStringExtra("category");
		brand = getIntent().getStringExtra("brand");
		initTitle();
		initView();
		// Runs only once per creation, and onSuccess appends without clearing, so the list shows
		// exactly one response.
		getProductGram();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("请选择克重");
	}

	private void initView() {
		mGramListData = new ArrayList<String>();
		mInflater = LayoutInflater.from(this);
		mGramList = (XListView) findViewById(R.id.gram_listview);
		mGramListAdapter = new GramListAdapter();
		mGramList.setAdapter(mGramListAdapter);
		// Both pull actions are off because the whole gram list comes back in a single response.
		mGramList.setPullRefreshEnable(false);
		mGramList.setPullLoadEnable(false);
		mGramList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AccurateSearchGramActivity.this, AccurateSearchFindActivity.class);
				intent.putExtra("categoryID", categoryID);
				intent.putExtra("category", category);
				intent.putExtra("brand", brand);
				// The click position is one more than the data index, so position 1 picks
				// mGramListData.get(0).
				intent.putExtra("gram", mGramListData.get(position - 1));
				// onActivityResult below checks only resultCode, so this request code is not
				// compared.
				startActivityForResult(intent, 1001);
			}
		});
		progressDialogBar = ProgressDialogBar.createDialog(this);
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
	 * @Title: getProductGram
	 * @Description: 获取该分类品牌的克重列表
	 */
	private void getProductGram() {
		UserInfo user_detaiil = PreferencesUtils.getUserInfo(this);
		// When no user is logged in, no request is sent and the list stays empty, with no message.
		if (user_detaiil.isIs_login()) {
			RequestParams params = new RequestParams();
			params.put("userID", user_detaiil.getUser_fid());
			params.put("loginToken", user_detaiil.getUser_token());
			params.put("categoryID", categoryID);
			params.put("brand", brand);
			LogUtil.i("http_server", HttpUrls.GET_PRODUCT_GRAM);
			XHttpClient.post(HttpUrls.GET_PRODUCT_GRAM, params, new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {
					super.onStart();
					// The dialog is shown only while the activity is alive, so a response arriving
					// after the screen closes does not touch a finishing window.
					if (!progressDialogBar.isShowing() && !isFinishing()) {
						progressDialogBar.show();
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
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtil.show("连接出错");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						String str = new String(responseBody);
						LogUtil.i("http_server", str.toString());
						try {
							JSONObject json = new JSONObject(str);
							if (HttpServiceUtils.deelOnSuccess(AccurateSearchGramActivity.this, json)) {
								// A missing "data" or "gramList" throws JSONException, which is
								// only printed, so the user sees an empty list and no toast.
								JSONArray gram_list = json.getJSONObject("data").getJSONArray("gramList");
								for (int i = 0; i < gram_list.length(); i++) {
									// optString returns "" for an entry without "gram", and that
									// row then shows just "g".
									mGramListData.add(gram_list.getJSONObject(i).optString("gram"));
								}
								mGramListAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						// Catches other runtime failures in parsing, such as a null responseBody
						// in new String.
						ToastUtil.show("数据出错");
					}
				}
			});
		}
	}

	/**
	 * Reads mGramListData directly, so notifyDataSetChanged must follow each change to that list.
	 */
	class GramListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mGramListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mGramListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when there is one; ViewHolder.get looks the text view up on
			// that row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_search_gram, null);
			}
			TextView gram_text = ViewHolder.get(convertView, R.id.item_list_search_gram_text);
			// The unit is added only for display: a stored "80" shows as "80g", while the raw "80"
			// is what gets passed on as the gram extra.
			gram_text.setText(mGramListData.get(position) + "g");
			return convertView;
		}
	}

	/**
	 * @Description: 商品加入购物车（resultCode 为 10002）时，将结果传回并关闭此界面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == IntentControl.INTENT_SEARCH_FINISH) {
			setResult(IntentControl.INTENT_SEARCH_FINISH);
			finish();
		}
	}
}
