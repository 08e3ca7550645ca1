// Stand-in for Google Maps Android API v2 (not served by a registry): the map's controls and gestures.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mZoomControlsEnabled = true;
	private boolean mAllGesturesEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGesturesEnabled = enabled;
	}
}
