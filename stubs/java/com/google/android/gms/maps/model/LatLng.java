// Stand-in for Google Maps (com.google.android.gms.maps.model): a point in degrees; the latitude is clamped to
// [-90, 90] and the longitude wrapped to [-180, 180), as the real class does.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude, longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
