// Plain stand-in for the Google Maps class com.google.android.gms.maps.model.Marker: keeps what the
// app sets and tells the map, which draws it.
package com.google.android.gms.maps.model;

import java.util.function.BiConsumer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public class Marker {
	private final BiConsumer<Marker, Boolean> map;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private final float anchorU, anchorV, windowU, windowV;
	private boolean visible = true;

	// Stand-in plumbing, used by GoogleMap: it hears (marker, null) for a change, (marker, true)
	// for showInfoWindow and (marker, false) for hideInfoWindow.
	public Marker(MarkerOptions o, BiConsumer<Marker, Boolean> map) {
		this.map = map;
		position = o.position;
		title = o.title;
		icon = o.icon;
		anchorU = o.anchorU;
		anchorV = o.anchorV;
		windowU = o.windowU;
		windowV = o.windowV;
	}

	// Stand-in plumbing: the icon's rectangle for a marker whose position is at p on screen (null
	// when hidden), drawn on c unless c is null.
	public RectF draw(Canvas c, Context context, PointF p) {
		// Without an icon nothing is drawn or tapped, unlike Google Maps, which shows its default
		// marker.
		if (!visible || icon == null)
			return null;
		Bitmap b = icon.bitmap(context);
		RectF r = new RectF(p.x - anchorU * b.getWidth(), p.y - anchorV * b.getHeight(), 0, 0);
		r.right = r.left + b.getWidth();
		r.bottom = r.top + b.getHeight();
		if (c != null)
			c.drawBitmap(b, r.left, r.top, null);
		return r;
	}

	// Stand-in plumbing: where the info window's bottom centre goes, given the icon's rectangle.
	public PointF windowPoint(RectF r) {
		return new PointF(r.left + windowU * r.width(), r.top + windowV * r.height());
	}

	public void setPosition(LatLng position) {
		this.position = position;
		map.accept(this, null);
	}

	public LatLng getPosition() {
		return position;
	}

	public void setTitle(String title) {
		this.title = title;
		map.accept(this, null);
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		map.accept(this, null);
	}

	public String getSnippet() {
		return snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.accept(this, null);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		map.accept(this, null);
	}

	public void showInfoWindow() {
		map.accept(this, true);
	}

	public void hideInfoWindow() {
		map.accept(this, false);
	}
}
