// Stand-in for Google Maps Android API v2 (not served by a registry): a marker kept on its map; never drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private List<Marker> mMapMarkers;
	private LatLng mPosition;
	private String mTitle;
	private boolean mInfoWindowShown = false;

	// Made by GoogleMap.addMarker, which passes the map's list of markers.
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		mMapMarkers = mapMarkers;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mMapMarkers.add(this);
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	// Takes the marker off its map.
	public void remove() {
		mMapMarkers.remove(this);
	}
}
