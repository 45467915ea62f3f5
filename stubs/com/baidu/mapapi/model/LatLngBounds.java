// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.model.LatLngBounds.
package com.baidu.mapapi.model;

public class LatLngBounds {
	public final LatLng northeast, southwest;

	private LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static class Builder {
		private double n = -Double.MAX_VALUE, e = -Double.MAX_VALUE, s = Double.MAX_VALUE, w = Double.MAX_VALUE;

		public Builder include(LatLng p) {
			n = Math.max(n, p.latitude);
			s = Math.min(s, p.latitude);
			e = Math.max(e, p.longitude);
			w = Math.min(w, p.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (n < s)
				throw new IllegalStateException("no point included");
			return new LatLngBounds(new LatLng(n, e), new LatLng(s, w));
		}
	}
}
