package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements WebServiceTask.OnResultListener {

	/**
	 * devices and rows are kept in the same order, because a click position indexes devices. Both
	 * must be rebuilt from the same array.
	 */
	private JSONArray devices = new JSONArray();
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.DeviceList);
		// As Main's tab there is nothing to go back to.
		if (getParent() != null) {
			findViewById(R.id.button_back).setVisibility(View.GONE);
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "modelName" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject curDevice = devices.getJSONObject(position);
					// The choice is stored in AppConfig and then announced by the
					// "com.fw.gps.device" broadcast. The screen closes only when it is not hosted
					// inside a parent.
					AppConfig.getInstance(DeviceList.this).setSelectedDevice(curDevice.getInt("id"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceName(curDevice.getString("name"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceModel(curDevice.getInt("model"));
					AppConfig.getInstance(DeviceList.this).setSelectedModelName(curDevice.getString("modelName"));
					AppConfig.getInstance(DeviceList.this).setCommand(curDevice.getString("sendCommand"));
					sendBroadcast(new Intent("com.fw.gps.device"));
					if (getParent() == null) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Page 1 with a page size of 10000 asks for the whole list in one reply; this screen does
		// no paging.
		WebServiceTask task = new WebServiceTask(this, 0, true, "GetDeviceList");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("ID", AppConfig.getInstance(this).getUserId());
		param.put("PageNo", 1);
		param.put("PageCount", 10000);
		param.put("TypeID", 0);
		param.put("IsAll", true);
		param.put("Language", getResources().getConfiguration().locale.getLanguage());
		task.addListener(this);
		task.call(param);
	}

	@Override
	public void onResult(String methodName, int requestId, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				// The array is replaced and handed to Application together with the raw reply
				// text.
				devices = jsonObject.getJSONArray("arr");
				((Application) getApplication()).saveDeviceArray(devices, result);
				// Rows are cleared before refilling, so a repeated reply does not duplicate
				// entries.
				rows.clear();
				for (int i = 0; i < devices.length(); i++) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("name", devices.getJSONObject(i).getString("name"));
					row.put("modelName", devices.getJSONObject(i).getString("modelName"));
					rows.add(row);
				}
				adapter.notifyDataSetChanged();
			} else if (state == 2002) {
				Toast.makeText(this, R.string.nodevice, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
