package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Notice;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's notices, 30 a page; tapping one shows its content.
 */
public class Message extends Activity implements OnResultListener
{
	private int pageNo = 1;
	private int pageCount;
	private int lastVisibleIndex;
	private boolean loading = false;
	private ArrayAdapter<Notice> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.Message);
		// The back button is hidden when this runs inside a parent activity.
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
		// super.getView fills text1 from toString; both fields are then overwritten with the
		// notice's title and time.
		adapter = new ArrayAdapter<Notice>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).time);
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Notice notice = adapter.getItem(position);
				new AlertDialog.Builder(Message.this).setTitle(notice.title).setMessage(notice.content)
						.setPositiveButton(R.string.confirm, null).show();
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The same paging rule as DeviceMessage: scrolling stopped at the last row, more
				// pages exist, and nothing is loading.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()
						&& pageNo < pageCount && !loading) {
					pageNo++;
					loadNotices();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});
		loadNotices();
	}

	private void loadNotices() {
		loading = true;
		WebServiceTask task = new WebServiceTask(this, 0, true, "GetNoticeList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppConfig.getInstance(this).getUserId());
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
				// Ceiling division. resSize 31 gives (31+29)/30 = 2 pages, and 30 gives 1.
				pageCount = (object.getInt("resSize") + 29) / 30;
				JSONArray arr = object.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = arr.getJSONObject(i);
					Notice notice = new Notice();
					notice.title = json.getString("title");
					notice.content = json.getString("content");
					notice.time = json.getString("time");
					// ArrayAdapter.add notifies the list by default, so no separate
					// notifyDataSetChanged is called here.
					adapter.add(notice);
				}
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
