package com.raldebex.papersource.my;

import com.raldebex.papersource.R;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.PreferencesUtils;

import org.junit.Test;

public class SessionTest extends AccountTestBase {

	@Test
	public void aStaleTokenShowsTimeoutAndOpensLogin() throws Exception {
		loginSeededUser();
		FeedBackActivity feedback = follow(clickMyTab(R.id.my_page_feedback), FeedBackActivity.class);
		// only the feedback call carries the stale token: MainActivity's own calls were sent with the valid one
		UserInfo info = PreferencesUtils.getUserInfo(feedback);
		info.setUser_token("stale");
		PreferencesUtils.saveUserInfo(feedback, info);
		type(feedback, R.id.feedback_title, "到货慢");
		type(feedback, R.id.feedback_content, "上周的订单五天才到");
		click(feedback, R.id.feedback_submit);
		waitToast("登录超时，请重新登录");
		follow(feedback, LoginActivity.class);
	}
}
