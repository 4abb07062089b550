// Stand-in for Google Maps (com.google.android.gms.maps): a camera move, worked out against the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** For bounds: the largest zoom at which they fit in the map less the padding, looking at their centre. */
	CameraPosition apply(GoogleMap map) {
		if (position != null) return position;
		int w = map.width() - 2 * padding, h = map.height() - 2 * padding;
		if (map.width() == 0 || map.height() == 0) {
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		}
		double[] sw = map.world(bounds.southwest, 1), ne = map.world(bounds.northeast, 1);
		double dx = ne[0] - sw[0], dy = sw[1] - ne[1];
		double fit = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
		float zoom = (float) (Math.log(Math.max(fit, 1e-9) / map.tileSize()) / Math.log(2));
		LatLng centre = map.fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 1);
		CameraPosition now = map.camera();
		return new CameraPosition(centre, zoom, now.tilt, now.bearing);
	}
}
