package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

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
		// The same default range as DeviceHistory: midnight today to the moment the screen opened.
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		DeviceHistory.bindPicker(this, (TextView) findViewById(R.id.textView_start), startTime, R.string.startTime);
		DeviceHistory.bindPicker(this, (TextView) findViewById(R.id.textView_end), endTime, R.string.endTime);
		mileageView = (TextView) findViewById(R.id.textView_mileage);
		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old figure is cleared first, so a failed or empty query never leaves the
				// previous result on screen.
				mileageView.setText("");
				WebServiceTask task = new WebServiceTask(MileageCount.this, 0, true, "GetDevicesHistory");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("DeviceID", AppConfig.getInstance(MileageCount.this).getSelectedDevice());
				param.put("StartTime", DeviceHistory.format.format(startTime.getTime()));
				param.put("EndTime", DeviceHistory.format.format(endTime.getTime()));
				param.put("TimeZones", AppConfig.getInstance(MileageCount.this).getTimeZone());
				param.put("ShowLBS", 0);
				// Points are asked for in the Baidu map type, matching the Baidu DistanceUtil that
				// sums them.
				param.put("MapType", "Baidu");
				param.put("SelectCount", 10000);
				task.addListener(MileageCount.this);
				task.call(param);
			}
		});
	}

	@Override
	public void onResult(String methodName, int id, String result) {
		try {
			JSONObject object = new JSONObject(result);
			// A non-zero state is handled like an empty result.
			JSONArray devices = object.getInt("state") == 0 ? object.getJSONArray("devices") : new JSONArray();
			if (devices.length() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				return;
			}
			double metres = 0;
			LatLng last = null;
			// Straight-line distances between consecutive points are added up, so a single point
			// gives 0.0 km. For example, legs of 400 m and 840 m give 1240 m, shown as "1.2 km".
			for (int i = 0; i < devices.length(); i++) {
				JSONObject point = devices.getJSONObject(i);
				LatLng next = new LatLng(point.getDouble("lat"), point.getDouble("lng"));
				if (last != null) {
					metres += DistanceUtil.getDistance(last, next);
				}
				last = next;
			}
			// Locale.US keeps the decimal point a dot whatever the phone's language.
			mileageView.setText(String.format(Locale.US, "%.1f", metres / 1000) + " km");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
