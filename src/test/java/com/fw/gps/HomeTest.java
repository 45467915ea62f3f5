package com.fw.gps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.hldw2.activity.DeviceTracking;
import com.fw.gps.hldw2.activity.DeviceTrackingG;
import com.fw.gps.hldw2.activity.Home;
import com.fw.gps.hldw2.gpshome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import trackingserver.TrackingServer;

/** Home, Main's first tab, started on its own after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void baiduMenuHasVoiceFor155AndOneCopyOfEachRowAfterResumes() throws Exception {
		// The server's data is changed under the TrackingServer class lock.
		synchronized (TrackingServer.class) {
			// Model 155 is what adds "Voice" to the Baidu menu.
			TrackingTest.device(101).put("model", 155);
		}
		TestSupport.signIn("demo", "123456", 1, 1);
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		List<String> all = Arrays.asList("Tracking", "Voice", "History", "Geofence", "Commands", "Alarms", "Alarm set",
				"Offline map", "Log out", "Navigate");
		// Each round pauses and resumes Home. The menu and both tables must keep the same rows,
		// with none added twice.
		for (int i = 0; i < 3; i++) {
			assertEquals(all, menu(c.get()));
			assertEquals(3, ((TableLayout) c.get().findViewById(R.id.home_tableLayout_left)).getChildCount());
			assertEquals(1, ((TableLayout) c.get().findViewById(R.id.home_tableLayout_right)).getChildCount());
			c.pause().resume();
		}
		tap(c.get(), "Tracking");
		assertEquals(DeviceTracking.class.getName(), TrackingTest.started(c.get()));
	}

	@Test
	public void googleMenuHasNoOfflineMapNavigationOrVoice() throws Exception {
		TestSupport.signIn("demo", "123456", 1, 0);
		Home h = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(Arrays.asList("Tracking", "History", "Geofence", "Commands", "Alarms", "Alarm set", "Log out"), menu(h));
		// Without offline map, navigation and voice, the Google menu fits on one page.
		assertEquals(1, ((ViewFlipper) h.findViewById(R.id.viewFlipper)).getChildCount());
		tap(h, "Tracking");
		assertEquals(DeviceTrackingG.class.getName(), TrackingTest.started(h));
	}

	// The labels of the menu's cells on all its pages, in order.
	private static List<String> menu(Activity h) {
		List<String> out = new ArrayList<String>();
		ViewFlipper f = h.findViewById(R.id.viewFlipper);
		for (int i = 0; i < f.getChildCount(); i++)
			collect(f.getChildAt(i), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Empty labels are skipped, so blank cells do not appear in the list.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static void tap(Activity h, String label) {
		List<View> found = new ArrayList<View>();
		// findViewsWithText takes an ArrayList. found is one, and the double cast only changes its
		// static type. The first match is tapped.
		h.findViewById(R.id.viewFlipper).findViewsWithText((ArrayList<View>) (List<?>) found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
