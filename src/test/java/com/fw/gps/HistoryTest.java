package com.fw.gps;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.hldw2.gpshome.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** DeviceHistory and DeviceHistoryViewG, opened from the Google tracking screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private Activity view;
	private GoogleMap map;
	private List<JSONObject> pts;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** Today's track is drawn, plays point by point, a drag seeks back, play resumes, replays. */
	@Test
	public void queryPlaysTrackAndSeeks() throws Exception {
		// assertShows indexes pts by seek bar progress, so the list must be filled before the view
		// opens.
		pts = points(101, false);
		openHistory().findViewById(R.id.button_query).performClick();
		view = TestSupport.startNext();
		map = ((MapFragment) view.getFragmentManager().findFragmentById(R.id.map)).getMap();
		SeekBar play = (SeekBar) view.findViewById(R.id.seekBar_play);
		assertTrue(TestSupport.waitFor(() -> play.getMax() == pts.size() - 1, 10000)); // its default max is 100
		assertShows(0);

		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
		CheckBox playBox = (CheckBox) view.findViewById(R.id.checkBox_play);
		playToEnd(playBox, play);

		// The drag lands only near the middle, so the check below asks only that it is strictly
		// between the ends.
		drag(play, play.getMax() / 2);
		int at = play.getProgress();
		assertTrue(at > 0 && at < play.getMax());
		assertShows(at);
		playToEnd(playBox, play);

		// Checking play again after the last point restarts from point 0.
		playBox.setChecked(true);
		assertShows(0);
		// At least three ticks show playback really advanced before it is paused.
		assertTrue(TestSupport.waitFor(() -> play.getProgress() >= 3, 5000));
		playBox.setChecked(false);
		// Pausing leaves the camera and info window on the current point.
		assertShows(play.getProgress());
	}

	/** Query rules: "show LBS" adds the LBS points; an end before the start is refused; an empty range closes the view. */
	@Test
	public void queryRules() throws Exception {
		Activity history = openHistory();
		((CheckBox) history.findViewById(R.id.checkBox_showlbs)).setChecked(true);
		history.findViewById(R.id.button_query).performClick();
		SeekBar play = (SeekBar) TestSupport.startNext().findViewById(R.id.seekBar_play);
		// With "show LBS" the points whose g is 0 are included too, so the bar's max is larger
		// than in the plain query.
		int last = points(101, true).size() - 1;
		assertTrue(TestSupport.waitFor(() -> play.getMax() == last, 10000));

		// An end on the day before at 12:00 lies before the start. The query is refused with a
		// toast and no activity is started.
		pickEnd(history, 1, 12);
		history.findViewById(R.id.button_query).performClick();
		assertEquals(history.getString(R.string.history_time_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(history.getApplication()).peekNextStartedActivity());

		// An end of today at 00:00 leaves no points, so the view opens and then finishes itself
		// with no_result.
		pickEnd(history, 0, 0);
		history.findViewById(R.id.button_query).performClick();
		Activity empty = TestSupport.startNext();
		assertTrue(TestSupport.waitFor(empty::isFinishing, 10000));
		assertEquals(empty.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
	}

	private static Activity openHistory() {
		Activity tracking = TestSupport.signIn("demo", "123456", 1, 0);
		tracking.findViewById(R.id.rl_history).performClick();
		return TestSupport.startNext();
	}

	/** The device's positions of today from the server's data, oldest first. */
	private static List<JSONObject> points(int device, boolean lbs) throws Exception {
		// Start of today in the system time zone. Earlier positions are not part of today's track.
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray all = TrackingServer.data().getJSONArray("positions");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			// A point whose g is 0 counts only when LBS points are asked for.
			if (p.getInt("d") == device && p.getLong("t") >= midnight && (lbs || p.getInt("g") != 0))
				out.add(p);
		}
		// Oldest first, so index i matches seek bar progress i.
		out.sort(Comparator.comparingLong(p -> p.optLong("t")));
		return out;
	}

	/** Checks play and follows each tick until playback stops itself at the last point. */
	private void playToEnd(CheckBox playBox, SeekBar play) throws Exception {
		playBox.setChecked(true);
		// Waiting with >= means a tick that jumps past p does not stall the loop. Each step checks
		// the point actually shown.
		for (int p = play.getProgress() + 1; p <= play.getMax(); p++) {
			final int want = p;
			assertTrue(TestSupport.waitFor(() -> play.getProgress() >= want, 5000));
			assertShows(play.getProgress());
		}
		// Playback unchecks the box itself once it reaches the last point.
		assertTrue(TestSupport.waitFor(() -> !playBox.isChecked(), 5000));
	}

	/** The camera is on point i and the info window shows its time. */
	private void assertShows(int i) throws Exception {
		LatLng target = map.getCameraPosition().target;
		// Both coordinates are joined into one string so a failure shows the pair. The doubles
		// must match exactly.
		assertEquals("camera", pts.get(i).getDouble("lat") + "," + pts.get(i).getDouble("lng"), target.latitude + "," + target.longitude);
		TextView info = (TextView) view.findViewById(R.id.textcache);
		assertNotNull("no info window at point " + i, info);
		// Formatted in the default time zone, the same zone used for midnight above.
		String time = new SimpleDateFormat("HH:mm:ss").format(pts.get(i).getLong("t"));
		assertTrue("info window at point " + i + ": " + info.getText(), info.getText().toString().contains(time));
	}

	/** A finger drags the seek bar to about the given progress. */
	private static void drag(SeekBar bar, int progress) {
		// x is the left padding plus the track's share. With a 1000 px track, no padding and max
		// 20, progress 10 gives x = 500.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (float) progress / bar.getMax();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
		// Runs the bar's listeners before the caller asserts on the new position.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the end label and picks the day (days back from today), then the hour, in the dialogs it opens. */
	private static void pickEnd(Activity a, int daysBack, int hour) {
		LocalDate day = LocalDate.now().minusDays(daysBack);
		a.findViewById(R.id.textView_end).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a 0-based month, hence getMonthValue() - 1.
		date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The time dialog is opened by the date's OK, so the looper must run before it can be
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
