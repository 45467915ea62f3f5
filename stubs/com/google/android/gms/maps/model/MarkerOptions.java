// Plain stand-in for the Google Maps class com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1, windowU = 0.5f, windowV = 0;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	// Point of the icon on the position, as shares of its width and height.
	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	// Point of the icon where the info window's bottom centre sits.
	public MarkerOptions infoWindowAnchor(float u, float v) {
		windowU = u;
		windowV = v;
		return this;
	}
}
