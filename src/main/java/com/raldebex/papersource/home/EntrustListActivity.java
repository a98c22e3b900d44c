/*
 * Shows the entrust lists in three tabs and adds a title-bar dialog that sets a shared start and
 * end date filter. onCreate wires the title bar. It then builds the tab titles, the pager and a
 * FragmentStatePagerAdapter that caches its fragments by position. The date filter lives in static
 * fields of EntrustDateUtils: the dialog reads them to prefill its fields and writes them on
 * submit or clear. After writing, it broadcasts action_date_set with the current tab index, so
 * receivers can reload. onDestroy blanks the same fields, so a filter does not outlive the screen.
 */
package com.raldebex.papersource.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldebex.papersource.BaseFragmentActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.entrust.EntrustDateUtils;
import com.raldebex.papersource.home.entrust.EntrustListAllFragment;
import com.raldebex.papersource.home.entrust.EntrustListProcessedFragment;
import com.raldebex.papersource.home.entrust.EntrustListTreatFragment;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.widgets.DataTimePickerDialog3;
import com.raldebex.papersource.widgets.PagerSlidingTabStrip;
import com.raldebex.papersource.widgets.ZoomOutPageTransformer;

import java.util.HashMap;

@SuppressLint("NewApi")
public class EntrustListActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	private PagerSlidingTabStrip mIndicator;
	private ViewPager mViewPage;
	private FragmentManager manager;
	private FragmentStatePagerAdapter mPagerAdapter;
	/**
	 * Cache from position to fragment, filled lazily by getItem, so asking for a position again
	 * returns the same instance rather than a new one.
	 */
	protected HashMap<Integer, Fragment> imHomepageItemFragments;
	/**
	 * Tab labels indexed by page position; getPageTitle reads it, so it needs one entry for each
	 * of the pages counted by getCount.
	 */
	private String[] mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_list);
		
		initView();
		initContentData();
	}

	private void initContentData() {
		this.mTitle = new String[3];
		this.mTitle[0] = "全部";
		this.mTitle[1] = "已处理";
		this.mTitle[2] = "待处理";
		
		this.mIndicator = (PagerSlidingTabStrip) findViewById(R.id.activity_entrust_list_indicator);
		this.mViewPage = ((ViewPager) findViewById(R.id.activity_entrust_list_viewPage));
		this.manager = getSupportFragmentManager();
		
		// A limit of 2 keeps all three pages alive: from any tab, the other two are within two
		// positions, so switching tabs does not destroy and rebuild list fragments.
		mViewPage.setOffscreenPageLimit(2);
		mViewPage.setPageTransformer(true, new ZoomOutPageTransformer());
		
		this.mPagerAdapter = new FragmentStatePagerAdapter(this.manager) {
			public int getCount() {
				return 3;
			}

			public Fragment getItem(int position) {
				// The map is created on first use, so getItem is the only place that fills it.
				if (imHomepageItemFragments == null)
					imHomepageItemFragments = new HashMap<Integer, Fragment>();
				if (imHomepageItemFragments.get(position) == null) {
					switch (position) {
					case 0:
						imHomepageItemFragments.put(position, new EntrustListAllFragment());
						break;
					case 1:
						imHomepageItemFragments.put(position, new EntrustListProcessedFragment());
						break;
					case 2:
						imHomepageItemFragments.put(position, new EntrustListTreatFragment());
						break;
					// Only positions 0 to 2 are valid while getCount returns 3; any other position
					// gets null.
					default:
						return null;
					}
				}
				return imHomepageItemFragments.get(position);
			}

			public CharSequence getPageTitle(int position) {
				return mTitle[position];
			}
		};
		this.mViewPage.setAdapter(this.mPagerAdapter);
		this.mIndicator.setViewPager(this.mViewPage);
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("委托清单");
		ImageView option = (ImageView) findViewById(R.id.titlebar_option);
		option.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen; the option icon opens the date filter dialog.
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_option:
			showModifyDialog();
			break;
		default:
			break;
		}
	}

	private void showModifyDialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(EntrustListActivity.this).inflate(R.layout.dialog_order_date, null);
		@SuppressWarnings("deprecation")
		final Dialog dialog = new AlertDialog.Builder(EntrustListActivity.this).create();
		// show() runs before setContentView on the window because an AlertDialog installs its own
		// layout when first shown, which would replace a content view set earlier.
		dialog.show();
		dialog.getWindow().setContentView(layout);
		
		final EditText start_date = (EditText) layout.findViewById(R.id.dialog_order_date_start_date);
		// Prefilled from the shared filter, so reopening shows the dates last submitted; both are
		// empty after a clear or once an earlier instance of this screen was destroyed.
		start_date.setText(EntrustDateUtils.entrustStartDate);
		final EditText end_date = (EditText) layout.findViewById(R.id.dialog_order_date_end_date);
		end_date.setText(EntrustDateUtils.entrustEndDate);
		start_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each field opens its own picker, which is handed that field; the platform
				// fragment manager is used here, not the support one.
				DataTimePickerDialog3 datePicker = new DataTimePickerDialog3(start_date);
				datePicker.show(EntrustListActivity.this.getFragmentManager(), "");
			}
		});
		
		end_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DataTimePickerDialog3 datePicker = new DataTimePickerDialog3(end_date);
				datePicker.show(EntrustListActivity.this.getFragmentManager(), "");
			}
		});
		
		TextView btnCancel = (TextView) layout.findViewById(R.id.dialog_order_date_clear);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start_date.setText("");
				end_date.setText("");
				
				EntrustDateUtils.entrustStartDate = "";
				EntrustDateUtils.entrustEndDate = "";
				
				// Receivers get the current tab index in the position extra; for example, clearing
				// while on the third tab sends 2.
				Intent intent = new Intent("action_date_set");
				intent.putExtra("position", mViewPage.getCurrentItem());
				sendBroadcast(intent);
				
				dialog.dismiss();
			}
		});

		TextView btnSubmit = (TextView) layout.findViewById(R.id.dialog_order_date_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String _sd = start_date.getText().toString();
				String _ed = end_date.getText().toString();
				// Both dates are required; with either one empty, only the toast is shown, nothing
				// is stored or broadcast, and the dialog stays open.
				if (StringUtils.isEmpty(_sd) || StringUtils.isEmpty(_ed)) {
					ToastUtil.show("请选择开始时间和结束时间");
					return;
				}
				
				// The shared fields are written before the broadcast, so receivers that read
				// EntrustDateUtils when it arrives see the new range.
				EntrustDateUtils.entrustStartDate = _sd;
				EntrustDateUtils.entrustEndDate = _ed;
				
				Intent intent = new Intent("action_date_set");
				intent.putExtra("position", mViewPage.getCurrentItem());
				sendBroadcast(intent);
				
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resetting the static filter means the next visit to this screen opens with no date
		// range.
		EntrustDateUtils.entrustStartDate = "";
		EntrustDateUtils.entrustEndDate = "";
	}
}
