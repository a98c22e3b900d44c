/*
 * Builds a home screen with a banner carousel on top and three menu icons that trade places below
 * it. getBanners fetches banner image URLs into imgIdArray, and its success callback shows either
 * one static image (dealOneData) or a looping ViewPager with indicator dots (dealADData). A
 * Handler runnable, posted in onStart and removed in onStop, moves the pager forward every five
 * seconds. The three icons carry the tags "top", "left" and "right" to record which slot each one
 * holds. onClick reads those tags and either expands the top icon's three-item submenu or swaps a
 * tapped side icon into the top slot with property animations. The submenu items open activities,
 * and most of them send the user to login first.
 */
package com.raldebex.papersource.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.statement.UploadStatementActivity;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.ScreenUtil;
import com.raldebex.papersource.utils.ScreenUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles every view registered in initView; it dispatches first on the view id
 * and then on the slot tags.
 */
public class MainHomePageFragment1 extends Fragment implements View.OnClickListener {
	
	/**
	 * mContent is the three-item submenu panel shown under the top icon, and mOrderSearch is its
	 * first item.
	 */
	private LinearLayout mContent,mOrderSearch;
	/**
	 * These are the three slot icons; mHalf is the half-size icon that replaces the top icon while
	 * the submenu is open, and tapping it collapses the submenu.
	 */
	private ImageView mOrder,mEntrust,mStatement,mHalf;
	private ImageView mContentImage1,mContentImage2,mContentImage3;
	private TextView mContentText1,mContentText2,mContentText3;
	/**
	 * True while the submenu is expanded; the swap branches in onClick read it so they can
	 * collapse the panel before moving icons.
	 */
	private boolean mContentOpen = false;
	/**
	 * Shown in place of the pager when the server returns at most one banner.
	 */
	private ImageView oneImage;
	private RelativeLayout mADLayout;
	private ViewPager viewPager; 
	private ImageView[] tips;  
	private RelativeLayout mBottomLayout;
	/**
	 * Banner height divided by width; on a 1080-pixel-wide screen, initViewPager sets the banner
	 * area to (int)(1080 * 0.59238...) = 639 pixels tall.
	 */
	private double mProportion=0.5923836389280677; // 轮播图高宽比
	/**
	 * Delay in milliseconds between automatic page advances; onStart uses it, and so does the
	 * runnable when it reschedules itself.
	 */
	private static final int PHOTO_CHANGE_TIME = 5000; // 图片自动切换时长
	private static final int MSG_CHANGE_PHOTO = 1; // 图片自动切换消息
	/**
	 * Two parallel copies of the banner views, indexed [copy][image]; MyAdapter alternates copies
	 * between consecutive blocks of pages, so one view is never needed at two pager positions at
	 * once.
	 */
	private ImageView[][] mImageViews;  
	/**
	 * Banner URLs in server order; the list is created in onCreateView before the request starts,
	 * and the success callback appends to it.
	 */
	private ArrayList<String> imgIdArray;  
	private ViewGroup group;  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pager views are looked up before the icons. The list must exist before getBanners
		// runs because its asynchronous callback fills it, and the screen sizes below are only
		// logged.
		View view=inflater.inflate(com.raldebex.papersource.R.layout.fragment_main_home_page_fragment1, container, false);
		initViewPager(view);
		initView(view);
		imgIdArray = new ArrayList<>();
		getBanners();
		
		int screenWidth = ScreenUtils.getScreenWidth(getActivity()); 	
		int screenHeight = ScreenUtils.getScreenHeight(getActivity()); 
		Log.e("screenWidth", "screenWidth=====================" + screenWidth);
		Log.e("screenHeight", "screenHeight=====================" + screenHeight);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts the auto-advance loop; the runnable reposts itself, so this one post keeps it
		// going until onStop removes it.
		mHandler.postDelayed(runnable, PHOTO_CHANGE_TIME);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Removing the pending callback stops the loop while the fragment is stopped; onStart
		// posts it again.
		mHandler.removeCallbacks(runnable);
	}
	
	private void initView(View view){
		mOrder = (ImageView)view.findViewById(R.id.home_page_order1);
		mOrder.setOnClickListener(this);
		// The tags record each icon's current slot, starting with order on top, entrust on the
		// left and statement on the right; onClick compares them and rewrites them after every
		// swap.
		mOrder.setTag("top");
		mEntrust = (ImageView)view.findViewById(R.id.home_page_entrust1);
		mEntrust.setOnClickListener(this);
		mEntrust.setTag("left");
		mStatement = (ImageView)view.findViewById(R.id.home_page_statement1);
		mStatement.setOnClickListener(this);
		mStatement.setTag("right");
		mHalf = (ImageView)view.findViewById(R.id.home_page_order_half1);
		mHalf.setOnClickListener(this);
		mContent = (LinearLayout)view.findViewById(R.id.home_page_content1);
		mOrderSearch = (LinearLayout)view.findViewById(R.id.home_page_content1_content1);
		mOrderSearch.setOnClickListener(this);
		// The second and third submenu items are not kept in fields; onClick finds them by id, and
		// their images and labels are changed through the fields below.
		view.findViewById(R.id.home_page_content1_content2).setOnClickListener(this);
		view.findViewById(R.id.home_page_content1_content3).setOnClickListener(this);
		mContentImage1 = (ImageView)view.findViewById(R.id.home_page_content1_content1_img);
		mContentText1 = (TextView)view.findViewById(R.id.home_page_content1_content1_text);
		mContentImage2 = (ImageView)view.findViewById(R.id.home_page_content1_content2_img);
		mContentText2 = (TextView)view.findViewById(R.id.home_page_content1_content2_text);
		mContentImage3 = (ImageView)view.findViewById(R.id.home_page_content1_content3_img);
		mContentText3 = (TextView)view.findViewById(R.id.home_page_content1_content3_text);
		
	}
	
	private void initViewPager(View view) {
		mADLayout = (RelativeLayout)view.findViewById(R.id.main_home_page_imagelayout1);
		// Screen width times mProportion gives the banner height, and the int cast drops the
		// fraction.
		double height = ScreenUtil.getScreenWidth(getActivity())*mProportion;
		mADLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));  
		group = (ViewGroup) view.findViewById(R.id.main_home_page_radioGroup1);  
		viewPager = (ViewPager) view.findViewById(R.id.main_home_page_viewpage1);
		oneImage = (ImageView)view.findViewById(R.id.main_home_page_one_img1);
	}

	/**
	 * Runs when the server returns zero or one banner. It hides the dots and the pager, shows the
	 * static image, and loads it only if a non-empty first URL exists, so an empty list leaves the
	 * image view blank.
	 */
	protected void dealOneData() {
		group.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
		oneImage.setVisibility(View.VISIBLE);
		if(imgIdArray.size()>0 && !StringUtils.isEmpty(imgIdArray.get(0))){
			ImageLoader.getInstance().displayImage(imgIdArray.get(0), oneImage);
		}
	}

	/**
	 * Builds the looping carousel from imgIdArray: one indicator dot per URL, two image views per
	 * URL, an adapter with an effectively endless page count, and a listener that maps each page
	 * back to its dot.
	 */
	protected void dealADData() {

		group.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		oneImage.setVisibility(View.GONE);
		// Clearing the dot container first keeps dots from piling up if this runs more than once.
		group.removeAllViews();
		tips = new ImageView[imgIdArray.size()]; 
		
		// A single dot tells the user nothing, so the row is hidden for one image or none.
		if(imgIdArray.size()<=1){
			group.setVisibility(View.GONE);
		}
		for (int i = 0; i < tips.length; i++) {  
			ImageView imageView = new ImageView(getActivity(), null); 
			// Each dot is 30 by 15 raw pixels, not scaled for screen density.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 15);
			imageView.setLayoutParams(layoutParams);
			tips[i] = imageView;  
			// The first dot starts with the selected drawable because the pager opens on a page
			// that maps to image 0; setImageBackground switches between the same two drawables
			// afterwards.
			if (i == 0) {  
				tips[i].setBackgroundResource(R.drawable.page_control_n);  
			} else {  
				tips[i].setBackgroundResource(R.drawable.page_control_h);  
			}   
			group.addView(imageView);  
		}  

		// Every image view is built up front rather than on demand; with 3 URLs that makes six
		// views.
		mImageViews = new ImageView[2][];
		mImageViews[0] = new ImageView[imgIdArray.size()];  
		mImageViews[1] = new ImageView[imgIdArray.size()];  

		for (int i = 0; i < mImageViews.length; i++) {  
			for (int j = 0; j < mImageViews[i].length; j++) {  
				ImageView imageView = new ImageView(getActivity(), null);  
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);                   // 在这里设置图片的缩放方式
				// Both copies are given the same URL for image j.
				ImageLoader.getInstance().displayImage(imgIdArray.get(j), imageView);  
				mImageViews[i][j] = imageView;  
			}  
		}  

		// The adapter is installed only after mImageViews is filled, because instantiateItem reads
		// from it as soon as the pager lays out pages.
		viewPager.setAdapter(new MyAdapter());  
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { 

			@Override  
			public void onPageSelected(int arg0) {  
				// Pages repeat with a period of imgIdArray.size(), so the remainder picks the dot;
				// with 3 images, page 151 selects dot 1.
				setImageBackground(arg0 % imgIdArray.size());  
			}  

			@Override  
			public void onPageScrolled(int arg0, float arg1, int arg2) {  

			}  

			@Override  
			public void onPageScrollStateChanged(int arg0) {  

			}  
		}); 

		// Returning true consumes the touch, which blocks swiping when there are no images or only
		// one.
		viewPager.setOnTouchListener(new View.OnTouchListener() { 

			@Override  
			public boolean onTouch(View v, MotionEvent event) {  

				if (imgIdArray.size() == 0 || imgIdArray.size() == 1) {  
					return true;  
				} 
				return false;  
			}   
		});  
		// Starting at size*50 places the pager deep inside the endless range, leaving room to
		// swipe left. That position is a multiple of size, so it maps to image 0; with 3 images
		// the pager starts on page 150.
		viewPager.setCurrentItem(imgIdArray.size() * 50);  
		if(imgIdArray.size()>1){
			mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the runnable runs there and
	 * moves the pager.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Each run moves the pager one page forward and then schedules itself again after
	 * PHOTO_CHANGE_TIME, so advances repeat at a fixed interval until onStop removes the pending
	 * run.
	 */
	private Runnable runnable = new Runnable() {  
		public void run() {  
			//切换到下一页，并定时再次切换
			int index = viewPager.getCurrentItem();  
			viewPager.setCurrentItem(index + 1);  
			mHandler.postDelayed(runnable, PHOTO_CHANGE_TIME);  

		}  
	};  
	
	/**
	 * Maps each pager position to a prebuilt view: position % size picks the image, and (position
	 * / size) % 2 picks which of the two copies to use. With 2 images, positions 100, 101 and 102
	 * map to copy 0 image 0, copy 0 image 1 and copy 1 image 0. The pages kept alive next to one
	 * another are therefore separate views.
	 */
	public class MyAdapter extends PagerAdapter {  

		@Override  
		public int getCount() {  
			// Reporting Integer.MAX_VALUE lets both the user and the runnable keep paging in
			// either direction without reaching an end.
			return Integer.MAX_VALUE;  
		}  

		@Override  
		public boolean isViewFromObject(View arg0, Object arg1) {   
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return arg0 == arg1;  
		}  

		@Override  
		public void destroyItem(View container, int position, Object object) {  
			// Removes the view that instantiateItem added for this position, using the same
			// copy-and-index formula; with one image the index is always 0.
			if(imgIdArray.size()==1){
				((ViewPager) container).removeView(mImageViews[position/imgIdArray.size()%2][0]);
			}else{
				((ViewPager) container).removeView(mImageViews[position/imgIdArray.size()%2][position%imgIdArray.size()]);
			}
		}  

		@Override  
		public Object instantiateItem(View container, int position) {  
			// With one image, every position maps to index 0, and the copy alternates with each
			// position because position / 1 % 2 equals position % 2.
			if(imgIdArray.size()==1){
				((ViewPager)container).addView(mImageViews[position/imgIdArray.size()%2][0]);
				return mImageViews[position/imgIdArray.size()%2][0];
			}
			((ViewPager) container).removeView(mImageViews[position/imgIdArray.size()%2][position%imgIdArray.size()]);
			((ViewPager)container).addView(mImageViews[position/imgIdArray.size()%2][position%imgIdArray.size()], 0);
			return mImageViews[position/imgIdArray.size()%2][position%imgIdArray.size()];
		}  
	}  
	
	
	/**
	 * Gives the dot at selectItemsIndex the selected drawable and every other dot the normal one;
	 * the caller passes a page position already reduced modulo the image count.
	 */
	private void setImageBackground(int selectItemsIndex) {  
		for (int i = 0; i < tips.length; i++) {  
			if (i == selectItemsIndex) { 
				tips[i].setBackgroundResource(R.drawable.page_control_n);  
			} else {  
				tips[i].setBackgroundResource(R.drawable.page_control_h);  
			}  
		}  
	}  

	/**
	 * Enables or disables only the three slot icons, so a tap cannot start a second swap while one
	 * is running; mHalf and the submenu items stay enabled.
	 */
	private void setEnable(boolean b){
		mOrder.setEnabled(b);
		mEntrust.setEnabled(b);
		mStatement.setEnabled(b);
	}

	@Override
	public void onClick(View v) {
		// Login state is read on every click, so the login checks below reflect the current
		// session.
		UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
		String orderTag = (String)mOrder.getTag();
		String entrustTag = (String)mEntrust.getTag();
		String statementTag = (String)mStatement.getTag();
		// getX and getY include any translation already applied, so these are the icons' current
		// slot positions inside the parent. The swap branches subtract them to get offsets, and
		// whichever icon is standing in a slot supplies that slot's position.
		float orderX = mOrder.getX();
		float orderY = mOrder.getY();
		float entrustX = mEntrust.getX();
		float entrustY = mEntrust.getY();
		float statementX = mStatement.getX();
		float statementY = mStatement.getY();
		// For each icon, a tap while it is on top opens its submenu (for statement, its screen),
		// and a tap while it is on a side swaps it with the icon on top.
		switch (v.getId()) {
		case R.id.home_page_order1:
			if("top".equals(orderTag)){
				//如果“订单”位于上方，点击后展示下方的子选项
				mContentOpen = true;
				// When the out-animation ends it hides order and shows mHalf, while the panel
				// slides in; the call after these lines casts the host to MainActivity, so the
				// host must be one.
				mOrder.startAnimation(getAnimation(mOrder,mHalf,true));
				mContent.setVisibility(View.VISIBLE);
				mContent.startAnimation(getContentAnimation(mContent,true));
				((MainActivity)getActivity()).showGuideView();
			}else if("left".equals(orderTag)&&"top".equals(entrustTag)){
				//如果“订单”位于左侧，“委托”位于上方，点击“订单”，将两者互换位置
				if(mContentOpen){
					// The open submenu belongs to the icon leaving the top slot, so it is
					// collapsed first; the in-animation hides mHalf and shows entrust again before
					// entrust moves.
					mContentOpen = false;
					mEntrust.startAnimation(getAnimation(mEntrust,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// A translation of 0 returns a view to its layout position. Order's layout slot is
				// the top and entrust's is the left, matching the initial tags, so both icons
				// simply go home.
				ObjectAnimator.ofFloat(mOrder, "translationX", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationY", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationX", 0).setDuration(500).start();
				// Only this last of the four animators gets a listener. All four run for 500 ms,
				// so its end marks the end of the swap, when the icons are enabled again and
				// order's submenu opens.
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mEntrust, "translationY", 0);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showOrderContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500)
				.start();
				// The tags change as soon as the animations start, not when they end.
				mOrder.setTag("top");
				mEntrust.setTag("left");
			}else if("left".equals(orderTag)&&"top".equals(statementTag)){
				if(mContentOpen){
					mContentOpen = false;
					mStatement.startAnimation(getAnimation(mStatement,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Here statement is on top, order on the left and entrust on the right, which is
				// statement's layout slot. orderX - entrustX is therefore the offset from
				// statement's home to the left slot that order is leaving; with order at x 100 and
				// entrust at x 500, statement gets translationX -400.
				int x = (int)(orderX - entrustX);
				int y = (int)(orderY - entrustY);
				ObjectAnimator.ofFloat(mOrder, "translationX", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationY", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationX", x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mStatement, "translationY", y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showOrderContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500)
				.start();
				
				mOrder.setTag("top");
				mStatement.setTag("left");
			}else if("right".equals(orderTag)&&"top".equals(entrustTag)){
				if(mContentOpen){
					mContentOpen = false;
					mEntrust.startAnimation(getAnimation(mEntrust,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Statement stands in the left slot, which is entrust's home, so orderX -
				// statementX is the offset from entrust's home to the right slot that order is
				// leaving.
				int x = (int)(orderX - statementX);
				int y = (int)(orderY - statementY);
				ObjectAnimator.ofFloat(mOrder, "translationX", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationY", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationX", x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mEntrust, "translationY", y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showOrderContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500)
				.start();
				
				mOrder.setTag("top");
				mEntrust.setTag("right");
			}else if("right".equals(orderTag)&&"top".equals(statementTag)){
				if(mContentOpen){
					mContentOpen = false;
					mStatement.startAnimation(getAnimation(mStatement,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Order returns to the top and statement returns to its home on the right, so both
				// translations are 0.
				ObjectAnimator.ofFloat(mOrder, "translationX", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationY", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationX", 0).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mStatement, "translationY", 0);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showOrderContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500)
				.start();
				
				mOrder.setTag("top");
				mStatement.setTag("right");
			}
			
			break;
		case R.id.home_page_entrust1:
			if("top".equals(entrustTag)){
				//如果“委托”位于上方，点击后展示下方的子选项
				mContentOpen = true;
				// Same expansion as for order on top, but without the guide view call and without
				// changing mHalf's image.
				mEntrust.startAnimation(getAnimation(mEntrust,mHalf,true));
				mContent.setVisibility(View.VISIBLE);
				mContent.startAnimation(getContentAnimation(mContent,true));
			}else if("left".equals(entrustTag)&&"top".equals(orderTag)){
				if(mContentOpen){
					mContentOpen = false;
					mOrder.startAnimation(getAnimation(mOrder,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Both icons are at home here, so they swap by equal and opposite offsets; with
				// order at x 300 and entrust at x 100, entrust moves +200 and order moves -200.
				int x = (int)(orderX - entrustX);
				int y = (int)(orderY -entrustY);
				ObjectAnimator.ofFloat(mEntrust, "translationX", x).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationY", y).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationX", -x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mOrder, "translationY", -y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showEntrustContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mOrder.setTag("left");
				mEntrust.setTag("top");
			}else if("left".equals(entrustTag)&&"top".equals(statementTag)){
				if(mContentOpen){
					mContentOpen = false;
					mStatement.startAnimation(getAnimation(mStatement,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Order stands in the right slot, which is statement's home. entrustX - orderX is
				// therefore the offset from statement's home to the left slot, and statementX -
				// entrustX takes entrust from its home to the top.
				int x = (int)(statementX - entrustX);
				int y = (int)(statementY -entrustY);
				ObjectAnimator.ofFloat(mEntrust, "translationX", x).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationY", y).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationX", (int)(entrustX - orderX)).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mStatement, "translationY", (int)(entrustY - orderY));
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showEntrustContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mEntrust.setTag("top");
				mStatement.setTag("left");
			}else if("right".equals(entrustTag)&&"top".equals(orderTag)){
				if(mContentOpen){
					mContentOpen = false;
					mOrder.startAnimation(getAnimation(mOrder,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Statement stands in the left slot, entrust's home, so orderX - statementX takes
				// entrust from home to the top, and entrustX - orderX takes order from the top to
				// the right slot.
				int x = (int)(orderX - statementX);
				int y = (int)(orderY -statementY);
				ObjectAnimator.ofFloat(mEntrust, "translationX", x).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationY", y).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationX", (int)(entrustX - orderX)).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mOrder, "translationY",(int)(entrustY - orderY));
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showEntrustContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mOrder.setTag("right");
				mEntrust.setTag("top");
			}else if("right".equals(entrustTag)&&"top".equals(statementTag)){
				if(mContentOpen){
					mContentOpen = false;
					mStatement.startAnimation(getAnimation(mStatement,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Statement goes home to the right slot. Order stands in entrust's home on the
				// left, so statementX - orderX takes entrust from there to the top.
				int x = (int)(statementX - orderX);
				int y = (int)(statementY -orderY);
				ObjectAnimator.ofFloat(mStatement, "translationX",0).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationY", 0).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationX", x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mEntrust, "translationY", y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showEntrustContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mStatement.setTag("right");
				mEntrust.setTag("top");
			}
			
			break;
		case R.id.home_page_statement1:
			// Statement has no submenu, so tapping it while it is on top goes straight to its
			// screen.
			if("top".equals(statementTag)){
				//如果“管委会”位于上方，点击“管委会”，跳转到相应界面（管委会）
				showStatementContent();
			}else if("left".equals(statementTag)&&"top".equals(orderTag)){
				if(mContentOpen){
					mContentOpen = false;
					mOrder.startAnimation(getAnimation(mOrder,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				
				// Entrust stands in the right slot, statement's home, so orderX - entrustX takes
				// statement to the top, and statementX - orderX takes order from the top to the
				// left slot.
				int x = (int)(orderX - entrustX);
				int y = (int)(orderY - entrustY);
				ObjectAnimator.ofFloat(mStatement, "translationX", x).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationY", y).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationX", (int)(statementX - orderX)).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mOrder, "translationY", (int)(statementY - orderY));
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showStatementContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mOrder.setTag("left");
				mStatement.setTag("top");
			}else if("left".equals(statementTag)&&"top".equals(entrustTag)){
				if(mContentOpen){
					mContentOpen = false;
					mEntrust.startAnimation(getAnimation(mEntrust,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Entrust goes home to the left slot. Order stands in statement's home on the
				// right, so entrustX - orderX takes statement from there to the top.
				int x = (int)(entrustX - orderX);
				int y = (int)(entrustY - orderY);
				ObjectAnimator.ofFloat(mEntrust, "translationX",  0).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationY",  0).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationX", x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mStatement, "translationY", y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showStatementContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mEntrust.setTag("left");
				mStatement.setTag("top");
			}else if("right".equals(statementTag)&&"top".equals(orderTag)){
				if(mContentOpen){
					mContentOpen = false;
					mOrder.startAnimation(getAnimation(mOrder,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// Both icons are at home, so they swap by equal and opposite offsets, as in the
				// entrust-left branch.
				int x = (int)(orderX - statementX);
				int y = (int)(orderY - statementY);
				ObjectAnimator.ofFloat(mStatement, "translationX",  x).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationY",  y).setDuration(500).start();
				ObjectAnimator.ofFloat(mOrder, "translationX", -x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mOrder, "translationY", -y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showStatementContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				mStatement.setTag("top");
				mOrder.setTag("right");
			}else if("right".equals(statementTag)&&"top".equals(entrustTag)){
				if(mContentOpen){
					mContentOpen = false;
					mEntrust.startAnimation(getAnimation(mEntrust,mHalf,false));
					mContent.startAnimation(getContentAnimation(mContent,false));
				}
				// entrustX - statementX takes statement from its home to the top. statementX -
				// orderX, the right slot minus the left slot where order stands, moves entrust
				// from its home on the left to the right, with no vertical offset.
				int x = (int)(entrustX - statementX);
				int y = (int)(entrustY - statementY);
				ObjectAnimator.ofFloat(mEntrust, "translationX", (int)(statementX - orderX)).setDuration(500).start();
				ObjectAnimator.ofFloat(mEntrust, "translationY",  0).setDuration(500).start();
				ObjectAnimator.ofFloat(mStatement, "translationX",  x).setDuration(500).start();
				ObjectAnimator lastAnimator = ObjectAnimator.ofFloat(mStatement, "translationY",  y);
				lastAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						setEnable(false);
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						setEnable(true);
						showStatementContent();
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				lastAnimator.setDuration(500).start();
				
				mEntrust.setTag("right");
				mStatement.setTag("top");
			}
			break;
		case R.id.home_page_order_half1:
			// When statement is on top neither branch runs, because only order and entrust have a
			// submenu.
			if("top".equals(orderTag)){
				//如果“订单”位于上方，点击返回图标（半图显示），收起下方的子选项
				mContentOpen = false;
				mOrder.startAnimation(getAnimation(mOrder,mHalf,false));
				mContent.startAnimation(getContentAnimation(mContent,false));
			}
			if("top".equals(entrustTag)){
				//如果“委托”位于上方，点击返回图标（半图显示），收起下方的子选项
				mContentOpen = false;
				mEntrust.startAnimation(getAnimation(mEntrust,mHalf,false));
				mContent.startAnimation(getContentAnimation(mContent,false));
			}
			break;
		case R.id.home_page_content1_content1:
			// What a submenu item means depends on the icon on top: the first item is exact search
			// under order and text entrust under entrust.
			if("top".equals(orderTag)){
				if(!userInfo.isIs_login()){
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
				}else{
					//精确查找，跳转到相应页面
					Intent intent = new Intent(getActivity(),AccurateSearchCategoryActivity.class);
					// Started for a result so onActivityResult can react when the search finishes;
					// that method looks only at the result code.
					startActivityForResult(intent, 1001);
				}
				
			}
			// Text entrust opens without a login check, unlike the order items.
			if("top".equals(entrustTag)){
				//文字委托，跳转到相应页面
				Intent intent = new Intent(getActivity(),TextEntrustActivity.class);
				startActivity(intent);
			}
			
			break;
		case R.id.home_page_content1_content2:
			if("top".equals(orderTag)){
				//我的订单，跳转到相应页面
				if(!userInfo.isIs_login()){
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(),MyOrderActivity.class);
					startActivity(intent);
				}
				
			}
			if("top".equals(entrustTag)){
				//语音委托，跳转到相应页面
				Intent intent = new Intent(getActivity(),VoiceEntrustActivity.class);
				startActivity(intent);
			}
			
			break;
		case R.id.home_page_content1_content3:
			if("top".equals(orderTag)){
				//我的收藏，跳转到相应页面
				if(!userInfo.isIs_login()){
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(),MyCollectionsActivity.class);
					startActivity(intent);
				}
				
			}
			// The third item requires login under both icons: collections under order, the entrust
			// list under entrust.
			if("top".equals(entrustTag)){
				//委托清单，跳转到相应页面
				if(!userInfo.isIs_login()){
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(),EntrustListActivity.class);
					startActivity(intent);
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	//精确查找、我的订单、我的收藏
	private void showOrderContent(){
		// Fills the shared submenu with order's three entries and its half icon, then runs the
		// same expand sequence as a tap on order while it is on top; called when a swap brings
		// order to the top.
		mContentImage1.setImageResource(R.drawable.home_page_order_serch);
		mContentText1.setText("精确查找");
		mContentImage2.setImageResource(R.drawable.home_page_order_myorder);
		mContentText2.setText("我的订单");
		mContentImage3.setImageResource(R.drawable.home_page_order_mycollections);
		mContentText3.setText("我的收藏");
		mHalf.setImageResource(R.drawable.home_page_icon_order_half);
		mContentOpen = true;
		mOrder.startAnimation(getAnimation(mOrder,mHalf,true));
		mContent.setVisibility(View.VISIBLE);
		mContent.startAnimation(getContentAnimation(mContent,true));
	}
	
	//文字委托、语音委托、委托清单
	private void showEntrustContent(){
		// Fills the submenu with entrust's entries and half icon. mHalf's image is set only here
		// and in showOrderContent, so a direct tap on an icon already on top reuses whatever image
		// mHalf already has.
		mContentImage1.setImageResource(R.drawable.home_page_entrust_text);
		mContentText1.setText("文字委托");
		mContentImage2.setImageResource(R.drawable.home_page_entrust_voice);
		mContentText2.setText("语音委托");
		mContentImage3.setImageResource(R.drawable.home_page_entrust_list);
		mContentText3.setText("委托清单");
		mHalf.setImageResource(R.drawable.home_page_icon_entrust_half);
		mContentOpen = true;
		mEntrust.startAnimation(getAnimation(mEntrust,mHalf,true));
		mContent.setVisibility(View.VISIBLE);
		mContent.startAnimation(getContentAnimation(mContent,true));
	}
	
	private void showStatementContent(){

		// Called when statement is tapped on top and when a swap brings it there; it opens the
		// upload screen, or login if the user is not logged in.
		UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
        
		if(!userInfo.isIs_login()){
			Intent intent = new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(getActivity(),UploadStatementActivity.class);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Builds the icon animation. For isOut, the icon animates out and at the end is hidden while
	 * view2 (mHalf) is shown. Otherwise view2 is hidden and the icon made visible at the start, so
	 * the in-animation plays on a visible view.
	 */
	private Animation getAnimation(final View view,final View view2,final boolean isOut){
		int animId =isOut?R.anim.home_page_icon_out_anim:R.anim.home_page_icon_in_anim;
		Animation animation = AnimationUtils.loadAnimation(getActivity(), animId);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				if(!isOut){
					view2.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				if(isOut){
					view.setVisibility(View.GONE);
					view2.setVisibility(View.VISIBLE);
				}
			}
		});
		return animation;
	}
	
	/**
	 * Slides the submenu panel in or out. After an out-animation the panel is set GONE only at the
	 * end so it stays visible while it moves, and callers set it VISIBLE before starting an
	 * in-animation.
	 */
	private Animation getContentAnimation(final View view,final boolean isIn){
		int animId =isIn?R.anim.home_page_content_in_anim:R.anim.home_page_content_out_anim;
		Animation animation = AnimationUtils.loadAnimation(getActivity(), animId);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				if(!isIn){
					view.setVisibility(View.GONE);
				}
			}
		});
		
		return animation;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result equal to IntentControl.INTENT_SEARCH_FINISH. It switches the host
		// MainActivity to indicator 2 and broadcasts "action_shop_refresh" for any receiver
		// registered for that action.
		if(resultCode==IntentControl.INTENT_SEARCH_FINISH){
			((MainActivity)getActivity()).setFragmentIndicatorById(2);
			Intent intent = new Intent("action_shop_refresh");
			getActivity().sendBroadcast(intent);
		}
	}
	
	
	//获取轮播图
	private void getBanners() {
		// Posts an empty parameter set; the callbacks run asynchronously, and only onSuccess does
		// anything.
		final RequestParams params = new RequestParams();
		LogUtil.i("http_server", "https://api.example/appinterface/common/getBanners"+" : "+  params.toString());
		XHttpClient.post("https://api.example/appinterface/common/getBanners", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			// On failure imgIdArray stays empty and neither dealOneData nor dealADData runs, so
			// the banner area keeps its state from the layout.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String json = "";
				try {
					// The body is decoded with the platform default charset.
					json = new String(arg2);
					LogUtil.i("http_server", json.toString());
					try {
						JSONObject dataObject = new JSONObject(json);
						// deelOnSuccess decides whether the response counts as a success, and only
						// then are "data" and its "picList" read. A missing key throws a
						// JSONException, which is printed without a toast.
						if (HttpServiceUtils.deelOnSuccess(getActivity(), dataObject)) {
							JSONObject data = dataObject.getJSONObject("data");
							JSONArray picList = data.getJSONArray("picList");
							if(picList!=null){
								for(int i=0;i<picList.length();i++){
									String pic = picList.optString(i);
									// URLs are appended to imgIdArray; the list is not cleared
									// first.
									imgIdArray.add(pic);
								}
							}
							// Zero or one URL gives the static image, and two or more build the
							// carousel.
							if(imgIdArray.size()<=1){
								dealOneData();
							}else{
								dealADData();
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e1) {
					// Any other exception thrown while parsing or setting up the views ends here
					// with a toast.
					ToastUtil.show("数据出错");
				}
			}
		});
	}

	
}
