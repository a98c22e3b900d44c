/*
 * Lets a logged-in user confirm and submit the order for the cart named by the "cartID" intent
 * extra. On start it fires three independent asynchronous POSTs: one loads the saved delivery
 * addresses, one loads the saved pickup vehicles, and one loads the pending order, whose reply
 * fills the totals, product rows, fee radio groups, active tab and current address or vehicle. Two
 * tabs choose between seller delivery, tracked by mAddressID, and buyer pickup, tracked by
 * mVehicleID, with mShipby recording which tab is active. Dialogs build rows from the cached
 * address and vehicle lists and let the user pick, add or delete an entry, each change going to
 * the server before the cache and summary views are updated. Province, city and district pickers
 * cascade, and submitOrder posts only the active mode's ID and opens the success screen for a
 * result.
 */
package com.raldebex.papersource.shop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.DateUtils;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.DataTimePickerDialog;
import com.raldebex.papersource.widgets.DataTimePickerDialog2;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.toggle.ToggleButton;
import com.raldebex.papersource.widgets.toggle.ToggleButton.OnToggleChanged;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All selection state lives in fields shared between the dialogs and the network callbacks. The
 * handlers write to views directly, which works because an AsyncHttpResponseHandler created on the
 * main thread delivers its callbacks there. Replies can arrive in any order, so whichever callback
 * or dialog pick runs last decides the current address and vehicle.
 */
@SuppressLint("NewApi")
public class OrderSubmitActivity extends BaseActivity implements OnClickListener {
	/**
	 * These level tags are passed to getAreaList and showProvincceDialog. They pick which cached
	 * list is filled and read, and which selected area ID a tapped row sets.
	 */
	private static final int AREA_PROVINCE = 0;
	private static final int AREA_CITY = 1;
	private static final int AREA_AREA = 2;
	private TabHost mTabHost;
	private TextView mShipBySellerName, mShipBySellerPhone, mShipBySellerAdds;
	private TextView mShipBySellerEnterpriseName;
	private TextView mShipByBuyerName, mShipByBuyerPhone, mShipByBuyerVehicle;
	private TextView mOrderAmout, mOrderTotal1, mOrderTotal2;
	private TextView mPayDate, mShipDate;
	private EditText mOrderRemark;
	private TextView mServicePhone, mCustomerService;
	private RadioGroup mShipExpenseModeRG, mCarryExpenseModeRG;
	private LinearLayout mProductListLayout;
	private String mAddressID;// 送货地址ID
	private String mVehicleID;// 自提车辆ID
	/**
	 * One progress dialog is shared by every request that uses it. Each onStart shows it only when
	 * it is not already visible, so overlapping requests share a single dialog and the first one
	 * to finish dismisses it.
	 */
	protected Dialog progressDialogBar;
	/**
	 * This cache holds one map per saved delivery address, keyed by the JSON field names. It is
	 * rebuilt by showShipBySellerPage, appended to by addShipBySellerInfo and pruned by
	 * deleteShipBySellerInfo. The address dialog is redrawn from it each time it opens.
	 */
	private List<Map<String, String>> mShipBySellerInfoList;
	/**
	 * This cache holds one map per saved pickup vehicle, with the keys vehicleNo, driverName,
	 * telephone and vehicleID. The vehicle dialog builds its rows in list order, and its toggle
	 * handler depends on that order when it matches row i to map i.
	 */
	private List<Map<String, String>> mShipByBuyerInfoList;
	/**
	 * The area caches are fetched lazily, the first time a level is opened while its list is
	 * empty. Picking a province clears the city list and picking a city clears the district list,
	 * so the next click refetches for the new parent. The province list is never cleared.
	 */
	private List<Map<String, String>> mProvinceDataList;
	private List<Map<String, String>> mCityDataList;
	private List<Map<String, String>> mAreaDataList;
	/**
	 * An empty string means nothing has been picked at that level. The city click returns early
	 * while mProvinceAreaID is empty, and the district click returns early while mCityAreaID is
	 * empty. The add-address form refuses to submit while mAreaAreaID is empty. Because these are
	 * fields, they keep their values when the dialog is closed and reopened.
	 */
	private String mProvinceAreaID="",mCityAreaID="",mAreaAreaID="";
	/**
	 * The cart ID comes from the launching intent and is required; onCreate finishes the screen
	 * without it. It is sent by both getUnsubmitOrder and submitOrder.
	 */
	private String mCartID = "";
	/**
	 * A value of false means seller delivery, which is tab1, and true means buyer pickup, which is
	 * tab2. The tab listener keeps it in step with the tabs, and it is sent as the "shipBy"
	 * parameter.
	 */
	private boolean mShipby = false;
	/**
	 * The deadline is filled from "payDeadline" in refreshView and handed to the pay-date picker.
	 * It stays empty until the pending-order reply has arrived.
	 */
	private String mPayDeadline = "";

	/**
	 * The cart ID is checked before any layout is set. initData must run before the requests,
	 * because their callbacks clear and append to the lists. initView must also come first,
	 * because the callbacks use progressDialogBar and the views. The three requests then run
	 * concurrently and complete in any order.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCartID = getIntent().getStringExtra("cartID");
		// The return is needed because finish() does not stop the rest of onCreate from running.
		if (StringUtils.isEmpty(mCartID)) {
			ToastUtil.show("数据丢失，请返回");
			finish();
			return;
		}
		setContentView(R.layout.activity_order_submit);
		initTitle();
		initData();
		initView();
		showShipBySellerPage();
		showShipByBuyerPage();
		getUnsubmitOrder();
	}

	// 初始化标题栏
	private void initTitle() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("订单信息");
	}

	/**
	 * Both tab indicators inflate the same button layout with different labels. Content view1
	 * serves seller delivery and view2 serves buyer pickup.
	 */
	private void initView() {
		mTabHost = (TabHost) findViewById(R.id.myTabHost);
		// setup() must be called before addTab when the TabHost is found by ID rather than hosted
		// by a TabActivity.
		mTabHost.setup();
		View oneTab = LayoutInflater.from(this).inflate(
				R.layout.view_tabhost_button, null);
		((TextView) oneTab.findViewById(R.id.view_tabhost_button_text))
				.setText("送货上门");
		View twoTab = LayoutInflater.from(this).inflate(
				R.layout.view_tabhost_button, null);
		((TextView) twoTab.findViewById(R.id.view_tabhost_button_text))
				.setText("客户自提");
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(oneTab)
				.setContent(R.id.view1));
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(twoTab)
				.setContent(R.id.view2));
		// This listener also fires when refreshView calls setCurrentTab and the tab actually
		// changes. That keeps mShipby correct for server-chosen modes too.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab1")) {
					mShipby = false;
				}
				if (tabId.equals("tab2")) {
					mShipby = true;
				}
			}
		});
		findViewById(R.id.order_submit_ship_by_buyer).setOnClickListener(this);
		findViewById(R.id.order_submit_ship_by_seller).setOnClickListener(this);
		findViewById(R.id.order_submit_submit).setOnClickListener(this);
		mShipBySellerName = (TextView) findViewById(R.id.order_submit_ship_by_seller_name);
		mShipBySellerPhone = (TextView) findViewById(R.id.order_submit_ship_by_seller_phone);
		mShipBySellerAdds = (TextView) findViewById(R.id.order_submit_ship_by_seller_adds);
		mShipBySellerEnterpriseName = (TextView) findViewById(R.id.order_submit_ship_by_seller_EnterpriseName);
		mShipByBuyerName = (TextView) findViewById(R.id.order_submit_ship_by_buyer_name);
		mShipByBuyerPhone = (TextView) findViewById(R.id.order_submit_ship_by_buyer_phone);
		mShipByBuyerVehicle = (TextView) findViewById(R.id.order_submit_ship_by_buyer_vehicle);
		// The progress dialog must exist before any request starts, because every onStart handler
		// touches it.
		progressDialogBar = ProgressDialogBar.createDialog(this);
		mShipExpenseModeRG = (RadioGroup) findViewById(R.id.order_submit_shipExpenseMode_radiogroup);
		// These defaults stand until refreshView checks the options the server returned.
		mShipExpenseModeRG
				.check(R.id.order_submit_shipExpenseMode_radiobutton_1);
		mCarryExpenseModeRG = (RadioGroup) findViewById(R.id.order_submit_carryExpenseMode_radiogroup);
		mCarryExpenseModeRG
				.check(R.id.order_submit_carryExpenseMode_radiobutton_1);
		mOrderAmout = (TextView) findViewById(R.id.order_submit_orderAmonut);
		mOrderTotal1 = (TextView) findViewById(R.id.order_submit_orderTotal_1);
		mOrderTotal2 = (TextView) findViewById(R.id.order_submit_orderTotal_2);
		mProductListLayout = (LinearLayout) findViewById(R.id.order_details_productList);
		mPayDate = (TextView) findViewById(R.id.order_submit_payDate);
		// Both dates start as today's short date string. Each picker receives the TextView itself,
		// and submitOrder sends whatever text the views hold at that time.
		mPayDate.setText(DateUtils.getStringDateShort());
		mShipDate = (TextView) findViewById(R.id.order_submit_shipDate);
		mShipDate.setText(DateUtils.getStringDateShort());
		mPayDate.setOnClickListener(this);
		mShipDate.setOnClickListener(this);
		mOrderRemark = (EditText) findViewById(R.id.order_submit_orderRemark);
        mServicePhone = (TextView) findViewById(R.id.order_submit_service_phone);
        mCustomerService = (TextView) findViewById(R.id.order_submit_cumtomer_service);
	}

	/**
	 * The lists are created once here and afterwards only cleared or appended to, never replaced.
	 * That way every closure and dialog reads the same instances.
	 */
	private void initData() {
		mShipBySellerInfoList = new ArrayList<Map<String, String>>();
		mShipByBuyerInfoList = new ArrayList<Map<String, String>>();
		mProvinceDataList = new ArrayList<Map<String, String>>();
		mCityDataList = new ArrayList<Map<String, String>>();
		mAreaDataList = new ArrayList<Map<String, String>>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.order_submit_ship_by_buyer:
			showShipByBuyerDialog();
			break;
		case R.id.order_submit_ship_by_seller:
			showShipBySellerDialog();
			break;
		case R.id.order_submit_payDate:
			// The pay-date picker receives mPayDeadline, which is still an empty string if the
			// order reply has not arrived yet.
			DataTimePickerDialog datePicker = new DataTimePickerDialog(
					findViewById(R.id.order_submit_payDate),mPayDeadline);
			datePicker.show(getFragmentManager(), "");
			break;
		case R.id.order_submit_shipDate:
			// The ship-date picker uses a different dialog class and receives no deadline.
			DataTimePickerDialog2 datePicker1 = new DataTimePickerDialog2(
					findViewById(R.id.order_submit_shipDate));
			datePicker1.show(getFragmentManager(), "");
			break;
		case R.id.order_submit_submit:
			submitOrder();
			break;

		default:
			break;
		}
	}

	/**
	 * A fresh dialog is built on every call from the current mShipByBuyerInfoList, one row per
	 * vehicle in list order. Row i therefore matches list entry i, which the delete/select toggle
	 * below relies on.
	 */
	private void showShipByBuyerDialog() {
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		// 自定义布局
		final LinearLayout layout = (LinearLayout) inflaterDl.inflate(
				R.layout.dialog_order_submit_ship_by_buyer, null);
		final LinearLayout shipByBuyerInfoList = (LinearLayout) layout
				.findViewById(R.id.ship_by_buyer_shipByBuyerInfoList);
		// 对话框
		final Dialog dialog = new AlertDialog.Builder(this).create();
		// The AlertDialog is shown first and its window content is then replaced. Clearing
		// FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the EditTexts in the replacement
		// layout raise the soft keyboard.
		dialog.show();
		// 使用window.setContentView,替换整个对话框窗口的布局
		dialog.getWindow().setContentView(layout);
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// 已有自提信息列表
		for (int i = 0; i < mShipByBuyerInfoList.size(); i++) {
			LinearLayout item_layout = (LinearLayout) inflaterDl.inflate(
					R.layout.item_list_ship_by_buyer, null);
			// Rows alternate backgrounds, so row 0 is gray, row 1 white, row 2 gray, and so on.
			if (i % 2 == 0) {
				item_layout.setBackgroundResource(R.drawable.item_search_gray_bg);
			} else {
				item_layout
						.setBackgroundResource(R.drawable.item_search_white_bg);
			}
			final Map<String, String> map = mShipByBuyerInfoList.get(i);
			TextView name = (TextView) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_name);
			TextView phone = (TextView) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_phone);
			TextView adds = (TextView) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_adds);
			RelativeLayout select = (RelativeLayout) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_select);
			// The shared row layout shows the driver, phone and vehicle number, with the vehicle
			// number placed in the slot the address dialog uses for the address.
			name.setText(map.get("driverName"));
			phone.setText(map.get("telephone"));
			adds.setText(map.get("vehicleNo"));
			shipByBuyerInfoList.addView(item_layout);
			// In the default select mode, tapping a row copies its values into the pickup summary,
			// stores its vehicleID and closes the dialog.
			select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mShipByBuyerName.setText(map.get("driverName"));
					mShipByBuyerPhone.setText(map.get("telephone"));
					mShipByBuyerVehicle.setText(map.get("vehicleNo"));
					mVehicleID = map.get("vehicleID");
					dialog.dismiss();
				}
			});
		}
		// 编辑框
		final EditText vehicleNo = (EditText) layout
				.findViewById(R.id.ship_by_buyer_vehicleNo);
		final EditText driverName = (EditText) layout
				.findViewById(R.id.ship_by_buyer_driverName);
		final EditText telephone = (EditText) layout
				.findViewById(R.id.ship_by_buyer_telephone);
		final EditText certificateNo = (EditText) layout
				.findViewById(R.id.ship_by_buyer_certificateNo);
		final EditText transportCompany = (EditText) layout
				.findViewById(R.id.ship_by_buyer_transportCompany);
		TextView submit = (TextView) layout
				.findViewById(R.id.ship_by_buyer_submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String _vehicleNo = vehicleNo.getText().toString();
				String _driverName = driverName.getText().toString();
				String _telephone = telephone.getText().toString();
				// Only the vehicle number, driver name and phone are required; the certificate
				// number and transport company may be empty.
				if (StringUtils.isEmpty(_vehicleNo)
						|| StringUtils.isEmpty(_driverName)
						|| StringUtils.isEmpty(_telephone)) {
					ToastUtil.show("带*号为必须信息");
					return;
				}
				// The dialog is passed along so that a successful add can dismiss it.
				addShipByBuyerInfo(_vehicleNo, _driverName, _telephone,
						certificateNo.getText().toString(), transportCompany
								.getText().toString(), dialog);
			}
		});
		ToggleButton operate = (ToggleButton) layout
				.findViewById(R.id.ship_by_buyer_operate);
		// The toggle switches every row between delete mode and select mode by replacing its click
		// listener and label. On means delete mode.
		operate.setOnToggleChanged(new OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				for (int i = 0; i < shipByBuyerInfoList.getChildCount(); i++) {
					RelativeLayout select = (RelativeLayout) shipByBuyerInfoList
							.getChildAt(i).findViewById(
									R.id.item_list_ship_by_buyer_select);
					TextView operate = (TextView) select
							.findViewById(R.id.item_list_ship_by_buyer_select_name);
					// The list is read by the child index, so rows and list entries must stay in
					// the same order.
					final Map<String, String> map = mShipByBuyerInfoList.get(i);
					if (on) {
						operate.setText("删除");
						select.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// A successful delete dismisses this dialog and rebuilds it from
								// the updated list.
								deleteShowShipByBuyerInfo(map.get("vehicleID"),
										dialog);
							}
						});
					} else {
						operate.setText("选择");
						select.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mShipByBuyerName.setText(map.get("driverName"));
								mShipByBuyerPhone.setText(map.get("telephone"));
								mShipByBuyerVehicle.setText(map
										.get("vehicleNo"));
								mVehicleID = map.get("vehicleID");
								dialog.dismiss();
							}
						});
					}
				}
			}
		});
		// The close button only dismisses the dialog; no selection or cached data changes.
		ImageView btnCancel = (ImageView) layout
				.findViewById(R.id.dialog_close);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * This dialog mirrors the vehicle dialog for delivery addresses and reuses the same row
	 * layout. It also carries the cascading province, city and district pickers and a form for
	 * adding a new address.
	 */
	private void showShipBySellerDialog() {
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		// 自定义布局
		final LinearLayout layout = (LinearLayout) inflaterDl.inflate(
				R.layout.dialog_order_submit_ship_by_seller, null);
		// 对话框
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// 使用window.setContentView,替换整个对话框窗口的布局
		dialog.getWindow().setContentView(layout);
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// 已有送货地址列表
		final LinearLayout shipBySellerInfoList = (LinearLayout) layout
				.findViewById(R.id.ship_by_buyer_shipBySellerInfoList);
		for (int i = 0; i < mShipBySellerInfoList.size(); i++) {
			LinearLayout item_layout = (LinearLayout) inflaterDl.inflate(
					R.layout.item_list_ship_by_buyer, null);
			if (i % 2 == 0) {
				item_layout.setBackgroundResource(R.drawable.item_search_gray_bg);
			} else {
				item_layout
						.setBackgroundResource(R.drawable.item_search_white_bg);
			}
			final Map<String, String> map = mShipBySellerInfoList.get(i);
			TextView name = (TextView) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_name);
			TextView phone = (TextView) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_phone);
			TextView adds = (TextView) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_adds);
			RelativeLayout select = (RelativeLayout) item_layout
					.findViewById(R.id.item_list_ship_by_buyer_select);
			name.setText(map.get("linkman"));
			phone.setText(map.get("telephone"));
			adds.setText(map.get("address"));
			shipBySellerInfoList.addView(item_layout);
			select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mShipBySellerName.setText(map.get("linkman"));
					mShipBySellerPhone.setText(map.get("telephone"));
					mShipBySellerAdds.setText(map.get("address"));
					mAddressID = map.get("addressID");
					dialog.dismiss();
				}
			});
		}
		// 地址信息
		final RelativeLayout province = (RelativeLayout) layout
				.findViewById(R.id.ship_by_seller_province);
		final TextView province_tv = (TextView) layout
				.findViewById(R.id.ship_by_seller_province_tv);
		final RelativeLayout city = (RelativeLayout) layout
				.findViewById(R.id.ship_by_seller_city);
		final TextView city_tv = (TextView) layout
				.findViewById(R.id.ship_by_seller_city_tv);
		final RelativeLayout area = (RelativeLayout) layout
				.findViewById(R.id.ship_by_seller_area);
		final TextView area_tv = (TextView) layout
				.findViewById(R.id.ship_by_seller_area_tv);
		// When the province list is empty it is fetched first, and the picker opens from the fetch
		// callback; otherwise it opens from the cache. The city and district labels and IDs are
		// reset right away, even if no new province is then picked.
		province.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mProvinceDataList.size() <= 0) {
					getAreaList(AREA_PROVINCE,"", province_tv);
				} else {
					showProvincceDialog(AREA_PROVINCE, province_tv);
				}
				city_tv.setText("请选择");
        		mCityAreaID="";
				area_tv.setText("请选择");
        		mAreaAreaID="";
			}
		});
		// The city picker fetches with the selected province as its parent. It is empty again
		// after each province pick, so a province change always triggers a refetch.
		city.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtils.isEmpty(mProvinceAreaID)) {
					return;
				}
				if (mCityDataList.size() <= 0) {
					getAreaList(AREA_CITY,mProvinceAreaID, city_tv);
				} else {
					showProvincceDialog(AREA_CITY, city_tv);
				}
				area_tv.setText("请选择");
        		mAreaAreaID="";
			}
		});
		// The district picker needs a city to be chosen first. Its list is cleared on each city
		// pick.
		area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtils.isEmpty(mCityAreaID)) {
					return;
				}
				if (mAreaDataList.size() <= 0) {
					getAreaList(AREA_AREA,mCityAreaID, area_tv);
				} else {
					showProvincceDialog(AREA_AREA, area_tv);
				}
			}
		});
		// 编辑框
		final EditText name = (EditText) layout
				.findViewById(R.id.ship_by_seller_name);
		final EditText phone = (EditText) layout
				.findViewById(R.id.ship_by_seller_phone);
		final EditText adds = (EditText) layout
				.findViewById(R.id.ship_by_seller_address);
		// The toggle state is sent as the boolean "defaultFlag".
		final ToggleButton defalt = (ToggleButton) layout
				.findViewById(R.id.ship_by_seller_defalt);
		TextView submit = (TextView) layout
				.findViewById(R.id.ship_by_seller_submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String _name = name.getText().toString();
				String _phone = phone.getText().toString();
				String _adds = adds.getText().toString();
				// The text fields are checked first and the district second. Only the district ID
				// is sent, so picking a new province, which resets mAreaAreaID, blocks submission
				// until a district is chosen again.
				if (StringUtils.isEmpty(_name) || StringUtils.isEmpty(_phone)
						|| StringUtils.isEmpty(_adds)) {
					ToastUtil.show("新增收货地址信息时，请先填写完整信息");
					return;
				} 
				if(StringUtils.isEmpty(mAreaAreaID)){
					ToastUtil.show("新增收货地址信息时，请先选择要货地址");
					return;
				} else {
					addShipBySellerInfo(_name, _phone, _adds,
							defalt.isToggleOn(),mAreaAreaID, dialog);
				}
			}
		});
		ToggleButton operate = (ToggleButton) layout
				.findViewById(R.id.ship_by_seller_operate);
		// This is the same delete/select switch as in the vehicle dialog. It matches row i to
		// mShipBySellerInfoList entry i.
		operate.setOnToggleChanged(new OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				for (int i = 0; i < shipBySellerInfoList.getChildCount(); i++) {
					RelativeLayout select = (RelativeLayout) shipBySellerInfoList
							.getChildAt(i).findViewById(
									R.id.item_list_ship_by_buyer_select);
					TextView operate = (TextView) select
							.findViewById(R.id.item_list_ship_by_buyer_select_name);
					final Map<String, String> map = mShipBySellerInfoList.get(i);
					if (on) {
						operate.setText("删除");
						select.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// A successful delete dismisses this dialog and reopens it. The
								// new dialog starts with a fresh toggle, so it is in select mode.
								deleteShipBySellerInfo(map.get("addressID"),
										dialog);
							}
						});
					} else {
						operate.setText("选择");
						select.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mShipBySellerName.setText(map.get("linkman"));
								mShipBySellerPhone.setText(map.get("telephone"));
								mShipBySellerAdds.setText(map.get("address"));
								mAddressID = map.get("addressID");
								dialog.dismiss();
							}
						});
					}
				}
			}
		});
		ImageView btnCancel = (ImageView) layout
				.findViewById(R.id.dialog_close);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The tag chooses which cached list to show. Tapping a row stores its areaID in that level's
	 * field, clears the next level's cache, writes the row's name into tv and closes the dialog.
	 */
	private void showProvincceDialog(int tag, TextView tv) {
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		// 自定义布局
		final LinearLayout layout = (LinearLayout) inflaterDl.inflate(
				R.layout.dialog_province_listview, null);
		// 对话框
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// 使用window.setContentView,替换整个对话框窗口的布局
		dialog.getWindow().setContentView(layout);
		// 区域列表
		LinearLayout province_list = (LinearLayout) layout
				.findViewById(R.id.province_list);
		province_list.removeAllViews();
		// An unknown tag leaves this empty list in place, which produces a dialog with no rows.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		switch (tag) {
		case AREA_PROVINCE:
			// The cached field itself is used rather than a copy, so the rows reflect whatever
			// that list holds at this moment.
			list = mProvinceDataList;
			break;
		case AREA_CITY:
			list = mCityDataList;
			break;
		case AREA_AREA:
			list = mAreaDataList;
			break;
		default:
			break;
		}
		for (int i = 0; i < list.size(); i++) {
			LinearLayout item_layout = (LinearLayout) inflaterDl.inflate(
					R.layout.item_dropview_dialog, null);
			final Map<String, String> map = list.get(i);
			TextView name = (TextView) item_layout
					.findViewById(R.id.dialog_item_select);
			name.setText(map.get("name"));
			item_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (tag) {
					case AREA_PROVINCE:
						mProvinceAreaID = map.get("areaID");
						// Clearing the city cache makes the next city click call getAreaList with
						// the new province ID instead of showing the old province's cities.
						mCityDataList.clear();
						break;
					case AREA_CITY:
						mCityAreaID = map.get("areaID");
						mAreaDataList.clear();
						break;
					case AREA_AREA:
						mAreaAreaID = map.get("areaID");
						break;
					default:
						break;
					}
					// Only the label and ID are updated here. The child labels were already reset
					// by the click that opened this picker.
					tv.setText(map.get("name"));
					dialog.dismiss();
				}
			});
			province_list.addView(item_layout);
		}
	}

	/**
	 * The request code is not checked. Any child screen that returns INTENT_SUBMIT_FINISH, such as
	 * the success screen launched with code 1001, passes that result on to this screen's caller
	 * and closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == IntentControl.INTENT_SUBMIT_FINISH) {
			setResult(IntentControl.INTENT_SUBMIT_FINISH);
			finish();
		}
	}

	// 显示送货上门页面信息
	private void showShipBySellerPage() {
		// The request is sent only when logged in. The reply fills the address cache and touches
		// no views, so opening the dialog before the reply arrives shows whatever is cached at
		// that time.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			LogUtil.i("http_server",
					"https://shop.example/appinterface/product/showShipBySellerPage");
			XHttpClient.post("https://shop.example/appinterface/product/showShipBySellerPage",
					requestParams, new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							try {
								// Any exception thrown while showing the progress dialog is
								// ignored, so the request still goes ahead.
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
							// A JSONException is only printed. Any other exception in parsing ends
							// in the data-error toast.
							try {
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================   showShipBySellerPage  "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									// The list is filled only when HttpServiceUtils.deelOnSuccess
									// accepts the reply.
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										// If "data" or the list is missing, getJSONArray throws
										// before the clear below runs, so the existing cache is
										// kept.
										JSONArray shipBySellerInfoList = obj
												.getJSONObject("data")
												.getJSONArray(
														"shipBySellerInfoList");
										// The cache is cleared before refilling, so a repeated
										// load never leaves duplicate entries.
										mShipBySellerInfoList.clear();
										if (shipBySellerInfoList != null) {
											for (int i = 0; i < shipBySellerInfoList
													.length(); i++) {
												JSONObject shipBySellerInfo = shipBySellerInfoList
														.getJSONObject(i);
												Map<String, String> map = new HashMap<String, String>();
												// Eight fields are copied. The dialog reads only
												// linkman, telephone, address and addressID.
												map.put("address",
														shipBySellerInfo
																.optString("address"));
												map.put("addressID",
														shipBySellerInfo
																.optString("addressID"));
												map.put("areaID",
														shipBySellerInfo
																.optString("areaID"));
												map.put("city",
														shipBySellerInfo
																.optString("city"));
												map.put("district",
														shipBySellerInfo
																.optString("district"));
												map.put("linkman",
														shipBySellerInfo
																.optString("linkman"));
												map.put("province",
														shipBySellerInfo
																.optString("province"));
												map.put("telephone",
														shipBySellerInfo
																.optString("telephone"));
												mShipBySellerInfoList.add(map);
											}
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

	// 显示客户自提页面信息
	private void showShipByBuyerPage() {
		// This load follows the same steps as the address load but uses no progress dialog and
		// does nothing on failure, so a failed vehicle load goes unnoticed.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			LogUtil.i("http_server",
					"https://shop.example/appinterface/product/showShipByBuyerPage");
			XHttpClient.post("https://shop.example/appinterface/product/showShipByBuyerPage",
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
								System.out
										.println("================  showShipByBuyerPage   "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										JSONArray shipByBuyerInfoList = obj
												.getJSONObject("data")
												.getJSONArray(
														"shipByBuyerInfoList");
										// The clear happens only after the array was read, so a
										// reply that lacks it leaves the old cache in place.
										mShipByBuyerInfoList.clear();
										if (shipByBuyerInfoList != null) {
											for (int i = 0; i < shipByBuyerInfoList
													.length(); i++) {
												JSONObject shipByBuyerInfo = shipByBuyerInfoList
														.getJSONObject(i);
												Map<String, String> map = new HashMap<String, String>();
												map.put("vehicleNo",
														shipByBuyerInfo
																.optString("vehicleNo"));
												map.put("driverName",
														shipByBuyerInfo
																.optString("driverName"));
												map.put("telephone",
														shipByBuyerInfo
																.optString("telephone"));
												map.put("vehicleID",
														shipByBuyerInfo
																.optString("vehicleID"));
												mShipByBuyerInfoList.add(map);
											}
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

	// 获取区域数据列表
	private void getAreaList(final int tag, String area_id, final TextView tv) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("areaID", area_id);
		LogUtil.i("http_server",
				"https://shop.example/appinterface/user/getAreaList" + " : " + requestParams.toString());
		XHttpClient.post("https://shop.example/appinterface/user/getAreaList", requestParams,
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
							String data = new String(responseBody);
							LogUtil.i("http_server", data.toString());
							System.out
									.println("================  getAreaList   "
											+ data.toString());
							try {
								JSONObject obj = new JSONObject(data);
								if (HttpServiceUtils.deelOnSuccess(
										OrderSubmitActivity.this, obj)) {
									JSONArray areaList = obj
											.getJSONObject("data")
											.getJSONArray("areaList");
									// Entries are appended without clearing first, because callers
									// fetch only when the target list is empty. For example, a
									// first province click fills mProvinceDataList and then shows
									// every province.
									for (int i = 0; i < areaList.length(); i++) {
										JSONObject area = areaList
												.getJSONObject(i);
										Map<String, String> map = new HashMap<String, String>();
										map.put("areaID",
												area.optString("areaID"));
										map.put("code", area.optString("code"));
										map.put("name", area.optString("name"));
										switch (tag) {
										case AREA_PROVINCE:
											mProvinceDataList.add(map);
											break;
										case AREA_CITY:
											mCityDataList.add(map);
											break;
										case AREA_AREA:
											mAreaDataList.add(map);
											break;
										default:
											break;
										}
									}
									// The picker opens only after a successful parse. If "data" or
									// "areaList" is missing, the JSONException skips this call and
									// no dialog appears.
									showProvincceDialog(tag, tv);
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

	// 新增送货地址信息
	private void addShipBySellerInfo(String name, String phone, String adds,
			boolean defalt,String areaid, final Dialog dialog1) {
		// The new address is posted. On success the server's returned record becomes the current
		// delivery selection and is appended to the cache, and then the form dialog is closed.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("linkman", name);
			requestParams.put("telephone", phone);
			requestParams.put("address", adds);
			requestParams.put("defaultFlag", defalt);
			// Only the district-level ID is sent; the province and city choices are not.
			requestParams.put("areaID",areaid);
			LogUtil.i("http_server",
					"https://shop.example/appinterface/product/addShipBySellerInfo");
			XHttpClient.post("https://shop.example/appinterface/product/addShipBySellerInfo",
					requestParams, new AsyncHttpResponseHandler() {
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
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================  addShipBySellerInfo   "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										ToastUtil.show("新增送货信息成功");
										// The server's reply is used rather than the form values,
										// so mAddressID holds the ID the server assigned.
										JSONObject shipBySellerInfo = obj
												.getJSONObject("data")
												.getJSONObject(
														"shipBySellerInfo");
										mShipBySellerName
												.setText(shipBySellerInfo
														.optString("linkman"));
										mShipBySellerPhone
												.setText(shipBySellerInfo
														.optString("telephone"));
										mShipBySellerAdds.setText(shipBySellerInfo
												.optString("address"));
										mShipBySellerEnterpriseName.setText(shipBySellerInfo.optString("buyerEnterpriseName"));
										mAddressID = shipBySellerInfo
												.optString("addressID");
										// 添加到送货地址列表
										Map<String, String> map = new HashMap<String, String>();
										map.put("address",
												shipBySellerInfo
														.optString("address"));
										map.put("addressID",
												shipBySellerInfo
														.optString("addressID"));
										map.put("buyerEnterpriseName",
												shipBySellerInfo
														.optString("buyerEnterpriseName"));
										map.put("linkman",
												shipBySellerInfo
														.optString("linkman"));
										map.put("telephone",
												shipBySellerInfo
														.optString("telephone"));
										mShipBySellerInfoList.add(map);
										// An exception from dismissing the dialog is ignored here
										// rather than reaching the outer catch and its data-error
										// toast.
										try {
											dialog1.dismiss();
										} catch (Exception e) {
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

	// 删除送货地址信息
	private void deleteShipBySellerInfo(final String addressID,
			final Dialog dialog1) {
		// Only the token and address ID are sent, not the userID. On success the summary is
		// cleared if the deleted address was the selected one, matching cache entries are dropped,
		// and the dialog is rebuilt.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("addressID", addressID);
			LogUtil.i(
					"http_server",
					"https://shop.example/appinterface/product/deleteShipBySellerInfo");
			XHttpClient.post("https://shop.example/appinterface/product/deleteShipBySellerInfo",
					requestParams, new AsyncHttpResponseHandler() {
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
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================  deleteShipBySellerInfo   "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										ToastUtil.show("删除收货信息成功");
										// The argument comes from a cache map, so it is not null,
										// while mAddressID may still be null before anything was
										// chosen. In that case equals simply returns false.
										if (addressID.equals(mAddressID)) {
											mAddressID = "";
											mShipBySellerEnterpriseName.setText("");
											mShipBySellerName.setText("");
											mShipBySellerPhone.setText("");
											mShipBySellerAdds.setText("");
										}
										// Cache entries whose addressID matches the deleted one
										// are removed, so the reopened dialog no longer lists it.
										for (int i = 0; i < mShipBySellerInfoList
												.size(); i++) {
											if (mShipBySellerInfoList.get(i)
													.get("addressID")
													.equals(addressID)) {
												mShipBySellerInfoList.remove(i);
											}
										}
										try {
											dialog1.dismiss();
											// The reopened dialog draws its rows from the pruned
											// cache.
											showShipBySellerDialog();
										} catch (Exception e) {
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

	// 新增自提车辆信息
	private void addShipByBuyerInfo(String vehicleNo, String driverName,
			String telephone, String certificateNo, String transportCompany,
			final Dialog dialog1) {
		// The vehicle is posted with the optional certificate and company fields. On success the
		// server's record becomes the current pickup selection and is appended to the cache using
		// the keys the dialog reads.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("vehicleNo", vehicleNo);
			requestParams.put("driverName", driverName);
			requestParams.put("telephone", telephone);
			requestParams.put("certificateNo", certificateNo);
			requestParams.put("transportCompany", transportCompany);
			LogUtil.i("http_server",
					"https://shop.example/appinterface/product/addShipByBuyerInfo");
			XHttpClient.post("https://shop.example/appinterface/product/addShipByBuyerInfo",
					requestParams, new AsyncHttpResponseHandler() {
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
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================  addShipByBuyerInfo   "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										ToastUtil.show("新增自提信息成功");
										JSONObject shipByBuyerInfo = obj
												.getJSONObject("data")
												.getJSONObject("shipByBuyerInfo");
										mShipByBuyerName
												.setText(shipByBuyerInfo
														.optString("driverName"));
										mShipByBuyerPhone
												.setText(shipByBuyerInfo
														.optString("telephone"));
										mShipByBuyerVehicle
												.setText(shipByBuyerInfo
														.optString("vehicleNo"));
										// The stored vehicleID is the one the server assigned,
										// which later deletes and the submit request depend on.
										mVehicleID = shipByBuyerInfo
												.optString("vehicleID");
										// 添加到自提信息列表
										Map<String, String> map = new HashMap<String, String>();
										map.put("vehicleNo",
												shipByBuyerInfo
														.optString("vehicleNo"));
										map.put("driverName",
												shipByBuyerInfo
														.optString("driverName"));
										map.put("telephone",
												shipByBuyerInfo
														.optString("telephone"));
										map.put("vehicleID",
												shipByBuyerInfo
														.optString("vehicleID"));
										mShipByBuyerInfoList.add(map);
										try {
											dialog1.dismiss();
										} catch (Exception e) {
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

	// 删除自提车辆信息
	private void deleteShowShipByBuyerInfo(String vehicleID,
			final Dialog dialog1) {
		// Only the token and vehicle ID are sent. On success the pickup summary is cleared if the
		// deleted vehicle was selected, matching cache entries are removed, and the vehicle dialog
		// is rebuilt.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("vehicleID", vehicleID);
			LogUtil.i("http_server",
					"https://shop.example/appinterface/product/deleteShowShipByBuyerInfo");
			XHttpClient.post("https://shop.example/appinterface/product/deleteShowShipByBuyerInfo",
					requestParams, new AsyncHttpResponseHandler() {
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
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================  deleteShowShipByBuyerInfo   "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										ToastUtil.show("删除自提信息成功");
										// Clearing these three text views matters because
										// submitOrder checks them, not mVehicleID, in pickup mode.
										if (vehicleID.equals(mVehicleID)) {
											mVehicleID = "";
											mShipByBuyerName.setText("");
											mShipByBuyerPhone.setText("");
											mShipByBuyerVehicle.setText("");
										}
										for (int i = 0; i < mShipByBuyerInfoList
												.size(); i++) {
											if (mShipByBuyerInfoList.get(i)
													.get("vehicleID")
													.equals(vehicleID)) {
												mShipByBuyerInfoList.remove(i);
											}
										}
										try {
											dialog1.dismiss();
											showShipByBuyerDialog();
										} catch (Exception e) {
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

	// 获取未提交订单
	private void getUnsubmitOrder() {
		// The pending order for mCartID is loaded and handed to refreshView. If deelOnSuccess
		// rejects the reply, the screen finishes because there is nothing to confirm.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("cartID", mCartID);
			LogUtil.i("http_server",
					"https://shop.example/appinterface/product/getUnsubmitOrder");
			XHttpClient.post("https://shop.example/appinterface/product/getUnsubmitOrder", requestParams,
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
							if (progressDialogBar.isShowing()) {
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
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================getUnsubmitOrder     "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										refreshView(obj);
									} else {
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

	/**
	 * The views are filled in order from the "data" object. A missing data, productList, shipMode,
	 * shipBySeller or shipByBuyer throws, which stops at that point and leaves the later views and
	 * IDs unchanged.
	 */
	private void refreshView(JSONObject obj) {
		try {
			JSONObject data = obj.getJSONObject("data");
			// The deadline is kept for the pay-date picker, which opens after this.
			mPayDeadline = data.optString("payDeadline");
			mOrderAmout.setText(data.optString("orderAmonut"));
			mOrderTotal1.setText(data.optString("orderTotal"));
			String _total = data.optString("orderTotal");
			// An empty total is formatted as "0", and one particular literal text is shown
			// unformatted. Any other value goes through the order_total format string; for
			// example, "1200.00" is passed as its argument.
			if (StringUtils.isEmpty(_total)) {
				mOrderTotal2.setText(String.format(
						getString(R.string.order_total), "0"));
			} else if (_total.equals("面议")) {
				mOrderTotal2.setText(_total);
			} else {
				mOrderTotal2.setText(String.format(
						getString(R.string.order_total), _total));
			}
			// 商品列表
			JSONArray productList = data.getJSONArray("productList");
			// Old rows are removed first, so a second refresh does not duplicate products.
			mProductListLayout.removeAllViews();
			if (productList != null) {
				for (int i = 0; i < productList.length(); i++) {
					JSONObject product = productList.getJSONObject(i);
					LayoutInflater inflaterDl = LayoutInflater.from(this);
					LinearLayout layout = (LinearLayout) inflaterDl.inflate(
							R.layout.layout_order_details_products_item, null);
					if (i % 2 == 0) {
						layout.setBackgroundResource(R.drawable.item_search_gray_bg);
					} else {
						layout.setBackgroundResource(R.drawable.item_search_white_bg);
					}
					TextView name = (TextView) layout
							.findViewById(R.id.products_name);
					TextView count = (TextView) layout
							.findViewById(R.id.products_count);
					TextView price = (TextView) layout
							.findViewById(R.id.products_price);
					TextView totol = (TextView) layout
							.findViewById(R.id.products_totol);
					name.setText(product.optString("productFullName"));
					// The count cell shows the lineAmount field, and the total cell shows
					// lineTotal.
					count.setText(product.optString("lineAmount"));
					price.setText(product.optString("price"));
					totol.setText(product.optString("lineTotal"));
					mProductListLayout.addView(layout);
				}
			}
			// 运费
			if (data.optBoolean("shipExpenseMode")) {
				mShipExpenseModeRG
						.check(R.id.order_submit_shipExpenseMode_radiobutton_1);
			} else {
				mShipExpenseModeRG
						.check(R.id.order_submit_shipExpenseMode_radiobutton_2);
			}
			// 搬运费方式
			if (data.optString("carryExpenseMode").equals("01")) {
				mCarryExpenseModeRG
						.check(R.id.order_submit_carryExpenseMode_radiobutton_1);
			}
			if (data.optString("carryExpenseMode").equals("02")) {
				mCarryExpenseModeRG
						.check(R.id.order_submit_carryExpenseMode_radiobutton_2);
			}
			// 配送方式
			JSONObject shipMode = data.getJSONObject("shipMode");
			// A true shipBy selects the pickup tab. If the tab changes, the listener also sets
			// mShipby.
			if (shipMode.optBoolean("shipBy")) {
				mTabHost.setCurrentTab(1);
			} else {
				mTabHost.setCurrentTab(0);
			}
			// 送货上门 addressID
			JSONObject shipBySeller = shipMode.getJSONObject("shipBySeller");
			mShipBySellerEnterpriseName.setText(shipBySeller
					.optString("clientName"));
			mShipBySellerName
					.setText(shipBySeller.optString("linkman"));
			mShipBySellerPhone.setText(shipBySeller.optString("telephone"));
			mShipBySellerAdds.setText(shipBySeller.optString("address"));
			// This overwrites any address the user picked before the reply arrived. It may be
			// empty when the server has none.
			mAddressID = shipBySeller.optString("addressID");
			// 客户自提
			JSONObject shipByBuyer = shipMode.getJSONObject("shipByBuyer");
			mShipByBuyerName.setText(shipByBuyer
					.optString("driverName"));
			mShipByBuyerPhone.setText(shipByBuyer
					.optString("telephone"));
			mShipByBuyerVehicle.setText(shipByBuyer
					.optString("vehicleNo"));
			// Like the address, this replaces any earlier pick and may be an empty string.
			mVehicleID = shipByBuyer.optString("vehicleID");
			// 联系电话
            final String tel = data.optString("serviceTelephone");
            mServicePhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!StringUtils.isEmpty(tel)){
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Uri data = Uri.parse("tel:" + tel);
                        intent.setData(data);
                        startActivity(intent);
                    } else {
                        ToastUtil.show("暂无联系电话");
                    }
                }
            });
            // 客服
            final String group_id = data.optString("groupID");
            final String service_id = data.optString("serviceID");
            final String service_name = data.optString("serviceName");
            mCustomerService.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!StringUtils.isEmpty(group_id)&&!StringUtils.isEmpty(service_id)){
            			CustomerService cs = new CustomerService(group_id,service_id,service_name,service_name);
            			MCUtils mc=new MCUtils();
            			mc.startService(OrderSubmitActivity.this, cs);
                    } else {
                        ToastUtil.show("暂无客服信息");
                    }
                }
            });
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// 提交订单
	private void submitOrder() {
		// In delivery mode an address ID is required. In pickup mode the three displayed pickup
		// fields are checked instead of mVehicleID. For example, with mShipby false and mAddressID
		// "", the toast appears and nothing is sent.
		if (!mShipby && StringUtils.isEmpty(mAddressID)) {
			ToastUtil.show("请先选择送货地址");
			return;
		} else if ((StringUtils
				.isEmpty(mShipByBuyerName.getText().toString())
				|| StringUtils
						.isEmpty(mShipByBuyerPhone.getText().toString()) || StringUtils
					.isEmpty(mShipByBuyerVehicle.getText().toString()))
				&& mShipby) {
			ToastUtil.show("请先选择自提地址");
			return;
		}
		// When not logged in, nothing is sent and no message is shown.
		UserInfo info = PreferencesUtils.getUserInfo(this);
		if (info.isIs_login()) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("loginToken", info.getUser_token());
			requestParams.put("userID", info.getUser_fid());
			requestParams.put("cartID", mCartID);
			requestParams.put("shipBy", mShipby);
			// Only the active mode's ID is sent, so a stale selection in the other tab does not
			// matter.
			if (mShipby) {
				requestParams.put("vehicleID", mVehicleID);
			} else {
				requestParams.put("addressID", mAddressID);
			}
			// The first shipping-fee button maps to true and the second to false; with neither
			// checked, the key is left out.
			int shipExpenseMode_id = mShipExpenseModeRG
					.getCheckedRadioButtonId();
			switch (shipExpenseMode_id) {
			case R.id.order_submit_shipExpenseMode_radiobutton_1:
				requestParams.put("shipExpenseMode", true);
				break;
			case R.id.order_submit_shipExpenseMode_radiobutton_2:
				requestParams.put("shipExpenseMode", false);
				break;
			default:
				break;
			}
			int carryExpenseMode_id = mCarryExpenseModeRG
					.getCheckedRadioButtonId();
			// The carry-fee buttons map to "01" and "02", the same codes refreshView reads.
			switch (carryExpenseMode_id) {
			case R.id.order_submit_carryExpenseMode_radiobutton_1:
				requestParams.put("carryExpenseMode", "01");
				break;
			case R.id.order_submit_carryExpenseMode_radiobutton_2:
				requestParams.put("carryExpenseMode", "02");
				break;
			default:
				break;
			}
			requestParams.put("orderRemark", mOrderRemark.getText().toString());
			// Both dates are sent as the exact text the picker wrote into the views.
			requestParams.put("payDate", mPayDate.getText().toString());
			requestParams.put("shipDate", mShipDate.getText().toString());
			LogUtil.i(
					"http_server",
					"https://shop.example/appinterface/product/submitOrder");
			XHttpClient.post("https://shop.example/appinterface/product/submitOrder",
					requestParams, new AsyncHttpResponseHandler() {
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
								String data = new String(responseBody);
								LogUtil.i("http_server", data.toString());
								System.out
										.println("================submitOrder     "
												+ data.toString());
								try {
									JSONObject obj = new JSONObject(data);
									if (HttpServiceUtils.deelOnSuccess(
											OrderSubmitActivity.this, obj)) {
										JSONObject _data = obj
												.getJSONObject("data");
										// The success screen receives the new orderID and the
										// service contact fields. It is started for a result so
										// that onActivityResult can close this screen in turn.
										Intent it = new Intent(
												OrderSubmitActivity.this,
												OrderSubmitSuccessActivity.class);
										it.putExtra("orderID",
												_data.optString("orderID"));
                                        it.putExtra("serviceTelephone",_data.optString("serviceTelephone"));
                                        it.putExtra("groupID",_data.optString("groupID"));
                                        it.putExtra("serviceID",_data.optString("serviceID"));
                                        it.putExtra("serviceName",_data.optString("serviceName"));
										startActivityForResult(it, 1001);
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
