// Stand-in for Google Maps (com.google.android.gms.maps): which controls the map shows. The stand-in draws only the
// my-location button (when the my-location layer is on); the compass and zoom controls are kept as settings.
package com.google.android.gms.maps;

public final class UiSettings {
	private final GoogleMap map;
	boolean compass = true, zoomControls = true, myLocationButton = true;

	UiSettings(GoogleMap map) {
		this.map = map;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
		map.redraw();
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
		map.redraw();
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
		map.redraw();
	}
}
