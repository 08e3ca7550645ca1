// Stand-in for Google Maps Android API v2 (not served by a registry): an overlay kept on its map; never drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
	private List<GroundOverlay> mMapOverlays;
	private GroundOverlayOptions mOptions;

	// Made by GoogleMap.addGroundOverlay, which passes the map's list of overlays.
	public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
		mOptions = options;
		mMapOverlays = mapOverlays;
		mMapOverlays.add(this);
	}

	// Takes the overlay off its map.
	public void remove() {
		mMapOverlays.remove(this);
	}
}
