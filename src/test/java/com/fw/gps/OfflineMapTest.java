package com.fw.gps;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.hldw2.activity.Home;
import com.fw.gps.hldw2.gpshome.R;

import java.util.ArrayList;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** OfflineMap, opened from Home's menu after a sign-in on the Baidu map. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** A found city downloads through each progress state to "downloaded" and is removed by long-press. */
	@Test
	public void searchDownloadAndRemoveCity() {
		Activity a = open();
		search(a, "shang");
		// The row shows the city name and its size.
		assertEquals("Shanghai 45.0 MB", ((TextView) a.findViewById(R.id.textView_city)).getText().toString());
		assertTrue(a.findViewById(R.id.button_download).isEnabled());
		a.findViewById(R.id.button_download).performClick();
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Each 500 ms step moves the download on by one state, 25% at a time, until it is
		// finished.
		for (String state : new String[] { "0%", "25%", "50%", "75%", a.getString(R.string.offline_finished) }) {
			assertEquals(1, list.getCount());
			assertEquals("Shanghai " + state, list.getItemAtPosition(0));
			// idleFor moves the main looper's clock forward, so the next delayed progress message
			// comes due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// The long-press is called through the listener itself, then the dialog's positive button
		// confirms removal.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the removal that the dialog posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
	}

	/** A search with no match shows no_result and leaves nothing to download, even after an earlier match. */
	@Test
	public void searchWithNoMatch() {
		Activity a = open();
		// Beijing is searched first so the failed search must clear an earlier match.
		search(a, "Beijing");
		search(a, "Atlantis");
		assertEquals(a.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) a.findViewById(R.id.textView_city)).getText().toString());
		assertFalse(a.findViewById(R.id.button_download).isEnabled());
	}

	/** Signs in demo on the Baidu map, runs Home as Main's first tab does and taps its offline map item. */
	private static Activity open() {
		TestSupport.signIn("demo", "123456", 1, 1);
		Activity home = Robolectric.buildActivity(Home.class).setup().get();
		click(home, R.string.offlinemap);
		return TestSupport.startNext();
	}

	private static void search(Activity a, String city) {
		((EditText) a.findViewById(R.id.editText_city)).setText(city);
		a.findViewById(R.id.button_search).performClick();
	}

	private static void click(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Uses the first view with that text. It throws if there is none.
		found.get(0).performClick();
	}
}
