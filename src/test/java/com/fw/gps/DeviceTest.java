package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.DeviceInfo;
import com.fw.gps.hldw2.activity.Password;
import com.fw.gps.hldw2.activity.UserInfo;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** DeviceInfo, Password and UserInfo, reached from the tracking screen's drawer (UserInfo on its own). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	private static Activity open(String name, int tab, int drawerItem) {
		Activity tracking = TestSupport.signIn(name, "123456", tab, 1);
		tracking.findViewById(drawerItem).performClick();
		return TestSupport.startNext();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static boolean toast(int id) {
		return TestSupport.waitFor(() -> RuntimeEnvironment.getApplication().getString(id)
				.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static JSONObject row(String list, int index) throws Exception {
		return TrackingServer.data().getJSONArray(list).getJSONObject(index);
	}

	@Test
	public void deviceInfoLoadsAndAnEditSaves() throws Exception {
		Activity a = open("demo", 1, R.id.rl_device_info);
		assertTrue(a instanceof DeviceInfo);
		// The fields fill only after the server answers, hence the wait.
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_devicename).equals("Car 101"), 10000));
		assertEquals("8019000000101", text(a, R.id.textView_devicesn));
		assertEquals("GT106", text(a, R.id.textView_devicemodel));

		// The first press of save switches to edit boxes, and the second press sends.
		a.findViewById(R.id.button_save).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.editText_devicename).getVisibility());
		assertEquals("Car 101", text(a, R.id.editText_devicename));
		type(a, R.id.editText_devicename, " Car One ");
		type(a, R.id.editText_devicecontactphone, "13700009999");
		a.findViewById(R.id.button_save).performClick();
		assertTrue(toast(R.string.saveSucess));
		// The name is trimmed: " Car One " is saved and shown as "Car One".
		assertEquals("Car One", text(a, R.id.textView_devicename));
		assertEquals("Car One", row("devices", 0).getString("name"));
		assertEquals("13700009999", row("devices", 0).getString("cellPhone"));

		// a save the server refuses keeps the edit boxes and the typed value
		TrackingServer.data().getJSONArray("devices").remove(0);
		a.findViewById(R.id.button_save).performClick();
		type(a, R.id.editText_devicename, "Car Two");
		a.findViewById(R.id.button_save).performClick();
		assertTrue(toast(R.string.savefailed));
		assertEquals(View.VISIBLE, a.findViewById(R.id.editText_devicename).getVisibility());
		// The shown name keeps the last value that was saved.
		assertEquals("Car One", text(a, R.id.textView_devicename));
	}

	private static void change(Activity a, String old, String pass, String again) {
		type(a, R.id.editText_password, old);
		type(a, R.id.editText_newpassword, pass);
		type(a, R.id.editText_newpassword2, again);
		a.findViewById(R.id.button_save).performClick();
	}

	@Test
	public void passwordRulesAreCheckedBeforeSending() throws Exception {
		Activity a = open("demo", 1, R.id.rl_pwd);
		assertTrue(a instanceof Password);
		// "  " counts as empty, so spaces are trimmed before the checks run.
		change(a, "  ", "654321", "654321");
		assertTrue(toast(R.string.old_password_cannot_be_empty));
		change(a, "123456", " ", " ");
		assertTrue(toast(R.string.new_password_cannot_be_empty));
		// "12345 " trims to five characters and fails the length rule, while six characters pass
		// elsewhere.
		change(a, "123456", "12345 ", "12345 ");
		assertTrue(toast(R.string.new_password_length_error));
		change(a, "123456", "654321", "654320");
		assertTrue(toast(R.string.confirm_password_error));
		// A plain wait, so any request sent by mistake would have reached the server before the
		// stored password is checked.
		TestSupport.waitFor(() -> false, 500);
		assertEquals("123456", row("users", 0).getString("password"));

		// a change that gets no answer has failed
		TrackingServer.stop();
		change(a, "123456", "654321", "654321");
		assertTrue(toast(R.string.change_password_fail));
	}

	@Test
	public void accountPasswordChangesOnlyWithTheRightOldOne() throws Exception {
		Activity a = open("demo", 1, R.id.rl_pwd);
		// a remembered login keeps the new password for the next automatic sign-in
		AppConfig.getInstance(a).setLoginRemember(true);
		change(a, "111111", "654321", "654321");
		assertTrue(toast(R.string.change_password_fail));
		assertTrue(!a.isFinishing());
		// Both new fields are trimmed before they are compared, so " 654321" and "654321 " match.
		change(a, "123456", " 654321", "654321 ");
		assertTrue(toast(R.string.change_password_success));
		// Success closes the screen; the failed try above left it open.
		assertTrue(a.isFinishing());
		assertEquals("654321", row("users", 0).getString("password"));
		assertEquals("654321", AppConfig.getInstance(a).getUserPass());
		// Changing the account password leaves the device's own password as it was.
		assertEquals("123456", row("devices", 0).getString("password"));
	}

	@Test
	public void devicePasswordChangesForADeviceLogin() throws Exception {
		Activity a = open("868120000000102", 0, R.id.rl_pwd);
		change(a, "123456", "abcdef", "abcdef");
		assertTrue(toast(R.string.change_password_success));
		// A device login (tab 0) changes that device's row, index 1 for 102.
		assertEquals("abcdef", row("devices", 1).getString("password"));
	}

	@Test
	public void userInfoShowsTheAccount() {
		TestSupport.signIn("demo", "123456", 1, 1);
		// UserInfo shows the signed-in account, so it can start without going through the drawer.
		Activity a = Robolectric.buildActivity(UserInfo.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> text(a, R.id.textView_customername).equals("Demo User"), 10000));
		assertEquals("demo", text(a, R.id.textView_username));
		assertEquals("Li Lei", text(a, R.id.textView_contact));
		assertEquals("demo@example.com", text(a, R.id.textView_email));
		assertEquals("1 Fuhua Road, Futian, Shenzhen", text(a, R.id.textView_address));
	}
}
