/*
 * Submits feedback from the My tab as the seeded user: without content the screen refuses and
 * stays open, and a complete submission is saved in the test server's "feedbacks" list under user
 * 10001 and closes the screen.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldebex.papersource.R;

import org.json.JSONArray;
import org.junit.Test;

public class FeedBackTest extends AccountTestBase {

	@Test
	public void feedbackFromMyTabReachesTheServer() throws Exception {
		loginSeededUser();
		FeedBackActivity feedback = follow(clickMyTab(R.id.my_page_feedback), FeedBackActivity.class);
		type(feedback, R.id.feedback_title, "到货慢");
		click(feedback, R.id.feedback_submit);
		// Only the title is filled, so the missing content is refused.
		waitToast("标题或内容不能为空");
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_content, "上周的订单五天才到");
		click(feedback, R.id.feedback_submit);
		waitToast("提交反馈成功");
		assertTrue(feedback.isFinishing());
		JSONArray kept = server.store.list("feedbacks");
		assertEquals(1, kept.length());
		assertEquals("10001", kept.getJSONObject(0).getString("userID"));
		assertEquals("到货慢", kept.getJSONObject(0).getString("feedbackTitle"));
		assertEquals("上周的订单五天才到", kept.getJSONObject(0).getString("feedbackContent"));
	}
}
