/*
 * Checks the text and voice entrust screens against the stub server. Their guide overlay shows on
 * the first visit and stays hidden once tapped, and their call and chat buttons use the service
 * contact, or show hints when the logged-in user has none. open builds a screen and waits until
 * its phone button has a click listener, so the buttons are clicked only after the screen has
 * wired them.
 */
package com.raldebex.papersource.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mechat.mechatlibrary.MCClient;
import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The entrust screens' guide overlays and their call and chat buttons.
 */
public class EntrustServiceTest extends AppTestBase {

	private static <T extends Activity> T open(Class<T> screenClass, final int phoneId) throws Exception {
		final T screen = Robolectric.buildActivity(screenClass, new Intent()).setup().get();
		waitFor(() -> screen.findViewById(phoneId).hasOnClickListeners());
		return screen;
	}

	@Test
	public void guidesShowOnceAndLoggedOutButtonsReachDefaultService() throws Exception {
		int[][] screens = {{R.id.text_entrust_guide_view, R.id.text_entrust_service_phone, R.id.text_entrust_customer_service},
				{R.id.voice_entrust_guide_view, R.id.voice_entrust_service_phone, R.id.voice_entrust_customer_service}};
		Class<?>[] classes = {TextEntrustActivity.class, VoiceEntrustActivity.class};
		// Runs the same steps for both screens; each row of screens holds the guide, phone and
		// chat view ids for the class at the same index.
		for (int i = 0; i < 2; i++) {
			@SuppressWarnings("unchecked")
			Activity screen = open((Class<Activity>) classes[i], screens[i][1]);
			View guide = screen.findViewById(screens[i][0]);
			assertEquals(View.VISIBLE, guide.getVisibility());
			guide.performClick();
			assertEquals(View.GONE, guide.getVisibility());
			@SuppressWarnings("unchecked")
			Activity again = open((Class<Activity>) classes[i], screens[i][1]);
			assertEquals(View.GONE, again.findViewById(screens[i][0]).getVisibility());

			// The call button starts ACTION_CALL with the service number, and the chat button
			// records the group and agent ids in the chat client's config.
			again.findViewById(screens[i][1]).performClick();
			Intent call = shadowOf(again).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:400-800-1000", call.getDataString());
			MCClient.lastConfig = null;
			again.findViewById(screens[i][2]).performClick();
			assertEquals("mc-group-1", MCClient.lastConfig.getGroupId());
			assertEquals("mc-agent-1", MCClient.lastConfig.getAgentId());
		}
	}

	@Test
	public void userWithoutServiceGetsHints() throws Exception {
		// Blanks the seeded user's service fields in the stub store before logging in, so the
		// login reply carries no contact.
		JSONObject user = server.store.find("users", "cellphone", SEEDED_PHONE);
		for (String field : new String[] {"serviceTelephone", "groupID", "serviceID", "serviceName"}) {
			user.put(field, "");
		}
		loginSeededUser();
		MCClient.lastConfig = null;
		Activity text = open(TextEntrustActivity.class, R.id.text_entrust_service_phone);
		text.findViewById(R.id.text_entrust_service_phone).performClick();
		assertEquals("暂无联系电话", ShadowToast.getTextOfLatestToast());
		text.findViewById(R.id.text_entrust_customer_service).performClick();
		assertEquals("暂无客服信息", ShadowToast.getTextOfLatestToast());
		Activity voice = open(VoiceEntrustActivity.class, R.id.voice_entrust_service_phone);
		voice.findViewById(R.id.voice_entrust_service_phone).performClick();
		// On the voice screen both buttons show 暂无客服信息. The reset makes the second check read a
		// toast of its own rather than the first one again.
		assertEquals("暂无客服信息", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		voice.findViewById(R.id.voice_entrust_customer_service).performClick();
		assertEquals("暂无客服信息", ShadowToast.getTextOfLatestToast());
		// Neither screen started an activity or opened a chat.
		assertNull(shadowOf(text).getNextStartedActivity());
		assertNull(shadowOf(voice).getNextStartedActivity());
		assertNull(MCClient.lastConfig);
	}
}
