// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapViewLayoutParams.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams extends ViewGroup.LayoutParams {
	public enum ELayoutMode {
		mapMode
	}

	final LatLng position;
	// Share of the child's size left of / above its point: 0, 1/2 or 1.
	final float ax, ay;
	final int yOffset;

	private MapViewLayoutParams(Builder b) {
		super(b.width, WRAP_CONTENT);
		position = b.position;
		ax = b.alignX == 1 ? 0 : b.alignX == 2 ? 1 : 0.5f;
		ay = b.alignY == 8 ? 0 : b.alignY == 16 ? 1 : 0.5f;
		yOffset = b.yOffset;
	}

	public static class Builder {
		private LatLng position;
		private int width = WRAP_CONTENT, alignX = 4, alignY = 16, yOffset;
		private ELayoutMode mode;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		// Horizontal 1 left, 2 right, 4 centre; vertical 8 top, 16 bottom, 32 centre. Other values are ignored.
		public Builder align(int horizontal, int vertical) {
			if (horizontal == 1 || horizontal == 2 || horizontal == 4)
				alignX = horizontal;
			if (vertical == 8 || vertical == 16 || vertical == 32)
				alignY = vertical;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public Builder layoutMode(ELayoutMode mode) {
			this.mode = mode;
			return this;
		}

		public MapViewLayoutParams build() {
			if (mode == ELayoutMode.mapMode && position == null)
				throw new IllegalStateException("mapMode needs a position");
			return new MapViewLayoutParams(this);
		}
	}
}
