/*
 * Tests the My tab of MainActivity: four rows open LoginActivity until someone logs in and their
 * own screens after, while feedback and about-us open either way. A login from the tab's login row
 * is followed through to the refreshed user, including what is handed to MeChat, and the update
 * row either says the app is up to date or offers the download in a dialog.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mechat.mechatlibrary.MCUserConfig;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.EntrustListActivity;
import com.raldebex.papersource.home.MyCollectionsActivity;
import com.raldebex.papersource.home.MyOrderActivity;
import com.raldebex.papersource.utils.PreferencesUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MyPageTest extends AccountTestBase {

	@Test
	public void rowsOpenTheirScreensBehindLogin() throws Exception {
		MainActivity tab = myTab().get();
		assertEquals("登录", text(tab, R.id.my_page_login));
		// Parallel to the screens array below: the row at each index opens the screen at the same
		// index.
		int[] behindLogin = {R.id.my_page_userinfo, R.id.my_page_myorder, R.id.my_page_myentrust, R.id.my_page_mycollections};
		for (int row : behindLogin) {
			assertOpens(tab, row, LoginActivity.class);
		}
		assertOpens(tab, R.id.my_page_feedback, FeedBackActivity.class);
		assertOpens(tab, R.id.my_page_aboutus, AboutUsActivity.class);

		// The same tab, not restarted, now opens the screens, so the login is checked on each
		// click.
		loginSeededUser();
		Class<?>[] screens = {UserInfoActivity.class, MyOrderActivity.class, EntrustListActivity.class, MyCollectionsActivity.class};
		for (int i = 0; i < behindLogin.length; i++) {
			assertOpens(tab, behindLogin[i], screens[i]);
		}
	}

	@Test
	public void loginFromTheTabRefreshesTheUserAndHandsItToMeChat() throws Exception {
		// Cleared so the asserts below see only what this login handed to MeChat.
		MCUserConfig.userInfo = null;
		ActivityController<MainActivity> tab = myTab();
		click(tab.get(), R.id.my_page_login);
		// Peeked and kept, to hand the login screen's result back to the tab.
		Intent toLogin = shadowOf(tab.get()).peekNextStartedActivity();
		LoginActivity login = follow(tab.get(), LoginActivity.class);
		type(login, R.id.login_name, SEEDED_PHONE);
		type(login, R.id.login_pwd, SEEDED_PASSWORD);
		click(login, R.id.login_login);
		// The login answers in the background and the screen closes once it succeeds.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});

		shadowOf(tab.get()).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the login answer does not carry the picture: only getUserInfo sets it
				return "http://b2b.example/files/picture.png".equals(PreferencesUtils.getUserInfo(tab.get()).getUser_avatar_uri());
			}
		});
		// MeChat gets the user id, the cellphone, and the company name as nickname.
		assertEquals("10001", MCUserConfig.userInfo.get("appUserId"));
		assertEquals(SEEDED_PHONE, MCUserConfig.userInfo.get("tel"));
		assertEquals("上海鸿图印务有限公司", MCUserConfig.userInfo.get("appNickName"));
		// Pausing and resuming shows the real name on the login row.
		tab.pause().resume();
		assertEquals("张三", text(tab.get(), R.id.my_page_login));
	}

	@Test
	public void checkUpdateSaysLatestOrOffersTheDownload() throws Exception {
		MainActivity tab = myTab().get();
		click(tab, R.id.my_page_update);
		waitToast("已是最新版本！");

		// Once the server reports version 1.1, the check shows the update dialog instead of the
		// toast.
		server.store.object("appVersion").put("version", "1.1");
		click(tab, R.id.my_page_update);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's title view holds the release notes.
		assertEquals("1. 修复已知问题\n2. 优化下单流程", ((TextView) dialog.findViewById(R.id.dialog_update_title)).getText().toString());
		// Submitting closes the dialog and opens the download in a browser.
		dialog.findViewById(R.id.dialog_update_submit).performClick();
		assertFalse(dialog.isShowing());
		Intent browser = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://b2b.example/files/papersource.apk", browser.getDataString());
	}

	private static void assertOpens(MainActivity tab, int row, Class<?> screen) {
		click(tab, row);
		// getNextStartedActivity takes the intent off the queue, so each call sees only what its
		// own click started.
		assertEquals(screen.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}
}
