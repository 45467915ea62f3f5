package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.DeviceTracking;
import com.fw.gps.hldw2.activity.DeviceTrackingG;
import com.fw.gps.hldw2.activity.Login;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceTask;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** Login: by user name and by IMEI onto each map, remember me, its toasts, the update. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		// freshApp returns the service URL. The update test derives the package's URL from it.
		url = TestSupport.freshApp();
	}

	private static AppConfig config() {
		return AppConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens Login and fills it in as TestSupport.signIn does, without the Google apps; taps login. */
	private static Activity tap(String name, String pass, int tab, int map) {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		((TabActivity) login).getTabHost().setCurrentTab(tab);
		((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(map);
		TestSupport.waitFor(() -> false, 100);
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		login.findViewById(R.id.button_login).performClick();
		return login;
	}

	private static String toastOf(String name, String pass, int tab, int map) {
		// Cleared so a toast from an earlier call is not taken for this one.
		ShadowToast.reset();
		Activity login = tap(name, pass, tab, map);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		// A refused sign-in starts no activity.
		assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void userNameSignInLoadsDevicesAndOpensBaiduTracking() throws Exception {
		Activity next = TestSupport.signIn("demo", "123456", 1, 1);
		assertTrue(next instanceof DeviceTracking);
		JSONArray devices = Application.getDeviceArray();
		assertEquals(3, devices.length());
		assertEquals(101, config().getSelectedDevice());
		assertEquals("Car 101", text(next, R.id.textView_Title));
		// Login type 0 with user id 1 is a user name sign-in. The IMEI sign-in below gives type 1
		// and user id 0.
		assertEquals(0, config().getLoginType());
		assertEquals(1, config().getUserId());
	}

	@Test
	public void imeiSignInOpensGoogleTrackingOfThatDevice() {
		Activity next = TestSupport.signIn("868120000000102", "123456", 0, 0);
		assertTrue(next instanceof DeviceTrackingG);
		assertEquals(102, config().getSelectedDevice());
		assertEquals(156, config().getSelectedDeviceModel());
		assertEquals(1, config().getLoginType());
		assertEquals(0, config().getUserId());
	}

	@Test
	public void rememberMeFillsTheFieldsNextTimeAndOnlyThen() {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
		TestSupport.signIn(login, "demo", "123456", 1, 1);
		Activity again = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox_Remember)).isChecked());
		assertEquals(1, ((TabActivity) again).getTabHost().getCurrentTab());
		assertEquals("demo", text(again, R.id.editText_UserName));
		assertEquals("123456", text(again, R.id.editText_Password));

		((CheckBox) again.findViewById(R.id.checkBox_Remember)).setChecked(false);
		TestSupport.signIn(again, "demo", "123456", 1, 1);
		Activity third = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("", text(third, R.id.editText_UserName));
		assertEquals("", text(third, R.id.editText_Password));
	}

	@Test
	public void missingFieldsWrongPasswordAndMissingGoogleAppsShowTheirToasts() {
		assertEquals(string(R.string.username_cannot_be_null), toastOf("", "123456", 1, 1));
		// On the IMEI tab a lone space counts as no plate.
		assertEquals(string(R.string.plate_cannot_be_null), toastOf(" ", "123456", 0, 1));
		assertEquals(string(R.string.password_cannot_be_null), toastOf("demo", "", 1, 1));
		assertEquals(string(R.string.username_or_password_error), toastOf("demo", "654321", 1, 1));
		assertEquals(string(R.string.plate_or_password_error), toastOf("868120000000102", "654321", 0, 1));
		// Without the Google apps, choosing Google maps is refused even with a right password.
		assertEquals(string(R.string.not_support_google_map), toastOf("demo", "123456", 1, 0));
	}

	/** Threads of server calls that are still alive. */
	private static long callThreads() {
		// startsWith also matches nested classes of WebServiceTask. Any thread with such a frame
		// in its stack counts as a live call.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(WebServiceTask.class.getName()))).count();
	}

	@Test
	public void aWrongPasswordsCallLeavesNoThreadBehind() {
		long before = callThreads();
		assertEquals(string(R.string.username_or_password_error), toastOf("demo", "654321", 1, 1));
		// Compared with the count before the call, so threads from other tests do not matter.
		assertTrue(TestSupport.waitFor(() -> callThreads() == before, 5000));
	}

	@Test
	public void accountWithoutDevicesShowsNoDevice() throws Exception {
		JSONArray devices = TrackingServer.data().getJSONArray("devices");
		// Removing the device at index 3 leaves guest with no devices.
		devices.remove(3);
		assertEquals(string(R.string.nodevice), toastOf("guest", "123456", 1, 1));
	}

	private static AlertDialog offerOfUpdate() {
		tap("demo", "123456", 1, 1);
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.find_new_version), shadowOf(offer).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		return offer;
	}

	@Test
	public void newerServerVersionOffersTheUpdate() throws Exception {
		// A server version of 2 makes the sign-in offer the update.
		TrackingServer.data().getJSONObject("config").put("version", 2);
		// cancelled: the sign-in goes on to the tracking screen
		offerOfUpdate().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
		assertTrue(TestSupport.startNext() instanceof DeviceTracking);

		// confirmed: AppUpdater shows its progress and downloads the stand-in's package
		ShadowAlertDialog.reset();
		ShadowLog.clear();
		AlertDialog offer = offerOfUpdate();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming replaces the offer with the progress dialog, so the wait is for any dialog
		// other than the offer.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer, 5000));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.soft_update), shadowOf(progress).getTitle().toString());
		// it logs the package's length once connected
		byte[] apk = new URL(url.replace("/openapiv3.asmx", "/app.apk")).openStream().readAllBytes();
		assertTrue(TestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith(":" + apk.length)), 10000));
		// the package, kept in the app's own folder, goes to the installer through a granted link
		assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(!progress.isShowing());
		// The installer gets a content URI with read permission granted, not a file path.
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The bytes behind the link must be the whole package.
		assertEquals(apk.length, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData()).readAllBytes().length);
	}
}
