package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.fw.gps.hldw2.activity.DeviceMessage;
import com.fw.gps.hldw2.activity.Message;
import com.fw.gps.hldw2.gpshome.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** Message and DeviceMessage, opened from the tracking screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** Signs demo in and opens the tracking drawer's item. */
	private static Activity open(int item) {
		Activity tracking = TestSupport.signIn("demo", "123456", 1, 1);
		tracking.findViewById(item).performClick();
		return TestSupport.startNext();
	}

	@Test
	public void drawerMessagesShowTheAccountsNoticesAndOneOpens() {
		Activity a = open(R.id.rl_msg);
		assertTrue(a instanceof Message);
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(a).contains("Maintenance"), 10000));
		List<String> texts = TestSupport.texts(a);
		// everyone's notices and demo's own, newest first; not guest's
		assertTrue(texts.toString(), texts.indexOf("Maintenance") < texts.indexOf("Renewal")
				&& texts.indexOf("Renewal") < texts.indexOf("Service notice"));
		assertFalse(texts.contains("Welcome"));
		// Item 1 is the second newest notice, Renewal.
		shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(1);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Renewal", shadowOf(notice).getTitle().toString());
		assertEquals("Car 103's service expires soon.", shadowOf(notice).getMessage().toString());
	}

	@Test
	public void deviceWithoutMessagesShowsNoResult() throws Exception {
		synchronized (TrackingServer.class) {
			// With no warnings at all, the device's list stays empty and no_result is shown.
			TrackingServer.data().put("warnings", new JSONArray());
		}
		Activity a = open(R.id.rl_dmsg);
		assertTrue(a instanceof DeviceMessage);
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(a.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void deviceMessagesLoadThirtyAPageAndTheNextAtTheEnd() throws Exception {
		synchronized (TrackingServer.class) {
			JSONArray warnings = TrackingServer.data().getJSONArray("warnings");
			// Ids from 100 up, all for device 101.
			for (int i = 0; i < 30; i++)
				warnings.put(new JSONObject().put("id", 100 + i).put("d", 101).put("kind", 0).put("text", "Alarm " + i));
		}
		// device 101 now has 33 warnings
		Activity a = open(R.id.rl_dmsg);
		ListView list = a.findViewById(R.id.listView);
		// The first page holds 30 rows.
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 30, 10000));
		list.smoothScrollToPosition(29);
		// Gives the smooth scroll time to reach the last row, which asks for the next page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 33, 10000));
		list.smoothScrollToPosition(32);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// no page after the last one (it would answer 2002, no_result)
		TestSupport.waitFor(() -> false, 500);
		assertEquals(33, list.getCount());
		// No toast means no request for a page past the last one was answered.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
