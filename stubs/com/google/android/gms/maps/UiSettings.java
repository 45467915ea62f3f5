// Plain stand-in for the Google Maps class com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

import android.view.View;

public class UiSettings {
	private final View map;
	// No location button is drawn; the flag is only kept.
	boolean myLocationButton = true, scrollGestures = true, zoomControls = true;

	UiSettings(View map) {
		this.map = map;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
		map.invalidate();
	}
}
