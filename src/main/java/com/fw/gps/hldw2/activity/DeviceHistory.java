package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceHistory extends Activity {

	/**
	 * Shared with MileageCount. The same text is shown on the labels and sent as the query times,
	 * so changing this pattern changes what the server receives.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Calendar startTime = Calendar.getInstance();
	private Calendar endTime = Calendar.getInstance();
	private TextView startView;
	private TextView endView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_history);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The start defaults to midnight today, and the end keeps the moment the screen opened.
		// For example, opening at 14:35 gives a range of 00:00:00 to 14:35:xx.
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		startView = (TextView) findViewById(R.id.textView_start);
		endView = (TextView) findViewById(R.id.textView_end);
		bindPicker(this, startView, startTime, R.string.startTime);
		bindPicker(this, endView, endTime, R.string.endTime);

		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an end strictly before the start is rejected; equal times pass.
				if (endTime.before(startTime)) {
					Toast.makeText(DeviceHistory.this, R.string.history_time_error, 3000).show();
					return;
				}
				Intent intent = new Intent(DeviceHistory.this, DeviceHistoryViewG.class);
				intent.putExtra("start", format.format(startTime.getTime()));
				intent.putExtra("end", format.format(endTime.getTime()));
				intent.putExtra("showlbs", ((CheckBox) findViewById(R.id.checkBox_showlbs)).isChecked());
				startActivity(intent);
			}
		});
	}

	/**
	 * A tap picks the date, then the time; the label shows the value as it is sent. MileageCount
	 * uses it too.
	 */
	static void bindPicker(final Activity activity, final TextView view, final Calendar time, final int label) {
		view.setText(activity.getString(label) + ": " + format.format(time.getTime()));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						// Month is zero-based from the picker, as Calendar expects. Hour and
						// minute are kept. The label updates now, so cancelling the time dialog
						// leaves the new date with the old time.
						time.set(year, month, day);
						view.setText(activity.getString(label) + ": " + format.format(time.getTime()));
						new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker picker, int hour, int minute) {
								time.set(Calendar.HOUR_OF_DAY, hour);
								time.set(Calendar.MINUTE, minute);
								// Seconds and milliseconds are cleared so a picked time always
								// formats as HH:mm:00.
								time.set(Calendar.SECOND, 0);
								time.set(Calendar.MILLISECOND, 0);
								view.setText(activity.getString(label) + ": " + format.format(time.getTime()));
							}
						}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
					}
				}, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
}
