package com.raldebex.papersource;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. Starts the stub server (AppTestBase), opens
 * MainActivity, the launcher, runs the main looper until the first answers are in, and prints what the screen shows.
 * Not named *Test, so a plain `mvn test` leaves it out.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		View pager = main.findViewById(R.id.main_home_page_viewpage1);
		ImageView oneImage = (ImageView) main.findViewById(R.id.main_home_page_one_img1);
		for (int i = 0; i < 100 && pager.getVisibility() != View.VISIBLE && oneImage.getDrawable() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();

		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.activity_main_indicator_group);
		int banners = pager.getVisibility() == View.VISIBLE
				? ((ViewGroup) main.findViewById(R.id.main_home_page_radioGroup1)).getChildCount()
				: oneImage.getDrawable() != null ? 1 : 0;
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("==== MainActivity is up");
		System.out.println("tab:     " + ((RadioButton) main.findViewById(tabs.getCheckedRadioButtonId())).getText());
		System.out.println("area:    " + ((TextView) main.findViewById(R.id.main_area)).getText());
		System.out.println("banners: " + banners);
		System.out.println("guide:   " + (main.findViewById(R.id.main_guide_view).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("update:  " + (dialog != null && dialog.isShowing() ? "dialog shown" : "none"));
		assertNotNull(main.getWindow().getDecorView());
	}
}
