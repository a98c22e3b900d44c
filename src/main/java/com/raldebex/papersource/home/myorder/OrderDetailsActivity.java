/*
 * Shows the details of one order, whose ID comes from the "orderID" intent extra. onCreate wires
 * the title bar, looks up every view, then posts the login token and order ID to the order-detail
 * endpoint. A successful reply goes through refresh, which fills the buyer fields, inflates one
 * row per product and one block per shipment with nested item rows, and sets click handlers that
 * call the service phone number or open customer service. The views and the progress dialog must
 * exist before the request starts, because the response callbacks use them.
 */
package com.raldebex.papersource.home.myorder;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView buyerName;
	private TextView buyerLinkman;
	private TextView buyerTelephone;
	private TextView buyerAddress;
	private TextView shipExpenseMode;
	private TextView carryExpenseMode;
	private LinearLayout productList;
	private TextView lineTotalAmout;
	private TextView lineTotalTotal;
	private TextView orderTotal;
	private TextView shipmentStatus;
	private TextView processStatus;
	private TextView consignmentDesc;
	private LinearLayout shipmentList;// 发货信息
	private TextView sellerTelephone;
	private TextView service;
	/**
	 * Taken from the launching intent and may be null when the extra is absent; getOrderDetail
	 * checks it before sending anything.
	 */
	private String mOrderID;

	/**
	 * Created in initView, then shown in the request's onStart and dismissed in onFinish.
	 */
	protected Dialog progressDialogBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		mOrderID = getIntent().getStringExtra("orderID");
		initTitle();
		// initView has to run before getOrderDetail, since the request's onStart calls
		// progressDialogBar.show() and refresh writes into the looked-up views; reversing the
		// order would fail with a null dialog.
		initView();
		getOrderDetail();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("订单信息");
	}

	private void initView() {
		progressDialogBar = ProgressDialogBar.createDialog(this);
		buyerName = (TextView) findViewById(R.id.order_details_buyerName);
		buyerLinkman = (TextView) findViewById(R.id.order_details_buyerLinkman);
		buyerTelephone = (TextView) findViewById(R.id.order_details_buyerTelephone);
		buyerAddress = (TextView) findViewById(R.id.order_details_buyerAddress);
		shipExpenseMode = (TextView) findViewById(R.id.order_details_shipExpenseMode);
		carryExpenseMode = (TextView) findViewById(R.id.order_details_carryExpenseMode);
		productList = (LinearLayout) findViewById(R.id.order_details_productList);

		lineTotalAmout = (TextView) findViewById(R.id.order_details_line_orderAmonut);
		lineTotalTotal = (TextView) findViewById(R.id.order_details_line_orderTotal);
		orderTotal = (TextView) findViewById(R.id.order_details_orderTotal);
		shipmentStatus = (TextView) findViewById(R.id.order_details_shipmentStatus);
		processStatus = (TextView) findViewById(R.id.order_details_processStatus);
		consignmentDesc = (TextView) findViewById(R.id.order_details_consignmentDesc);
		shipmentList = (LinearLayout) findViewById(R.id.order_details_shipmentList);
		sellerTelephone = (TextView) findViewById(R.id.order_details_sellerTelephone);
		service = (TextView) findViewById(R.id.order_details_service);

	}

	@Override
	public void onClick(View v) {
		// Only the title-bar back button registers this listener, so every other id falls to the
		// empty default branch.
		switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			default:
				break;
		}
	}

	private void getOrderDetail() {
		// With no order ID the user sees an error toast and no request is sent.
		if (StringUtils.isEmpty(mOrderID)) {
			ToastUtil.show("数据出错");
		} else {
			UserInfo info = PreferencesUtils.getUserInfo(this);
			// A logged-out user gets no request and no message, so the screen stays empty.
			if (info.isIs_login()) {
				RequestParams requestParams = new RequestParams();
				requestParams.put("loginToken", info.getUser_token());
				requestParams.put("orderID", mOrderID);
				// the login token is left out of the log
				LogUtil.i("http_server", "https://shop.example/appinterface/product/getOrderDetail : orderID="
						+ mOrderID);
				XHttpClient.post("https://shop.example/appinterface/product/getOrderDetail", requestParams,
						new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								super.onStart();
								try {
									// The isFinishing check keeps the dialog from being shown on
									// an activity that is closing, and any exception from show()
									// is swallowed so the request still goes ahead.
									if (!progressDialogBar.isShowing() && !isFinishing()) {
										progressDialogBar.show();
									}
								} catch (Exception e) {

								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
								// onFinish follows both success and failure, so the dialog is
								// dismissed on either path.
								if (progressDialogBar.isShowing()) {
									progressDialogBar.dismiss();
								}
							}

							@Override
							public void onFailure(int statusCode,
												  Header[] headers, byte[] responseBody,
												  Throwable error) {
								// Every failure gets the same toast, whatever the status code or
								// error.
								ToastUtil.show("连接出错");
							}

							@Override
							public void onSuccess(int statusCode,
												  Header[] headers, byte[] responseBody) {
								try {
									// Decoded with the platform default charset; a null body
									// throws here, and the outer catch turns that into the
									// data-error toast.
									String data = new String(responseBody);
									LogUtil.i("http_server", data.toString());
									System.out
											.println("================     " + data.toString());
									try {
										JSONObject obj = new JSONObject(data);
										// HttpServiceUtils.deelOnSuccess decides whether the reply
										// counts as a success, and refresh runs only when it
										// returns true.
										boolean success = HttpServiceUtils.deelOnSuccess(OrderDetailsActivity.this, obj);
										if (success) {
											refresh(obj);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										ToastUtil.show("数据出错");
									}
								} catch (Exception e) {
									ToastUtil.show("数据出错");
								}
							}
						});

			}
		}
	}

	/**
	 * A missing "data" object throws before any view is touched, and the catch at the end only
	 * prints the trace. Missing string fields show as empty text because optString returns "" for
	 * absent keys.
	 */
	private void refresh(JSONObject obj) {
		try {
			JSONObject data = obj.getJSONObject("data");
			buyerName.setText(data.optString("buyerName"));
			buyerLinkman.setText(data.optString("buyerLinkman"));
			buyerTelephone.setText(data.optString("buyerTelephone"));
			buyerAddress.setText(data.optString("buyerAddress"));
			shipExpenseMode.setText(data.optString("shipExpenseMode"));
			carryExpenseMode.setText(data.optString("carryExpenseMode"));

			// Clearing first means a second refresh replaces the product rows instead of adding a
			// duplicate set.
			productList.removeAllViews();
			JSONArray _productList = data.optJSONArray("productList");
			// A missing productList array leaves the list empty without an error.
			for (int i = 0; _productList != null && i < _productList.length(); i++) {
				JSONObject _product = _productList.getJSONObject(i);
				View products_item = LayoutInflater.from(this).inflate(
						R.layout.layout_order_details_products_item, null);

				// Rows alternate by index: row 0 gets the gray background, row 1 white, row 2 gray
				// again.
				if (i % 2 == 0) {
					products_item.setBackgroundResource(R.drawable.item_search_gray_bg);
				} else {
					products_item.setBackgroundResource(R.drawable.item_search_white_bg);
				}

				TextView products_name = (TextView) products_item
						.findViewById(R.id.products_name);
				products_name.setText(_product.optString("productFullName"));
				TextView products_count = (TextView) products_item
						.findViewById(R.id.products_count);
				products_count.setText(_product.optString("lineAmount"));

				TextView products_price = (TextView) products_item
						.findViewById(R.id.products_price);
				products_price.setText(_product.optString("price"));

				TextView products_totol = (TextView) products_item
						.findViewById(R.id.products_totol);
				// Only the line total gets the ￥ prefix; count and price are shown as the raw
				// strings from the reply.
				products_totol.setText("￥" + _product.optString("lineTotal"));

				productList.addView(products_item);
			}

			// The key is read exactly as spelled here, so it must match the name in the reply.
			lineTotalAmout.setText(data.optString("orderAmonut"));
			// The same orderTotal value fills both the summary line and the order total field.
			lineTotalTotal.setText("￥" + data.optString("orderTotal"));
			orderTotal.setText("￥" + data.optString("orderTotal"));
			shipmentStatus.setText(data.optString("shipmentStatus"));
			processStatus.setText(data.optString("processStatus"));
			// Date and description are joined by a space, so when both are missing the field holds
			// a single space.
			consignmentDesc.setText(data.optString("consignmentDate") + " " + data.optString("consignmentDesc"));

			// Cleared for the same reason as productList. If getJSONObject fails partway through a
			// list, the rows added so far stay on screen and the rest of refresh is skipped.
			shipmentList.removeAllViews();
			JSONArray _shipmentList = data.optJSONArray("shipmentList");
			if (_shipmentList != null)
				for (int i = 0; i < _shipmentList.length(); i++) {
					JSONObject _shipment = _shipmentList.getJSONObject(i);
					View shipment_item = LayoutInflater.from(this).inflate(
							R.layout.layout_order_details_status_item, null);

					TextView shipment_state = (TextView) shipment_item
							.findViewById(R.id.order_details_status_item_shipmentStatus);
					shipment_state.setText(_shipment.optString("occurDate") + " " + _shipment.optString("statusInfo"));


					LinearLayout shipmentItems = (LinearLayout) shipment_item
							.findViewById(R.id.order_details_status_item_shipmentItems);
					// Each shipment carries its own array of shipped items, and each item is
					// inflated into the shipment's inner layout.
					JSONArray _shipmentItems = _shipment.optJSONArray("shipmentItems");
					if (_shipmentItems != null) {
						for (int j = 0; j < _shipmentItems.length(); j++) {
							JSONObject _item_obj = _shipmentItems.getJSONObject(j);
							View _item = LayoutInflater.from(this).inflate(
									R.layout.layout_order_details_status_item_sub, null);
							TextView productFullName = (TextView) _item
									.findViewById(R.id.order_details_status_item_sub_productFullName);
							productFullName.setText(_item_obj.optString("productFullName"));
							TextView shipAmount = (TextView) _item
									.findViewById(R.id.order_details_status_item_sub_shipAmount);
							shipAmount.setText(_item_obj.optString("shipAmount"));
							shipmentItems.addView(_item);
						}

					}

					TextView shipment_vehicleNumber = (TextView) shipment_item
							.findViewById(R.id.order_details_status_item_vehicleNumber);
					LinearLayout svll = (LinearLayout) shipment_item.findViewById(R.id.order_details_status_item_vehicleNumber_ll);
					String vehicleNumber = _shipment.optString("vehicleNumber");
					// Each of the four optional shipment fields (vehicle number, telephone,
					// ship-to address, ship type) hides its whole row when empty and is set to
					// visible otherwise. Setting visibility explicitly both ways keeps the row's
					// state from depending on the XML default.
					if (StringUtils.isEmpty(vehicleNumber)) {
						svll.setVisibility(View.GONE);
					} else {
						svll.setVisibility(View.VISIBLE);
						shipment_vehicleNumber.setText(vehicleNumber);
					}

					TextView shipment_telephone = (TextView) shipment_item
							.findViewById(R.id.order_details_status_item_telephone);
					LinearLayout stpll = (LinearLayout) shipment_item.findViewById(R.id.order_details_status_item_telephone_ll);
					String telephone = _shipment.optString("telephone");
					if (StringUtils.isEmpty(telephone)) {
						stpll.setVisibility(View.GONE);
					} else {
						stpll.setVisibility(View.VISIBLE);
						shipment_telephone.setText(telephone);
					}


					TextView shipment_shipToAddress = (TextView) shipment_item
							.findViewById(R.id.order_details_status_item_shipToAddress);
					LinearLayout stall = (LinearLayout) shipment_item.findViewById(R.id.order_details_status_item_shipToAddress_ll);
					String shipToAddress = _shipment.optString("shipToAddress");
					if (StringUtils.isEmpty(shipToAddress)) {
						stall.setVisibility(View.GONE);
					} else {
						stall.setVisibility(View.VISIBLE);
						shipment_shipToAddress.setText(shipToAddress);
					}


					TextView shipment_shipType = (TextView) shipment_item
							.findViewById(R.id.order_details_status_item_shipType);
					LinearLayout stll = (LinearLayout) shipment_item.findViewById(R.id.order_details_status_item_shipType_ll);
					String shipType = _shipment.optString("shipType");
					if (StringUtils.isEmpty(shipType)) {
						stll.setVisibility(View.GONE);
					} else {
						stll.setVisibility(View.VISIBLE);
						shipment_shipType.setText(shipType);
					}


					shipmentList.addView(shipment_item);
				}


			// Copied into a final local so the click listener can use the value captured at
			// refresh time.
			final String tel = data.optString("serviceTelephone");

			sellerTelephone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!StringUtils.isEmpty(tel)) {
						// ACTION_CALL places the call straight away instead of opening the dialer,
						// so it needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL);
						Uri data = Uri.parse("tel:" + tel);
						intent.setData(data);
						startActivity(intent);
					} else {
						ToastUtil.show("暂无联系电话");
					}
				}
			});

			final String group_id = data.optString("groupID");
			final String service_id = data.optString("serviceID");
			final String service_name = data.optString("serviceName");
			service.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the group ID and the service ID have to be non-empty to open customer
					// service; the service name may be empty and is passed for both name
					// arguments.
					if (!StringUtils.isEmpty(group_id)&&!StringUtils.isEmpty(service_id)){
						CustomerService cs = new CustomerService(group_id,service_id,service_name,service_name);
						MCUtils mc = new MCUtils();
						mc.startService(OrderDetailsActivity.this,cs);
					}else{
						ToastUtil.show("暂无客服信息");
					}

				}
			});

		} catch (JSONException e) {
			// A JSON error is only printed, with no toast, and leaves whatever the views already
			// show.
			e.printStackTrace();
		}
	}

}
