package com.fw.gps;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.DeviceZonePoint;
import com.fw.gps.hldw2.activity.DeviceZonePointG;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** DeviceZone with DeviceZonePointG (Google map) and DeviceZonePoint (Baidu), opened from the tracking drawer. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** On the Google map a new fence is saved at the map's centre and the list reloads with it. */
	@Test
	public void addsFenceOnGoogleMap() throws Exception {
		Activity zone = openZone(0);
		ListView list = (ListView) zone.findViewById(R.id.listView);
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 1, 10000));
		// Clears the log so assertSentTimeZones counts only requests made from here on.
		ShadowLog.clear();
		zone.findViewById(R.id.button_add).performClick();
		// Peeked, not taken, so startNext can still start it. It is kept for receiveResult, since
		// the result is not sent back to zone on its own.
		Intent request = shadowOf(zone).peekNextStartedActivityForResult().intent;
		Activity point = TestSupport.startNext();
		assertEquals(DeviceZonePointG.class, point.getClass());
		assertEquals(point.getString(R.string.addElectronic), ((TextView) point.findViewById(R.id.textView_Title)).getText());
		GoogleMap map = ((MapFragment) point.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// The map is centred after it opens; a latitude of 0 means not yet.
		assertTrue(TestSupport.waitFor(() -> map.getCameraPosition().target.latitude != 0, 10000));
		LatLng centre = map.getCameraPosition().target;
		((EditText) point.findViewById(R.id.editText_name)).setText("School");
		// One press on a new fence is expected to give a radius of 200.0.
		point.findViewById(R.id.button_increase).performClick();
		point.findViewById(R.id.button_save).performClick();
		assertTrue(TestSupport.waitFor(point::isFinishing, 10000));
		assertEquals(point.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		JSONObject saved = fence("School");
		assertEquals(101, saved.getInt("d"));
		assertEquals("200.0", saved.getString("radius"));
		// The fence is saved at the centre's exact doubles, compared as text.
		assertEquals(centre.latitude + "," + centre.longitude, saved.getString("lat") + "," + saved.getString("lng"));
		assertSentTimeZones();

		// The result is handed to the zone screen by hand; only then does its list reload with the
		// new fence.
		shadowOf(zone).receiveResult(request, shadowOf(point).getResultCode(), null);
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 2, 10000));
		assertEquals("School", list.getItemAtPosition(1));
	}

	/** On the Baidu map a fence is edited (an empty name refused first), deleted; the empty list (2002) shows no_result. */
	@Test
	public void editsAndDeletesFenceOnBaiduMap() throws Exception {
		Activity zone = openZone(1);
		ListView list = (ListView) zone.findViewById(R.id.listView);
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 1, 10000));
		assertEquals("Office", list.getItemAtPosition(0));
		ShadowLog.clear();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent request = shadowOf(zone).peekNextStartedActivityForResult().intent;
		Activity point = TestSupport.startNext();
		assertEquals(DeviceZonePoint.class, point.getClass());
		assertEquals(point.getString(R.string.editelEctronic), ((TextView) point.findViewById(R.id.textView_Title)).getText());
		EditText name = (EditText) point.findViewById(R.id.editText_name);
		assertEquals("Office", name.getText().toString());

		// A name of only a space counts as empty: the save is refused and the screen stays open.
		name.setText(" ");
		point.findViewById(R.id.button_save).performClick();
		assertEquals(point.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(point.isFinishing());

		name.setText("Office 2");
		point.findViewById(R.id.button_increase).performClick();
		point.findViewById(R.id.button_save).performClick();
		assertTrue(TestSupport.waitFor(point::isFinishing, 10000));
		JSONObject saved = fence("Office 2");
		// The edit keeps id 1, so the existing fence is updated rather than a new one added.
		assertEquals(1, saved.getInt("id"));
		assertEquals("600.0", saved.getString("radius"));
		// The saved point is checked only to 1e-4.
		assertEquals(22.5431, saved.getDouble("lat"), 1e-4);
		assertEquals(114.0579, saved.getDouble("lng"), 1e-4);
		assertSentTimeZones();
		shadowOf(zone).receiveResult(request, shadowOf(point).getResultCode(), null);
		assertTrue(TestSupport.waitFor(() -> "Office 2".equals(list.getItemAtPosition(0)), 10000));

		// The long-click listener is called directly, and its confirm dialog's positive button
		// deletes.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String none = zone.getString(R.string.no_result);
		assertTrue(TestSupport.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, list.getCount());
		assertNull(fence("Office 2"));
	}

	/** Signs in demo (device 101) on map 0 Google / 1 Baidu, turns the app's request log on, opens DeviceZone. */
	private static Activity openZone(int map) {
		Activity tracking = TestSupport.signIn("demo", "123456", 1, map);
		// Requests are written to the log only with loggingEnabled set, and assertSentTimeZones
		// reads that log.
		AppConfig.getInstance(tracking).loggingEnabled = true;
		tracking.findViewById(R.id.rl_fence).performClick();
		return TestSupport.startNext();
	}

	/** The GetTracking requests sent since the zone screen opened (its own among them) name TimeZones. */
	private static void assertSentTimeZones() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebService.Get"))
			if (item.msg.startsWith("<GetTracking ")) {
				n++;
				// The trailing space in "<TimeZone " keeps it from matching "<TimeZones ".
				assertTrue(item.msg, item.msg.contains("<TimeZones ") && !item.msg.contains("<TimeZone "));
			}
		// Without at least one GetTracking request, the loop above would check nothing.
		assertTrue(n > 0);
	}

	private static JSONObject fence(String name) throws Exception {
		// Reads the server data under its class lock. Returns null when no fence has the name,
		// which the delete test relies on.
		synchronized (TrackingServer.class) {
			JSONArray all = TrackingServer.data().getJSONArray("geofences");
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getString("name").equals(name))
					return all.getJSONObject(i);
		}
		return null;
	}
}
