package com.raldebex.papersource.my;

import com.raldebex.papersource.R;

import org.junit.Test;

public class SessionTest extends AccountTestBase {

	@Test
	public void aStaleTokenShowsTimeoutAndOpensLogin() throws Exception {
		loginSeededUser();
		server.store.tokens.clear();
		FeedBackActivity feedback = follow(clickMyTab(R.id.my_page_feedback), FeedBackActivity.class);
		type(feedback, R.id.feedback_title, "到货慢");
		type(feedback, R.id.feedback_content, "上周的订单五天才到");
		click(feedback, R.id.feedback_submit);
		waitToast("登录超时，请重新登录");
		follow(feedback, LoginActivity.class);
	}
}
