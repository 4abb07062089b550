// Stand-in for Google Maps' Projection (see GoogleMap): where a position lies on the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final GoogleMap map;

	Projection(GoogleMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng position) {
		float[] p = map.toScreen(position);
		return new Point(Math.round(p[0]), Math.round(p[1]));
	}
}
