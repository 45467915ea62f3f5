// Plain stand-in for the Google Maps class com.google.android.gms.maps.Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Reads the live camera, unlike the Google Maps snapshot taken by getProjection.
 */
public class Projection {
	private final GoogleMap map;

	Projection(GoogleMap map) {
		this.map = map;
	}

	// For the camera at the time of the call; at view size 0 every point is the camera target.
	public LatLng fromScreenLocation(Point p) {
		return map.latLngAt(p.x, p.y);
	}
}
