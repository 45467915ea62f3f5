// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOfflineMap.
// Cities come from cities.txt beside it (cityID,cityName,size in bytes); nothing is fetched:
// a started download gains 25% every 500 ms on the main thread, reported to the listener.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	private final ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
	private final Map<Integer, MKOLUpdateElement> updates = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	private final Runnable tick = new Runnable() {
		public void run() {
			boolean more = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(updates.values())) {
				if (e.status != MKOLUpdateElement.DOWNLOADING)
					continue;
				e.ratio = Math.min(100, e.ratio + 25);
				if (e.ratio == 100)
					e.status = MKOLUpdateElement.FINISHED;
				else
					more = true;
				listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
			}
			if (more)
				handler.postDelayed(this, 500);
		}
	};

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					MKOfflineMap.class.getResourceAsStream("cities.txt"), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split(",");
				MKOLSearchRecord r = new MKOLSearchRecord();
				r.cityID = Integer.parseInt(f[0].trim());
				r.cityName = f[1].trim();
				r.size = Long.parseLong(f[2].trim());
				cities.add(r);
			}
			in.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// Cities whose name contains the text, ignoring case; null when none does.
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord r : cities)
			if (name.length() > 0 && r.cityName.toLowerCase().contains(name.toLowerCase()))
				found.add(r);
		return found.isEmpty() ? null : found;
	}

	public boolean start(int cityID) {
		if (updates.containsKey(cityID))
			return false;
		for (MKOLSearchRecord r : cities) {
			if (r.cityID == cityID) {
				MKOLUpdateElement e = new MKOLUpdateElement();
				e.cityID = cityID;
				e.cityName = r.cityName;
				e.status = MKOLUpdateElement.DOWNLOADING;
				updates.put(cityID, e);
				handler.removeCallbacks(tick);
				handler.postDelayed(tick, 500);
				return true;
			}
		}
		return false;
	}

	public boolean remove(int cityID) {
		return updates.remove(cityID) != null;
	}

	// The started and downloaded cities; null when there are none.
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return updates.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(updates.values());
	}

	public void destroy() {
		handler.removeCallbacks(tick);
	}
}
