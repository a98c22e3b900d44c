/*
 * Robolectric tests of the voice entrust screen: holding a button records with a countdown, the
 * recording plays back, a photo is added, and the entrust is submitted. Other tests check that
 * leaving mid-recording releases the recorder, and that missing fields block the submit. seconds()
 * advances the main looper clock one second per step, so each once-a-second tick of the screen's
 * timers runs in turn. MediaRecorder writes nothing under Robolectric, so the test writes the
 * "recorded" bytes into the screen's temp file itself and later compares them with the uploaded
 * voice file.
 */
package com.raldebex.papersource.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.utils.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The voice entrust: record a request by holding the button, play it back, add a photo, submit.
 */
public class VoiceEntrustTest extends AppTestBase {

	private VoiceEntrustActivity open(Intent intent) throws Exception {
		final VoiceEntrustActivity screen = Robolectric.buildActivity(VoiceEntrustActivity.class, intent).setup().get();
		// The service phone getting its click listener is taken as the sign the screen is ready.
		waitFor(() -> screen.findViewById(R.id.voice_entrust_service_phone).hasOnClickListeners());
		return screen;
	}

	/** Lets the clock run, a second at a time, as the screen's once-a-second timers do. */
	private static void seconds(int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsPlaysAndSubmitsVoiceEntrust() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// the home tab: 委托 swaps to the top and opens its panel, whose second entry is 语音委托
		main.findViewById(R.id.home_page_entrust1).performClick();
		// One second lets the home tab swap the entrust icon to the top before its panel text is
		// read.
		seconds(1);
		assertEquals("语音委托", text(main, R.id.home_page_content1_content2_text));
		main.findViewById(R.id.home_page_content1_content2).performClick();
		final VoiceEntrustActivity screen = open(shadowOf(main).getNextStartedActivity());
		View start = screen.findViewById(R.id.voice_recording_start);
		// A long click starts recording and brings up the stop view.
		start.performLongClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_recording_stop).getVisibility());
		// the microphone: what MediaRecorder writes into the temp file
		String recording = FileManager.getSaveImagePath() + "temp.mp3";
		byte[] voice = "#!AMR\n voice entrust".getBytes(StandardCharsets.ISO_8859_1);
		FileOutputStream out = new FileOutputStream(recording);
		out.write(voice);
		out.close();
		seconds(3);
		// After three ticks the time reads 177, consistent with counting down from 180.
		assertEquals("177", text(screen, R.id.voice_recording_time));
		long now = SystemClock.uptimeMillis();
		// Lifting the finger ends the recording. The play button and the voice options appear, and
		// the time shows the length recorded, 3.
		start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_recording_play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_entrust_voice_opera_layout).getVisibility());
		assertEquals("3", text(screen, R.id.voice_recording_time));

		// ShadowMediaPlayer needs media info for a data source before it can play it, so the file
		// is registered with a 3000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(3000, 0));
		screen.findViewById(R.id.voice_recording_play).performClick();
		assertEquals("播放录音", text(screen, R.id.voice_recording_hint));
		seconds(1);
		// Playback counts down from 3, so 2 shows after one second.
		assertEquals("2", text(screen, R.id.voice_recording_time));
		seconds(2);
		// Once the 3-second playback has ended, the play button is shown again.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_recording_play).getVisibility());

		GridView grid = (GridView) screen.findViewById(R.id.voice_entrust_img_gridview);
		File photo = EntrustPhotos.writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"));
		byte[] original = Files.readAllBytes(photo.toPath());
		EntrustPhotos.pickPhotos(screen, grid, photo);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// The screen copies the picked photo, and the original file is left unchanged.
		assertArrayEquals("the user's photo stays as it was", original, Files.readAllBytes(photo.toPath()));
		((EditText) screen.findViewById(R.id.voice_entrust_name)).setText("王五");
		((EditText) screen.findViewById(R.id.voice_entrust_phone)).setText("13900139000");
		screen.findViewById(R.id.voice_entrust_submit).performClick();
		waitFor(screen::isFinishing);
		assertEquals("提交语音委托成功", ShadowToast.getTextOfLatestToast());

		JSONArray entrusts = server.store.list("entrusts");
		JSONObject entrust = entrusts.getJSONObject(entrusts.length() - 1);
		assertEquals("VOICE_ENTRUST", entrust.getString("entrustType"));
		assertEquals("0", entrust.getString("status"));
		// No user is logged in here, so the entrust is sent with an empty userID.
		assertEquals("", entrust.getString("userID"));
		assertEquals("王五", entrust.getString("linkman"));
		assertEquals("13900139000", entrust.getString("telephone"));
		assertEquals(1, entrust.getJSONArray("picList").length());
		String url = entrust.getString("voiceUrl");
		// The uploaded voice file, looked up by the URL's last path segment, holds exactly the
		// bytes written to the temp file.
		assertArrayEquals(voice, server.store.files.get(url.substring(url.lastIndexOf('/') + 1)).bytes);
	}

	@Test
	public void leavingWhileRecordingReleasesTheRecorder() throws Exception {
		ActivityController<VoiceEntrustActivity> controller = Robolectric.buildActivity(VoiceEntrustActivity.class,
				new Intent()).setup();
		VoiceEntrustActivity screen = controller.get();
		screen.findViewById(R.id.voice_recording_start).performLongClick();
		// ReflectionHelpers reads the private mRecorder field so that the recorder's shadow state
		// can be checked after the screen is gone.
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "mRecorder");
		screen.findViewById(R.id.titlebar_back).performClick();
		controller.pause().stop().destroy();
		// Taking the screen through pause, stop and destroy while still recording leaves the
		// recorder released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void noNameNoPhoneOrNoRecordingIsNotSent() throws Exception {
		VoiceEntrustActivity screen = open(new Intent());
		View submit = screen.findViewById(R.id.voice_entrust_submit);
		// The checks run in order (name, then phone, then the recording), and each click toasts
		// only the first thing missing.
		submit.performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.voice_entrust_name)).setText("王五");
		submit.performClick();
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.voice_entrust_phone)).setText("13900139000");
		submit.performClick();
		assertEquals("语音文件不存在", ShadowToast.getTextOfLatestToast());
	}
}
