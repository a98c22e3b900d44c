/*
 * Shows the logged-in user's assigned customer service from stored preferences, or a hint when the
 * user is not logged in or has no service. The same view logic runs in onResume and whenever the
 * broadcast "action_service_refresh" arrives, so the panel updates when the screen returns and
 * when that action is sent elsewhere. The receiver is registered on the host activity in
 * onCreateView and removed in onDestroy. Tapping the panel builds a CustomerService from the
 * stored group id, service id and name and hands it to MCUtils.startService.
 */
package com.raldebex.papersource.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;

public class CustomerServiceTempFragment extends Fragment implements View.OnClickListener{
	//----------------------------------
	private LayoutInflater mInflater;
	/**
	 * Panel holding the service name and info; shown only when a service id is stored, while mHint
	 * is shown instead otherwise.
	 */
	private LinearLayout mLayout;
	private TextView mServiceName,mServiceInfo,mHint;
	//----------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_customer_service_temp, container, false);
		initView(view);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("action_service_refresh");
		//注册广播
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
		return view;
	}
	
	/**
	 * 定义广播接收器
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action reaching this receiver is ignored.
			if(intent.getAction().equals("action_service_refresh")){
				UserInfo info = PreferencesUtils.getUserInfo(getActivity());
				if(info.isIs_login()){
					String serviceid = info.getService_service_id();
					String name = info.getService_service_name();
					// An empty service id shows the hint "no customer service yet" and hides the
					// panel.
					if (StringUtils.isEmpty(serviceid)) {
						mLayout.setVisibility(View.GONE);
						mHint.setVisibility(View.VISIBLE);
						mHint.setText("暂无客服");
					} else {
						mServiceName.setText(name);
						// The stored name fills both the name and the info field, since no
						// separate info is read from preferences.
						mServiceInfo.setText(name);
						mHint.setVisibility(View.GONE);
						mLayout.setVisibility(View.VISIBLE);
					}
				}else{
					// When not logged in the hint reads "not logged in yet".
					mLayout.setVisibility(View.GONE);
					mHint.setVisibility(View.VISIBLE);
					mHint.setText("尚未登录");
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//解除广播
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		UserInfo info = PreferencesUtils.getUserInfo(getActivity());
		// Repeats the receiver's logic so the panel reflects preferences each time the fragment
		// resumes.
		if(info.isIs_login()){
			String serviceid = info.getService_service_id();
			String name = info.getService_service_name();
			if (StringUtils.isEmpty(serviceid)) {
				mLayout.setVisibility(View.GONE);
				mHint.setVisibility(View.VISIBLE);
				mHint.setText("暂无客服");
			} else {
				mServiceName.setText(name);
				mServiceInfo.setText(name);
				mHint.setVisibility(View.GONE);
				mLayout.setVisibility(View.VISIBLE);
			}
		}else{
			mLayout.setVisibility(View.GONE);
			mHint.setVisibility(View.VISIBLE);
			mHint.setText("尚未登录");
		}
	}

	private void initView(View view) {
		mInflater = LayoutInflater.from(getActivity());
		mHint = (TextView) view.findViewById(R.id.fragment_customer_service_temp_hint);
		mLayout = (LinearLayout) view.findViewById(R.id.fragment_customer_service_temp_layout);
		// The panel is the only view wired to this listener, matched by its id in onClick.
		mLayout.setOnClickListener(this);
		mServiceName = (TextView) view.findViewById(R.id.fragment_customer_service_temp_name);
		mServiceInfo = (TextView) view.findViewById(R.id.fragment_customer_service_temp_info);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_customer_service_temp_layout:
			//点击客服的处理
			//------------------------------------
			UserInfo info = PreferencesUtils.getUserInfo(getActivity());
			// A tap while not logged in does nothing.
			if(info.isIs_login()){
				String groupid = info.getService_group_id();
				String serviceid = info.getService_service_id();
				String name = info.getService_service_name();
				// The name is passed for both the name and the info argument, matching what the
				// panel shows.
				CustomerService cs = new CustomerService(groupid, serviceid,
						name, name);
				MCUtils mc = new MCUtils();
				mc.startService(getActivity(), cs);
			}
			//------------------------------------
			
			break;

		default:
			break;
		}
	}
}
