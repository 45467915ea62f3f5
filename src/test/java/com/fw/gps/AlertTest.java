package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.fw.gps.hldw2.activity.AlarmSet;
import com.fw.gps.hldw2.activity.DeviceMessage;
import com.fw.gps.hldw2.activity.VoiceComm;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.hldw2.service.Alert;
import com.fw.gps.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import trackingserver.TrackingServer;

/** The Alert service: warning and voice notifications, and the AlarmSet switch that stops its polling. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	/**
	 * Set only by signInAndStartAlert. It stays null in a test that never starts the service.
	 */
	private ServiceController<Alert> alert;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@After
	public void tearDown() {
		// ends the service's polling thread
		if (alert != null)
			alert.destroy();
	}

	/** Signs in and runs the Alert service the tracking screen started, as Android would. */
	private Activity signInAndStartAlert(String name, int tab) {
		Activity tracking = TestSupport.signIn(name, "123456", tab, 1);
		// The tracking screen only asks for the service. The test builds Alert itself from that
		// same intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Alert.class.getName(), start.getComponent().getClassName());
		alert = Robolectric.buildService(Alert.class, start);
		return tracking;
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void newWarningRaisesOneNotificationThatOpensThatDevicesMessages() throws Exception {
		signInAndStartAlert("demo", 1);
		// a new warning of 103, not the selected device 101
		synchronized (TrackingServer.class) {
			TrackingServer.data().getJSONArray("warnings").put(new JSONObject().put("id", 8).put("d", 103).put("kind", 4)
					.put("t", System.currentTimeMillis()).put("text", "Power cut alarm"));
		}
		// The warning exists before the service starts, and the test expects the first poll to
		// raise it.
		alert.create().startCommand(0, 1);
		assertTrue(TestSupport.waitFor(() -> notifications().size() > 0, 10000));
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		// The title is the device name followed directly by the warning text, with no separator.
		assertEquals("Car 103Power cut alarm", n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DeviceMessage.class.getName(), open.getComponent().getClassName());
		assertEquals(103, open.getIntExtra("deviceId", 0));

		n.contentIntent.send();
		Activity messages = TestSupport.startNext();
		assertTrue(messages instanceof DeviceMessage);
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(messages).contains("Power cut alarm"), 10000));
		List<String> texts = TestSupport.texts(messages);
		// The messages screen lists earlier warnings of device 103 only: its low battery alarm
		// shows, while the SOS and geofence alarms do not.
		assertTrue(texts.toString(), texts.contains("Low battery alarm"));
		assertFalse(texts.toString(), texts.contains("SOS alarm") || texts.contains("Geofence alarm"));
	}

	@Test
	public void alarmAlertsTurnedOffOnAlarmSetAskNothing() throws Exception {
		Activity tracking = signInAndStartAlert("demo", 1);
		tracking.findViewById(R.id.rl_alarm).performClick();
		Activity settings = TestSupport.startNext();
		assertTrue(settings instanceof AlarmSet);
		CompoundButton alarms = settings.findViewById(R.id.switch_alarm_alert);
		assertTrue(alarms.isChecked());
		alarms.performClick();
		// The switch writes to AppConfig at once, before the service has started.
		assertFalse(AppConfig.getInstance(settings).isAlarmAlert());

		// from here every request goes to a recorder of the methods asked for
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			asked.add(ex.getRequestHeaders().getFirst("SOAPAction"));
			// Every call gets a 500 with no body (-1), so any request the service makes returns
			// nothing usable.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		recorder.start();
		System.setProperty("serviceUrl", "http://127.0.0.1:" + recorder.getAddress().getPort() + "/openapiv3.asmx");
		try {
			alert.create().startCommand(0, 1);
			// A plain 1.5 s wait, since the condition is never true. It gives a first poll time to
			// go out.
			TestSupport.waitFor(() -> false, 1500);
			// Only the two polling methods are checked. Other recorded calls do not fail the test.
			assertFalse(asked.toString(), asked.stream().anyMatch(a -> a.endsWith("GetNewWarn") || a.endsWith("GetVoiceNew")));
			assertEquals(0, notifications().size());
		} finally {
			recorder.stop(0);
		}
	}

	@Test
	public void newVoiceRaisesANotificationThatOpensTheVoiceScreen() throws Exception {
		synchronized (TrackingServer.class) {
			// With no warnings, only a new voice can raise a notification.
			TrackingServer.data().put("warnings", new JSONArray());
		}
		signInAndStartAlert("868120000000102", 0);
		alert.create().startCommand(0, 1);
		// the voices already there at the first poll raise nothing
		assertFalse(TestSupport.waitFor(() -> notifications().size() > 0, 1500));
		synchronized (TrackingServer.class) {
			TrackingServer.data().getJSONArray("voices").put(new JSONObject().put("id", 5).put("d", 102)
					.put("src", "1").put("t", System.currentTimeMillis()).put("len", 2));
		}
		// the next poll, 5 s after the first
		assertTrue(TestSupport.waitFor(() -> notifications().size() > 0, 8000));
		Notification n = notifications().getAllNotifications().get(0);
		// The title is the device name alone. The text is the voice string.
		assertEquals("Watch 102", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voice), n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(VoiceComm.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
