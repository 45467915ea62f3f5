// Plain stand-in for the Baidu location SDK class com.baidu.location.LocationClientOption.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	// Kept but not applied: the fixes are passed on in the coordinates the platform gives.
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	// Milliseconds between deliveries; below 1000 there is one delivery only.
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
