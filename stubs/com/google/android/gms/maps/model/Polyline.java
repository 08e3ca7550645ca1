// Stand-in for Google Maps Android API v2 (not served by a registry): a line kept on its map; never drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private List<Polyline> mMapPolylines;
	private PolylineOptions mOptions;

	// Made by GoogleMap.addPolyline, which passes the map's list of lines.
	public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
		mOptions = options;
		mMapPolylines = mapPolylines;
		mMapPolylines.add(this);
	}

	// Takes the line off its map.
	public void remove() {
		mMapPolylines.remove(this);
	}
}
