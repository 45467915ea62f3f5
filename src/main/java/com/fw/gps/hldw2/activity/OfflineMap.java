package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.gps.hldw2.gpshome.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Baidu offline maps: search a city, download it, follow the downloads, remove one.
 */
public class OfflineMap extends Activity implements MKOfflineMapListener
{
	private MKOfflineMap offlineMap;
	private MKOLSearchRecord foundCity;
	private ArrayList<MKOLUpdateElement> updates = new ArrayList<MKOLUpdateElement>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_map);
		offlineMap = new MKOfflineMap();
		// Registers this activity for onGetOfflineMapState.
		offlineMap.init(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<MKOLSearchRecord> records = offlineMap.searchCity(
						((EditText) findViewById(R.id.editText_city)).getText().toString().trim());
				// Only the first matching city is used. A null result clears the choice and
				// disables download.
				foundCity = records == null ? null : records.get(0);
				((TextView) findViewById(R.id.textView_city)).setText(foundCity == null ? ""
						: foundCity.cityName + " " + String.format(Locale.US, "%.1f MB", foundCity.size / 1048576.0));
				findViewById(R.id.button_download).setEnabled(foundCity != null);
				if (foundCity == null) {
					Toast.makeText(OfflineMap.this, R.string.no_result, 3000).show();
				}
			}
		});
		findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Download is enabled only by a search that found a city.
				offlineMap.start(foundCity.cityID);
				refreshList();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// updates and the adapter rows are rebuilt together in refreshList, so a list
				// position indexes updates.
				final int cityId = updates.get(position).cityID;
				new AlertDialog.Builder(OfflineMap.this).setTitle(R.string.notice).setMessage(R.string.offline_sure_remove)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								offlineMap.remove(cityId);
								refreshList();
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
		refreshList();
	}

	/**
	 * One row a started city: its name and percentage, or "downloaded" when complete.
	 */
	private void refreshList() {
		ArrayList<MKOLUpdateElement> all = offlineMap.getAllUpdateInfo();
		// A null result, as when no city has been started, is treated as an empty list.
		updates = all == null ? new ArrayList<MKOLUpdateElement>() : all;
		adapter.clear();
		for (MKOLUpdateElement e : updates) {
			adapter.add(e.cityName + " " + (e.status == MKOLUpdateElement.FINISHED
					? getString(R.string.offline_finished) : e.ratio + "%"));
		}
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Only download progress refreshes the list; other state types are ignored.
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			refreshList();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the offline map before the activity is torn down.
		offlineMap.destroy();
		super.onDestroy();
	}
}
