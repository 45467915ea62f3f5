// Plain stand-in for the Google Maps class com.google.android.gms.maps.model.Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class Polyline {
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final List<Polyline> lines;
	private final View map;
	private boolean visible = true;

	// Stand-in plumbing, used by GoogleMap: lines is the map's list of lines, map its view.
	public Polyline(PolylineOptions o, List<Polyline> lines, View map) {
		points = new ArrayList<LatLng>(o.points);
		color = o.color;
		width = o.width;
		this.lines = lines;
		this.map = map;
	}

	// Stand-in plumbing: draws the line, with project turning a position into a screen point.
	public void draw(Canvas c, Function<LatLng, PointF> project, Paint paint) {
		if (!visible)
			return;
		paint.setColor(color);
		paint.setStrokeWidth(width);
		for (int i = 1; i < points.size(); i++) {
			PointF a = project.apply(points.get(i - 1)), b = project.apply(points.get(i));
			c.drawLine(a.x, a.y, b.x, b.y, paint);
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		map.invalidate();
	}

	public void remove() {
		lines.remove(this);
		map.invalidate();
	}
}
