package com.fw.gps;

import static com.fw.gps.TrackingTest.get;
import static com.fw.gps.TrackingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.fw.gps.hldw2.activity.Monitoring;
import com.fw.gps.hldw2.activity.MonitoringG;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.TrackingServer;

/** Monitoring (Baidu) and MonitoringG (Google). */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void monitoringShowsAllDevicesAndTapSelectsOne() throws Exception {
		Activity t = TestSupport.signIn("demo", "123456", 1, 1);
		t.findViewById(R.id.rl_monitor).performClick();
		Activity a = TestSupport.startNext();
		assertTrue(a instanceof Monitoring);
		MapView map = a.findViewById(R.id.bmapsView);
		// Markers arrive after a server reply, so the test waits for them. The loop below then
		// expects all three.
		assertTrue(TestSupport.waitFor(() -> marker(map, "Car 103") != null, 10000));
		// Each row holds a name, latitude, longitude and the drawable its icon must show.
		Object[][] expected = { { "Car 101", 22.533, 114.02, R.drawable.device_1_6 },
				{ "Watch 102", 22.5333, 114.0199, R.drawable.device_2_6 }, { "Car 103", 22.55, 114.09, R.drawable.device_3_1 } };
		for (Object[] e : expected) {
			View m = marker(map, (String) e[0]);
			TrackingTest.assertAt((double) e[1], (double) e[2], m);
			assertEquals(e[0].toString(), (int) e[3], TrackingTest.res(m.findViewById(R.id.imageView_map_item)));
		}

		marker(map, "Watch 102").performClick();
		// A tap stores the device's id, name and model in AppConfig, in the form "id name model".
		assertEquals("102 Watch 102 156", selected(a));
		assertEquals("Watch 102", text(map, R.id.tv_title));
		assertTrue(text(map, R.id.textcache), text(map, R.id.textcache).contains("Stopped 3h"));
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).startsWith("Watch 102:Xiangmihu"), 5000));

		// Server data is changed while holding the TrackingServer class lock, so a reply built at
		// that moment does not see a half-made change.
		synchronized (TrackingServer.class) {
			TrackingTest.position(102, 22.534, 114.055, 90, 6, 1);
		}
		// Only a refresh fetches again, so the moved position shows after this click.
		a.findViewById(R.id.button_refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).startsWith("Watch 102:Shopping Park"), 5000));
		// The info window's parent view is what sits at the device's place on the map.
		TrackingTest.assertAt(22.534, 114.055, (View) map.findViewById(R.id.textcache).getParent());
		assertTrue(text(map, R.id.textcache), text(map, R.id.textcache).contains(":6.0Km/h"));
	}

	@Test
	public void myLocationAfterATappedDeviceStaysOnThePhone() throws Exception {
		Activity a = monitoring(22.543, 114.02);
		MapView map = a.findViewById(R.id.bmapsView);
		marker(map, "Car 103").performClick();
		a.findViewById(R.id.btn_mlocat).performClick();
		// This only runs the main looper for 500 ms; the result is ignored.
		TestSupport.waitFor(() -> false, 500);
		// The camera stays on the phone's place, not on the tapped Car 103.
		assertEquals(22.543, map.getMap().getMapStatus().target.latitude, 1e-9);
	}

	// A refresh whose reply lacks a field of one device keeps the last full list for the markers.
	@Test
	public void badRefreshKeepsEveryMarkerTappable() throws Exception {
		Activity a = monitoring(22.543, 114.02);
		MapView map = a.findViewById(R.id.bmapsView);
		synchronized (TrackingServer.class) {
			// Without modelName, device 103's entry in the next reply is incomplete.
			TrackingTest.device(103).remove("modelName");
		}
		// The current dialog is kept so the wait below sees a new one that has already been
		// dismissed, meaning the refresh is over.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.button_refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing(), 5000));
		// Car 103 must still answer a tap, using the list from before the refresh.
		marker(map, "Car 103").performClick();
		assertEquals("Car 103", text(map, R.id.tv_title));
	}

	// Monitoring opened from the tracking screen, with the phone at the given place and all markers on the map.
	private static Activity monitoring(double lat, double lng) {
		TrackingTest.phone(lat, lng);
		TestSupport.signIn("demo", "123456", 1, 1).findViewById(R.id.rl_monitor).performClick();
		Activity a = TestSupport.startNext();
		assertTrue(TestSupport.waitFor(() -> marker((ViewGroup) a.findViewById(R.id.bmapsView), "Car 103") != null, 10000));
		return a;
	}

	@Test
	@Config(shadows = TrackingGTest.Geo.class)
	public void monitoringGShowsAllDevicesAndTapSelectsOne() throws Exception {
		Activity t = TestSupport.signIn("demo", "123456", 1, 0);
		t.findViewById(R.id.rl_monitor).performClick();
		Activity a = TestSupport.startNext();
		assertTrue(a instanceof MonitoringG);
		GoogleMap map = TrackingGTest.map(a);
		List<Marker> markers = TrackingGTest.markers(map);
		// The wait relies on this list growing as markers are added, since it is read before any
		// exist.
		assertTrue(TestSupport.waitFor(() -> markers.size() == 3, 10000));
		Object[][] expected = { { "Car 101", 22.533, 114.02 }, { "Watch 102", 22.5333, 114.0199 }, { "Car 103", 22.55, 114.09 } };
		for (int i = 0; i < 3; i++) {
			// Titles are the device name followed by "@@" and more text.
			assertTrue(markers.get(i).getTitle().startsWith(expected[i][0] + "@@"));
			TrackingGTest.assertAt((double) expected[i][1], (double) expected[i][2], markers.get(i).getPosition());
		}

		// Index 1 is Watch 102, following the order checked above.
		tap(map, markers.get(1).getPosition());
		assertEquals("102 Watch 102 156", selected(a));
		// The map's private "view" field is read by reflection to get the surface that takes
		// touches.
		View surface = (View) get(map, "view");
		assertEquals("Watch 102", text(surface, R.id.tv_title));
		assertTrue(text(surface, R.id.textcache), text(surface, R.id.textcache).contains("Stopped 3h"));
		// This screen shows coordinates with three decimals: 22.5333 gives 22.533, and 114.0199
		// gives 114.020.
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).equals("Watch 102:22.533,114.020"), 5000));
	}

	/** The my-location button ends following the tapped device; a device tapped again after its window closed shows its address again. */
	@Test
	@Config(shadows = TrackingGTest.Geo.class)
	public void monitoringGMyLocationEndsFollowAndRetapShowsAddress() throws Exception {
		TrackingTest.phone(22.543, 114.02);
		Activity t = TestSupport.signIn("demo", "123456", 1, 0);
		t.findViewById(R.id.rl_monitor).performClick();
		Activity a = TestSupport.startNext();
		GoogleMap map = TrackingGTest.map(a);
		List<Marker> markers = TrackingGTest.markers(map);
		assertTrue(TestSupport.waitFor(() -> markers.size() == 3, 10000));
		View surface = (View) get(map, "view");

		tap(map, markers.get(1).getPosition());
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).equals("Watch 102:22.533,114.020"), 5000));
		View window = (View) surface.findViewById(R.id.textcache).getParent();
		// A tap at the centre of the info window closes it and hides the address bar.
		touch(surface, window.getLeft() + window.getWidth() / 2f, window.getTop() + window.getHeight() / 2f);
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout_address).getVisibility());
		// Tapping the same device again must bring its address back.
		tap(map, markers.get(1).getPosition());
		assertTrue(text(a, R.id.textView_address), TestSupport.waitFor(() -> text(a, R.id.textView_address).equals("Watch 102:22.533,114.020"), 5000));

		a.findViewById(R.id.btn_mlocat).performClick();
		TestSupport.waitFor(() -> false, 300);
		TrackingGTest.assertAt(22.543, 114.02, map.getCameraPosition().target);
		// All three events share one down time, so they form a single drag gesture.
		long now = SystemClock.uptimeMillis();
		float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Dragging 100 px to the right moves the view west. A smaller longitude afterwards shows
		// the camera is no longer held on the phone.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 100, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 100, y, 0));
		TestSupport.waitFor(() -> false, 300);
		assertTrue(map.getCameraPosition().target.longitude < 114.02);
	}

	private static String selected(Activity a) {
		AppConfig c = AppConfig.getInstance(a);
		return c.getSelectedDevice() + " " + c.getSelectedDeviceName() + " " + c.getSelectedDeviceModel();
	}

	/**
	 * Returns the first child whose map item text equals the name, or null if none does.
	 */
	private static View marker(ViewGroup map, String name) {
		for (int i = 0; i < map.getChildCount(); i++)
			if (name.equals(text(map.getChildAt(i), R.id.textView_map_item)))
				return map.getChildAt(i);
		return null;
	}

	// A finger taps the map at the point's place on screen.
	private static void tap(GoogleMap map, LatLng p) throws Exception {
		// GoogleMap's private point method turns a LatLng into a screen point.
		Method point = GoogleMap.class.getDeclaredMethod("point", LatLng.class);
		point.setAccessible(true);
		PointF at = (PointF) point.invoke(map, p);
		touch((View) get(map, "view"), at.x, at.y);
	}

	private static void touch(View surface, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same spot make a tap.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
