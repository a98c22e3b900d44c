/*
 * Tests resetting the password from the login screen's forgot-password link, a countdown that goes
 * on while the screen is left, and the checks made before and by the server. The code typed back
 * is read from server.store.sentCodes, which holds the code sent to each cellphone.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.raldebex.papersource.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChangePasswordTest extends AccountTestBase {

	@Test
	public void resetPasswordFromLoginThenLogInWithIt() throws Exception {
		LoginActivity login = follow(clickMyTab(R.id.my_page_login), LoginActivity.class);
		click(login, R.id.login_forget_password);
		ChangePasswordActivity change = follow(login, ChangePasswordActivity.class);

		type(change, R.id.change_password_cellphone, SEEDED_PHONE);
		click(change, R.id.change_password_verification_code);
		waitToast("已发送验证码，请注意查收");
		// The code the server sent to this cellphone, as the user would read it.
		type(change, R.id.change_password_verification_code_tv, server.store.sentCodes.get(SEEDED_PHONE));
		type(change, R.id.change_password_password, "654321");
		type(change, R.id.change_password_password_pre, "654321");
		click(change, R.id.change_password_submit);
		waitToast("修改密码成功");
		assertTrue(change.isFinishing());

		// Logging in with the new password gives the seeded user back.
		assertEquals("张三", login(SEEDED_PHONE, "654321").getUser_realname());
	}

	@Test
	public void countdownGoesOnAfterLeavingTheScreen() throws Exception {
		LoginActivity login = follow(clickMyTab(R.id.my_page_login), LoginActivity.class);
		click(login, R.id.login_forget_password);
		ActivityController<ChangePasswordActivity> change = followScreen(login, ChangePasswordActivity.class);
		type(change.get(), R.id.change_password_cellphone, SEEDED_PHONE);
		click(change.get(), R.id.change_password_verification_code);
		waitToast("已发送验证码，请注意查收");
		leaveDuringCountdown(change, R.id.change_password_verification_code);
	}

	@Test
	public void resetChecksAndRefusals() throws Exception {
		// Built directly, with no login, since the reset needs none.
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent()).setup().get();
		// A ten-digit number is refused before any code is requested.
		type(change, R.id.change_password_cellphone, "2380013800");
		click(change, R.id.change_password_verification_code);
		waitToast("请输入正确的手机号");
		click(change, R.id.change_password_submit);
		// Submitting with code and passwords empty is refused as incomplete.
		waitToast("请填写完整信息");
		type(change, R.id.change_password_verification_code_tv, "123456");
		type(change, R.id.change_password_password, "654321");
		click(change, R.id.change_password_submit);
		// With code and password filled, the ten-digit cellphone is refused next.
		waitToast("手机格式不正确");
		type(change, R.id.change_password_cellphone, "13900139000");
		click(change, R.id.change_password_submit);
		// With a valid cellphone, the empty confirmation fails the match check.
		waitToast("两次输入的密码不一致");

		// the server refuses an unregistered cellphone, and a code that was not sent
		type(change, R.id.change_password_password_pre, "654321");
		click(change, R.id.change_password_submit);
		// Every local check now passes, so this refusal comes from the server.
		waitToast("该手机号未注册");
		type(change, R.id.change_password_cellphone, SEEDED_PHONE);
		click(change, R.id.change_password_submit);
		// The seeded cellphone is registered, but no code was sent to it in this test.
		waitToast("验证码错误或已过期");
		assertFalse(change.isFinishing());
	}
}
