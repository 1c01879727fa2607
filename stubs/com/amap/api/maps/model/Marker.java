// Stand-in for the AMap SDK's Marker: a copy of its options taken when added to the map.
package com.amap.api.maps.model;

public class Marker {

	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		icon = options.getIcon();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The AMap that adds this marker overrides this to show its info window. */
	public void showInfoWindow() {
	}
}
