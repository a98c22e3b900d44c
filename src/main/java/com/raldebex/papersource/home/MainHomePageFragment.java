/*
 * Builds the home page: a banner carousel on top and two collapsible action panels, order and
 * entrust. onCreateView sizes the banner area from the screen width, binds the panel views and
 * starts one banner request. That request's success path fills imgIdArray and then shows either a
 * single static image or an endless ViewPager carousel. A Handler runnable advances the carousel
 * every PHOTO_CHANGE_TIME milliseconds between onStart and onStop. Panel icons swap between full
 * and half images through loaded animations, and opening one panel closes the other. Several
 * actions need a logged-in user, read from preferences on each click.
 */
package com.raldebex.papersource.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.ScreenUtil;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainHomePageFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout mADLayout;
	private ImageView oneImage;
	private ViewPager viewPager;
	private ViewGroup group;
	/**
	 * Dot indicators, one per banner; dealADData rebuilds them and setImageBackground recolors
	 * them.
	 */
	private ImageView[] tips;
	/**
	 * Two rows, each holding one ImageView per banner; MyAdapter picks the row from which cycle of
	 * n pages a position falls in.
	 */
	private ImageView[][] mImageViews;
	private int mCenter;
	/**
	 * Banner height as a fraction of the screen width; initViewPager applies it.
	 */
	private double mProportion = 0.5923836389280677;
	private LinearLayout mOrderSearch;
	private static final int MSG_CHANGE_PHOTO = 1;
	private static final int PHOTO_CHANGE_TIME = 5000;
	/**
	 * Banner image URLs in response order, appended by the getBanners success callback.
	 */
	private ArrayList<String> imgIdArray;

	private ImageView mOrder;
	private ImageView mOrderHalf;
	private LinearLayout mOrderContent;
	/**
	 * Tells the entrust case whether the order panel must be collapsed; mEntrustContentOpen does
	 * the same job the other way round.
	 */
	private boolean mOrderContentOpen = false;

	private ImageView mEntrust;
	private ImageView mEntrustHalf;
	private LinearLayout mEntrustContent;
	private boolean mEntrustContentOpen = false;
	
	private Handler mHandler = new Handler();
	// 定时任务
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// 下一个条目
			int index = viewPager.getCurrentItem();
			viewPager.setCurrentItem(index + 1);
			mHandler.postDelayed(runnable, PHOTO_CHANGE_TIME);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_home_page, container, false);
		mCenter = ScreenUtil.getScreenWidthPix(getActivity()) / 2;
		initViewPager(view);
		initView(view);
		// The list must exist before getBanners, whose async success callback appends to it;
		// creating it here starts each view creation from an empty list.
		imgIdArray = new ArrayList<String>();
		getBanners();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		mHandler.postDelayed(runnable, PHOTO_CHANGE_TIME);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the callback stops the self-reposting chain while the fragment is not started,
		// so repeated start and stop cycles do not stack extra chains.
		mHandler.removeCallbacks(runnable);
	}

	private void initView(View view) {
		mOrder=(ImageView) view.findViewById(R.id.home_page_order);
		mOrder.setOnClickListener(this);
		mOrderHalf =(ImageView) view.findViewById(R.id.home_page_order_half);
		mOrderHalf.setOnClickListener(this);
		mOrderContent=(LinearLayout) view.findViewById(R.id.home_page_order_content);
		mEntrust=(ImageView) view.findViewById(R.id.home_page_entrust);
		mEntrust.setOnClickListener(this);
		mEntrustContent=(LinearLayout) view.findViewById(R.id.home_page_entrust_content);
		mEntrustHalf=(ImageView) view.findViewById(R.id.home_page_entrust_half);
		mEntrustHalf.setOnClickListener(this);
		
		mOrderSearch=(LinearLayout) view.findViewById(R.id.home_page_order_search);
		mOrderSearch.setOnClickListener(this);
		view.findViewById(R.id.home_page_order_myorder).setOnClickListener(this);
		view.findViewById(R.id.home_page_order_mycollections).setOnClickListener(this);
		
		view.findViewById(R.id.home_page_entrust_text).setOnClickListener(this);
		view.findViewById(R.id.home_page_entrust_voice).setOnClickListener(this);
		view.findViewById(R.id.home_page_entrust_list).setOnClickListener(this);
	}

	private void initViewPager(View view) {
		mADLayout = (RelativeLayout) view.findViewById(R.id.main_home_page_imagelayout);
		System.out.println("===> " + mProportion + "-====> " + ScreenUtil.getScreenWidth(getActivity()));
		// For example, a width of 1080 gives 1080 × 0.5923836389280677 ≈ 639.77, which the int
		// cast below truncates to 639.
		double mHeight=(double) ScreenUtil.getScreenWidth(getActivity()) * mProportion;
		System.out.println("-----------> "+mHeight+"---->"+(int)mHeight);
		
		// The width fills the parent; only the height comes from the ratio.
		mADLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int)mHeight));
		group = (ViewGroup) view.findViewById(R.id.main_home_page_radioGroup);
		viewPager = (ViewPager) view.findViewById(R.id.main_home_page_viewpage);
		oneImage = (ImageView) view.findViewById(R.id.main_home_page_one_img);
	}

	protected void dealOneData() {
		group.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
		oneImage.setVisibility(View.VISIBLE);
		// With no URLs, or an empty first one, nothing is loaded and the single image keeps
		// whatever the layout gives it.
		if (imgIdArray.size() > 0 && !StringUtils.isEmpty(imgIdArray.get(0))) {
			ImageLoader.getInstance().displayImage(imgIdArray.get(0), oneImage);
		}
	}

	protected void dealADData() {
		group.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		oneImage.setVisibility(View.GONE);

		// Removing the old dots first keeps a repeat call from adding a second set.
		group.removeAllViews();
		tips = new ImageView[imgIdArray.size()];
		if (imgIdArray.size() <= 1) {
			group.setVisibility(View.GONE);
		}

		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(getActivity(), null);
			// LayoutParams sizes are in pixels, so each dot is 30 by 15 pixels.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 15);
			imageView.setLayoutParams(layoutParams);
			tips[i] = imageView;
			// The first dot starts selected, matching the start page set below, whose index modulo
			// the banner count is 0.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_control_n);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_control_h);
			}
			group.addView(imageView);
		}

		// Two copies of every banner view: with n banners, pages p and p + n show the same image
		// but have p / n differing by one, so they land in different rows. With n = 2, for
		// example, pages 10, 11 and 12 map to [1][0], [1][1] and [0][0], so no two live pages need
		// the same ImageView.
		mImageViews = new ImageView[2][];
		mImageViews[0] = new ImageView[imgIdArray.size()];
		mImageViews[1] = new ImageView[imgIdArray.size()];

		for (int i = 0; i < mImageViews.length; i++) {
			for (int j = 0; j < mImageViews[i].length; j++) {
				ImageView imageView = new ImageView(getActivity(), null);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// Every URL is requested once per row, so each image loads into two views.
				ImageLoader.getInstance().displayImage(imgIdArray.get(j),imageView);
				mImageViews[i][j] = imageView;
			}
		}

		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Maps the endless page index back to a banner; with 3 banners, page 151 selects
				// dot 1.
				int selectItems = arg0 % imgIdArray.size();
				setImageBackground(selectItems);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming touches when there are 0 or 1 banners blocks swiping; returning false
				// lets the pager handle the swipe.
				if (imgIdArray.size() == 0 || imgIdArray.size() == 1) {
					return true;
				} else {
					return false;
				}
			}
		});

		// Starts far from 0 so users can also swipe backwards; with 3 banners the first page is
		// 150, which shows banner 150 % 3 = 0.
		viewPager.setCurrentItem((imgIdArray.size()) * 50);
		if (imgIdArray.size() > 1) {
			mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
		}
	}

	/**
	 * Reports Integer.MAX_VALUE pages so the carousel can wrap in both directions. Each position
	 * maps to row (position / n) % 2 and column position % n.
	 */
	public class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Uses the same row and column formula as instantiateItem, so the view added for a
			// position is the one removed for it.
			if (imgIdArray.size() == 1) {
				((ViewPager) container).removeView(mImageViews[(position / imgIdArray.size()) % 2][0]);
			} else {
				((ViewPager) container).removeView(mImageViews[(position / imgIdArray.size()) % 2][position % imgIdArray.size()]);
			}
		}

		@Override
		public Object instantiateItem(View container, int position) {
			if (imgIdArray.size() == 1) {
				((ViewPager) container).addView(mImageViews[(position / imgIdArray.size()) % 2][0]);
				return mImageViews[(position / imgIdArray.size()) % 2][0];
			} else {
				((ViewPager) container).removeView(mImageViews[(position / imgIdArray.size()) % 2][position % imgIdArray.size()]);
				((ViewPager) container).addView(mImageViews[(position / imgIdArray.size()) % 2][position % imgIdArray.size()], 0);
				return mImageViews[(position / imgIdArray.size()) % 2][position % imgIdArray.size()];
			}
		}
	}

	/**
	 * The selected dot gets page_control_n and every other dot gets page_control_h; onPageSelected
	 * keeps the index below the banner count by taking the position modulo it.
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		// Login state is read on each click, so a login finished in LoginActivity applies on the
		// next tap.
		UserInfo info = PreferencesUtils.getUserInfo(getActivity());
		switch (v.getId()) {
		// Collapsing: the icon's in animation shows the full icon at its start, and the content's
		// out animation hides the panel at its end.
		case R.id.home_page_order_half:
			mOrderContentOpen = false;
			mOrder.startAnimation(getAnimation(mOrder, mOrderHalf, false));
			mOrderContent.startAnimation(getContentAnimation(mOrderContent, false));
			break;
		case R.id.home_page_order:
			mOrderContentOpen = true;
			// Opening: the panel is made visible before its in animation starts, and the icon
			// switches to its half image when its out animation ends.
			mOrder.startAnimation(getAnimation(mOrder, mOrderHalf, true));
			mOrderContent.setVisibility(View.VISIBLE);
			mOrderContent.startAnimation(getContentAnimation(mOrderContent, true));
		
			// Only one panel stays open, so an open entrust panel is collapsed here; the entrust
			// case does the same for the order panel.
			if (mEntrustContentOpen) {
				mEntrustContentOpen = false;
				mEntrust.startAnimation(getAnimation(mEntrust, mEntrustHalf, false));
				mEntrustContent.startAnimation(getContentAnimation(mEntrustContent, false));
			}
			((MainActivity) getActivity()).showGuideView();
			break;
		case R.id.home_page_order_search:
			// Search, my orders, my collections and the entrust list all send a logged-out user to
			// LoginActivity and stop there; text and voice entrust have no such check.
			if(!info.isIs_login()){
				startActivity(new Intent(getActivity(),LoginActivity.class));
				return;
			}
			Intent intent = new Intent(getActivity(), AccurateSearchCategoryActivity.class);
			// Request code 1001; onActivityResult below acts on the result code alone.
			startActivityForResult(intent, 1001);
			break;
		case R.id.home_page_order_myorder:
			if (!info.isIs_login()) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
				return;
			}
			startActivity(new Intent(getActivity(), MyOrderActivity.class));
			break;
		case R.id.home_page_order_mycollections:
			if (!info.isIs_login()) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
				return;
			}
			startActivity(new Intent(getActivity(), MyCollectionsActivity.class));
			break;
			
		case R.id.home_page_entrust_half:
			mEntrustContentOpen = false;
			mEntrust.startAnimation(getAnimation(mEntrust, mEntrustHalf, false));
			mEntrustContent.startAnimation(getContentAnimation(mEntrustContent, false));
			break;
		case R.id.home_page_entrust:
			mEntrustContentOpen = true;
			mEntrust.startAnimation(getAnimation(mEntrust, mEntrustHalf, true));
			mEntrustContent.setVisibility(View.VISIBLE);
			mEntrustContent.startAnimation(getContentAnimation(mEntrustContent, true));
			
			if (mOrderContentOpen) {
				mOrderContentOpen = false;
				mOrder.startAnimation(getAnimation(mOrder, mOrderHalf, false));
				mOrderContent.startAnimation(getContentAnimation(mOrderContent, false));
			}
			break;
		case R.id.home_page_entrust_text:
			startActivity(new Intent(getActivity(), TextEntrustActivity.class));
			break;
		case R.id.home_page_entrust_voice:
			startActivity(new Intent(getActivity(), VoiceEntrustActivity.class));
			break;
		case R.id.home_page_entrust_list:
			if (!info.isIs_login()) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
				return;
			}
			startActivity(new Intent(getActivity(), EntrustListActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * With isOut true, loads the out animation and, when it ends, hides view and shows halfView.
	 * With false, loads the in animation and swaps back at its start, so the full icon is visible
	 * for the whole in animation.
	 */
	private Animation getAnimation(final View view, final View halfView, final boolean isOut) {
		int res;
		if (isOut) {
			res = R.anim.home_page_icon_out_anim;
		} else {
			res = R.anim.home_page_icon_in_anim;
		}

		Animation anim = AnimationUtils.loadAnimation(getActivity(), res);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(!isOut){
					halfView.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(isOut){
					view.setVisibility(View.GONE);
					halfView.setVisibility(View.VISIBLE);
				}
			}
		});
		return anim;
	}

	/**
	 * Only the hiding is done here, at the end of the out animation; the caller must make the
	 * panel visible before starting the in animation.
	 */
	private Animation getContentAnimation(final View view, final boolean isIn) {
		int res ;
		if(isIn){
			res = R.anim.home_page_content_in_anim;
		}else{
			res = R.anim.home_page_content_out_anim;
		}
		
		Animation anim = AnimationUtils.loadAnimation(getActivity(), res);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!isIn){
					view.setVisibility(View.GONE);
				}
			}
		});
		
		return anim;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//精准搜索返回，切换页面并发送刷新广播
		if(resultCode==IntentControl.INTENT_SEARCH_FINISH){
			((MainActivity) getActivity()).setFragmentIndicatorById(2);
			Intent intent = new Intent("action_shop_refresh");
			getActivity().sendBroadcast(intent);
		}
	}
	
	/**
	 * Posts an empty parameter set. The response must pass HttpServiceUtils.deelOnSuccess before
	 * data.picList is read. Failure callbacks do nothing, so the banner area keeps its layout
	 * defaults.
	 */
	private void getBanners(){
		RequestParams requestParams = new RequestParams();
		LogUtil.i("http_server", "https://b2b.example/appinterface/common/getBanners"+" : "+requestParams.toString());
		
		XHttpClient.post("https://b2b.example/appinterface/common/getBanners", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String data = new String(arg2);
					LogUtil.i("http_server", data.toString());
					try {
						JSONObject obj = new JSONObject(data);
						if(HttpServiceUtils.deelOnSuccess(getActivity(), obj)){
							// getJSONArray and getJSONObject throw JSONException when data or
							// picList is missing; the catch below only prints it.
							JSONArray picList = obj.getJSONObject("data").getJSONArray("picList");
							
							if(picList!=null){
								for(int i = 0; i < picList.length(); i++) {
									// Entries are appended in response order; each success adds to
									// whatever the list already holds.
									String pic = picList.optString(i);
									imgIdArray.add(pic);
								}
							}
							// One URL or none shows the static image; two or more build the
							// carousel, so the carousel reached from here always has at least two
							// banners.
							if (imgIdArray.size() <= 1) {
								dealOneData();
							} else {
								dealADData();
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
