/*
 * Stand-in for the outside ImagePagerActivity (com.loveplusplus.demo.image), code that no registry
 * serves: a small working image pager built in code. It pages (support-v4 ViewPager) over the
 * "image_urls" extra, starting at "image_index"; a file path or file:// URI is decoded through a
 * stream by the app's ImageFactory, an http(s) URL is shown through Universal Image Loader,
 * which the app inits.
 */
package com.loveplusplus.demo.image;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldebex.papersource.utils.ImageFactory;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerActivity extends Activity {
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private static final String TAG = "ImagePagerActivity";

	private ViewPager mPager;
	private ArrayList<String> mUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
		if (mUrls == null) {
			mUrls = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

		mPager = new ViewPager(this);
		mPager.setId(View.generateViewId());
		mPager.setBackgroundColor(Color.BLACK);
		mPager.setAdapter(new ImagePagerAdapter());
		setContentView(mPager);
		if (index > 0 && index < mUrls.size()) {
			mPager.setCurrentItem(index);
		}
	}

	private void showImage(String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			return;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(url, imageView);
			} else {
				Log.w(TAG, "ImageLoader not initialised, not loading " + url);
			}
			return;
		}
		Uri uri = url.startsWith("file://") ? Uri.parse(url) : Uri.fromFile(new File(url));
		imageView.setImageBitmap(ImageFactory.getBitmapFormUri(this, uri, false));
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setTag(mUrls.get(position));
			showImage(mUrls.get(position), imageView);
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
