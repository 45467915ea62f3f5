package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.Command;
import com.fw.gps.hldw2.activity.CommandNew2;
import com.fw.gps.hldw2.activity.Setting;
import com.fw.gps.hldw2.gpshome.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** Setting (models other than 71/106), CommandNew2 (71/106) and the sent-command list Command. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		// The field is static, so tearDown puts back 3000 ms for the tests that follow.
		TrackingServer.answerDelayMs = 0;
	}

	@After
	public void tearDown() {
		TrackingServer.answerDelayMs = 3000;
	}

	/** Signs in, taps the tracking screen's command button and waits for the settings to load. */
	private static Activity openCommands(String name, int tab) {
		Activity tracking = TestSupport.signIn(name, "123456", tab, 1);
		tracking.findViewById(R.id.btn_right).performClick();
		return startLoaded();
	}

	/** Starts the screen asked for and waits until the loading dialog it opens has closed again. */
	private static Activity startLoaded() {
		// Taken before the start, so a dialog left from the previous screen is not mistaken for
		// this screen's loading dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		Activity a = TestSupport.startNext();
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& !ShadowDialog.getLatestDialog().isShowing(), 10000));
		return a;
	}

	private static AlertDialog tapRow(ListView list, int row) {
		shadowOf(list).performItemClick(row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The i-th input of a dialog built with setView. */
	private static EditText field(AlertDialog d, int i) {
		// Assumes the dialog's view is a ViewGroup whose children are the inputs, in order.
		return (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(i);
	}

	private static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work, so whatever the button posted has happened before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean toast(int id) {
		// True once the latest toast shows that string. False after 10 s.
		return TestSupport.waitFor(() -> RuntimeEnvironment.getApplication().getString(id)
				.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static JSONObject settings(String device) throws Exception {
		return TrackingServer.data().getJSONObject("settings").getJSONObject(device);
	}

	@Test
	public void settingLoadsSettingsAndSendsACommandTheDeviceAnswers() throws Exception {
		Activity a = openCommands("868120000000102", 0);
		assertTrue(a instanceof Setting);
		AlertDialog d = tapRow((ListView) a.findViewById(R.id.listView), 1);
		assertEquals("13800000000", field(d, 0).getText().toString());
		field(d, 0).setText("13911112222");
		confirm(d);
		assertTrue(toast(R.string.commandsendsuccess));
		assertEquals("13911112222", settings("102").getString("centerPhone"));
	}

	@Test
	public void offlineActivationSendsItsSmsToTheDeviceNumber() {
		Activity a = openCommands("868120000000102", 0);
		ListView list = (ListView) a.findViewById(R.id.listView);
		AlertDialog d = tapRow(list, 6);
		confirm(d);
		// an empty number asks again and sends nothing
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(d, again);
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// The number is trimmed before sending: " 13900000102 " goes out as "13900000102".
		field(again, 0).setText(" 13900000102 ");
		confirm(again);
		assertEquals("13900000102", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("LMT,0#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// the number is kept for the next time
		assertEquals("13900000102", field(tapRow(list, 6), 0).getText().toString());
	}

	@Test
	public void commandNew2SendsACommandForModel106() throws Exception {
		Activity a = openCommands("demo", 1);
		assertTrue(a instanceof CommandNew2);
		ListView list = (ListView) a.findViewById(R.id.lv);
		// sn 8019... offers the timer switch; not 7018... offers remote shutdown
		assertEquals(14, list.getAdapter().getCount());
		AlertDialog d = tapRow(list, 3);
		assertEquals("13800000011", field(d, 0).getText().toString());
		field(d, 0).setText("111");
		field(d, 1).setText("222");
		confirm(d);
		assertTrue(toast(R.string.commandsendsuccess));
		assertEquals("111", settings("101").getString("sos1"));
		assertEquals("222", settings("101").getString("sos2"));
	}

	@Test
	public void commandToAnOfflineDeviceIsSaved() throws Exception {
		// Device 103 is offline in the server data, so the command is stored with isSend 0 instead
		// of being sent.
		Activity a = openCommands("7018000000103", 0);
		assertTrue(a instanceof CommandNew2);
		ListView list = (ListView) a.findViewById(R.id.lv);
		assertEquals(8, list.getAdapter().getCount());
		confirm(tapRow(list, 1));
		assertTrue(toast(R.string.commandsave));
		JSONArray cmds = TrackingServer.data().getJSONArray("commands");
		JSONObject last = cmds.getJSONObject(cmds.length() - 1);
		assertEquals("DY", last.getString("type"));
		assertEquals(0, last.getInt("isSend"));
	}

	@Test
	public void intelligentModeWithANumberTooLongForAnIntAsksAgain() throws Exception {
		Activity a = openCommands("demo", 1);
		int sent = TrackingServer.data().getJSONArray("commands").length();
		AlertDialog d = tapRow((ListView) a.findViewById(R.id.lv), 5);
		// 99999999999 is above Integer.MAX_VALUE (2147483647), so the dialog is shown again and no
		// command is stored.
		field(d, 0).setText("99999999999");
		confirm(d);
		assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(sent, TrackingServer.data().getJSONArray("commands").length());
	}

	@Test
	public void unansweredCommandTimesOutAfterThreePollsFiveSecondsApart() throws Exception {
		// Ten minutes is far beyond the three polls, so the device never answers within the test.
		TrackingServer.answerDelayMs = 600000;
		Activity a = openCommands("demo", 1);
		AlertDialog d = tapRow((ListView) a.findViewById(R.id.lv), 5);
		field(d, 0).setText("10");
		confirm(d);
		long sent = SystemClock.uptimeMillis();
		// the polls wait on the phone's clock, not in a sleeping thread: its 15 s pass in a few real ones
		assertTrue(TestSupport.waitOnClock(() -> RuntimeEnvironment.getApplication().getString(R.string.commandsendtimeout)
				.equals(ShadowToast.getTextOfLatestToast()), 8000));
		// Three polls 5 s apart put at least 15000 ms of phone uptime between sending and the
		// timeout.
		assertTrue(SystemClock.uptimeMillis() - sent >= 15000);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** Setting's list button opens Command with 36 commands of device 102: 30, then 6 more on scroll. */
	private static ListView openCommandList() throws Exception {
		JSONArray cmds = TrackingServer.data().getJSONArray("commands");
		long now = System.currentTimeMillis();
		// These 35, plus the one already stored for 102, make the 36.
		for (int i = 0; i < 35; i++)
			cmds.put(new JSONObject().put("id", 100 + i).put("d", 102).put("type", "CQ").put("param", "").put("t", now + i)
					.put("rt", now + i).put("isSend", 1).put("isResponse", 1).put("responseText", "OK"));
		Activity setting = openCommands("868120000000102", 0);
		setting.findViewById(R.id.button_list).performClick();
		Activity a = startLoaded();
		assertTrue(a instanceof Command);
		return (ListView) a.findViewById(R.id.listView);
	}

	@Test
	public void commandListsTheSentCommandsPageByPage() throws Exception {
		ListView list = openCommandList();
		assertEquals(30, list.getAdapter().getCount());
		assertEquals("Command succeeded", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_textView_Status)).getText().toString());
		// Scrolling to the last of the 30 loaded rows asks for the next page. idleFor lets the
		// scroll run 2 s of clock.
		list.smoothScrollToPosition(29);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 36, 10000));
	}

	@Test
	public void refreshThenScrollBeforeTheReply() throws Exception {
		ListView list = openCommandList();
		list.getRootView().findViewById(R.id.button_refresh).performClick();
		// Scrolls while the refresh reply is still pending. The list must end with the first page
		// of 30, not with pages stacked.
		list.scrollListBy(300);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 30, 10000));
	}
}
