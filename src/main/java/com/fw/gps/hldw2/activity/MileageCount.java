package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Distance the selected device drove in a date range, summed over its history points.
 */
public class MileageCount extends Activity implements OnResultListener
{
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Calendar startTime = Calendar.getInstance();
	private Calendar endTime = Calendar.getInstance();
	private TextView mileageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mileage_count);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		bindPicker((TextView) findViewById(R.id.textView_start), startTime, R.string.startTime);
		bindPicker((TextView) findViewById(R.id.textView_end), endTime, R.string.endTime);
		mileageView = (TextView) findViewById(R.id.textView_mileage);
		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mileageView.setText("");
				WebServiceTask task = new WebServiceTask(MileageCount.this, 0, true, "GetDevicesHistory");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("DeviceID", AppConfig.getInstance(MileageCount.this).getSelectedDevice());
				param.put("StartTime", format.format(startTime.getTime()));
				param.put("EndTime", format.format(endTime.getTime()));
				param.put("TimeZones", AppConfig.getInstance(MileageCount.this).getTimeZone());
				param.put("ShowLBS", 0);
				param.put("MapType", "Baidu");
				param.put("SelectCount", 10000);
				task.addListener(MileageCount.this);
				task.call(param);
			}
		});
	}

	/**
	 * A tap picks the date, then the time; the label shows the value as it is sent.
	 */
	private void bindPicker(final TextView view, final Calendar time, final int label) {
		view.setText(getString(label) + ": " + format.format(time.getTime()));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(MileageCount.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						time.set(year, month, day);
						view.setText(getString(label) + ": " + format.format(time.getTime()));
						new TimePickerDialog(MileageCount.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker picker, int hour, int minute) {
								time.set(Calendar.HOUR_OF_DAY, hour);
								time.set(Calendar.MINUTE, minute);
								time.set(Calendar.SECOND, 0);
								view.setText(getString(label) + ": " + format.format(time.getTime()));
							}
						}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
					}
				}, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	@Override
	public void onResult(String methodName, int id, String result) {
		try {
			JSONObject object = new JSONObject(result);
			JSONArray devices = object.getInt("state") == 0 ? object.getJSONArray("devices") : new JSONArray();
			if (devices.length() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				return;
			}
			double metres = 0;
			LatLng last = null;
			for (int i = 0; i < devices.length(); i++) {
				JSONObject point = devices.getJSONObject(i);
				LatLng next = new LatLng(point.getDouble("lat"), point.getDouble("lng"));
				if (last != null) {
					metres += DistanceUtil.getDistance(last, next);
				}
				last = next;
			}
			mileageView.setText(String.format(Locale.US, "%.1f", metres / 1000) + " km");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
