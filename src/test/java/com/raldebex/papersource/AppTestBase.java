package com.raldebex.papersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.XHttpClient;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

/**
 * Starts a fresh stub server for each test class and offers the waits and the login the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The seeded user of stubs/server/data.json. */
	protected static final String SEEDED_PHONE = "13800138000";
	protected static final String SEEDED_PASSWORD = "123456";

	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * One request at a time: loopj 1.4.6 runs every request of a client in one shared HttpContext, so under concurrent
	 * requests httpclient at times reads another thread's released connection from it ("Connection has been shut
	 * down"), whatever its version, which would make the tests unrepeatable.
	 */
	@Before
	public void oneRequestAtATime() {
		XHttpClient.client.setThreadPool(Executors.newSingleThreadExecutor());
	}

	/**
	 * Each test ends clean: loopj's requests still queued are dropped and the one under way is waited out, while this
	 * class's server still answers; Picasso's singleton, whose threads outlive the test's loopers, is shut down, so that
	 * the next test makes its own. No call of the app may have gone over plain http.
	 */
	@After
	public void endRequestsAndPicasso() throws Exception {
		ExecutorService requests = XHttpClient.client.getThreadPool();
		requests.shutdownNow();
		requests.awaitTermination(10, TimeUnit.SECONDS);
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		Picasso picasso = (Picasso) singleton.get(null);
		if (picasso != null) {
			singleton.set(null, null);
			picasso.shutdown();
		}
		assertEquals("calls over plain http", Collections.emptySet(), server.cleartext);
	}

	/** Waits until loopj's one request thread has run every call sent so far; their replies wait on the main looper. */
	protected static void waitOutRequests() throws Exception {
		XHttpClient.client.getThreadPool().submit(() -> { }).get();
	}

	/** Lays the view out again a pixel lower, as when the screen's layout moves it, without measuring it first. */
	protected static void layOut(View v) {
		v.layout(v.getLeft(), v.getTop() + 1, v.getRight(), v.getBottom() + 1);
	}

	/** Runs the main looper until the condition holds: loopj answers on its own threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting");
	}

	/** Logs in through LoginActivity, as the app does, and returns the saved UserInfo. */
	protected static UserInfo login(String loginID, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText(loginID);
		((EditText) login.findViewById(R.id.login_pwd)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return PreferencesUtils.getUserInfo(RuntimeEnvironment.getApplication());
	}

	protected static UserInfo loginSeededUser() throws Exception {
		return login(SEEDED_PHONE, SEEDED_PASSWORD);
	}
}
