/*
 * Loads the user's shopping carts from the server, shows them as an expandable list with one group
 * per seller cart and one child row per product line, and submits one chosen cart for ordering.
 * getCart fills three shared lists: mUnitList, mGroupList and mContentList, where group i's
 * products sit at index i of mContentList. It then selects group 0 and expands every group. The
 * editors in each child row write straight into that row's CartProduct and recompute its line
 * total, and refreshTotalPrice sums the selected group and delivers the text through mHandler.
 * Pull-to-refresh, the "action_shop_refresh" broadcast, matching activity results, and a
 * successful add or delete all clear the lists and call getCart again.
 */
package com.raldebex.papersource.shop;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.AccurateSearchCategoryActivity;
import com.raldebex.papersource.models.CartProduct;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.ViewHolder;
import com.raldebex.papersource.widgets.pulltorefresh.PullToRefreshBase;
import com.raldebex.papersource.widgets.pulltorefresh.PullToRefreshExpandableListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the go-shop button and the next button; onClick tells
 * them apart by view id.
 */
public class MainShopPageFragment extends Fragment implements View.OnClickListener{

	private PullToRefreshExpandableListView mPullToRefreshExpandableListView;
	private LayoutInflater mInflater;
	private ExpandableListView mExpandableListView;
	/**
	 * Product lines per cart, index-aligned with mGroupList: entry i holds the CartProduct rows of
	 * the cart at mGroupList index i. getChildrenCount, refreshTotalPrice and submitCart all rely
	 * on this alignment.
	 */
	private List<List<CartProduct>> mContentList;
	private MyExpandableListViewAdapter mExpandableAdapter;
	/**
	 * One map per cart with the keys sellerEnterpriseName, sellerEnterpriseID and cartID, filled
	 * by getCart in the order the server returns the carts.
	 */
	private List<Map<String, String>> mGroupList;
	private
	List<Map<String,String>> mUnitList = new ArrayList<Map<String,String>>();
	private TextView mHint,mTotalPriceTV;
	/**
	 * Sum of the selected cart's line totals. refreshTotalPrice rebuilds it from zero, and every
	 * reload path resets it before fetching.
	 */
	private double mTotalPrice = 0d;
	private Button mGoShop;
	/**
	 * One progress dialog shared by all four requests. onStart shows it only if it is not already
	 * showing, and onFinish dismisses it.
	 */
	protected Dialog progressDialogBar;
	private LinearLayout mNextLayout,mGoShopLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_shop_page, container, false);
		
		// The receiver is registered on the host activity here and unregistered in onDestroy, so
		// other screens can force a cart reload by broadcasting this action.
		IntentFilter myIntentFilter = new IntentFilter();  
        myIntentFilter.addAction("action_shop_refresh"); 
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter); 
		
		// initData must run first because initView creates the adapter, whose counts read
		// mGroupList. getCart must run after initView because it touches mHint and the list view.
		initData();
		initView(view);
		
		getCart();
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * On the refresh action, asks MainActivity to show its shop guide view and then resets and
	 * reloads the same way pull-to-refresh does.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {		
		
		@Override
		public void onReceive(Context context, Intent intent) {  
            if(intent.getAction().equals("action_shop_refresh")){
            	((MainActivity)getActivity()).showShopGuideView();
				mGoShopLayout.setVisibility(View.GONE);
				mNextLayout.setVisibility(View.GONE);
				mTotalPrice = 0d;
				// The lists are cleared and the adapter is notified before the reload, so no row
				// keeps pointing at old data while the request is in flight.
				mGroupList.clear();
				mContentList.clear();
				mExpandableAdapter.notifyDataSetChanged();
            	getCart();
            }
               
        }  
	};  
	
	private void initView(View view){
		mHint = (TextView)view.findViewById(R.id.fragment_shop_page_hint);
		mTotalPriceTV = (TextView)view.findViewById(R.id.shop_page_total_price);
		mNextLayout = (LinearLayout)view.findViewById(R.id.shop_page_next_layout);
		mGoShopLayout = (LinearLayout)view.findViewById(R.id.fragment_shop_page_goshop_layout);
		mGoShop = (Button)view.findViewById(R.id.fragment_shop_page_goshop);
		mGoShop.setOnClickListener(this);
        mInflater = LayoutInflater.from(getActivity());
        mPullToRefreshExpandableListView = (PullToRefreshExpandableListView)view.findViewById(R.id.expandable_listview);
        mExpandableAdapter = new MyExpandableListViewAdapter();
		mExpandableListView = mPullToRefreshExpandableListView.getRefreshableView();
		mExpandableListView.setGroupIndicator(null);
		mExpandableListView.setAdapter(mExpandableAdapter);
		
		// mGroupList is still empty at this point, so this loop expands nothing; getCart expands
		// the groups again after each load.
		for (int i = 0; i < mExpandableAdapter.getGroupCount(); i++) {
			mExpandableListView.expandGroup(i);
		}
		
		// Pulling down hides both bottom layouts, empties the list, and refetches; getCart's
		// onFinish ends the refresh indicator.
		mPullToRefreshExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				mGoShopLayout.setVisibility(View.GONE);
				mNextLayout.setVisibility(View.GONE);
				mTotalPrice = 0d;
				mGroupList.clear();
				mContentList.clear();
				mExpandableAdapter.notifyDataSetChanged();
				getCart();
			}
		});
        
		view.findViewById(R.id.shop_page_next).setOnClickListener(this);
		
		progressDialogBar = ProgressDialogBar.createDialog(getActivity());
	}
	
	private void initData(){
		mGroupList = new ArrayList<Map<String,String>>();
		mContentList = new ArrayList<List<CartProduct>>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Adapter over mGroupList and mContentList. Groups are carts and children are product lines,
	 * and selectItem marks the single cart that the total and the submission use.
	 */
	class MyExpandableListViewAdapter extends BaseExpandableListAdapter{
		
		/**
		 * Index of the chosen group, 0 by default. getCart resets it to 0 after each load.
		 */
		private int selectItem = 0; 

	    public void setSelectItem(int selectItem) { 
	        this.selectItem = selectItem; 
	    } 

	    public int getSelectItem() { 
	        return this.selectItem; 
	    } 


		@Override
		public int getGroupCount() {
			return mGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on mContentList having an entry at every index that mGroupList has.
			return mContentList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mContentList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are simply positions, see getGroupId and getChildId.
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
		   	 // Reuses a recycled group row when one is passed in, otherwise inflates a new one.
		   	 if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.item_list_shop_group, null);
		    }
		    TextView text = ViewHolder.get(convertView, R.id.item_list_shop_group_text);
		    CheckBox checkbox = ViewHolder.get(convertView, R.id.shop_group_checkbox);
		    LinearLayout add_layout = ViewHolder.get(convertView, R.id.shop_group_add_layout);
		    ImageView add = ViewHolder.get(convertView, R.id.shop_group_add_iv);
		    final EditText add_value = ViewHolder.get(convertView, R.id.shop_group_add_value);
		    
		    final Map<String,String> map = mGroupList.get(groupPosition);
		    text.setText(map.get("sellerEnterpriseName"));
		    // The listener is attached before setChecked below, so when binding changes a recycled
		    // checkbox's state, the total is recomputed.
		    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					refreshTotalPrice();
				}
			});
		    add_layout.setVisibility(View.GONE);
		    // Only the selected group's checkbox is checked. Its inline add field appears only
		    // when that cart has no products; otherwise the last child row provides the add field.
		    if(groupPosition == selectItem){
		    	checkbox.setChecked(true);
		    	if(mContentList.get(groupPosition).size()<=0){
				    add_layout.setVisibility(View.VISIBLE);
		    	}else{
		    		add_layout.setVisibility(View.GONE);
		    	}
		    }else{
		    	add_layout.setVisibility(View.GONE);
		    	checkbox.setChecked(false);
		    }
		    // Sends the typed product name as a new line for this group's cart. An empty name only
		    // shows a toast.
		    add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String text = add_value.getText().toString();
					if(StringUtils.isEmpty(text)){
						ToastUtil.show("要添加商品名称，请先输入商品名称");
					}else{
						addCartItem(map.get("cartID"),text);
					}
				}
			});
		    // Tapping a group whose checkbox is unchecked makes it the selected group, zeroes the
		    // total and rebinds every row. The rebind's setChecked then triggers
		    // refreshTotalPrice. Tapping the already selected group does nothing.
		    convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox) v.findViewById(R.id.shop_group_checkbox);
					if(!checkbox.isChecked()){
			        	 setSelectItem(groupPosition);
						mTotalPrice = 0d;
			        	 mExpandableAdapter.notifyDataSetChanged();
					}
				}
			});
		    return convertView;
		}

		/**
		 * Binds one product line. The text, price, amount, remark, unit and weight editors all
		 * write back into the captured CartProduct and recompute its line total.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.item_list_shop_content, null);
			}
			TextView text = ViewHolder.get(convertView, R.id.item_list_shop_content_text);
			final EditText price = ViewHolder.get(convertView, R.id.item_list_shop_content_price);
			final LinearLayout weight_layout = ViewHolder.get(convertView, R.id.item_list_shop_content_weight_layout);
			final RadioGroup weight = ViewHolder.get(convertView, R.id.item_list_shop_content_radiogroup_weight);
			final EditText lineAmount = ViewHolder.get(convertView, R.id.item_list_shop_content_lineAmount);
			final RadioGroup unit = ViewHolder.get(convertView, R.id.item_list_shop_content_radiogroup_unit);
			final RadioButton unit_jian = ViewHolder.get(convertView, R.id.item_list_shop_content_radiogroup_unit_2);
			final EditText lineRemark = ViewHolder.get(convertView, R.id.item_list_shop_content_lineRemark);
			final ImageView delete = ViewHolder.get(convertView, R.id.item_list_shop_content_delete);
			final LinearLayout add_layout = ViewHolder.get(convertView, R.id.shop_content_add_layout);
			final ImageView add = ViewHolder.get(convertView, R.id.shop_content_add_iv);
			final EditText add_value = ViewHolder.get(convertView, R.id.shop_content_add_value);
			
			final TextView lineTotal = ViewHolder.get(convertView, R.id.item_list_shop_content_lineTotal);
			// Every listener below captures this exact CartProduct, so edits land in the model
			// list that submitCart later reads.
			final CartProduct cp = mContentList.get(groupPosition).get(childPosition);
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteCartItem(cp.getCartID(),cp.getOrderItemID());
				}
			});
			text.setText(cp.getProductFullName());
			String _lineTotal = cp.getLineTotal();
			// A numeric line total is shown with the "#.00" pattern, e.g. "12.5" becomes "12.50"
			// and "0.5" becomes ".50". The "面议" marker is shown as is, and an empty value is shown
			// as "0".
			if(!StringUtils.isEmpty(_lineTotal)){
				if(!_lineTotal.equals("面议")){
					DecimalFormat df  = new DecimalFormat("#.00");
					lineTotal.setText(String.format(getString(R.string.order_total), df.format(Double.parseDouble(_lineTotal))));
				}else{
					lineTotal.setText(_lineTotal);
				}
			}else{
				lineTotal.setText(String.format(getString(R.string.order_total), "0"));
			}
			
			// Only the last product row of each group shows the add-new-product field.
			if(isLastChild){
				add_layout.setVisibility(View.VISIBLE);
			}else{
				add_layout.setVisibility(View.GONE);
			}
			
			add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String text = add_value.getText().toString();
					if(StringUtils.isEmpty(text)){
						ToastUtil.show("要添加商品名称，请先输入商品名称");
					}else{
						addCartItem(cp.getCartID(),text);
					}
				}
			});
			
			try {
				// Removes the watcher stored in the tag by this view's previous bind before
				// setText. Otherwise a recycled row's old watcher would copy this product's remark
				// into the previous product.
				lineRemark.removeTextChangedListener((TextWatcher) lineRemark.getTag());
				lineRemark.setText(cp.getLineRemark());
				// The new watcher is kept in the tag so that the next bind of this view can remove
				// it.
				lineRemark.setTag(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						cp.setLineRemark(s.toString());
					}
				});
				lineRemark.addTextChangedListener((TextWatcher) lineRemark.getTag());
				// Both radio listeners are detached before the buttons are rebuilt and checked, so
				// the checks made while binding do not run the recalculation or the unit reset.
				weight.setOnCheckedChangeListener(null);
				unit.setOnCheckedChangeListener(null);
				// The weight buttons are created per product, so the old ones are removed first.
				weight.removeAllViews();
				// priceWeightList is stored as JSON array text. If it does not parse, the
				// JSONException jumps to the catch at the end and the remaining bindings,
				// including price and amount, are skipped.
				final JSONArray priceWeightList = new JSONArray(cp.getPriceWeightList());
				if(priceWeightList!=null && priceWeightList.length()>0){
					// A product with piece weights shows the weight row and always offers the
					// unit_2 option.
					weight_layout.setVisibility(View.VISIBLE);
					unit_jian.setVisibility(View.VISIBLE);
					for (int i = 0; i < priceWeightList.length(); i++) {
						RadioButton tempButton = new RadioButton(getActivity());    
						tempButton.setBackgroundResource(R.drawable.group_button_blue_bg);    
						tempButton.setButtonDrawable(new StateListDrawable());
						tempButton.setText(priceWeightList.optString(i));
						tempButton.setPadding(28, 12, 28, 12);
						tempButton.setTextColor(getResources().getColorStateList(
								R.color.radio_button_blue_text_color_selector));
						tempButton.setTextSize(14);
						// the button id is its index in priceWeightList
						tempButton.setId(i);
						// Pre-checks the button whose text equals the stored weight. The group
						// listener is not attached yet, so this check does not recalculate
						// anything.
						if(cp.getChoosePieceWeight().equals(priceWeightList.optString(i))){
							tempButton.setChecked(true);
						}
						weight.addView(tempButton, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);   
					}
					// Picking a weight stores that weight's text, forces unit_2, and recomputes
					// the line total as price × amount × weight, e.g. price 3, amount 10 and
					// weight "2.5" give 75.00.
					weight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							System.out.println("======  weight change");
							cp.setChoosePieceWeight(priceWeightList.optString(checkedId));
							// If unit_1 was checked, checking unit_2 here runs the unit listener,
							// whose unit_2 branch also clears the amount field.
							if(unit.getCheckedRadioButtonId() != R.id.item_list_shop_content_radiogroup_unit_2){
								unit.check(R.id.item_list_shop_content_radiogroup_unit_2);
							}
							
							String pri = price.getText().toString();
							if(StringUtils.isEmpty(pri)){
								pri = "0";
							}
							String amout = lineAmount.getText().toString();
							// The raw amount text is stored even when it is empty, before it is
							// defaulted to "0" for the arithmetic.
							cp.setLineAmount(lineAmount.getText().toString());
							if(StringUtils.isEmpty(amout)){
								amout = "0";
							}
							
							double _price = 0D;
							double _amount = 0D;
							// If a value does not parse, e.g. ".", that factor and any factor not
							// yet parsed stay 0, so the total becomes 0.
							try {
								_price = Double.parseDouble(pri);
								_amount = Double.parseDouble(amout);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							double total = _price * _amount;
							
							// The weight multiplies the total only while unit_2 is checked; under
							// unit_1 the total is just price × amount.
							if(unit.getCheckedRadioButtonId() == R.id.item_list_shop_content_radiogroup_unit_2){
								String weight = cp.getChoosePieceWeight();
								System.out.println("3============>>>>"+weight);
								if(!StringUtils.isEmpty(weight)){
									double _weight = Double.parseDouble(weight);
									total *= _weight;
								}
							}
							
							DecimalFormat df  = new DecimalFormat("#.00");  
							// The total is stored as formatted text; refreshTotalPrice parses it
							// back when summing.
							cp.setLineTotal(df.format(total)+"");
							lineTotal.setText(String.format(getString(R.string.order_total), df.format(total)+""));
							refreshTotalPrice();
						}
					});
				}else{
					// Without piece weights the weight row is hidden, and unit_2 is offered only
					// when branchProductID is empty or "0".
					weight_layout.setVisibility(View.GONE);
					if(StringUtils.isEmpty(cp.getBranchProductID()) || cp.getBranchProductID().equals("0")){
						unit_jian.setVisibility(View.VISIBLE);
					}else{
						unit_jian.setVisibility(View.GONE);
					}
				}
				
				// Restores the stored unit. The unit listener was detached above, so these checks
				// do not reset the weight or the amount.
				if(cp.getChooseUnit().equals("吨")){
					unit.check(R.id.item_list_shop_content_radiogroup_unit_1);
				}
				if(cp.getChooseUnit().equals("件")){
					unit.check(R.id.item_list_shop_content_radiogroup_unit_2);
				}
				// Reacts to the user switching between unit_1 and unit_2, updating the unit name,
				// the unit id, the weight and the amount rules.
				unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.item_list_shop_content_radiogroup_unit_1:
							// The weight listener is removed before clearCheck so that clearing
							// the selection does not run the weight recalculation or force unit_2
							// back on.
							weight.setOnCheckedChangeListener(null);
							weight.clearCheck();
							cp.setChoosePieceWeight("");
							// Clearing the amount runs the amount watcher, which recomputes the
							// line total as 0.
							lineAmount.setText("");
							// Under unit_1 the amount may be a decimal.
							lineAmount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
							// Reattaches a weight listener that works the same as the one set
							// while binding, so a later weight pick switches back to unit_2.
							weight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									System.out.println("======  weight change");
									cp.setChoosePieceWeight(priceWeightList.optString(checkedId));
									if(unit.getCheckedRadioButtonId() != R.id.item_list_shop_content_radiogroup_unit_2){
										unit.check(R.id.item_list_shop_content_radiogroup_unit_2);
									}
									
									String pri = price.getText().toString();
									if(StringUtils.isEmpty(pri)){
										pri = "0";
									}
									String amout = lineAmount.getText().toString();
									cp.setLineAmount(lineAmount.getText().toString());
									if(StringUtils.isEmpty(amout)){
										amout = "0";
									}
									
									double _price = 0D;
									double _amount = 0D;
									try {
										_price = Double.parseDouble(pri);
										_amount = Double.parseDouble(amout);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									double total = _price * _amount;
									
									if(unit.getCheckedRadioButtonId() == R.id.item_list_shop_content_radiogroup_unit_2){
										String weight = cp.getChoosePieceWeight();
										System.out.println("============>>>>"+weight);
										if(!StringUtils.isEmpty(weight)){
											double _weight = Double.parseDouble(weight);
											total *= _weight;
										}
									}
									
									DecimalFormat df  = new DecimalFormat("#.00");  
									cp.setLineTotal(df.format(total)+"");
									lineTotal.setText(String.format(getString(R.string.order_total), df.format(total)+""));
									refreshTotalPrice();
								}
							});
							cp.setChooseUnit("吨");
							// Looks the unit id up by name. If several entries match, the last one
							// wins; if none match, chooseUnitID keeps its old value.
							for(Map<String,String> map : mUnitList){
								if(map.get("unitName").equals("吨")){
									cp.setChooseUnitID(map.get("unitID"));
								}
							}
							
							break;
						case R.id.item_list_shop_content_radiogroup_unit_2:
							// Checking button id 0, the first weight, runs the weight listener,
							// which stores that weight and recomputes the total. Without weights
							// the stored weight is cleared.
							if(priceWeightList!=null && priceWeightList.length()>0){
								weight.check(0);
							}else{
								cp.setChoosePieceWeight("");
							}
							cp.setChooseUnit("件");
							lineAmount.setText("");
							// Under unit_2 the amount is restricted to whole numbers.
							lineAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
							for(Map<String,String> map : mUnitList){
								if(map.get("unitName").equals("件")){
									cp.setChooseUnitID(map.get("unitID"));
								}
							}
							break;
						default:
							break;
						}
					}
				});
				
			// Uses the same tag pattern as the remark field, so a recycled row's amount watcher
			// never updates another product.
			lineAmount.removeTextChangedListener((TextWatcher) lineAmount.getTag());
			lineAmount.setTag(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Recomputes this line whenever the amount changes: price × amount, times the
					// chosen weight under unit_2. It then refreshes the cart total.
					String pri = price.getText().toString();
					if(StringUtils.isEmpty(pri)){
						pri = "0";
					}
					String amout = lineAmount.getText().toString();
					cp.setLineAmount(lineAmount.getText().toString());
					if(StringUtils.isEmpty(amout)){
						amout = "0";
					}
					
					double _price = 0D;
					double _amount = 0D;
					try {
						_price = Double.parseDouble(pri);
						_amount = Double.parseDouble(amout);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					double total = _price * _amount;
					
					if(unit.getCheckedRadioButtonId() == R.id.item_list_shop_content_radiogroup_unit_2){
						String weight = cp.getChoosePieceWeight();
						System.out.println("1============>>>>"+weight);
						if(!StringUtils.isEmpty(weight)){
							double _weight = Double.parseDouble(weight);
							total *= _weight;
						}
					}
					
					DecimalFormat df  = new DecimalFormat("#.00");  
					cp.setLineTotal(df.format(total)+"");
					lineTotal.setText(String.format(getString(R.string.order_total), df.format(total)+""));
					refreshTotalPrice();
				}
			});
			lineAmount.addTextChangedListener((TextWatcher) lineAmount.getTag());
			
	    	  // The price watcher follows the same tag pattern. It stores the raw price text in
	    	  // cp, including an empty string, before computing.
	    	  price.removeTextChangedListener((TextWatcher) price.getTag());
	    	  price.setTag(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String pri = price.getText().toString();
					cp.setPrice(pri);
					if(StringUtils.isEmpty(pri)){
						pri = "0";
					}
					String amount = lineAmount.getText().toString();
					if(StringUtils.isEmpty(amount)){
						amount = "0";
					}
					
					double _price = 0D;
					double _amount = 0D;
					try {
						_price = Double.parseDouble(pri);
						_amount = Double.parseDouble(amount);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					double total = _price * _amount;
					
					if(unit.getCheckedRadioButtonId() == R.id.item_list_shop_content_radiogroup_unit_2){
						String weight = cp.getChoosePieceWeight();
						System.out.println("2============>>>>"+weight);
						if(!StringUtils.isEmpty(weight)){
							double _weight = Double.parseDouble(weight);
							total *= _weight;
						}
					}
					
					DecimalFormat df  = new DecimalFormat("#.00");  
					cp.setLineTotal(df.format(total)+"");
					lineTotal.setText(String.format(getString(R.string.order_total), df.format(total)+""));
					refreshTotalPrice();
				}
			});
	    	  price.addTextChangedListener((TextWatcher) price.getTag());
			// The watchers are already attached, so these setText calls recompute and overwrite
			// cp's line total on every bind. For example, with an empty price the stored total
			// becomes ".00".
			price.setText(cp.getPrice());
			lineAmount.setText(cp.getLineAmount());
			} catch (JSONException e) {
				// Reached only when priceWeightList is not a JSON array; the row is returned with
				// the later bindings left undone.
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Going shopping requires a logged-in user. Otherwise the login screen opens. The category
		// search is started with request code 1001, and its result is handled in onActivityResult.
		case R.id.fragment_shop_page_goshop:
			UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
			if(!userInfo.isIs_login()){
				startActivity(new Intent(getActivity(),LoginActivity.class));
			}else{
				Intent intent = new Intent(getActivity(),AccurateSearchCategoryActivity.class);
		   		startActivityForResult(intent, 1001);
			}
			break;
		case R.id.shop_page_next :
			submitCart();
			break;
		}
		
	}
	
	/**
	 * Sums the line totals of the selected group's products, skipping empty totals and the "面议"
	 * marker. For example, "12.50", "面议" and "7.50" give 20.00.
	 */
	private void refreshTotalPrice(){
		mTotalPrice = 0d;
		// The label is set at once, and the formatted sum replaces it when mHandler handles the
		// message below.
		mTotalPriceTV.setText(String.format(getString(R.string.order_total),mTotalPrice));
		for(CartProduct cp :(mContentList.get(mExpandableAdapter.getSelectItem()))){
			String line_total = cp.getLineTotal();
			if(!StringUtils.isEmpty(line_total) && !line_total.equals("面议")){
				mTotalPrice += Double.parseDouble(line_total);
			}
		}
		
		DecimalFormat df = new DecimalFormat("#.00");
		// The formatted total travels in the message bundle under "mTotalPrice", with what set to
		// 1, which is the only code mHandler handles.
		Message msg = new Message();
		msg.what = 1;
		Bundle bd = new Bundle();
		bd.putString("mTotalPrice", String.format(getString(R.string.order_total),df.format(mTotalPrice)));
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Created with the fragment, so it delivers messages on that thread's queue and only sets the
	 * total label.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Bundle bd = msg.getData();
				mTotalPriceTV.setText(bd.getString("mTotalPrice"));
			}
		};
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A finished order submission and a finished search both lead to a full reset and reload
		// of the cart.
		if(resultCode == IntentControl.INTENT_SUBMIT_FINISH){
			mTotalPrice = 0d;
			mGroupList.clear();
			mContentList.clear();
			mExpandableAdapter.notifyDataSetChanged();
			getCart();
		}
		
		if(resultCode == IntentControl.INTENT_SEARCH_FINISH){
			mTotalPrice = 0d;
			mGroupList.clear();
			mContentList.clear();
			mExpandableAdapter.notifyDataSetChanged();
			getCart();
		}
	}
	
	/**
	 * Fetches every cart of the logged-in user. When the user is not logged in, it only shows the
	 * hint and ends any pull-to-refresh in progress.
	 */
	private void getCart(){
		final UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
		if(!userInfo.isIs_login()){
			mHint.setVisibility(View.VISIBLE);
			mPullToRefreshExpandableListView.onRefreshComplete();
		}else{
			mHint.setVisibility(View.GONE);
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", userInfo.getUser_fid());
			requestParams.put("loginToken", userInfo.getUser_token());
			requestParams.put("userArea", userInfo.getUser_area());
			LogUtil.i("http_server","https://b2b.shop.example/appinterface/product/getCart");
			XHttpClient.post("https://b2b.shop.example/appinterface/product/getCart", requestParams, new AsyncHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					try {
						// Failures here, e.g. a detached fragment whose getActivity is null, are
						// swallowed so that the request still goes ahead.
						if(!progressDialogBar.isShowing()
								&& !getActivity().isFinishing()
								){
							progressDialogBar.show();
						}
					} catch (Exception e) {
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					// Ends the pull-to-refresh indicator on success and on failure alike, then
					// dismisses the dialog only while the activity is still alive.
					mPullToRefreshExpandableListView.onRefreshComplete();
					if(progressDialogBar.isShowing()
							&& getActivity() != null
							&& !getActivity().isFinishing()
							){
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
						LogUtil.i("http_server",data.toString());
						System.out.println("================     "+data.toString());
						try {
							JSONObject obj = new JSONObject(data);
							// The body is used only when HttpServiceUtils.deelOnSuccess accepts
							// the response object.
							if(HttpServiceUtils.deelOnSuccess(getActivity(), obj)){
								JSONObject _data = obj.getJSONObject("data");
								JSONArray unitList = _data.getJSONArray("unitList");
								// The unit list is replaced wholesale by the units of this
								// response.
								mUnitList.clear();
								for(int i=0;i<unitList.length();i++){
									JSONObject unit = unitList.getJSONObject(i);
									Map<String,String> map = new HashMap<String, String>();
									map.put("unitID", unit.optString("unitID"));
									map.put("unitName", unit.optString("unitName"));
									mUnitList.add(map);
								}
								// Cleared again here, so the response fully replaces the earlier
								// content even when the caller did not reset first.
								mGroupList.clear();
								mContentList.clear();
								JSONArray data_list = _data.getJSONArray("cartList");
								for(int i=0;i<data_list.length();i++){
									JSONObject cart = data_list.getJSONObject(i);
									Map<String,String> map = new HashMap<String, String>();
									map.put("sellerEnterpriseName", cart.optString("sellerEnterpriseName"));
									map.put("sellerEnterpriseID", cart.optString("sellerEnterpriseID"));
									map.put("cartID", cart.optString("cartID"));
									mGroupList.add(map);
									JSONArray product_list = cart.optJSONArray("cartProducts");
									List<CartProduct> list = new ArrayList<CartProduct>();
									for(int j=0;j<product_list.length();j++){
										JSONObject product = product_list.getJSONObject(j);
										CartProduct cp = new CartProduct();
										cp.setBranchProductID(product.optString("branchProductID"));
										cp.setChooseUnitID(product.optString("chooseUnitID"));
										cp.setChooseUnit(product.optString("chooseUnit"));
										cp.setLineAmount(product.optString("lineAmount"));
										cp.setOrderItemID(product.optString("orderItemID"));
										cp.setProductFullName(product.optString("productFullName"));
										cp.setPriceWeightList(product.optString("priceWeightList"));
										cp.setChoosePieceWeight(product.optString("choosePieceWeight"));
										cp.setLineRemark(product.optString("lineRemark"));
										cp.setLineTotal(product.optString("lineTotal"));
										cp.setPrice(product.optString("price"));
										// Each product also carries its cart's cartID so that the
										// delete and add actions on a child row know which cart to
										// address.
										cp.setCartID(cart.optString("cartID"));
										list.add(cp);
									}
									mContentList.add(list);
								}
								
								// The next layout appears when any cart exists. The go-shop layout
								// appears only if every cart has zero products.
								if(mGroupList.size()>0){
									mNextLayout.setVisibility(View.VISIBLE);
									
									boolean isEmpty = true;
									for(List<CartProduct> l : mContentList){
										if(l.size()>0){
											isEmpty = false;
											break;
										}
									}
									if(isEmpty){
										mGoShopLayout.setVisibility(View.VISIBLE);
									}else{
										mGoShopLayout.setVisibility(View.GONE);
									}
								}else{
									mNextLayout.setVisibility(View.GONE);
								}
								
								// Selects the first cart after each load. refreshTotalPrice needs
								// an entry at the selected index, hence the size check.
								if(mContentList.size()>0){
									mExpandableAdapter.setSelectItem(0);
									refreshTotalPrice();
								}
								
								// Groups are expanded only after notify, because expandGroup needs
								// the adapter to report the new group count.
								mExpandableAdapter.notifyDataSetChanged();
								for (int i = 0; i < mExpandableAdapter.getGroupCount(); i++) {
									mExpandableListView.expandGroup(i);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}catch (Exception e) {
						// Any other failure while handling the body, outside JSON parsing, shows a
						// data-error toast.
						ToastUtil.show("数据出错");
					}
					
				}
			});
		}
		
	}
	
	/**
	 * Deletes one product line from a cart. It posts the user id, token, orderItemID and cartID,
	 * and on success resets and reloads the whole cart. Nothing is sent when the user is not
	 * logged in.
	 */
	private void deleteCartItem(String cartID,String orderItemID){
		
		final UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
		if(userInfo.isIs_login()){
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", userInfo.getUser_fid());
			requestParams.put("loginToken", userInfo.getUser_token());
			requestParams.put("orderItemID", orderItemID);
			requestParams.put("cartID", cartID);
			LogUtil.i("http_server","https://b2b.shop.example/appinterface/product/deleteCartItem");
			XHttpClient.post("https://b2b.shop.example/appinterface/product/deleteCartItem", requestParams, new AsyncHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					try {
						if(!progressDialogBar.isShowing()
								&& !getActivity().isFinishing()
								){
							progressDialogBar.show();
						}
					} catch (Exception e) {
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					mPullToRefreshExpandableListView.onRefreshComplete();
					if(progressDialogBar.isShowing()
							&& getActivity() != null
							&& !getActivity().isFinishing()
							){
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
						LogUtil.i("http_server",data.toString());
						System.out.println("================     "+data.toString());
						try {
							JSONObject obj = new JSONObject(data);
							if(HttpServiceUtils.deelOnSuccess(getActivity(), obj)){
								ToastUtil.show("删除成功");
								
								mTotalPrice = 0d;
								mGroupList.clear();
								mContentList.clear();
								mExpandableAdapter.notifyDataSetChanged();
								getCart();
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}catch (Exception e) {
						ToastUtil.show("数据出错");
					}
					
				}
			});
		}
	}
	
	/**
	 * Adds a product by name to the given cart. The request carries only the token, the name and
	 * the cartID, and success triggers a full reload.
	 */
	private void addCartItem(String cartID,String productName){
		final UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
		if(userInfo.isIs_login()){
			RequestParams requestParams = new RequestParams();
			requestParams.put("loginToken", userInfo.getUser_token());
			requestParams.put("productName", productName);
			requestParams.put("cartID", cartID);
			LogUtil.i("http_server","https://b2b.shop.example/appinterface/product/addNewProductToCart");
			XHttpClient.post("https://b2b.shop.example/appinterface/product/addNewProductToCart", requestParams, new AsyncHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					try {
						if(!progressDialogBar.isShowing()
								&& !getActivity().isFinishing()
								){
							progressDialogBar.show();
						}
					} catch (Exception e) {
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					mPullToRefreshExpandableListView.onRefreshComplete();
					if(progressDialogBar.isShowing()
							&& getActivity() != null
							&& !getActivity().isFinishing()
							){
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
						LogUtil.i("http_server",data.toString());
						System.out.println("================     "+data.toString());
						try {
							JSONObject obj = new JSONObject(data);
							if(HttpServiceUtils.deelOnSuccess(getActivity(), obj)){
								ToastUtil.show("添加成功");
								
								mTotalPrice = 0d;
								mGroupList.clear();
								mContentList.clear();
								mExpandableAdapter.notifyDataSetChanged();
								getCart();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}catch (Exception e) {
						ToastUtil.show("数据出错");
					}
					
				}
			});
		}
	}
	
	/**
	 * Submits only the selected cart. It serializes that cart's lines, checks that each line has a
	 * price and an amount above zero, and only then posts. On success it opens the order screen
	 * for that cart.
	 */
	private void submitCart(){
		final UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
		if(userInfo.isIs_login()){
			RequestParams requestParams = new RequestParams();
			requestParams.put("userID", userInfo.getUser_fid());
			requestParams.put("loginToken", userInfo.getUser_token());
			// Reads the selected group's map, so selectItem must be a valid index into mGroupList.
			Map<String,String> group = mGroupList.get(mExpandableAdapter.getSelectItem());
			requestParams.put("cartID", group.get("cartID"));
			// Kept as a local so that the success callback can pass it on to the order screen.
			String cartID = group.get("cartID");
			
			JSONArray arr = new JSONArray();
			List<CartProduct> cps = mContentList.get(mExpandableAdapter.getSelectItem());
			for(int i=0;i<cps.size();i++){
				CartProduct cp = cps.get(i);
				JSONObject obj = new JSONObject();
				// A line whose fields cannot be put into JSON is logged and left out of the array,
				// and the rest are still sent.
				try {
					obj.put("branchProductID", cp.getBranchProductID());
					obj.put("choosePieceWeight", cp.getChoosePieceWeight());
					obj.put("chooseUnit", cp.getChooseUnit());
					obj.put("chooseUnitID", cp.getChooseUnitID());
					obj.put("lineAmount", cp.getLineAmount());
					obj.put("lineRemark", cp.getLineRemark());
					obj.put("lineTotal", cp.getLineTotal());
					obj.put("orderItemID", cp.getOrderItemID());
					obj.put("price", cp.getPrice());
					obj.put("productFullName", cp.getProductFullName());
					arr.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The parameters are filled before validation, but the request is sent only if every
			// line passes the checks below.
			requestParams.put("cartProducts", arr.toString());
			System.out.println("----> "+arr.toString());
			
			// The first invalid line aborts the submission with a toast. For example, price "3"
			// with amount "2.5" passes, while price "0" or an empty amount stops it.
			if(cps != null && cps.size()>0){
				for(CartProduct cp : cps){
					String price = cp.getPrice();
					if(StringUtils.isEmpty(price)){
						ToastUtil.show("请先输入购物车中的商品单价");
						return;
					}else{
						
						if(Double.parseDouble(price)<=0.0f){
							ToastUtil.show("购物车中的商品单价必须大于0");
							return;
						}
					}
					
					String amount = cp.getLineAmount();
					if(StringUtils.isEmpty(amount)){
						ToastUtil.show("请先输入购物车中的商品数量");
						return;
					}else{
						
						if(Double.parseDouble(amount)<=0.0f){
							ToastUtil.show("购物车中的商品数量必须大于0");
							return;
						}
					}
				}
			}else{
				// A selected cart with no products is rejected without any request.
				ToastUtil.show("未发现购物车中的商品");
				return;
			}
			
			LogUtil.i("http_server","https://b2b.shop.example/appinterface/product/submitCart");
			XHttpClient.post("https://b2b.shop.example/appinterface/product/submitCart", requestParams, new AsyncHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					try {
						if(!progressDialogBar.isShowing()
								&& !getActivity().isFinishing()
								){
							progressDialogBar.show();
						}
					} catch (Exception e) {
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					// Unlike the other three requests, this onFinish does not end the
					// pull-to-refresh indicator; it only dismisses the dialog.
					if(progressDialogBar.isShowing()
							&& getActivity() != null
							&& !getActivity().isFinishing()
							){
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
						LogUtil.i("http_server",data.toString());
						System.out.println("================   submitCart  "+data.toString());
						try {
							JSONObject obj = new JSONObject(data);
							if(HttpServiceUtils.deelOnSuccess(getActivity(), obj)){
								// Opens the order screen with request code 1001. A result of
								// INTENT_SUBMIT_FINISH then reloads the cart in onActivityResult.
								Intent intent = new Intent(getActivity(),OrderSubmitActivity.class);
						   		intent.putExtra("cartID", cartID);
						   		startActivityForResult(intent, 1001);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}catch (Exception e) {
						ToastUtil.show("数据出错");
					}
					
				}
			});
		}
	}
	
}
