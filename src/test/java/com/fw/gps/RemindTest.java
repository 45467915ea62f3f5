package com.fw.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.gps.hldw2.activity.Remind;
import com.fw.gps.hldw2.activity.RemindEdit;
import com.fw.gps.hldw2.gpshome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Remind's three alarms, edited through RemindEdit (nothing in the app starts Remind). */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

	private static Activity remind(String clock) {
		return Robolectric.buildActivity(Remind.class, new Intent().putExtra("clock", clock)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String save(Activity a) {
		a.findViewById(R.id.btn_save).performClick();
		// Saving must end with RESULT_OK; the string comes back in the "data" extra.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("data");
	}

	/** Taps an alarm's time, runs RemindEdit with the extras Remind gave it and hands its result back. */
	private static Activity edit(Activity remind, int timeView) {
		remind.findViewById(timeView).performClick();
		// Remind must start RemindEdit for a result; its intent carries the extras RemindEdit is
		// built from.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(remind).getNextStartedActivityForResult();
		assertEquals(RemindEdit.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(RemindEdit.class, started.intent).setup().get();
	}

	private static void giveBack(Activity remind, Activity edit) {
		shadowOf(remind).receiveResult(new Intent(remind, RemindEdit.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static String days(Activity a, int... ids) {
		String s = "";
		for (int id : ids)
			s += a.getString(id) + " ";
		return s;
	}

	@Test
	public void showsTheThreeAlarmsAndSaveReturnsThem() {
		// Alarms are separated by commas, each as time-enabled-number. The third also has seven
		// weekday flags, Sunday first: 0111110 is Monday to Friday.
		Activity a = remind("07:30-1-1,08:00-0-2,09:15-1-3-0111110");
		assertEquals("07:30", text(a, R.id.tv_time1));
		assertEquals("08:00", text(a, R.id.tv_time2));
		assertEquals("09:15", text(a, R.id.tv_time3));
		assertTrue(((ToggleButton) a.findViewById(R.id.tbtn_clock1)).isChecked());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_open1).getVisibility());
		assertFalse(((ToggleButton) a.findViewById(R.id.tbtn_clock2)).isChecked());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_close2).getVisibility());
		assertEquals(days(a, R.string.monday, R.string.thesday, R.string.wednesday, R.string.thursday, R.string.friday),
				text(a, R.id.tv_week));
		// Saving with no change returns the string exactly as it came in.
		assertEquals("07:30-1-1,08:00-0-2,09:15-1-3-0111110", save(a));

		a = remind("07:30-1-1,08:00-0-2,09:15-1-3-0111110");
		// Each toggle flips only its own alarm's flag; the slots keep their order.
		a.findViewById(R.id.tbtn_clock2).performClick();
		a.findViewById(R.id.tbtn_clock1).performClick();
		assertEquals("07:30-0-1,08:00-1-2,09:15-1-3-0111110", save(a));
	}

	@Test
	public void editsTheThirdAlarmsTimeAndWeekdays() {
		Activity a = remind("07:30-1-1,08:00-0-2,09:15-1-3-0111110");
		Activity e = edit(a, R.id.tv_time3);
		TimePicker picker = (TimePicker) e.findViewById(R.id.timePicker);
		assertEquals(9, (int) picker.getCurrentHour());
		assertEquals(15, (int) picker.getCurrentMinute());
		assertEquals(View.VISIBLE, e.findViewById(R.id.linearLayout_week).getVisibility());
		assertFalse(((CheckBox) e.findViewById(R.id.checkBox_week0)).isChecked());
		assertTrue(((CheckBox) e.findViewById(R.id.checkBox_week5)).isChecked());
		picker.setCurrentHour(6);
		picker.setCurrentMinute(5);
		// Week0 turns Sunday on and week1 turns Monday off, which gives 1011110.
		e.findViewById(R.id.checkBox_week0).performClick();
		e.findViewById(R.id.checkBox_week1).performClick();
		e.findViewById(R.id.btn_save).performClick();
		giveBack(a, e);
		assertEquals("06:05", text(a, R.id.tv_time3));
		assertEquals(days(a, R.string.sunday, R.string.thesday, R.string.wednesday, R.string.thursday, R.string.friday),
				text(a, R.id.tv_week));
		assertEquals("07:30-1-1,08:00-0-2,06:05-1-3-1011110", save(a));
	}

	@Test
	public void emptySlotsKeepTheirPlaceAndBackCancelsAnEdit() {
		// The first and third slots are empty but still count as positions.
		Activity a = remind(",08:00-1-2,");
		assertEquals("", text(a, R.id.tv_time1));
		// the first alarm has no weekdays
		Activity e = edit(a, R.id.tv_time1);
		assertEquals(View.GONE, e.findViewById(R.id.linearLayout_week).getVisibility());
		((TimePicker) e.findViewById(R.id.timePicker)).setCurrentHour(7);
		((TimePicker) e.findViewById(R.id.timePicker)).setCurrentMinute(0);
		e.findViewById(R.id.btn_save).performClick();
		// With the weekdays hidden, no "str" extra is returned.
		assertFalse(shadowOf(e).getResultIntent().hasExtra("str"));
		giveBack(a, e);
		assertEquals("07:00", text(a, R.id.tv_time1));

		e = edit(a, R.id.tv_time2);
		e.findViewById(R.id.button_back).performClick();
		// Back cancels, so giveBack leaves the second alarm's time as it was.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		giveBack(a, e);
		assertEquals("08:00", text(a, R.id.tv_time2));
		// The new first alarm is saved as off. The empty third slot keeps its trailing comma.
		assertEquals("07:00-0-1,08:00-1-2,", save(a));

		// an alarm whose enabled flag is empty, as in the documented example, is off
		a = remind("0-1-1,0--2,0--3-1000000");
		assertFalse(((ToggleButton) a.findViewById(R.id.tbtn_clock2)).isChecked());
		// An empty enabled flag is written back as 0.
		assertEquals("0-1-1,0-0-2,0-0-3-1000000", save(a));
	}
}
