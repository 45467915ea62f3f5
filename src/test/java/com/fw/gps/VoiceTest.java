package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fw.gps.hldw2.activity.Home;
import com.fw.gps.hldw2.activity.VoiceComm;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Account;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import trackingserver.TrackingServer;

/** VoiceComm of watch 102, opened from the tracking screen's drawer (rl_tape), and Home's Voice cell. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/**
	 * The phone's recorder: a busy microphone fails start, and stop throws when no audio came in
	 * since start (within 0.3 s) or when nothing was started.
	 */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Static, so setUp resets it before each test.
		 */
		static boolean busy;
		private long started;

		@Implementation
		protected void start() {
			if (busy)
				throw new RuntimeException("start failed.");
			started = System.currentTimeMillis();
			super.start();
		}

		@Implementation
		protected void stop() {
			// Stop without a running start throws, as the comment above says.
			if (getState() != STATE_RECORDING)
				throw new IllegalStateException();
			// A take stopped within 300 ms of start fails the way a recorder with no audio does.
			if (System.currentTimeMillis() - started < 300)
				throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		// busy would otherwise carry over from an earlier test.
		Mic.busy = false;
	}

	@After
	public void tearDown() {
		// answerDelayMs is static; one test raises it to 600000, so it is put back to 3000 after
		// each.
		TrackingServer.answerDelayMs = 3000;
	}

	private static void touch(View list, int action, float y) {
		// Every touch lands at x 50 on the given view.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void unansweredRecordCommandTimesOutAfterThreePollsFiveSecondsApart() {
		TrackingServer.answerDelayMs = 600000;
		Activity tracking = TestSupport.signIn("868120000000102", "123456", 0, 1);
		tracking.findViewById(R.id.rl_tape).performClick();
		Activity a = TestSupport.startNext();
		a.findViewById(R.id.btn_command).performClick();
		long sent = SystemClock.uptimeMillis();
		// the polls wait on the phone's clock, not in a sleeping thread: its 15 s pass in a few real ones
		assertTrue(TestSupport.waitOnClock(() -> a.getString(R.string.commandsendtimeout).equals(ShadowToast.getTextOfLatestToast()), 8000));
		// Three polls 5 s apart: the phone's clock must have moved at least 15 s.
		assertTrue(SystemClock.uptimeMillis() - sent >= 15000);
	}

	@Test
	public void aPassedDeviceGetsItsOwnVoices() {
		// demo's selected device is 101; the screen is opened for 102
		Activity tracking = TestSupport.signIn("demo", "123456", 1, 1);
		tracking.startActivity(new Intent(tracking, VoiceComm.class).putExtra("deviceId", 102).putExtra("deviceName", "Watch 102"));
		Activity a = TestSupport.startNext();
		ListView list = (ListView) a.findViewById(R.id.listview);
		// 4 is the pull-down header plus the device's three voices; item 3 is voice "3".
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 4, 10000));
		assertEquals("3", ((Account) list.getItemAtPosition(3)).getName());
	}

	@Test
	public void listsVoicesLoadsOlderOnPullDownAndPlaysOne() throws Exception {
		// 30 newer voices than the three in the data: page 1 holds 30, the pull-down brings 3 older
		JSONArray voices = TrackingServer.data().getJSONArray("voices");
		long now = System.currentTimeMillis();
		// Ids 10 to 39, with times from now - 1000 upward, all newer than the three voices already
		// in the data.
		for (int i = 0; i < 30; i++)
			voices.put(new JSONObject().put("id", 10 + i).put("d", 102).put("src", "1").put("t", now - 1000 + i).put("len", 2));
		Activity tracking = TestSupport.signIn("868120000000102", "123456", 0, 1);
		tracking.findViewById(R.id.rl_tape).performClick();
		Activity a = TestSupport.startNext();
		assertTrue(a instanceof VoiceComm);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// the list counts its pull-down header too
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 31, 10000));
		// Item 1, the first after the header, is id 10, the oldest new voice, so the list runs
		// oldest first.
		assertEquals("10", ((Account) list.getItemAtPosition(1)).getName());

		// the finger drags the list down past its top and lets go
		touch(list, MotionEvent.ACTION_DOWN, 10);
		// Moves of 20 px from 10 to 4990 carry the list well past its top before the finger lifts.
		for (int y = 10; y < 5000; y += 20)
			touch(list, MotionEvent.ACTION_MOVE, y);
		touch(list, MotionEvent.ACTION_UP, 5000);
		// 34 is the header plus 33 voices; the three older ones go in at the top.
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 34, 10000));
		assertEquals("1", ((Account) list.getItemAtPosition(1)).getName());
		assertEquals("3", ((Account) list.getItemAtPosition(3)).getName());

		// tapping a voice downloads it into the app's files and plays it; a second tap stops it
		File file = new File(a.getFilesDir(), "voice/3.amr");
		// A 5000 ms duration is registered so the player can prepare the downloaded file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> players.add(s));
		// Item positions count from the first visible row, so position 3 becomes that child index.
		list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, 3);
		assertTrue(TestSupport.waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED, 10000));
		// The file must begin with the AMR header, which shows the download wrote real audio.
		assertEquals("#!AMR\n", new String(Files.readAllBytes(file.toPath()), "US-ASCII").substring(0, 6));
		list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, 3);
		// A second tap releases the player; END is its state after release.
		assertEquals(State.END, players.get(0).getState());
	}

	/** VoiceComm as Home's Voice cell opens it for a model 155 device; returns its record button. */
	private static Button intercom() throws Exception {
		synchronized (TrackingServer.class) {
			// Changed under the server lock before sign-in, so Home sees model 155.
			TrackingTest.device(101).put("model", 155);
		}
		TestSupport.signIn("demo", "123456", 1, 1);
		Home h = Robolectric.buildActivity(Home.class).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		h.findViewById(R.id.viewFlipper).findViewsWithText(found, "Voice", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Activity a = TestSupport.startNext();
		assertTrue(a instanceof VoiceComm);
		return (Button) a.findViewById(R.id.btn_record);
	}

	private static String text(Button b) {
		return b.getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	@Config(shadows = Mic.class)
	public void briefTapAndBusyMicEndTheTakeAsTooShort() throws Exception {
		Button b = intercom();
		String idle = string(R.string.hold_and_spreak);
		touch(b, MotionEvent.ACTION_DOWN, 10);
		// Released at once, so the Mic shadow fails stop as too short and the button returns to
		// idle.
		touch(b, MotionEvent.ACTION_UP, 10);
		assertEquals(idle, text(b));

		Mic.busy = true;
		touch(b, MotionEvent.ACTION_DOWN, 10);
		// With the microphone busy, start fails but the pressed button still shows the release
		// text until the finger lifts.
		assertEquals(string(R.string.release_comletion), text(b));
		touch(b, MotionEvent.ACTION_UP, 10);
		assertEquals(idle, text(b));
	}

	@Test
	public void heldStillTheTakeEndsAndIsSentAtFifteenSeconds() throws Exception {
		Button b = intercom();
		JSONArray voices = TrackingServer.data().getJSONArray("voices");
		int before = voices.length();
		touch(b, MotionEvent.ACTION_DOWN, 10);
		// Held without moving, the take ends by itself at 15 s; 18 s allows for that.
		assertTrue(TestSupport.waitFor(() -> text(b).equals(string(R.string.hold_and_spreak)), 18000));
		// Only then is the take uploaded, adding one voice.
		assertTrue(TestSupport.waitFor(() -> voices.length() == before + 1, 10000));
	}

	@Test
	public void aCancelledGestureEndsTheTake() throws Exception {
		Button b = intercom();
		touch(b, MotionEvent.ACTION_DOWN, 10);
		// A 1.5 s pause so the take is running when the gesture is cancelled.
		TestSupport.waitFor(() -> false, 1500);
		touch(b, MotionEvent.ACTION_CANCEL, 10);
		assertEquals(string(R.string.hold_and_spreak), text(b));
	}
}
