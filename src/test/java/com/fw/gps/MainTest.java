package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fw.gps.hldw2.activity.DeviceList;
import com.fw.gps.hldw2.activity.DeviceTracking;
import com.fw.gps.hldw2.activity.Home;
import com.fw.gps.hldw2.activity.Main;
import com.fw.gps.hldw2.activity.Message;
import com.fw.gps.hldw2.activity.Monitoring;
import com.fw.gps.hldw2.activity.MonitoringG;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;

/** Main's tabs and its "com.fw.gps.device" broadcast; DeviceList from the tracking drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	private static ShadowTabSpec tab(Activity main, String tag) {
		// The TabHost's shadow finds the spec. The spec's own shadow gives its indicator and
		// content intent.
		return shadowOf(shadowOf(((TabActivity) main).getTabHost()).getSpecByTag(tag));
	}

	private static String label(ShadowTabSpec tab) {
		return ((TextView) tab.getIndicatorAsView().findViewById(R.id.tab_item_view_textview)).getText().toString();
	}

	@Test
	public void tabsShowHomeDevicesMonitoringOfTheMapAndMessages() {
		TestSupport.signIn("demo", "123456", 1, 1);
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		String[] tags = { "tab_home", "tab_list", "tab_monitoring", "tab_message" };
		int[] labels = { R.string.Home, R.string.DeviceList, R.string.Monitoring, R.string.Message };
		Class<?>[] screens = { Home.class, DeviceList.class, Monitoring.class, Message.class };
		for (int i = 0; i < tags.length; i++) {
			assertEquals(main.getString(labels[i]), label(tab(main, tags[i])));
			assertEquals(screens[i].getName(), tab(main, tags[i]).getContentAsIntent().getComponent().getClassName());
		}
		// Main opens on the Home tab.
		assertEquals(0, ((TabActivity) main).getTabHost().getCurrentTab());

		// with Google maps chosen at login the monitoring tab is MonitoringG
		AppConfig.getInstance(main).setMapType(1);
		Activity mainG = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(MonitoringG.class.getName(),
				tab(mainG, "tab_monitoring").getContentAsIntent().getComponent().getClassName());
	}

	@Test
	public void pickingADeviceOnTheListTabSwitchesMainToHome() {
		TestSupport.signIn("demo", "123456", 1, 1);
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabs = ((TabActivity) main).getTabHost();
		tabs.setCurrentTab(1);
		// the tab's content is not started by the host: run it on its own
		Activity list = Robolectric.buildActivity(DeviceList.class, tab(main, "tab_list").getContentAsIntent()).setup().get();
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(list).contains("Watch 102"), 10000));
		// Row 1 is Watch 102, since rows hold a name and a model and Car 101 is row 0.
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(1);
		// Picking a device switches Main back to the Home tab, index 0.
		assertTrue(TestSupport.waitFor(() -> tabs.getCurrentTab() == 0, 5000));
		assertEquals(102, AppConfig.getInstance(main).getSelectedDevice());
	}

	@Test
	public void pickingASecondDeviceShowsItOnTheTrackingScreen() {
		Activity tracking = TestSupport.signIn("demo", "123456", 1, 1);
		assertTrue(tracking instanceof DeviceTracking);
		tracking.findViewById(R.id.rl_device_list).performClick();
		// The tracking screen is paused and later resumed by hand. Its resume must pick up the
		// device chosen on the list.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tracking);
		Activity list = TestSupport.startNext();
		assertTrue(list instanceof DeviceList);
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(list).contains("Watch 102"), 10000));
		assertEquals("[Devices, Car 101, GT106, Watch 102, W156, Car 103, GT71]", TestSupport.texts(list).toString());
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(1);
		// Picking a device finishes the list.
		assertTrue(list.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tracking);
		assertEquals("Watch 102", ((TextView) tracking.findViewById(R.id.textView_Title)).getText().toString());
		// 102's status "2-3h" shows as stopped for 3h in the popup
		String stopped = tracking.getString(R.string.stationary) + " 3h";
		assertTrue(TestSupport.waitFor(() -> {
			TextView pop = tracking.findViewById(R.id.textcache);
			return pop != null && pop.getText().toString().contains(stopped);
		}, 10000));
	}
}
