/*
 * Drives the registration screen, reached from the My tab's login screen, against the stub server.
 * One test checks the verification-code button's countdown and then registers a user who can log
 * in. Another leaves the screen while the countdown runs. The third checks the refusals made on
 * the screen and by the server. The code to type is read back from server.store.sentCodes, keyed
 * by phone number, so no fixed code is needed.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.raldebex.papersource.R;
import com.raldebex.papersource.models.UserInfo;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterTest extends AccountTestBase {

	@Test
	public void registerFromLoginThenLogIn() throws Exception {
		LoginActivity login = follow(clickMyTab(R.id.my_page_login), LoginActivity.class);
		click(login, R.id.login_register);
		RegisterActivity register = follow(login, RegisterActivity.class);

		type(register, R.id.register_mobile_phone, "13900139000");
		click(register, R.id.register_verification_code);
		waitToast("已发送验证码，请注意查收");
		TextView button = (TextView) register.findViewById(R.id.register_verification_code);
		// One second after the tap the label reads 60s and the button stays disabled for the
		// countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("已发送（60s）", button.getText().toString());
		assertFalse(button.isEnabled());
		// with MainActivity running beneath, the clock at times moves past idleFor and the countdown lags: some slack
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
		// After the countdown ends, the label and the enabled state come back.
		assertEquals("获取验证码", button.getText().toString());
		assertTrue(button.isEnabled());

		// This is the code the stub server recorded for this phone, so registration gets a valid
		// one.
		type(register, R.id.register_user_info_verification_code, server.store.sentCodes.get("13900139000"));
		type(register, R.id.register_user_info_password, "abc123");
		type(register, R.id.register_user_info_password_pre, "abc123");
		type(register, R.id.register_company_name, "测试纸业有限公司");
		type(register, R.id.register_real_name, "李四");
		click(register, R.id.register);
		waitToast("注册成功");
		// A successful registration finishes the register screen.
		assertTrue(register.isFinishing());

		// Logging in with the new phone and password, and reading back the real name and company,
		// shows the server stored the user as typed.
		UserInfo info = login("13900139000", "abc123");
		assertEquals("李四", info.getUser_realname());
		assertEquals("测试纸业有限公司", info.getUser_company_name());
	}

	@Test
	public void countdownGoesOnAfterLeavingTheScreen() throws Exception {
		LoginActivity login = follow(clickMyTab(R.id.my_page_login), LoginActivity.class);
		click(login, R.id.login_register);
		// The ActivityController, not just the activity, is kept and handed to
		// leaveDuringCountdown with the button's id.
		ActivityController<RegisterActivity> register = followScreen(login, RegisterActivity.class);
		type(register.get(), R.id.register_mobile_phone, "13900139002");
		click(register.get(), R.id.register_verification_code);
		waitToast("已发送验证码，请注意查收");
		leaveDuringCountdown(register, R.id.register_verification_code);
	}

	@Test
	public void registerChecksAndRefusals() throws Exception {
		// The screen is started on its own with an empty Intent, with no MainActivity beneath it.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup().get();
		// A seven-digit number is refused before any code is asked for, and an empty form is
		// refused on register.
		type(register, R.id.register_mobile_phone, "1390013");
		click(register, R.id.register_verification_code);
		waitToast("请输入正确的手机号");
		click(register, R.id.register);
		waitToast("请填写完整信息");

		type(register, R.id.register_user_info_verification_code, "123456");
		type(register, R.id.register_user_info_password, "abc123");
		type(register, R.id.register_company_name, "测试纸业有限公司");
		type(register, R.id.register_real_name, "李四");
		// With the seven-digit phone still entered, register is refused on the phone's format.
		click(register, R.id.register);
		waitToast("手机格式不正确");
		type(register, R.id.register_mobile_phone, "13900139001");
		type(register, R.id.register_user_info_password_pre, "abc124");
		click(register, R.id.register);
		// A confirmation that differs from the password, abc124 against abc123, is refused.
		waitToast("两次输入的密码不一致");

		// a code that was not sent is refused, and so is a cellphone already registered
		type(register, R.id.register_user_info_password_pre, "abc123");
		click(register, R.id.register_verification_code);
		waitToast("已发送验证码，请注意查收");
		// Appending "1" makes the typed code differ from the one the server sent.
		type(register, R.id.register_user_info_verification_code, server.store.sentCodes.get("13900139001") + "1");
		click(register, R.id.register);
		waitToast("验证码错误或已过期");
		type(register, R.id.register_mobile_phone, SEEDED_PHONE);
		click(register, R.id.register);
		// Switching to the seeded user's phone turns the refusal into the already-registered
		// message.
		waitToast("该手机号已注册");
		// None of the refusals closed the screen.
		assertFalse(register.isFinishing());
	}
}
