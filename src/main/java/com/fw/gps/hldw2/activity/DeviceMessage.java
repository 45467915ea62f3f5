package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm list of one device: the int extra "deviceId" (from Alert), else the selected device.
 */
public class DeviceMessage extends Activity implements OnResultListener
{
	/**
	 * Fixed when the screen is created; later changes to the selected device do not affect an open
	 * list.
	 */
	private int deviceId;
	private int pageNo = 1;
	private int pageCount;
	private int lastVisibleIndex;
	private boolean loading = false;
	private List<HashMap<String, String>> items = new LinkedList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.DeviceMessage);
		deviceId = getIntent().getIntExtra("deviceId", AppConfig.getInstance(this).getSelectedDevice());
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
				new String[] { "warnTxt", "warnTime" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads only when scrolling stops with the last row visible, more
				// pages are known to exist, and no request is in flight. Until the first reply
				// arrives, pageCount is 0 and nothing loads on scroll.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()
						&& pageNo < pageCount && !loading) {
					pageNo++;
					loadWarnings();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});
		loadWarnings();
	}

	private void loadWarnings() {
		// Set before the call and cleared in onResult whatever the outcome.
		loading = true;
		WebServiceTask task = new WebServiceTask(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("PageNo", pageNo);
		// Must stay equal to the 30 used to derive pageCount in onResult.
		params.put("PageCount", 30);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		task.addListener(this);
		task.call(params);
	}

	@Override
	public void onResult(String methodName, int id, String result) {
		loading = false;
		try {
			JSONObject object = new JSONObject(result);
			int state = object.getInt("state");
			if (state == 0) {
				// Ceiling division. resSize 61 gives (61+29)/30 = 3 pages, 60 gives 2, and 0 gives
				// 0.
				pageCount = (object.getInt("resSize") + 29) / 30;
				JSONArray arr = object.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("warnTxt", arr.getJSONObject(i).getString("warnTxt"));
					row.put("warnTime", arr.getJSONObject(i).getString("warnTime"));
					// Rows are only appended, so each page extends the list below the earlier
					// ones.
					items.add(row);
				}
				adapter.notifyDataSetChanged();
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
