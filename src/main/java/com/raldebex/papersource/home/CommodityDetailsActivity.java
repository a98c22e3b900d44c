/*
 * Shows one product, identified by the branchProductID extra, and adds a chosen unit and amount of
 * it to the cart. getProductDetail fills the text views and builds one radio button per unit.
 * mUnitList holds the same units in the same order, and each button's id is its index there, so
 * the checked id selects the unit map. addToCart sends that unit, the amount and the stored price,
 * then returns INTENT_SEARCH_FINISH so the search screens that opened this one close in turn.
 */
package com.raldebex.papersource.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
public class CommodityDetailsActivity extends BaseActivity implements View.OnClickListener {
	private TextView mName;
	private TextView mBrand;
	private TextView mGram;
	private TextView mArea;
	private TextView mSellerEnterpriseName;
	private TextView mPrice;
	private RadioGroup mUnitGroup;
	private EditText mAmount;

	protected Dialog progressDialogBar;

	private String branchProductID = "";
	/**
	 * Raw price string from the server, kept so addToCart can send it back unchanged.
	 */
	private String mProductPrice = "";
	/**
	 * Each map holds "unitID" and "unitName"; its index matches the id of the radio button made
	 * from it.
	 */
	private List<Map<String, String>> mUnitList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_details);
		branchProductID = getIntent().getStringExtra("branchProductID");
		initTitle();
		initView();
		getProductDetail();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("商品详情");
	}

	private void initView() {
		mUnitList = new ArrayList<Map<String, String>>();
		mName = (TextView) findViewById(R.id.commodity_details_gname);
		mBrand = (TextView) findViewById(R.id.commodity_details_brand);
		mGram = (TextView) findViewById(R.id.commodity_details_gram);
		mArea = (TextView) findViewById(R.id.commodity_details_area);
		mSellerEnterpriseName = (TextView) findViewById(R.id.commodity_details_sellerEnterpriseName);
		mPrice = (TextView) findViewById(R.id.commodity_details_price);
		mUnitGroup = (RadioGroup) findViewById(R.id.commodity_details_radiogroup_unitList);
		mAmount = (EditText) findViewById(R.id.commodity_details_amount);
		findViewById(R.id.commodity_details_submit).setOnClickListener(this);
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.commodity_details_submit:
			String amount = mAmount.getText().toString();
			// The amount is only checked for emptiness here; the field's input type, if any, is
			// set outside this class.
			if (StringUtils.isEmpty(amount)) {
				ToastUtil.show("请输入数量");
				return;
			}
			// getCheckedRadioButtonId returns -1 when no button is checked.
			if (mUnitGroup.getCheckedRadioButtonId() < 0) {
				ToastUtil.show("请选择单位");
				return;
			}
			// The checked id is used as the list index, which works because ids were assigned as
			// 0, 1, 2 in the same loop that filled mUnitList.
			addToCart(mUnitList.get(mUnitGroup.getCheckedRadioButtonId()), amount);
			break;
		default:
			break;
		}
	}

	// 获取商品详情
	private void getProductDetail() {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("branchProductID", branchProductID);
			LogUtil.i("http_server", HttpUrls.GET_PRODUCT_DETAILS);
			XHttpClient.post(HttpUrls.GET_PRODUCT_DETAILS, requestParams, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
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
						String data = new String(responseBody);
						LogUtil.i("http_server", data.toString());
						try {
							JSONObject obj = new JSONObject(data);
							if (HttpServiceUtils.deelOnSuccess(CommodityDetailsActivity.this, obj)) {
								JSONObject product = obj.getJSONObject("data");
								mName.setText(product.optString("productFullName"));
								mBrand.setText(product.optString("brand"));
								mGram.setText(product.optString("gram") + "g");
								mArea.setText(product.optString("productArea"));
								mSellerEnterpriseName.setText(product.optString("sellerEnterpriseName"));
								mProductPrice = product.optString("price");
								// The negotiable-price marker is shown as it is, while a number
								// such as "120" is shown as "￥120".
								if (mProductPrice.equals("面议")) {
									mPrice.setText(mProductPrice);
								} else {
									mPrice.setText("￥" + mProductPrice);
								}
								// 单位
								JSONArray unitList = product.getJSONArray("unitList");
								// Both containers are cleared together so list indexes and button
								// ids stay aligned if the details load again.
								mUnitList.clear();
								mUnitGroup.removeAllViews();
								for (int i = 0; i < unitList.length(); i++) {
									JSONObject unit = unitList.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("unitID", unit.optString("unitID"));
									map.put("unitName", unit.optString("unitName"));
									mUnitList.add(map);
									RadioButton tempButton = new RadioButton(CommodityDetailsActivity.this);
									tempButton.setBackgroundResource(R.drawable.group_button_blue_bg);
									// An empty StateListDrawable removes the radio circle, so only
									// the background drawable marks the selection.
									tempButton.setButtonDrawable(new StateListDrawable());
									tempButton.setText(unit.optString("unitName"));
									// Padding is in pixels, not dp, so its on-screen size depends
									// on screen density.
									tempButton.setPadding(28, 12, 28, 12);
									tempButton.setTextColor(getResources().getColorStateList(
											R.color.radio_button_blue_text_color_selector));
									tempButton.setTextSize(14);
									// the button id is its index in unitList
									tempButton.setId(i);
									// Pre-checking the first unit means the unit check in onClick
									// only fails when the server sent no units.
									if (i == 0) {
										tempButton.setChecked(true);
									}
									mUnitGroup.addView(tempButton, ViewGroup.LayoutParams.WRAP_CONTENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);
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

	// 加入购物车，成功后返回 10002，搜索界面逐级关闭，主界面切到购物车
	private void addToCart(Map<String, String> unit, String amount) {
		UserInfo info = PreferencesUtils.getUserInfo(this);
		// When no user is logged in, nothing is sent and no message is shown.
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("branchProductID", branchProductID);
			requestParams.put("chooseUnit", unit.get("unitName"));
			requestParams.put("chooseUnitID", unit.get("unitID"));
			requestParams.put("amount", amount);
			// A negotiable product is sent with an empty price instead of the marker text.
			if (mProductPrice.equals("面议")) {
				requestParams.put("price", "");
			} else {
				requestParams.put("price", mProductPrice);
			}
			LogUtil.i("http_server", HttpUrls.ADD_TO_CART);
			XHttpClient.post(HttpUrls.ADD_TO_CART, requestParams, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					if (!progressDialogBar.isShowing() && !isFinishing()) {
						progressDialogBar.show();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (progressDialogBar.isShowing()) {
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
						String data = new String(responseBody);
						LogUtil.i("http_server", data.toString());
						try {
							JSONObject obj = new JSONObject(data);
							if (HttpServiceUtils.deelOnSuccess(CommodityDetailsActivity.this, obj)) {
								ToastUtil.show("加入购物车成功");
								// setResult must come before finish for the caller's
								// onActivityResult to receive this code.
								setResult(IntentControl.INTENT_SEARCH_FINISH);
								finish();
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
