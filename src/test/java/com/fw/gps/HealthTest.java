package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.HealthCenter;
import com.fw.gps.hldw2.gpshome.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** HealthCenter of watch 102 (model 156): the day's readings and the heart-rate interval command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@After
	public void tearDown() {
		// answerDelayMs is static on TrackingServer. The timeout test raises it to 600000, so it
		// is put back to 3000 here or later tests would wait on that delay too.
		TrackingServer.answerDelayMs = 3000;
	}

	private static Activity openHealth() {
		// Tab 0 is the IMEI tab, so this signs in as device 102 alone.
		Activity tracking = TestSupport.signIn("868120000000102", "123456", 0, 1);
		tracking.findViewById(R.id.rl_health_center).performClick();
		return TestSupport.startNext();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Renders the chart off screen and looks for one exact ARGB value. It needs the NATIVE
	 * graphics mode to get real pixels. The chart must already be laid out, since createBitmap
	 * refuses a zero width or height.
	 */
	private static boolean drawsColor(View chart, int color) {
		Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color)
					return true;
		return false;
	}

	@Test
	public void showsTheDaysHeartRateAndBloodPressure() {
		Activity a = openHealth();
		assertTrue(a instanceof HealthCenter);
		// "00" is what the field shows before any reading arrives. Waiting until it changes means
		// the day's data has loaded.
		assertTrue(TestSupport.waitFor(() -> !text(a, R.id.tv_heart_rate).equals("00"), 10000));
		// newest first from the server, reversed: the numbers show the day's first reading
		assertEquals("68", text(a, R.id.tv_heart_rate));
		assertEquals("115", text(a, R.id.tv_hypertension));
		assertEquals("75", text(a, R.id.tv_hypotension));
		assertTrue(drawsColor(a.findViewById(R.id.bc_heart_rate), Color.rgb(117, 198, 62)));
		assertTrue(drawsColor(a.findViewById(R.id.bc_hypertension), Color.rgb(248, 89, 41)));
		assertTrue(drawsColor(a.findViewById(R.id.bc_hypotension), Color.rgb(245, 215, 55)));

		// the day before has no readings: the numbers go back to 00 and the charts are empty
		a.findViewById(R.id.btn_before).performClick();
		// The condition is never true, so this only lets 1.5 s pass for the previous day's query
		// to answer. Its result is ignored.
		TestSupport.waitFor(() -> false, 1500);
		assertEquals("00", text(a, R.id.tv_heart_rate));
		assertTrue(!drawsColor(a.findViewById(R.id.bc_heart_rate), Color.rgb(117, 198, 62)));
	}

	@Test
	public void unansweredCommandEndsInTimeoutAndStopsPolling() throws Exception {
		// A 10 minute answer delay means the command is never answered within the test, which
		// forces the timeout path.
		TrackingServer.answerDelayMs = 600000;
		Activity a = openHealth();
		TestSupport.waitFor(() -> false, 1000);
		int sent = TrackingServer.data().getJSONArray("commands").length();
		// 4 minutes is under the 5 minute floor: the dialog opens again and nothing is sent
		setInterval(a, "4");
		TestSupport.waitFor(() -> false, 500);
		assertEquals(sent, TrackingServer.data().getJSONArray("commands").length());
		setInterval(a, "10");
		// the polls 5 s apart wait on the phone's clock
		assertTrue(TestSupport.waitOnClock(() -> getString(R.string.commandsendtimeout).equals(
				ShadowToast.getTextOfLatestToast()), 20000));
		// The minutes typed go to the server in seconds: "10" becomes 10 × 60 = 600.
		assertEquals("600", TrackingServer.data().getJSONArray("commands").getJSONObject(sent).getString("param"));
		// After the timeout the interval dialog is closed, not left waiting.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The interval is only sent when the dialog's checkbox is checked, so it is checked before the
	 * minutes are entered.
	 */
	private static void setInterval(Activity a, String minutes) {
		a.findViewById(R.id.btn_right).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.cb)).setChecked(true);
		((EditText) d.findViewById(R.id.et)).setText(minutes);
		d.findViewById(R.id.btn_OK).performClick();
	}

	private static String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
