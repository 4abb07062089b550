// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker on a map; its map is told of every change
// through Owner (the stand-in's link to GoogleMap, like the real class's internal delegate).
package com.google.android.gms.maps.model;

/**
 * Keeps a marker's fields and passes each change, removal and info-window request to its Owner.
 * setIcon stores the image, but the map draws the same pin for every marker.
 */
public final class Marker {
	public interface Owner {
		void changed(Marker marker);

		void remove(Marker marker);

		void showInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	private final Owner owner;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private boolean visible;

	public Marker(Owner owner, MarkerOptions options) {
		if (options.position == null) throw new IllegalArgumentException("no position in marker options");
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		visible = options.visible;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		this.position = position;
		owner.changed(this);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		owner.changed(this);
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		owner.changed(this);
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		owner.changed(this);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		owner.changed(this);
	}

	public void remove() {
		owner.remove(this);
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return owner.isInfoWindowShown(this);
	}
}
