/*
 * Shown after an order is submitted: it reads the order ID, seller phone, and customer-service
 * group ID, service ID and name from the launching intent. It offers three actions: view the order
 * details, call the seller, or open a customer-service chat. Every way out of the screen sets the
 * INTENT_SUBMIT_FINISH result before finishing, so the screen that started it can close its own
 * part of the flow in turn.
 */
package com.raldebex.papersource.shop;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.home.myorder.OrderDetailsActivity;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;

public class OrderSubmitSuccessActivity extends BaseActivity implements OnClickListener{
	private TextView            mSellerTelephoneTV;
	private TextView 			mSellerIMNoTV;
	private String              mSellerTelephone;
	private String              mSellerIMNo;
	private String              mOrderID;
	private String              mServiceGroupID;
	private String              mServiceServiceID;
	private String              mServiceName;
	
	protected Dialog  progressDialogBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_submit_success);
		// Extras are read once here; the click handlers use only these fields, and a missing extra
		// leaves its field null.
		this.mOrderID = getIntent().getStringExtra("orderID");
		this.mSellerTelephone = getIntent().getStringExtra("serviceTelephone");
		this.mServiceGroupID = getIntent().getStringExtra("groupID");
		this.mServiceServiceID= getIntent().getStringExtra("serviceID");
		this.mServiceName= getIntent().getStringExtra("serviceName");
		initTitle();
		initView();
	}
	private void initTitle() {
		ImageView back = (ImageView) this.findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView titleTv = ((TextView)this.findViewById(R.id.titlebar_title));
		titleTv.setText("提交订单成功");
	}
	
	private void initView(){
		findViewById(R.id.order_submit_success_view_order).setOnClickListener(this);
		mSellerTelephoneTV = (TextView) findViewById(R.id.order_submit_success_sellerTelephone_tv);
		mSellerIMNoTV = (TextView) findViewById(R.id.order_submit_success_sellerIMNo_tv);
		mSellerIMNoTV.setOnClickListener(this);
		mSellerTelephoneTV.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// The result code tells the calling screen that the submit flow is over, so it can finish
		// too.
		this.setResult(IntentControl.INTENT_SUBMIT_FINISH);
		this.finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			this.setResult(IntentControl.INTENT_SUBMIT_FINISH);
			this.finish();
			break;
		case R.id.order_submit_success_view_order:
			// Only the order ID is handed on; the details screen is started normally, not for a
			// result.
			Intent intent = new Intent(this, OrderDetailsActivity.class);
			intent.putExtra("orderID", mOrderID);
			startActivity(intent);
			break;
		case R.id.order_submit_success_sellerTelephone_tv:
			// With no phone number the user gets a toast instead of an empty tel: URI.
			if(!StringUtils.isEmpty(mSellerTelephone)){
				// ACTION_CALL places the call directly instead of opening the dialer, which on
				// Android needs the CALL_PHONE permission.
				Intent intent2 = new Intent(Intent.ACTION_CALL);
			    Uri data_uri = Uri.parse("tel:" + mSellerTelephone);
			    intent2.setData(data_uri);
			    startActivity(intent2);
			}else{
				ToastUtil.show("暂无联系电话");
			}
			break;
		case R.id.order_submit_success_sellerIMNo_tv:
			// The chat needs both the group ID and the service ID; the service name may be
			// missing.
			if(!StringUtils.isEmpty(mServiceGroupID)&&!StringUtils.isEmpty(mServiceServiceID)){
				// The service name fills both of the last two constructor arguments.
				CustomerService cs = new CustomerService(mServiceGroupID,mServiceServiceID,mServiceName,mServiceName);
				MCUtils mc = new MCUtils();
				// The context overload stores this CustomerService record in the local database
				// before it opens the chat.
				mc.startService(this, cs);
			}else{
				ToastUtil.show("暂无客服信息");
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity started for a result that returns INTENT_SUBMIT_FINISH closes this screen
		// as well, passing the same code further up.
		if(resultCode==IntentControl.INTENT_SUBMIT_FINISH){
			this.setResult(IntentControl.INTENT_SUBMIT_FINISH);
			this.finish();
		}
	}
}
