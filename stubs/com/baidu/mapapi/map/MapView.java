// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapView: a Web Mercator view
// (the world is 256 * 2^zoom dp wide) with no tiles. It draws a background, a grid, the scale bar,
// the lines and the phone position, and places its children at their map positions.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class MapView extends ViewGroup {
	final float density;
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int slop;
	private final ScaleGestureDetector pinch;
	private boolean scaleBar, loaded, dragging;
	private float downX, downY, lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		density = getResources().getDisplayMetrics().density;
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			public boolean onScale(ScaleGestureDetector d) {
				map.move(map.target, map.zoom + (float) (Math.log(d.getScaleFactor()) / Math.log(2)), 1);
				return true;
			}
		});
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scaleBar = show;
		invalidate();
	}

	// The stand-in draws no zoom buttons.
	public void showZoomControls(boolean show) {
	}

	// Nothing renders in the background, so there is nothing to pause or resume.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.handler.removeCallbacksAndMessages(null);
	}

	static double x(double lng) {
		return (lng + 180) / 360;
	}

	static double y(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	private double worldPx() {
		return 256 * density * Math.pow(2, map.zoom);
	}

	PointF point(LatLng p) {
		double s = worldPx();
		return new PointF((float) ((x(p.longitude) - x(map.target.longitude)) * s + getWidth() / 2.0),
				(float) ((y(p.latitude) - y(map.target.latitude)) * s + getHeight() / 2.0));
	}

	LatLng latLngAt(float px, float py) {
		double s = worldPx();
		return latLng(x(map.target.longitude) + (px - getWidth() / 2.0) / s, y(map.target.latitude) + (py - getHeight() / 2.0) / s);
	}

	private double metresPerPx(double lat) {
		return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6378137 / worldPx();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			c.measure(spec(c.getLayoutParams().width), spec(c.getLayoutParams().height));
		}
		setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
	}

	private static int spec(int size) {
		return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!loaded && w > 0 && h > 0) {
			loaded = true;
			map.loaded();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place();
	}

	// Puts each child at its point, shifted by its alignment and offset.
	void place() {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			MapViewLayoutParams p = (MapViewLayoutParams) c.getLayoutParams();
			PointF pt = p.position == null ? new PointF() : point(p.position);
			int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
			int left = Math.round(pt.x - p.ax * w), top = Math.round(pt.y - p.ay * h) + p.yOffset;
			c.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		int w = getWidth(), h = getHeight();
		c.drawColor(map.mapType == BaiduMap.MAP_TYPE_SATELLITE ? 0xFF3B4A36 : 0xFFF2EFE9);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0x33000000);
		double s = worldPx(), tile = s / Math.pow(2, Math.floor(map.zoom));
		for (double gx = ((w / 2.0 - x(map.target.longitude) * s) % tile + tile) % tile; gx < w; gx += tile)
			c.drawLine((float) gx, 0, (float) gx, h, paint);
		for (double gy = ((h / 2.0 - y(map.target.latitude) * s) % tile + tile) % tile; gy < h; gy += tile)
			c.drawLine(0, (float) gy, w, (float) gy, paint);
		if (scaleBar) {
			float len = 80 * density;
			paint.setColor(0xFF000000);
			paint.setStrokeWidth(2 * density);
			c.drawLine(10 * density, h - 10 * density, 10 * density + len, h - 10 * density, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(12 * density);
			c.drawText(Math.round(len * metresPerPx(map.target.latitude)) + " m", 10 * density, h - 15 * density, paint);
			paint.setStyle(Paint.Style.STROKE);
		}
		for (Overlay o : map.overlays) {
			PolylineOptions line = (PolylineOptions) o.options;
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			for (int i = 1; i < line.points.size(); i++) {
				PointF a = point(line.points.get(i - 1)), b = point(line.points.get(i));
				c.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
		MyLocationData me = map.myLocation;
		if (map.myLocationEnabled && me != null) {
			PointF p = point(new LatLng(me.latitude, me.longitude));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x302080FF);
			c.drawCircle(p.x, p.y, (float) (me.accuracy / metresPerPx(me.latitude)), paint);
			paint.setColor(0xFF2080FF);
			c.drawCircle(p.x, p.y, 6 * density, paint);
		}
	}

	// Children get taps first; a drag past the touch slop pans the map, a pinch zooms it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = downX = e.getX();
			lastY = downY = e.getY();
			dragging = false;
		}
		return e.getPointerCount() > 1
				|| e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(e.getX() - downX, e.getY() - downY) > slop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		pinch.onTouchEvent(e);
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1
				&& (dragging || Math.hypot(e.getX() - downX, e.getY() - downY) > slop)) {
			dragging = true;
			map.move(latLngAt(getWidth() / 2f - (e.getX() - lastX), getHeight() / 2f - (e.getY() - lastY)), map.zoom, 1);
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}
}
