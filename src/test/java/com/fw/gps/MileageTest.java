package com.fw.gps;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.fw.gps.hldw2.gpshome.R;

import java.util.ArrayList;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** MileageCount, opened from the Baidu tracking screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MileageTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** Today's mileage of device 101 is the sum of the legs between its GPS/WIFI points. */
	@Test
	public void dayOfHistoryGivesTotal() throws Exception {
		// Midnight in the phone's own zone. Only points at or after it count, because the screen's
		// default range is today.
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		List<JSONObject> pts = new ArrayList<JSONObject>();
		JSONArray all = TrackingServer.data().getJSONArray("positions");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			// Points with g equal to 0 are left out, so the sum uses only GPS/WIFI points, as the
			// screen's total does.
			if (p.getInt("d") == 101 && p.getInt("g") != 0 && p.getLong("t") >= midnight)
				pts.add(p);
		}
		// Legs join points that are next to each other in time, so the points are sorted; the
		// order in the data is not relied on.
		pts.sort(Comparator.comparingLong(p -> p.optLong("t")));
		double km = 0;
		for (int i = 1; i < pts.size(); i++)
			km += haversineKm(pts.get(i - 1).getDouble("lat"), pts.get(i - 1).getDouble("lng"), pts.get(i).getDouble("lat"),
					pts.get(i).getDouble("lng"));
		// Makes sure the day has real movement, so the equality check below cannot pass on an
		// empty or one-point day.
		assertTrue(km > 1);

		TextView mileage = query("demo", 1);
		assertTrue(TestSupport.waitFor(() -> mileage.getText().length() > 0, 10000));
		// Locale.US keeps a dot as the decimal mark under any default locale. One decimal is
		// shown, e.g. 12.34 gives "12.3 km".
		assertEquals(String.format(Locale.US, "%.1f km", km), mileage.getText().toString());
	}

	/** A range with no points (device 103 has none today) shows no_result and no total. */
	@Test
	public void noPointsShowsNoResult() throws Exception {
		TextView mileage = query("7018000000103", 0);
		String none = mileage.getContext().getString(R.string.no_result);
		assertTrue(TestSupport.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("", mileage.getText().toString());
	}

	/** Signs in on the Baidu map, opens MileageCount from the drawer and queries its default range (today). */
	private static TextView query(String account, int tab) {
		// The tab is given by the caller: 1 is user name, 0 is plate. Map 1 is Baidu.
		Activity tracking = TestSupport.signIn(account, "123456", tab, 1);
		tracking.findViewById(R.id.rl_mileage_count).performClick();
		Activity mileage = TestSupport.startNext();
		mileage.findViewById(R.id.button_query).performClick();
		return (TextView) mileage.findViewById(R.id.textView_mileage);
	}

	private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		// 6371 km is the mean Earth radius. For example, 0.01° of latitude gives about 1.11 km.
		return 2 * 6371.0 * Math.asin(Math.sqrt(a));
	}
}
