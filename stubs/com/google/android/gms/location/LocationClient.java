// Stand-in for Google Play services location (LocationClient): the device behind it is Android's own
// LocationManager; requests are handed on to it with their interval and number of updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class LocationClient {
	private Context mContext;
	private GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mConnecting = false;
	private volatile boolean mConnected = false;
	private Map<LocationListener, android.location.LocationListener> mRequests = new ConcurrentHashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	// Connects asynchronously: the callbacks are called on the main thread, as Play services does.
	public void connect() {
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) {
					return;
				}
				mConnecting = false;
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				if (status == ConnectionResult.SUCCESS) {
					mConnected = true;
					mCallbacks.onConnected(null);
				} else {
					mFailedListener.onConnectionFailed(new ConnectionResult(status, null));
				}
			}
		});
	}

	// Ends the connection and cancels every request still running.
	public void disconnect() {
		mConnecting = false;
		mConnected = false;
		LocationManager locationManager = getLocationManager();
		for (android.location.LocationListener deviceListener : mRequests.values()) {
			locationManager.removeUpdates(deviceListener);
		}
		mRequests.clear();
	}

	public boolean isConnected() {
		return mConnected;
	}

	// GPS for high accuracy when it is on, else the network provider when it is on, else GPS (fixes
	// arrive once it is switched on).
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		final LocationManager locationManager = getLocationManager();
		String provider = LocationManager.GPS_PROVIDER;
		if (!(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		final int numUpdates = request.getNumUpdates();
		android.location.LocationListener deviceListener = new android.location.LocationListener() {
			private int mUpdates = 0;

			@Override
			public void onLocationChanged(Location location) {
				if (mRequests.get(listener) != this) {
					return;
				}
				mUpdates++;
				// After the last requested update the request ends.
				if (mUpdates >= numUpdates) {
					locationManager.removeUpdates(this);
					mRequests.remove(listener);
				}
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mRequests.put(listener, deviceListener);
		locationManager.requestLocationUpdates(provider, request.getInterval(), 0, deviceListener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener deviceListener = mRequests.remove(listener);
		if (deviceListener != null) {
			getLocationManager().removeUpdates(deviceListener);
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
}
