// Stand-in for Google Maps Android API v2 (not served by a registry): keeps the markers, lines and
// overlays added to it, moves its camera in Web Mercator over the fragment's view, calls the listeners
// the code sets; draws nothing. A run reads the map back with getMarkers, getPolylines,
// getGroundOverlays and getCameraPosition, and taps it with click and clickMarker.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private static final int TILE_SIZE = 256;
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private SupportMapFragment mFragment;
	private List<Marker> mMarkers = new ArrayList<Marker>();
	private List<Polyline> mPolylines = new ArrayList<Polyline>();
	private List<GroundOverlay> mGroundOverlays = new ArrayList<GroundOverlay>();
	private UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
	private boolean mMyLocationEnabled = false;
	private OnMapClickListener mOnMapClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	public interface OnMapClickListener {
		public void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		public void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		public boolean onMarkerClick(Marker marker);
	}

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, mMarkers);
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(options, mPolylines);
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		return new GroundOverlay(options, mGroundOverlays);
	}

	// The move ends at once; the camera change listener hears of it.
	public void animateCamera(CameraUpdate update) {
		if (update.mPosition != null) {
			mCameraPosition = update.mPosition;
		} else {
			mCameraPosition = fitBounds(update.mBounds, update.mPadding);
		}
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
		}
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	// The region the camera shows on the fragment's view.
	public Projection getProjection() {
		double worldSize = TILE_SIZE * Math.pow(2, mCameraPosition.zoom);
		double centreX = toX(mCameraPosition.target.longitude) * worldSize;
		double centreY = toY(mCameraPosition.target.latitude) * worldSize;
		double halfWidth = getViewWidth() / 2.0;
		double halfHeight = getViewHeight() / 2.0;
		LatLng southwest = new LatLng(toLatitude((centreY + halfHeight) / worldSize), toLongitude((centreX - halfWidth) / worldSize));
		LatLng northeast = new LatLng(toLatitude((centreY - halfHeight) / worldSize), toLongitude((centreX + halfWidth) / worldSize));
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	/** The lines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	/** The ground overlays on the map, in the order they were added. */
	public List<GroundOverlay> getGroundOverlays() {
		return mGroundOverlays;
	}

	/** A tap on the map at a point: the map click listener hears of it. */
	public void click(LatLng point) {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}

	/** A tap on a marker: the marker click listener hears of it; unless it handles it, the info window opens. */
	public void clickMarker(Marker marker) {
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	// The camera centred on the bounds at the largest zoom that shows them inside the padding.
	private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
		double west = toX(bounds.southwest.longitude);
		double east = toX(bounds.northeast.longitude);
		double north = toY(bounds.northeast.latitude);
		double south = toY(bounds.southwest.latitude);
		double width = Math.max(1, getViewWidth() - 2 * padding);
		double height = Math.max(1, getViewHeight() - 2 * padding);
		double zoom = MAX_ZOOM;
		if (east - west > 0) {
			zoom = Math.min(zoom, log2(width / (TILE_SIZE * (east - west))));
		}
		if (south - north > 0) {
			zoom = Math.min(zoom, log2(height / (TILE_SIZE * (south - north))));
		}
		zoom = Math.max(MIN_ZOOM, zoom);
		LatLng centre = new LatLng(toLatitude((north + south) / 2), toLongitude((west + east) / 2));
		return new CameraPosition.Builder().target(centre).zoom((float) zoom).build();
	}

	private int getViewWidth() {
		View view = mFragment.getView();
		return view == null || view.getWidth() == 0 ? TILE_SIZE : view.getWidth();
	}

	private int getViewHeight() {
		View view = mFragment.getView();
		return view == null || view.getHeight() == 0 ? TILE_SIZE : view.getHeight();
	}

	// Web Mercator, as a fraction of the world's width: x grows eastwards, y southwards.
	private static double toX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double toY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double toLongitude(double x) {
		return x * 360 - 180;
	}

	private static double toLatitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
