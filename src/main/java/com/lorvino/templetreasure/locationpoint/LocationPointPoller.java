package com.lorvino.templetreasure.locationpoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lorvino.templetreasure.TempleTreasure;

//Poller to poll for app in background that can continuously poll for location.
public class LocationPointPoller implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Only one poller exists at a time. It keeps running until stopLocationPolling clears it.
	 */
	private static LocationPointPoller mInstance = null; 
	private LocationClient mLocationClient;
	private Context mContext;
	private TempleTreasure mTempleTreasureApp;
	private int mPollingFrequency;
	private boolean mBroadcastLocationChange;

	private final String ERROR_TAG = LocationPointPoller.class.getName();

	// The application context of the activity is kept for the location client and broadcasts.
	protected LocationPointPoller(Activity activity, int pollingFrequency, boolean broadcastLocationChange) {
		mContext = activity.getApplicationContext();
		mTempleTreasureApp = (TempleTreasure)activity.getApplication();
		mPollingFrequency = pollingFrequency;
		mBroadcastLocationChange = broadcastLocationChange;
	}

	/**
	 * Create the singleton Poller and start polling for locations, unless it
	 * is already running. You must stop polling by stopLocationPolling();
	 */
	public synchronized static void startLocationPolling(Activity activity, int pollingFrequency, boolean broadCastLocationChanges) {
		// If a poller is already running, this call does nothing, and its frequency and broadcast
		// flag are ignored.
		if (mInstance == null) {
			mInstance = new LocationPointPoller(activity, pollingFrequency, broadCastLocationChanges);
			mInstance.startPolling();
		}
	}

	/**
	 * Stop a location service that is started by a call to
	 * startLocationPolling();
	 */
	public synchronized static void stopLocationPolling() {
		if (mInstance != null) {
			mInstance.stopPolling();
			// Clearing the instance lets the next start build a new poller with fresh settings.
			mInstance = null;
		}
	}

	private void stopPolling() {
		//disconnect our access to Location Client, which also stops a connection still being made.
		if (mLocationClient != null) {
			try {
				if (mLocationClient.isConnected()) {
					mLocationClient.removeLocationUpdates(mLocationListener);
				}
				mLocationClient.disconnect();
			} catch(Exception e) {
				Log.e(ERROR_TAG + "stopPolling", e.toString());
			}
		}
	}

	private void startPolling() {
		//Connect to Location Client.
		try {
			mLocationClient = new LocationClient(mContext, this, this);
			mLocationClient.connect();
		} catch(Exception e) {
			Log.e(ERROR_TAG + "startLocationPolling", e.toString());
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		//Failed to connect. Broadcast the failure if requested.
		Log.e(ERROR_TAG + "onConnectionFailed", "Connection Failed");
		if(mBroadcastLocationChange) {
			Intent intent = new Intent("com.lorvino.templetreasure.LOCATION_POLLING_FAILED");
			// Only the failure is recorded on the application object. Location updates are
			// broadcast without being recorded.
			mTempleTreasureApp.setBroadcastedIntent(intent);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		//Connected. Start polling for location changes.
		if (mLocationClient != null) {
			LocationRequest locationRequest = LocationRequest.create();
			// No update count is set, so updates continue until stopPolling removes the listener.
			// pollingFrequency is the interval in milliseconds.
			locationRequest.setInterval(mPollingFrequency).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			//Requesting for location updates faster than what getLastLocation() provides.
			mLocationClient.requestLocationUpdates(locationRequest, mLocationListener);
		}
	}

	/**
	 * Location Listener - This is required to request location updates faster than what
	 * getLastLocation() can provide.
	 */
	public LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Every fix is broadcast without an accuracy check. Coordinates are sent as strings,
			// and no accuracy extra is included.
			if(mBroadcastLocationChange) {
				Intent intent = new Intent("com.lorvino.templetreasure.LOCATION_POLLING_SUCCESS");
				intent.putExtra("com.lorvino.templetreasure.LATITUDE_EXTRA", String.valueOf(location.getLatitude()));
				intent.putExtra("com.lorvino.templetreasure.LONGITUDE_EXTRA", String.valueOf(location.getLongitude()));
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		}
	};

	/**
	 * Callback called when disconnected from Location Client
	 */
	@Override
	public void onDisconnected() {
		// Cleared so stopPolling skips a client that has already disconnected.
		mLocationClient = null;
	}
}
