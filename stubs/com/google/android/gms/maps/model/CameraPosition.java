// Plain stand-in for the Google Maps class com.google.android.gms.maps.model.CameraPosition.
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	// Stand-in plumbing: made by GoogleMap.
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
