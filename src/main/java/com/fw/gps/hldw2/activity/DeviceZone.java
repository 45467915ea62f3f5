package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity implements WebServiceTask.OnResultListener {

	/**
	 * fences and names are kept in the same order, because a list position indexes fences.
	 */
	private JSONArray fences = new JSONArray();
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_zone);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = zonePointIntent();
				// "New" tells the point screen to create a fence. An existing fence is passed with
				// its id, name, lat, lng and radius instead.
				intent.putExtra("New", true);
				startActivityForResult(intent, 0);
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject fence = fences.getJSONObject(position);
					Intent intent = zonePointIntent();
					intent.putExtra("New", false);
					intent.putExtra("id", fence.getInt("id"));
					intent.putExtra("name", fence.getString("name"));
					intent.putExtra("lat", fence.getString("lat"));
					intent.putExtra("lng", fence.getString("lng"));
					intent.putExtra("radius", fence.getString("radius"));
					startActivityForResult(intent, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceZone.this);
				builder.setMessage(R.string.zone_sure_delete);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Request id 1 marks the delete reply, so onResult can tell it apart
							// from list loads, which use 0.
							WebServiceTask task = new WebServiceTask(DeviceZone.this, 1, true, "DelGeofence");
							HashMap<String, Object> params = new HashMap<String, Object>();
							// The fence is read from fences when confirm is tapped, using the
							// position captured at the long press.
							params.put("GeofenceID", fences.getJSONObject(position).getInt("id"));
							params.put("DeviceID", AppConfig.getInstance(DeviceZone.this).getSelectedDevice());
							task.addListener(DeviceZone.this);
							task.call(params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return true;
			}
		});
		loadFences();
	}

	private Intent zonePointIntent() {
		// Map type 1 opens the G point screen. loadFences sends "Google" for the same value and
		// "Baidu" otherwise.
		if (AppConfig.getInstance(this).getMapType() == 1) {
			return new Intent(this, DeviceZonePointG.class);
		}
		return new Intent(this, DeviceZonePoint.class);
	}

	private void loadFences() {
		WebServiceTask task = new WebServiceTask(this, 0, true, "GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("MapType", AppConfig.getInstance(this).getMapType() == 1 ? "Google" : "Baidu");
		task.addListener(this);
		task.call(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DeviceZonePoint(G) set result 1 after a save.
		if (resultCode == 1) {
			loadFences();
		}
	}

	@Override
	public void onResult(String methodName, int requestId, String result) {
		if (requestId == 1) {
			// The delete reply is a bare string rather than JSON. Only "1" counts as success and
			// reloads the list.
			if (result.equals("1")) {
				loadFences();
			} else {
				Toast.makeText(this, R.string.deleteFailed, 3000).show();
			}
			return;
		}
		try {
			JSONObject object = new JSONObject(result);
			int state = object.getInt("state");
			// State 2002 is treated as an empty list, so the old names are cleared. Deleting the
			// last fence therefore empties the screen.
			if (state == 0 || state == 2002) {
				fences = state == 0 ? object.getJSONArray("arr") : new JSONArray();
				names.clear();
				for (int i = 0; i < fences.length(); i++) {
					names.add(fences.getJSONObject(i).getString("name"));
				}
				adapter.notifyDataSetChanged();
				if (state == 2002) {
					Toast.makeText(this, R.string.no_result, 3000).show();
				}
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
