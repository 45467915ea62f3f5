// Plain stand-in for the Baidu location SDK class com.baidu.location.BDLocation: a phone fix as
// LocationClient got it from the platform.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location fix;

	BDLocation(Location fix) {
		this.fix = fix;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	// Accuracy radius in metres.
	public float getRadius() {
		return fix.getAccuracy();
	}
}
