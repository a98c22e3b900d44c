/*
 * Hosts three order-list tabs (all, pending, processed) in a ViewPager with a sliding tab strip,
 * plus a filter dialog opened from the title option button. The filter's start date, end date and
 * order code live in static fields of OrderDateUtils, which act as state shared with the tab
 * fragments. Clearing or applying the dialog writes those fields and broadcasts "action_date_set"
 * with the visible tab index so that receivers can reload. onDestroy blanks the fields, so the
 * next visit starts unfiltered.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldebex.papersource.BaseFragmentActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.myorder.MyOrderAllFragment;
import com.raldebex.papersource.home.myorder.MyOrderPendingFragment;
import com.raldebex.papersource.home.myorder.MyOrderProcessedFragment;
import com.raldebex.papersource.home.myorder.OrderDateUtils;
import com.raldebex.papersource.widgets.DataTimePickerDialog3;
import com.raldebex.papersource.widgets.PagerSlidingTabStrip;
import com.raldebex.papersource.widgets.ZoomOutPageTransformer;

import java.util.HashMap;

@SuppressLint("NewApi")
public class MyOrderActivity extends BaseFragmentActivity implements View.OnClickListener{
    private String[] mTitle;
    private PagerSlidingTabStrip mIndicator;
    private ViewPager mViewPage;
    /**
     * Cache of fragments by position, filled lazily in getItem, so a position returns the same
     * instance once it has been created.
     */
    protected HashMap<Integer, Fragment> imHomepageItemFragments;
    
    private FragmentStatePagerAdapter mPagerAdapter;
    private FragmentManager manager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		initView();
		initContentData();
	}
  
	/**
	 * The title indexes line up with the getItem positions: 0 is all, 1 is pending, 2 is
	 * processed.
	 */
	private void initContentData() {
	    mTitle = new String[3];
	    mTitle[0] = "全部";
	    mTitle[1] = "待处理";
	    mTitle[2] = "已处理";
	    mIndicator = (PagerSlidingTabStrip) findViewById(R.id.activity_myorder_indicator);
	    
	    mViewPage = (ViewPager) findViewById(R.id.activity_myorder_viewPage);
	    manager = getSupportFragmentManager();
	    
		 // Page
	    mViewPage.setOffscreenPageLimit(2);
	    // With true, the ViewPager draws pages in reverse order while ZoomOutPageTransformer
	    // animates them.
	    mViewPage.setPageTransformer(true, new ZoomOutPageTransformer());
	    // The adapter calls getItem when it needs a fragment for a page; the cache returns an
	    // existing instance instead of building a new one.
	    mPagerAdapter = new FragmentStatePagerAdapter(manager){
	      @Override
	      public int getCount() {
	        // This count must match the three titles and the three switch cases below.
	        return 3;
	      }
	
	      @Override
	      public Fragment getItem(int position) {
	        if (imHomepageItemFragments == null) {
	          imHomepageItemFragments = new HashMap<Integer, Fragment>();
	        }
	        if (imHomepageItemFragments.get(position) == null) {
	          switch (position) {
	            case 0:
	              imHomepageItemFragments.put(position, new MyOrderAllFragment());
	              break;
	            case 1:
	            	imHomepageItemFragments.put(position, new MyOrderPendingFragment());
	              break;
	            case 2:
	            	imHomepageItemFragments.put(position, new MyOrderProcessedFragment());
	              break;
	            // A position outside 0 to 2 gets null and is not cached.
	            default:
	              return null;
	          }
	         
	        }
	        return imHomepageItemFragments.get(position);
	      }
	      
	      @Override
	      public CharSequence getPageTitle(int position) {
	        // mTitle is filled before the adapter is set, so titles are ready when the tab strip
	        // asks for them.
	        return mTitle[position];
	      }
	    };
	    mViewPage.setAdapter(mPagerAdapter);
	    mIndicator.setViewPager(mViewPage);
	}
    
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText("我的订单");
		// The option button opens the filter dialog through onClick.
		ImageView option = (ImageView) findViewById(R.id.titlebar_option);
		option.setOnClickListener(this);
	}
    
	@Override
	public void onClick(View v) {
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
  
  /**
   * Builds the filter dialog pre-filled from OrderDateUtils; both buttons write back to the static
   * fields and notify listeners.
   */
  private void showModifyDialog() {
	  // 开始时间 结束时间 订单编号
      final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_order_date, null);
      
      final Dialog dialog = new AlertDialog.Builder(this).create();
      // show() is called before the window content is replaced, so the dialog's own layout,
      // created on show, does not overwrite the custom one.
      dialog.show();
      // 关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
      dialog.getWindow().setContentView(layout);
      // Clearing these flags lets the EditTexts in the custom layout take focus and the soft
      // keyboard, which setSoftInputMode then asks to show.
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      
      final EditText start_date = (EditText)layout.findViewById(R.id.dialog_order_date_start_date);
      // Pre-filling from the static fields makes a reopened dialog show the filter currently in
      // effect.
      start_date.setText(OrderDateUtils.orderStartDate);
      
      final EditText end_date = (EditText)layout.findViewById(R.id.dialog_order_date_end_date);
      end_date.setText(OrderDateUtils.orderEndDate);
      
      // 显示订单编号
      LinearLayout order_code_ll = (LinearLayout)layout.findViewById(R.id.order_date_order_code_ll);
      // The order-code row is made visible here, so this dialog offers that field in addition to
      // the dates.
      order_code_ll.setVisibility(View.VISIBLE);
      final EditText order_code = (EditText)layout.findViewById(R.id.dialog_order_date_order_code);
      order_code.setText(OrderDateUtils.orderCode);
      
      start_date.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			 // Tapping a date field opens a picker built with that EditText, shown on the
			 // framework fragment manager rather than the support one.
			 DataTimePickerDialog3 datePicker = new DataTimePickerDialog3(start_date);
			 datePicker.show(MyOrderActivity.this.getFragmentManager(), "");
		}
      });
      end_date.setOnClickListener(new View.OnClickListener(){
  		@Override
  		public void onClick(View v) {
  			 DataTimePickerDialog3 datePicker = new DataTimePickerDialog3(end_date);
  			 datePicker.show(MyOrderActivity.this.getFragmentManager(), "");
  		}
      });
      // ------------------  清空 ----------------------------------------
      TextView btnCancel = (TextView) layout.findViewById(R.id.dialog_order_date_clear);
      // Clearing resets both the fields and the static filter, then notifies with the visible tab
      // so that tab can reload unfiltered.
      btnCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  start_date.setText("");
        	  end_date.setText("");
        	  order_code.setText("");
        	  OrderDateUtils.orderStartDate = "";
        	  OrderDateUtils.orderEndDate = "";
        	  OrderDateUtils.orderCode = "";
    	      Intent intent1 = new Intent("action_date_set");
    	      // The current tab index is sent so receivers can tell which fragment triggered the
    	      // reload.
    	      intent1.putExtra("position", mViewPage.getCurrentItem());
    	      sendBroadcast(intent1);
              dialog.dismiss();
          }
      });
      // ------------------  设置 ----------------------------------------
      TextView btnSubmit = (TextView) layout.findViewById(R.id.dialog_order_date_submit);
      // The text is saved exactly as typed, with no format check; an empty field leaves that part
      // of the filter blank.
      btnSubmit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  String _sd = start_date.getText().toString();
        	  String _ed = end_date.getText().toString();
        	  String _code = order_code.getText().toString();
        	  OrderDateUtils.orderStartDate = _sd;
        	  OrderDateUtils.orderEndDate = _ed;
        	  OrderDateUtils.orderCode = _code;
    	      Intent intent2 = new Intent("action_date_set");
    	      intent2.putExtra("position", mViewPage.getCurrentItem());
    	      sendBroadcast(intent2);
              dialog.dismiss();
          }
      });
  }
  
  
  
  /**
   * Blanking the static filter here stops it from leaking into the next time the order screen
   * opens.
   */
  @Override
  protected void onDestroy() {
	  super.onDestroy();
	  OrderDateUtils.orderStartDate = "";
	  OrderDateUtils.orderEndDate = "";
	  OrderDateUtils.orderCode = "";
  }
}
