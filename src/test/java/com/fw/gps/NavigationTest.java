package com.fw.gps;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.fw.gps.hldw2.activity.Home;
import com.fw.gps.hldw2.gpshome.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** Navigation, opened from Home's menu after a sign-in on the Baidu map, with the phone's position known. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** The Baidu Map app gets the route from the phone to device 101's last position. */
	@Test
	public void sendsDirectionIntentToBaiduMap() throws Exception {
		Activity home = home();
		PackageInfo baiduMap = new PackageInfo();
		baiduMap.packageName = "com.baidu.BaiduMap";
		// A package record is enough for the app's check for Baidu Map to find it.
		shadowOf(home.getPackageManager()).installPackage(baiduMap);
		Activity nav = navigate(home);
		// Navigation finishes itself once it has handed the route on.
		assertTrue(TestSupport.waitFor(nav::isFinishing, 10000));
		// getNextStartedActivity takes the intent off the queue.
		Intent sent = shadowOf(home.getApplication()).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", sent.getPackage());
		String uri = sent.getDataString();
		// The origin is the phone's position set in navigate.
		assertTrue(uri, uri.startsWith("bdapp://map/direction?origin=latlng:22.55,114.1|"));
		assertTrue(uri, uri.contains("&destination=latlng:22.533,114.02|name:Car 101&")); // 101's last point in data.json
	}

	/** Without the Baidu Map app its toast shows; a device with no position shows no_result; neither sends an intent. */
	@Test
	public void refusesWithoutBaiduMapOrDevicePosition() throws Exception {
		Activity home = home();
		Activity nav = navigate(home);
		String noApp = home.getString(R.string.navi_no_baidumap);
		assertTrue(TestSupport.waitFor(() -> noApp.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(nav.isFinishing());
		// peek does not take the intent off the queue; null means nothing was started.
		assertNull(shadowOf(home.getApplication()).peekNextStartedActivity());

		synchronized (TrackingServer.class) {
			JSONArray all = TrackingServer.data().getJSONArray("positions");
			// Removing from the end keeps the indices still to visit in place.
			for (int i = all.length() - 1; i >= 0; i--)
				if (all.getJSONObject(i).getInt("d") == 101)
					all.remove(i);
		}
		Activity nav2 = navigate(home);
		String none = home.getString(R.string.no_result);
		assertTrue(TestSupport.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(nav2.isFinishing());
		assertNull(shadowOf(home.getApplication()).peekNextStartedActivity());
	}

	/** Signs in demo (device 101) on the Baidu map, then runs Home as Main's first tab does. */
	private static Activity home() {
		TestSupport.signIn("demo", "123456", 1, 1);
		// Home is built directly, without Main around it.
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	/** With the phone at 22.55,114.1, taps Home's Navigation item and starts the screen it asks for. */
	private static Activity navigate(Activity home) {
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(22.55);
		phone.setLongitude(114.1);
		// The fix gets the current time, as a fresh one would have.
		phone.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
		click(home, R.string.Navigation);
		return TestSupport.startNext();
	}

	private static void click(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Uses the first view with that text. It throws if there is none.
		found.get(0).performClick();
	}
}
