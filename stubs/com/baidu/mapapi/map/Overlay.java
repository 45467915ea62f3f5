// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.Overlay.
package com.baidu.mapapi.map;

public class Overlay {
	final BaiduMap map;
	final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.overlays.remove(this);
		map.view.invalidate();
	}
}
