/*
 * Checks how the home tab shows the server's banners. Two or more go into a paging ViewPager with
 * one dot per banner, while a single banner goes into a plain image with the pager and dots
 * hidden. Each test seeds the stub store before MainActivity is built, so the first banner request
 * sees the seeded list. Each test then waits on the main looper until the reply has been applied.
 */
package com.raldebex.papersource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.Store;

/**
 * The home tab's banners (MainHomePageFragment1) from common/getBanners.
 */
public class HomeBannerTest extends AppTestBase {

	private static final String BANNER1 = "http://b2b.example/files/banner1.png";
	private static final String BANNER2 = "http://b2b.example/files/banner2.png";

	/** The banners the server holds, in place of the seeded ones. */
	private static void banners(String... urls) {
		// Replaces the store's banner list; it must run before the activity is built to affect the
		// activity's first request.
		Store.put(server.store.data, "banners", new JSONArray(Arrays.asList(urls)));
	}

	@Test
	public void twoBannersPageInTheViewPagerWithTheirDots() throws Exception {
		banners(BANNER1, BANNER2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.main_home_page_viewpage1);
		// The pager becomes visible only after the banner reply is handled on the main looper.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pager.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, main.findViewById(R.id.main_home_page_one_img1).getVisibility());
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.main_home_page_radioGroup1);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(2, dots.getChildCount());
		// Dot states are read from the drawable resource each dot's background was created from.
		assertEquals(R.drawable.page_control_n, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

		pager.setCurrentItem(pager.getCurrentItem() + 1);
		// This is checked right after setCurrentItem with no looper idle, so the dot update must
		// happen within the page-change call.
		assertEquals(R.drawable.page_control_h, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.page_control_n, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void oneBannerShowsInTheSingleImage() throws Exception {
		banners(BANNER1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		final ImageView image = (ImageView) main.findViewById(R.id.main_home_page_one_img1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the single banner's image has been set on the view.
				return image.getDrawable() != null;
			}
		});
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_home_page_viewpage1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_home_page_radioGroup1).getVisibility());
	}
}
