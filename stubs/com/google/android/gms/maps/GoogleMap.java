// Plain stand-in for the Google Maps class com.google.android.gms.maps.GoogleMap: keeps the camera,
// markers, lines, info window and phone position the app sets, and draws them on a Web Mercator
// view (the world is 256 * 2^zoom dp wide) with no tiles. Listeners are called on the main thread.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	final Surface view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings ui;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> lines = new ArrayList<Polyline>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate pending;
	private boolean laidOut, movedBeforeLayout, myLocationEnabled;
	private Location myLocation;
	private Marker open;
	private View window;
	private InfoWindowAdapter adapter;
	private OnMarkerClickListener markerListener;
	private OnInfoWindowClickListener windowListener;
	private OnMyLocationChangeListener locationListener;
	private OnCameraChangeListener cameraListener;
	private final LocationListener fixes = fix -> onFix(fix);

	GoogleMap(Context context) {
		view = new Surface(context);
		ui = new UiSettings(view);
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	// A bounds update waits for the first layout; any later update replaces it.
	public void moveCamera(CameraUpdate u) {
		// Google Maps throws IllegalStateException for a bounds update made before layout; this
		// stub defers it instead.
		pending = null;
		if (u.bounds == null)
			move(u.target, Float.isNaN(u.zoom) ? zoom : u.zoom);
		else if (view.getWidth() == 0 || view.getHeight() == 0)
			pending = u;
		else
			fit(u.bounds, u.padding);
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public UiSettings getUiSettings() {
		return ui;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, this::markerChanged);
		markers.add(m);
		view.invalidate();
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, lines, view);
		lines.add(p);
		view.invalidate();
		return p;
	}

	// Drops markers, lines and the info window; the camera, settings and listeners stay.
	public void clear() {
		markers.clear();
		lines.clear();
		closeWindow();
		view.invalidate();
	}

	// On: GPS and network updates about once a second, and the newest last known fix at once.
	// Without location permission nothing arrives.
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(fixes);
		myLocationEnabled = enabled;
		view.invalidate();
		if (!enabled)
			return;
		Location last = null;
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			try {
				if (!p.equals(LocationManager.PASSIVE_PROVIDER))
					lm.requestLocationUpdates(p, 1000, 0, fixes, Looper.getMainLooper());
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (last == null || l.getTime() >= last.getTime()))
					last = l;
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider: no fix from it
			}
		}
		final Location fix = last;
		if (fix != null)
			handler.post(() -> onFix(fix));
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		windowListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		locationListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	void release() {
		setMyLocationEnabled(false);
		handler.removeCallbacksAndMessages(null);
	}

	private void onFix(Location fix) {
		if (!myLocationEnabled)
			return;
		myLocation = fix;
		view.invalidate();
		if (locationListener != null)
			locationListener.onMyLocationChange(fix);
	}

	// Centre of the bounds at the largest zoom (at most 21) that fits the view less the padding.
	private void fit(LatLngBounds b, int padding) {
		double x1 = x(b.southwest.longitude), x2 = x(b.northeast.longitude), y1 = y(b.northeast.latitude), y2 = y(b.southwest.latitude);
		double world = 256 * view.density;
		double z = Math.min(Math.log(Math.max(1, view.getWidth() - 2 * padding) / ((x2 - x1) * world)),
				Math.log(Math.max(1, view.getHeight() - 2 * padding) / ((y2 - y1) * world))) / Math.log(2);
		move(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - (y1 + y2))))), (x1 + x2) * 180 - 180), (float) Math.min(21, z));
	}

	// The target is kept as passed. Nothing is reported when nothing changes, nor before the first
	// layout (a change made before it is reported then).
	private void move(LatLng t, float z) {
		z = Math.max(2, Math.min(21, z));
		if (t.latitude == target.latitude && t.longitude == target.longitude && z == zoom)
			return;
		target = t;
		zoom = z;
		view.requestLayout();
		view.invalidate();
		if (laidOut)
			reportCamera();
		else
			movedBeforeLayout = true;
	}

	private void reportCamera() {
		final CameraPosition p = getCameraPosition();
		handler.post(() -> {
			if (cameraListener != null)
				cameraListener.onCameraChange(p);
		});
	}

	private void markerChanged(Marker m, Boolean show) {
		if (Boolean.TRUE.equals(show) && markers.contains(m))
			openWindow(m);
		else if (Boolean.FALSE.equals(show) && open == m)
			closeWindow();
		view.requestLayout();
		view.invalidate();
	}

	// The adapter's view (or the title) becomes the map's one child, placed in Surface.onLayout.
	private void openWindow(Marker m) {
		View v = adapter == null ? null : adapter.getInfoWindow(m);
		if (v == null && adapter != null)
			v = adapter.getInfoContents(m);
		if (v == null && m.getTitle() == null)
			return;
		if (v == null) {
			// Only the title is shown; the default window of Google Maps also shows the snippet.
			TextView t = new TextView(view.getContext());
			t.setText(m.getTitle());
			t.setBackgroundColor(0xFFFFFFFF);
			v = t;
		}
		closeWindow();
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		// Added as a live view, unlike Google Maps, which draws the info window once as an image.
		view.addView(window = v);
		open = m;
	}

	private void closeWindow() {
		if (window != null)
			view.removeView(window);
		window = null;
		open = null;
	}

	private static double x(double lng) {
		return (lng + 180) / 360;
	}

	private static double y(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private double worldPx() {
		return 256 * view.density * Math.pow(2, zoom);
	}

	PointF point(LatLng p) {
		double s = worldPx();
		return new PointF((float) ((x(p.longitude) - x(target.longitude)) * s + view.getWidth() / 2.0),
				(float) ((y(p.latitude) - y(target.latitude)) * s + view.getHeight() / 2.0));
	}

	LatLng latLngAt(float px, float py) {
		if (view.getWidth() == 0 && view.getHeight() == 0)
			return target;
		double s = worldPx(), wy = y(target.latitude) + (py - view.getHeight() / 2.0) / s;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), (x(target.longitude) + (px - view.getWidth() / 2.0) / s) * 360 - 180);
	}

	// The map's view. It takes every touch: a drag pans (while scroll gestures are on), a pinch
	// zooms, and a tap hits the zoom buttons, the info window or a marker, or else closes the window.
	class Surface extends ViewGroup {
		final float density = getResources().getDisplayMetrics().density;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int slop;
		private final ScaleGestureDetector pinch;
		private float downX, downY, lastX, lastY;
		private boolean dragging;

		Surface(Context context) {
			super(context);
			setWillNotDraw(false);
			slop = ViewConfiguration.get(context).getScaledTouchSlop();
			pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				public boolean onScale(ScaleGestureDetector d) {
					move(target, zoom + (float) (Math.log(d.getScaleFactor()) / Math.log(2)));
					return true;
				}
			});
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (laidOut || w == 0 || h == 0)
				return;
			if (pending != null)
				fit(pending.bounds, pending.padding);
			pending = null;
			laidOut = true;
			if (movedBeforeLayout)
				reportCamera();
		}

		// The info window's bottom centre sits on its marker's info window anchor.
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (window == null)
				return;
			PointF p = point(open.getPosition());
			RectF icon = open.draw(null, getContext(), p);
			if (icon != null)
				p = open.windowPoint(icon);
			int w = window.getMeasuredWidth(), h = window.getMeasuredHeight();
			window.layout(Math.round(p.x - w / 2f), Math.round(p.y) - h, Math.round(p.x - w / 2f) + w, Math.round(p.y));
		}

		private RectF button(int i) {
			float s = 40 * density, m = 10 * density;
			return new RectF(getWidth() - m - s, getHeight() - (2 - i) * (m + s), getWidth() - m, getHeight() - (2 - i) * (m + s) + s);
		}

		@Override
		protected void onDraw(Canvas c) {
			int w = getWidth(), h = getHeight();
			c.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF3B4A36 : 0xFFF2EFE9);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(0x33000000);
			double s = worldPx(), tile = s / Math.pow(2, Math.floor(zoom));
			for (double gx = ((w / 2.0 - x(target.longitude) * s) % tile + tile) % tile; gx < w; gx += tile)
				c.drawLine((float) gx, 0, (float) gx, h, paint);
			for (double gy = ((h / 2.0 - y(target.latitude) * s) % tile + tile) % tile; gy < h; gy += tile)
				c.drawLine(0, (float) gy, w, (float) gy, paint);
			for (Polyline line : lines)
				line.draw(c, GoogleMap.this::point, paint);
			for (Marker m : markers)
				m.draw(c, getContext(), point(m.getPosition()));
			paint.setStyle(Paint.Style.FILL);
			if (myLocationEnabled && myLocation != null) {
				PointF p = point(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
				paint.setColor(0xFF2080FF);
				c.drawCircle(p.x, p.y, 6 * density, paint);
			}
			if (ui.zoomControls)
				for (int i = 0; i < 2; i++) {
					RectF r = button(i);
					paint.setColor(0xDDFFFFFF);
					c.drawRect(r, paint);
					paint.setColor(0xFF000000);
					paint.setTextSize(24 * density);
					paint.setTextAlign(Paint.Align.CENTER);
					c.drawText(i == 0 ? "+" : "\u2212", r.centerX(), r.bottom - 12 * density, paint);
				}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			pinch.onTouchEvent(e);
			float ex = e.getX(), ey = e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ex;
				downY = ey;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (e.getPointerCount() > 1 || Math.hypot(ex - downX, ey - downY) > slop)
					dragging = true;
				if (dragging && ui.scrollGestures && e.getPointerCount() == 1)
					move(latLngAt(getWidth() / 2f - (ex - lastX), getHeight() / 2f - (ey - lastY)), zoom);
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging)
					tap(ex, ey);
				break;
			}
			lastX = ex;
			lastY = ey;
			return true;
		}

		// Markers are tried topmost first. With no listener, or when it returns false, the marker's
		// info window opens and the camera centres on it.
		private void tap(float tx, float ty) {
			for (int i = 0; ui.zoomControls && i < 2; i++)
				if (button(i).contains(tx, ty)) {
					move(target, zoom + (i == 0 ? 1 : -1));
					return;
				}
			if (window != null && tx >= window.getLeft() && tx < window.getRight() && ty >= window.getTop() && ty < window.getBottom()) {
				if (windowListener != null)
					windowListener.onInfoWindowClick(open);
				return;
			}
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker m = markers.get(i);
				RectF r = m.draw(null, getContext(), point(m.getPosition()));
				if (r != null && r.contains(tx, ty)) {
					if (markerListener == null || !markerListener.onMarkerClick(m)) {
						m.showInfoWindow();
						move(m.getPosition(), zoom);
					}
					return;
				}
			}
			if (open != null)
				open.hideInfoWindow();
		}
	}
}
