package com.fw.gps;

import static com.fw.gps.TrackingTest.get;
import static com.fw.gps.TrackingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import com.fw.gps.hldw2.activity.*;
import com.fw.gps.hldw2.gpshome.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import trackingserver.TrackingServer;

/** DeviceTrackingG (Google). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingGTest.Geo.class)
public class TrackingGTest {

	/** The phone's geocoder: the address of a point is its coordinates. */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Every point resolves to one address whose only line is its coordinates to three
		 * decimals, so the shown text is predictable; max is ignored.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			// Locale.US keeps the decimal separator a dot whatever the default locale; 114.02
			// prints as 114.020.
			a.setAddressLine(0, String.format(Locale.US, "%.3f,%.3f", lat, lng));
			return Collections.singletonList(a);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void trackingRefreshesMarkerLineAddressAndDistance() throws Exception {
		TrackingTest.phone(22.543, 114.02);
		Activity a = TestSupport.signIn("demo", "123456", 1, 0);
		assertTrue(a instanceof DeviceTrackingG);
		GoogleMap map = map(a);
		// The address comes after the marker, through the geocoder above, so it is polled for
		// rather than read once.
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).equals("Car 101:22.533,114.020"), 10000));
		Marker m = markers(map).get(0);
		assertAt(22.533, 114.02, m.getPosition());
		assertTrue(m.getTitle(), m.getTitle().contains("Moving") && m.getTitle().contains(":42.5Km/h") && m.getTitle().contains("Heading:W"));
		assertEquals(R.drawable.device_1_6, icon(a));
		// The line runs from the device (point 0) to the phone (point 1).
		assertAt(22.533, 114.02, line(map).get(0));
		assertAt(22.543, 114.02, line(map).get(1));
		// The phone and device are 0.01 degree of latitude apart, about 1.1 km, shown as 1km.
		assertEquals("Distance to device: 1km", text(a, R.id.textView_distance));
		// The popup held in the map's view field shows the marker's title.
		assertEquals(m.getTitle(), text(get(map, "view"), R.id.textcache));

		synchronized (TrackingServer.class) {
			TrackingTest.device(101).put("status", "2-5m");
			TrackingTest.position(101, 22.534, 114.055, 93, 12, 1);
		}
		// A low countdown brings the next poll within the 10 s wait below.
		TrackingTest.set(DeviceTrackingG.class, a, "countdown", 2);
		assertTrue(TestSupport.waitFor(() -> m.getPosition().longitude == 114.055, 10000));
		assertAt(22.534, 114.055, line(map).get(0));
		assertTrue(m.getTitle(), m.getTitle().contains("Stopped 5m") && m.getTitle().contains(":12.0Km/h") && m.getTitle().contains("Heading:E"));
		// Status 2-5m is expected as Stopped 5m with a device_2 icon; course 93 reads as E.
		assertEquals(R.drawable.device_2_2, icon(a));
		assertEquals("Distance to device: 3km", text(a, R.id.textView_distance));
		// The address follows the move on a later update, so it gets its own wait.
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).equals("Car 101:22.534,114.055"), 5000));
	}

	@Test
	public void refreshSendsCrForModel150AndShowsOfflineAnswer() throws Exception {
		Activity a = TestSupport.signIn("guest", "123456", 1, 0);
		assertTrue(TestSupport.waitFor(() -> !markers(map(a)).isEmpty(), 10000));
		// No phone fix is set in this test, so the distance row stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout_distance).getVisibility());
		TrackingTest.refreshSendsCr(a);
	}

	@Test
	public void drawerOpensEachScreenAndLogoutStopsAlert() throws Exception {
		Activity a = TestSupport.signIn("guest", "123456", 1, 0);
		assertTrue(TrackingTest.drawerOpens(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tape).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_health_center).getVisibility());
		TrackingTest.startsAndLogsOut(a, MonitoringG.class, Setting.class);
	}

	static GoogleMap map(Activity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@SuppressWarnings("unchecked")
	static List<Marker> markers(GoogleMap map) {
		return (List<Marker>) get(map, "markers");
	}

	// The points of the last visible line.
	@SuppressWarnings("unchecked")
	private static List<LatLng> line(GoogleMap map) {
		// Hidden lines stay in the list, so only the last visible one is current. Returns null
		// when none is visible.
		List<Object> lines = (List<Object>) get(map, "lines");
		for (int i = lines.size() - 1; i >= 0; i--)
			if ((boolean) get(lines.get(i), "visible"))
				return (List<LatLng>) get(lines.get(i), "points");
		return null;
	}

	private static int icon(Activity a) {
		return TrackingTest.res(((View) get(a, "markerView")).findViewById(R.id.imageView_map_item));
	}

	static void assertAt(double lat, double lng, LatLng p) {
		// The 1e-9 tolerance means positions must reach the map unconverted.
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}
}
