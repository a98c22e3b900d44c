/*
 * Drives LoginActivity the way a user would, starting from the My tab of MainActivity, and checks
 * both success and refusal. A successful login as the stub server's seeded user must save the
 * user's profile, set the push alias, send the shop and area refresh broadcasts, and finish with
 * result code 1002. Helpers build the login activity from MainActivity's recorded start intent,
 * then fill in and submit the form.
 */
package com.raldebex.papersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.PreferencesUtils;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in through LoginActivity, opened from the My tab's "登录".
 */
public class LoginTest extends AppTestBase {

	@Test
	public void theSeededUserLogsInFromTheMyTab() throws Exception {
		// Clears the alias first, so the later check proves that this login set it.
		JPushInterface.alias = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// The fourth tab holds the login button. Its click only records the start of
		// LoginActivity, which openLogin then builds.
		main.findViewById(R.id.activity_main_indicator_four).performClick();
		main.findViewById(R.id.my_page_login).performClick();
		final LoginActivity login = openLogin(main);
		type(login, SEEDED_PHONE, SEEDED_PASSWORD);
		// The activity finishes only after the server's login reply has been handled.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});

		Application app = RuntimeEnvironment.getApplication();
		UserInfo info = PreferencesUtils.getUserInfo(app);
		assertTrue(info.isIs_login());
		assertEquals(10001L, info.getUser_fid());
		// The saved token must be one the stub server issued for this user id.
		assertEquals("10001", server.store.tokens.get(info.getUser_token()));
		assertEquals("张三", info.getUser_realname());
		assertEquals("全国", info.getUser_area());
		assertEquals("mc-agent-1", info.getService_service_id());
		assertEquals("10001", JPushInterface.alias);
		List<String> sent = new ArrayList<String>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			sent.add(broadcast.getAction());
		}
		assertTrue(sent.contains("action_shop_refresh"));
		assertTrue(sent.contains("action_area_refresh"));
		assertEquals(1002, shadowOf(login).getResultCode());
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordIsRefused() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.activity_main_indicator_four).performClick();
		main.findViewById(R.id.my_page_login).performClick();
		LoginActivity login = openLogin(main);

		type(login, SEEDED_PHONE, "");
		// An empty password is refused before any request is sent, so the toast is checked at once
		// with no wait.
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());

		type(login, SEEDED_PHONE, "654321");
		// A wrong password does reach the server, so the refusal toast appears only after the
		// server's reply is handled.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(login.isFinishing());
		assertFalse(PreferencesUtils.getUserInfo(login).isIs_login());
	}

	private static LoginActivity openLogin(MainActivity main) {
		// Idles the main looper first, so any startActivity posted by the click has been recorded
		// before it is read.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// A started intent is only recorded, not run, so the activity is built here from that same
		// intent.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_pwd)).setText(password);
		login.findViewById(R.id.login_login).performClick();
	}
}
