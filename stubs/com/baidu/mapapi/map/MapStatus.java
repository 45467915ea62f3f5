// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
	// The stand-in map never rotates or tilts.
	public final float rotate = 0, overlook = 0;
	public final LatLng target;
	public final float zoom;
	// The visible area; null on a status made with the Builder.
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.bound = bound;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		// Fields never set stay unset (null target, NaN zoom) and are left as they are by setMapStatus.
		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
