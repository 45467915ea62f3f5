// Plain stand-in for the Baidu location SDK class com.baidu.location.LocationClient. It reads the
// phone position from the platform LocationManager and delivers it on the main thread: the newest
// last known fix at start(), then the newest fix seen every scanSpan ms. With no fix, or no
// permission, nothing is delivered.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private Location newest;
	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location fix) {
			keep(fix);
		}
	};
	private final Runnable tick = new Runnable() {
		public void run() {
			if (newest != null)
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(new BDLocation(newest));
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			try {
				if (!p.equals(LocationManager.PASSIVE_PROVIDER) && (option.openGps || !p.equals(LocationManager.GPS_PROVIDER)))
					manager.requestLocationUpdates(p, option.scanSpan, 0, updates, Looper.getMainLooper());
				keep(manager.getLastKnownLocation(p));
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider: no fix from it
			}
		}
		handler.post(tick);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
		manager.removeUpdates(updates);
	}

	private void keep(Location fix) {
		if (fix != null && (newest == null || fix.getTime() >= newest.getTime()))
			newest = fix;
	}
}
