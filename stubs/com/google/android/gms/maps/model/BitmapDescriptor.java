// Stand-in for Google Maps Android API v2 (not served by a registry): an image for a marker or overlay; never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
