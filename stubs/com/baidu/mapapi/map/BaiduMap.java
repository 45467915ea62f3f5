// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.BaiduMap: keeps the map state
// and reports changes; MapView draws it.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	final MapView view;
	final Handler handler = new Handler(Looper.getMainLooper());
	final List<Overlay> overlays = new ArrayList<Overlay>();
	LatLng target = new LatLng(0, 0);
	float zoom = 4;
	int mapType = MAP_TYPE_NORMAL;
	boolean myLocationEnabled;
	MyLocationData myLocation;
	private LatLngBounds pending;
	private OnMapStatusChangeListener statusListener;
	private OnMapLoadedCallback loadedCallback;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	// A later update replaces a bounds update that still waits for the first layout.
	public void setMapStatus(MapStatusUpdate u) {
		pending = null;
		if (u.bounds == null)
			move(u.target != null ? u.target : target, Float.isNaN(u.zoom) ? zoom : u.zoom, 3);
		else if (view.getWidth() == 0 || view.getHeight() == 0)
			pending = u.bounds;
		else
			fit(u.bounds);
	}

	// The status of this moment; bound is the visible area (both corners on the target before layout).
	public MapStatus getMapStatus() {
		boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
		return new MapStatus(target, zoom, new LatLngBounds.Builder().include(sized ? view.latLngAt(view.getWidth(), 0) : target)
				.include(sized ? view.latLngAt(0, view.getHeight()) : target).build());
	}

	public float getMaxZoomLevel() {
		return 21;
	}

	public float getMinZoomLevel() {
		return 4;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		view.invalidate();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = new Overlay(this, options);
		overlays.add(o);
		view.invalidate();
		return o;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	// Centre of the bounds at the largest zoom (at most 21) that shows them whole.
	private void fit(LatLngBounds b) {
		double x1 = MapView.x(b.southwest.longitude), x2 = MapView.x(b.northeast.longitude);
		double y1 = MapView.y(b.northeast.latitude), y2 = MapView.y(b.southwest.latitude);
		double world = 256 * view.density;
		double z = Math.min(Math.log(view.getWidth() / ((x2 - x1) * world)), Math.log(view.getHeight() / ((y2 - y1) * world))) / Math.log(2);
		move(MapView.latLng((x1 + x2) / 2, (y1 + y2) / 2), (float) Math.min(21, z), 3);
	}

	// Reason 1 is a gesture, 3 a call of the app. Nothing is reported when nothing changes.
	void move(LatLng t, float z, final int reason) {
		z = Math.max(4, Math.min(21, z));
		if (t.latitude == target.latitude && t.longitude == target.longitude && z == zoom)
			return;
		target = t;
		zoom = z;
		view.place();
		view.invalidate();
		handler.post(new Runnable() {
			public void run() {
				OnMapStatusChangeListener l = statusListener;
				if (l == null)
					return;
				MapStatus s = getMapStatus();
				l.onMapStatusChangeStart(s);
				l.onMapStatusChangeStart(s, reason);
				l.onMapStatusChange(s);
				l.onMapStatusChangeFinish(s);
			}
		});
	}

	// Called once, at the first layout with a size.
	void loaded() {
		if (pending != null)
			fit(pending);
		pending = null;
		handler.post(new Runnable() {
			public void run() {
				if (loadedCallback != null)
					loadedCallback.onMapLoaded();
			}
		});
	}
}
