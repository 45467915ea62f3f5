package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.hldw2.activity.*;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.hldw2.service.Alert;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** DeviceTracking (Baidu) and PanoView. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void trackingRefreshesPositionStatusSpeedHeadingAddressAndDistance() throws Exception {
		phone(22.543, 114.02);
		Activity a = TestSupport.signIn("demo", "123456", 1, 1);
		assertTrue(a instanceof DeviceTracking);
		MapView map = a.findViewById(R.id.bmapsView);
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).startsWith("Car 101:Xiangmihu"), 10000));
		// The tolerance is 1e-9, so the device position must reach the marker unchanged.
		assertAt(22.533, 114.02, marker(map));
		// The first number in the icon name follows the status and the second the heading: W gives
		// 6 and E gives 2.
		assertEquals(R.drawable.device_1_6, res(marker(map)));
		String pop = text(map, R.id.textcache);
		assertTrue(pop, pop.contains("Moving") && pop.contains(":42.5Km/h") && pop.contains("Heading:W"));
		// 0.01 degree of latitude is about 1.1 km, shown in whole km as 1km.
		assertEquals("Distance to device: 1km", text(a, R.id.textView_distance));

		// The server's data is changed only under the TrackingServer class lock, as every read in
		// these tests does.
		synchronized (TrackingServer.class) {
			device(101).put("status", "2-5m");
			position(101, 22.534, 114.055, 93, 12, 1);
		}
		set(DeviceTracking.class, a, "countdown", 2);
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_address).startsWith("Car 101:Shopping Park"), 10000));
		assertAt(22.534, 114.055, marker(map));
		assertEquals(R.drawable.device_2_2, res(marker(map)));
		pop = text(map, R.id.textcache);
		assertTrue(pop, pop.contains("Stopped 5m") && pop.contains(":12.0Km/h") && pop.contains("Heading:E"));
		// 114.02 to 114.055 at this latitude is about 3.6 km east, plus about 1 km north, so
		// roughly 3.7 km is expected as 3km.
		assertEquals("Distance to device: 3km", text(a, R.id.textView_distance));
	}

	@Test
	public void distanceHiddenWithoutPhoneFixAndCoarseFixNearbySnapsToPhone() throws Exception {
		Activity a = TestSupport.signIn("demo", "123456", 1, 1);
		MapView map = a.findViewById(R.id.bmapsView);
		assertTrue(TestSupport.waitFor(() -> marker(map) != null, 10000));
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout_distance).getVisibility());

		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone(22.534, 114.02));
		// Ten seconds on the phone's clock let the location update reach the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// 0.001 degree of latitude is about 111 m, so a three-digit metre value is expected.
		assertTrue(text(a, R.id.textView_distance), text(a, R.id.textView_distance).matches("Distance to device: 1\\d\\dm"));
		assertAt(22.533, 114.02, marker(map));

		synchronized (TrackingServer.class) {
			// At 0.0005 degree, about 56 m from the phone, a fix with g 0 is expected to read as
			// nearby and the marker to sit on the phone.
			position(101, 22.5335, 114.02, 0, 0, 0);
		}
		// Refresh asks for the position at once rather than on the next poll.
		a.findViewById(R.id.btn_refresh_loc).performClick();
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_distance).equals("Device is nearby"), 5000));
		assertAt(22.534, 114.02, marker(map));
	}

	@Test
	public void refreshSendsCrForModel150AndShowsOfflineAnswer() throws Exception {
		Activity a = TestSupport.signIn("guest", "123456", 1, 1);
		assertTrue(TestSupport.waitFor(() -> marker((ViewGroup) a.findViewById(R.id.bmapsView)) != null, 10000));
		refreshSendsCr(a);
	}

	// Guest's device 104 (model 150) gets CR; offline, the server's -2 shows its toast.
	static void refreshSendsCr(Activity a) throws Exception {
		a.findViewById(R.id.btn_refresh_loc).performClick();
		// lastCommand gives "device type isSend": 1 while the device is reachable. After status 3
		// it gives 0 with the offline toast.
		assertTrue(TestSupport.waitFor(() -> lastCommand().equals("104 CR 1"), 5000));
		synchronized (TrackingServer.class) {
			device(104).put("status", "3");
		}
		a.findViewById(R.id.btn_refresh_loc).performClick();
		assertTrue(TestSupport.waitFor(() -> "Device offline".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("104 CR 0", lastCommand());
	}

	@Test
	public void drawerOpensEachScreenAndLogoutStopsAlert() throws Exception {
		Activity a = TestSupport.signIn("demo", "123456", 1, 1);
		assertTrue(drawerOpens(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tape).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_health_center).getVisibility());
		a.findViewById(R.id.btn_panoview).performClick();
		assertEquals(PanoView.class.getName(), started(a));
		startsAndLogsOut(a, Monitoring.class, CommandNew2.class);
	}

	// The drawer slides in as frames are drawn.
	static boolean drawerOpens(Activity a) {
		a.findViewById(R.id.btn_left).performClick();
		Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// The drawer advances only when frames are drawn: 40 draws 20 ms apart give it 800 ms of
		// phone clock.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			a.getWindow().getDecorView().draw(c);
		}
		// Returned, not asserted, so each caller states its own check.
		return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
	}

	// The drawer items and the settings button start their screens; logout stops Alert, opens Login.
	static void startsAndLogsOut(Activity a, Class<?> monitor, Class<?> setting) {
		Object[][] items = { { R.id.rl_device_list, DeviceList.class }, { R.id.rl_monitor, monitor },
				{ R.id.rl_history, DeviceHistory.class }, { R.id.rl_fence, DeviceZone.class },
				{ R.id.rl_mileage_count, MileageCount.class }, { R.id.rl_tape, VoiceComm.class }, { R.id.rl_msg, Message.class },
				{ R.id.rl_alarm, AlarmSet.class }, { R.id.rl_setting, setting }, { R.id.rl_device_info, DeviceInfo.class },
				{ R.id.rl_pwd, Password.class }, { R.id.rl_dmsg, DeviceMessage.class }, { R.id.rl_health_center, HealthCenter.class },
				{ R.id.btn_right, setting } };
		// started() takes the next queued start, so each click must start exactly one screen; one
		// extra or missing start shifts every later check.
		for (Object[] item : items) {
			a.findViewById((Integer) item[0]).performClick();
			assertEquals(((Class<?>) item[1]).getName(), started(a));
		}
		a.findViewById(R.id.rl_logout).performClick();
		// Logout asks first; only the positive button goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued work so the service stop and the Login start are recorded before they
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Alert.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	static String started(Activity a) {
		// Consumes the start it returns; with no start queued this throws NullPointerException.
		return shadowOf(a.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void hiddenPopupStaysHiddenAndMarkerKeepsMoving() throws Exception {
		Activity a = TestSupport.signIn("demo", "123456", 1, 1);
		MapView map = a.findViewById(R.id.bmapsView);
		assertTrue(TestSupport.waitFor(() -> map.findViewById(R.id.textcache) != null, 10000));
		((View) map.findViewById(R.id.textcache).getParent()).performClick();
		assertNull(map.findViewById(R.id.textcache));
		for (int i = 1; i <= 2; i++) {
			// i / 100.0 gives 114.04, then 114.05. The exact comparison below uses this same
			// double.
			double lng = 114.03 + i / 100.0;
			synchronized (TrackingServer.class) {
				position(101, 22.54, lng, 90, 20, 1);
			}
			a.findViewById(R.id.btn_refresh_loc).performClick();
			assertTrue("update " + i, TestSupport.waitFor(() -> ((LatLng) get(marker(map).getLayoutParams(), "position")).longitude == lng, 5000));
			assertNull(map.findViewById(R.id.textcache));
		}
		marker(map).performClick();
		assertTrue(TestSupport.waitFor(() -> map.findViewById(R.id.textcache) != null, 2000));
		// 114.03 + 2 / 100.0 need not equal the literal 114.05 exactly, hence the tolerance in
		// assertAt.
		assertAt(22.54, 114.05, (View) map.findViewById(R.id.textcache).getParent());
	}

	@Test
	public void panoramaAndSmallMapFollowTheDevice() throws Exception {
		Activity t = TestSupport.signIn("demo", "123456", 1, 1);
		t.findViewById(R.id.btn_panoview).performClick();
		Activity a = TestSupport.startNext();
		PanoramaView pano = a.findViewById(R.id.panorama);
		MapView map = a.findViewById(R.id.bmapsView);
		assertTrue(TestSupport.waitFor(() -> marker(map) != null, 10000));
		assertEquals(22.533, (double) get(pano, "latitude"), 1e-9);
		// Course 270 shows as heading 270; below, course 100 is expected as heading 90.
		assertEquals(270f, (float) get(pano, "heading"), 0);
		assertAt(22.533, 114.02, marker(map));
		assertEquals(R.drawable.device_1_6, res(marker(map)));
		// The small map is expected at zoom 18 and to keep its centre on the device.
		assertEquals(18f, map.getMap().getMapStatus().zoom, 0);
		assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.tv_no_panorama).getVisibility() == View.VISIBLE, 2000));

		synchronized (TrackingServer.class) {
			position(101, 22.54, 114.03, 100, 20, 1);
		}
		set(PanoView.class, a, "remainingSeconds", 2);
		assertTrue(TestSupport.waitFor(() -> (double) get(pano, "longitude") == 114.03, 5000));
		assertEquals(90f, (float) get(pano, "heading"), 0);
		assertAt(22.54, 114.03, marker(map));
		assertEquals(R.drawable.device_1_2, res(marker(map)));
		assertEquals(114.03, map.getMap().getMapStatus().target.longitude, 1e-9);
	}

	static String lastCommand() {
		synchronized (TrackingServer.class) {
			JSONArray cs = TrackingServer.data().optJSONArray("commands");
			// Expects at least one command; on an empty array c is null.
			JSONObject c = cs.optJSONObject(cs.length() - 1);
			return c.optInt("d") + " " + c.optString("type") + " " + c.optInt("isSend");
		}
	}

	static Location phone(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current time and made the GPS provider's last known one. It
		// is also returned so it can be passed to simulateLocation.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return l;
	}

	static JSONObject device(int id) throws Exception {
		// Returns the stored object itself, so put() on it changes what the server serves. Returns
		// null for an unknown id.
		JSONArray ds = TrackingServer.data().getJSONArray("devices");
		for (int i = 0; i < ds.length(); i++)
			if (ds.getJSONObject(i).getInt("id") == id)
				return ds.getJSONObject(i);
		return null;
	}

	static void position(int d, double lat, double lng, int course, double speed, int gps) throws Exception {
		// Adds a new position and leaves earlier ones in place; stop and stm are always 0 here.
		TrackingServer.data().getJSONArray("positions").put(new JSONObject().put("d", d).put("lat", lat).put("lng", lng)
				.put("c", course).put("s", speed).put("stop", 0).put("stm", 0).put("g", gps).put("t", System.currentTimeMillis()));
	}

	private static ImageView marker(ViewGroup map) {
		// The marker is the first ImageView child of the map view, or null before one is added.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ImageView)
				return (ImageView) map.getChildAt(i);
		return null;
	}

	static void assertAt(double lat, double lng, View v) throws Exception {
		LatLng p = (LatLng) get(v.getLayoutParams(), "position");
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}

	static String text(Object parent, int id) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		// A missing view reads as "", so waits can poll before the view exists.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static Object get(Object o, String name) {
		// Searches superclasses as well. For a name no class declares, c becomes null after Object
		// and the lookup throws NullPointerException.
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		// Only fields declared on c itself are found, which is why the class is passed in.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
