// Plain stand-in for the Google Maps class com.google.android.gms.maps.model.LatLngBounds.
package com.google.android.gms.maps.model;

public class LatLngBounds {
	public final LatLng southwest, northeast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static class Builder {
		private double n = -Double.MAX_VALUE, e = -Double.MAX_VALUE, s = Double.MAX_VALUE, w = Double.MAX_VALUE;

		public Builder include(LatLng p) {
			n = Math.max(n, p.latitude);
			s = Math.min(s, p.latitude);
			// Longitude never wraps across 180, unlike Google Maps.
			e = Math.max(e, p.longitude);
			w = Math.min(w, p.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (n < s)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
		}
	}
}
