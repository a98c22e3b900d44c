/*
 * Opens the company profile from the about-us screen and checks that its link text holds exactly
 * one URLSpan, whose click starts an ACTION_VIEW intent with the company's address.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.raldebex.papersource.R;

import org.junit.Test;

public class CompanyProfileTest extends AccountTestBase {

	@Test
	public void aboutUsOpensTheCompanyProfileAndItsLink() throws Exception {
		AboutUsActivity aboutUs = follow(clickMyTab(R.id.my_page_aboutus), AboutUsActivity.class);
		click(aboutUs, R.id.bt_about_us);
		CompanyProfileActivity profile = follow(aboutUs, CompanyProfileActivity.class);

		TextView link = (TextView) profile.findViewById(R.id.link_paper_source);
		URLSpan[] urls = link.getUrls();
		assertEquals(1, urls.length);
		// A URLSpan click starts an ACTION_VIEW intent for its URL from the view's context.
		urls[0].onClick(link);
		Intent browser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.papersource.example", browser.getDataString());
	}
}
