package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.fw.gps.hldw2.gpshome.R;

/**
 * Edits one of Remind's alarm times; type "2" also edits the weekday mask "str" (Sunday first).
 */
public class RemindEdit extends Activity {

	/**
	 * weekIds and weekNames run in the same order as the mask "str". Index i is character i, and 0
	 * is Sunday.
	 */
	private static final int[] weekIds = { R.id.checkBox_week0, R.id.checkBox_week1, R.id.checkBox_week2,
			R.id.checkBox_week3, R.id.checkBox_week4, R.id.checkBox_week5, R.id.checkBox_week6 };
	private static final int[] weekNames = { R.string.sunday, R.string.monday, R.string.thesday,
			R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };

	private TimePicker timePicker;
	private boolean withWeek;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remind_edit);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		String time = getIntent().getStringExtra("time");
		// With no time or no colon, the picker keeps its own current time.
		if (time != null && time.contains(":")) {
			timePicker.setCurrentHour(Integer.parseInt(time.split(":")[0]));
			timePicker.setCurrentMinute(Integer.parseInt(time.split(":")[1]));
		}

		withWeek = "2".equals(getIntent().getStringExtra("type"));
		if (withWeek) {
			findViewById(R.id.linearLayout_week).setVisibility(View.VISIBLE);
			String weekMask = getIntent().getStringExtra("str");
			for (int i = 0; i < 7; i++) {
				CheckBox box = (CheckBox) findViewById(weekIds[i]);
				box.setText(weekNames[i]);
				// A null mask or one shorter than 7 leaves the missing days unchecked. Any
				// character but '1' means unchecked.
				box.setChecked(weekMask != null && weekMask.length() > i && weekMask.charAt(i) == '1');
			}
		}

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Zero-padded, so 7:05 goes back as "07:05", the same form that is read on entry.
				intent.putExtra("time", String.format("%02d:%02d", timePicker.getCurrentHour(),
						timePicker.getCurrentMinute()));
				if (withWeek) {
					String weekMask = "";
					// Always seven '0'/'1' characters. Sunday and Saturday checked gives
					// "1000001".
					for (int i = 0; i < 7; i++) {
						weekMask += ((CheckBox) findViewById(weekIds[i])).isChecked() ? "1" : "0";
					}
					// Only type "2" returns "str". Any other type returns only "time".
					intent.putExtra("str", weekMask);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
