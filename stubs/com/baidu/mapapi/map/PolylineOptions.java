// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.PolylineOptions.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class PolylineOptions extends OverlayOptions {
	List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xFF000000, width = 5;

	public PolylineOptions points(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolylineOptions color(int argb) {
		color = argb;
		return this;
	}

	public PolylineOptions width(int px) {
		width = px;
		return this;
	}
}
