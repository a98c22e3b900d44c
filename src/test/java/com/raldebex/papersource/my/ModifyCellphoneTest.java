/*
 * Tests the two-step change of cellphone. ModifyCellphoneOldActivity verifies the current
 * cellphone with a code sent to it, then ModifyCellphoneNewActivity sets the new one with a code
 * sent to that number. The server accepts a new cellphone only after the old one was verified.
 * Robolectric does not pass results back on its own, so each finished screen's result code is
 * handed to the screen that started it through receiveResult, in reverse order of opening.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raldebex.papersource.R;
import com.raldebex.papersource.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ModifyCellphoneTest extends AccountTestBase {

	@Test
	public void changeCellphoneFromUserInfoThenLogInWithIt() throws Exception {
		loginSeededUser();
		UserInfoActivity userInfo = follow(clickMyTab(R.id.my_page_userinfo), UserInfoActivity.class);
		click(userInfo, R.id.user_info_cellphone);
		// Peeking leaves the intent queued for follow and keeps it to deliver the result to
		// UserInfoActivity later.
		Intent toOld = shadowOf(userInfo).peekNextStartedActivity();
		ModifyCellphoneOldActivity old = follow(userInfo, ModifyCellphoneOldActivity.class);
		// The old screen shows the logged-in user's cellphone.
		assertEquals(SEEDED_PHONE, text(old, R.id.modify_cellphone_old_phone));
		click(old, R.id.modify_cellphone_old_verification_code_get);
		waitToast("已发送验证码，请注意查收");
		type(old, R.id.modify_cellphone_old_verification_code, server.store.sentCodes.get(SEEDED_PHONE));
		click(old, R.id.modify_cellphone_old_next);
		waitToast("验证旧手机成功");

		// Kept the same way, to hand the new screen's result to the old screen.
		Intent toNew = shadowOf(old).peekNextStartedActivity();
		ModifyCellphoneNewActivity next = follow(old, ModifyCellphoneNewActivity.class);
		type(next, R.id.modify_cellphone_new_phone, "13700137000");
		click(next, R.id.modify_cellphone_new_verification_code_get);
		waitToast("已发送验证码，请注意查收");
		type(next, R.id.modify_cellphone_new_verification_code, server.store.sentCodes.get("13700137000"));
		click(next, R.id.modify_cellphone_new_next);
		waitToast("修改手机号成功");
		assertTrue(next.isFinishing());

		// The new screen's result makes the old screen finish as well.
		shadowOf(old).receiveResult(toNew, shadowOf(next).getResultCode(), null);
		assertTrue(old.isFinishing());
		// Passing the old screen's result on makes UserInfoActivity show the new cellphone and
		// save it in the preferences.
		shadowOf(userInfo).receiveResult(toOld, shadowOf(old).getResultCode(), null);
		assertEquals("13700137000", text(userInfo, R.id.user_info_cellphone_tv));
		assertEquals("13700137000", PreferencesUtils.getUserInfo(userInfo).getUser_cellphone());
		// The password is unchanged, so it now logs in with the new cellphone.
		assertEquals("张三", login("13700137000", SEEDED_PASSWORD).getUser_realname());
	}

	@Test
	public void countdownsGoOnAfterLeavingTheScreens() throws Exception {
		// Logs in with whatever cellphone the server holds now, since the first test may have
		// changed it.
		login(server.store.find("users", "userID", "10001").optString("cellphone"), SEEDED_PASSWORD);
		UserInfoActivity userInfo = follow(clickMyTab(R.id.my_page_userinfo), UserInfoActivity.class);
		click(userInfo, R.id.user_info_cellphone);
		ActivityController<ModifyCellphoneOldActivity> old = followScreen(userInfo, ModifyCellphoneOldActivity.class);
		click(old.get(), R.id.modify_cellphone_old_verification_code_get);
		waitToast("已发送验证码，请注意查收");
		leaveDuringCountdown(old, R.id.modify_cellphone_old_verification_code_get);

		// The code was sent to the cellphone the old screen shows.
		type(old.get(), R.id.modify_cellphone_old_verification_code, server.store.sentCodes.get(text(old.get(), R.id.modify_cellphone_old_phone)));
		click(old.get(), R.id.modify_cellphone_old_next);
		waitToast("验证旧手机成功");
		ActivityController<ModifyCellphoneNewActivity> next = followScreen(old.get(), ModifyCellphoneNewActivity.class);
		// A number not used by the other tests.
		type(next.get(), R.id.modify_cellphone_new_phone, "13700137002");
		click(next.get(), R.id.modify_cellphone_new_verification_code_get);
		waitToast("已发送验证码，请注意查收");
		leaveDuringCountdown(next, R.id.modify_cellphone_new_verification_code_get);
	}

	@Test
	public void checksAndANewCellphoneWithoutTheOldOneVerified() throws Exception {
		// Built without a login, to reach the local checks only.
		ModifyCellphoneOldActivity old = Robolectric.buildActivity(ModifyCellphoneOldActivity.class, new Intent()).setup().get();
		click(old, R.id.modify_cellphone_old_next);
		waitToast("验证码不能为空");

		ModifyCellphoneNewActivity next = Robolectric.buildActivity(ModifyCellphoneNewActivity.class, new Intent()).setup().get();
		// A seven-digit number is refused before any code is requested.
		type(next, R.id.modify_cellphone_new_phone, "1370013");
		click(next, R.id.modify_cellphone_new_verification_code_get);
		waitToast("请输入正确的手机号");
		// With the cellphone empty, its own check comes before the code's.
		type(next, R.id.modify_cellphone_new_phone, "");
		click(next, R.id.modify_cellphone_new_next);
		waitToast("手机号不能为空");
		type(next, R.id.modify_cellphone_new_phone, "13700137001");
		click(next, R.id.modify_cellphone_new_next);
		waitToast("验证码不能为空");

		// the server sets a new cellphone only after the old one was verified (the other test may have changed it)
		login(server.store.find("users", "userID", "10001").optString("cellphone"), SEEDED_PASSWORD);
		click(next, R.id.modify_cellphone_new_verification_code_get);
		waitToast("已发送验证码，请注意查收");
		type(next, R.id.modify_cellphone_new_verification_code, server.store.sentCodes.get("13700137001"));
		click(next, R.id.modify_cellphone_new_next);
		// The code is right, but the old cellphone was never verified, so the server refuses and
		// the screen stays open.
		waitToast("请先验证旧手机");
		assertFalse(next.isFinishing());
	}
}
