// Stand-in for Google Maps Android API v2 (not served by a registry): an image laid over the map.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
	private BitmapDescriptor mImage;
	private LatLngBounds mBounds;
	private float mZIndex;
	private float mTransparency;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		mImage = image;
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		mBounds = bounds;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		mTransparency = transparency;
		return this;
	}
}
