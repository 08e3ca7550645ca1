package com.lorvino.templetreasure.locationpoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lorvino.templetreasure.TempleTreasure;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.misc.Constants;

import java.util.Timer;
import java.util.TimerTask;

//AsyncTask to check for location.
public class LocationPointManager extends AsyncTask<Object, Void, Object> implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{
	/**
	 * Only one task is tracked at a time; runInstance replaces it once it has finished or the
	 * timeout task has cleared it.
	 */
	private static LocationPointManager mInstance = null;
	private LocationClient mLocationClient;
	private Context mContext;
	private Activity mActivity;

	private final String ERROR_TAG = LocationPointManager.class.getName();
	private TempleTreasure mTempleTreasureApp;
	private Integer mTrailMode;
	private Guardian mGuardian;
	private Timer mTimer;
	public int mAttempt = 0;
	protected int mRequestCode;
	private final int POLLING_INTERVAL = 25000;
	/**
	 * Written by whichever path broadcasts first and read on the Timer thread, so the timeout
	 * cannot send a second result.
	 */
	private volatile boolean mTaskComplete = false;

	public static final int GET_LOCATION = 1;
	public static final int CHECK_LOCATION = 2;
	public static final int GET_CURRENT_LOCATION = 3;

	// The application context of the activity is kept for the location client and broadcasts.
	protected LocationPointManager(Activity activity, TempleTreasure templeTreasureApp, int requestCode) {
		mContext = activity.getApplicationContext();
		mActivity = activity;
		mRequestCode =  requestCode;
		mTempleTreasureApp = templeTreasureApp;
	}

	/**
	 * Start a new location task unless one is already running.
	 */
	public static synchronized void runInstance(Activity activity, TempleTreasure templeTreasureApp, final int requestCode, Object...input) {
		// FINISHED is reached as soon as doInBackground returns, which is right after connect() is
		// issued. Fixes then arrive through the callbacks.
		if (mInstance == null || mInstance.getStatus() == Status.FINISHED) {
			mInstance = new LocationPointManager(activity, templeTreasureApp, requestCode);
			mInstance.execute(input);
		}
	}

	@Override
	protected Object doInBackground(Object... input) {
		//Connect to Location Client.
		try {
			// An unknown request code creates no client and broadcasts nothing.
			if(mRequestCode == GET_LOCATION) {
				mTrailMode = 1;
				mLocationClient = new LocationClient(mContext, this, this);
				mLocationClient.connect();
			} else if (mRequestCode == CHECK_LOCATION) {
				// CHECK_LOCATION needs input[0] as a Guardian and input[1] as an Integer trail
				// mode. A missing or mistyped value is caught below, so no client is created and
				// nothing is broadcast.
				mGuardian = (Guardian)input[0];
				mTrailMode = (Integer)input[1];
				mLocationClient = new LocationClient(mContext, this, this);
				mLocationClient.connect();
			} else if(mRequestCode == GET_CURRENT_LOCATION) {
				mTrailMode = 2;
				mLocationClient = new LocationClient(mContext, this, this);
				mLocationClient.connect();
			}
		} catch(Exception e) {
			Log.e(ERROR_TAG + "doInBackground", e.toString());
		}
		return null;
	}

	/**
	 * Location Listener - This is required to request location updates faster than what
	 * getLastLocation() can provide.
	 */
	public LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mAttempt++;
			int totalNumberOfTries = getLocationCheckRetries();
			int accuracyThreshold = getLocationAccuracyThreshold();

			// GET_CURRENT_LOCATION takes the first fix whatever its accuracy. The other modes
			// ignore every fix but the last requested one.
			if(mRequestCode == GET_CURRENT_LOCATION) {
				getLocation(location);
			} else if(mAttempt >= totalNumberOfTries && location.getAccuracy() > accuracyThreshold) {
				Intent intent = new Intent("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED");
				mTimer.cancel();
				disconnectLocationClient();
				broadcastIntent(intent);
			} else if(mAttempt == totalNumberOfTries && mRequestCode == CHECK_LOCATION) {
				checkLocation(location);
			} else if(mAttempt == totalNumberOfTries && mRequestCode == GET_LOCATION) {
				getLocation(location);
			} 
		}
	};

	// Location data retrieved. broadcast the desired intent.
	public void getLocation(Location location) {
		mTimer.cancel();
		//disconnect our access to Location Client.
		if(mLocationClient != null) { 
			try {
				if(mLocationClient.isConnected()) {
					mLocationClient.removeLocationUpdates(mLocationListener);
					mLocationClient.disconnect();
				}
			} catch(Exception e) {
				Log.e(ERROR_TAG + "getLocation", e.toString());
			}
		}
		Intent intent = new Intent("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS");
		intent.putExtra("com.lorvino.templetreasure.ACCURACY_EXTRA", String.valueOf(location.getAccuracy()));
		intent.putExtra("com.lorvino.templetreasure.LATITUDE_EXTRA", String.valueOf(location.getLatitude()));
		intent.putExtra("com.lorvino.templetreasure.LONGITUDE_EXTRA", String.valueOf(location.getLongitude()));
		broadcastIntent(intent);
	}

	//Disconnect the location client.
	public void disconnectLocationClient() {
		//disconnect our access to Location Client.
		if(mLocationClient != null && mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(mLocationListener);
			mLocationClient.disconnect();
		}
	}

	// Check for location against the guardian
	public void checkLocation(Location location) {
		float[] results = new float[5];
		// Preset so the value is a non-matching distance in case distanceBetween leaves it unset.
		// Only results[0], the distance in metres, is read.
		results[0] = 999;
		mTimer.cancel();

		boolean match = false;

		Location.distanceBetween(Double.valueOf(mGuardian.getLatitude()), Double.valueOf(mGuardian.getLongitude()), location.getLatitude(), location.getLongitude(), results);

		int radius = getLocationThresholdRadius();

		// The match is inclusive. With trail mode 1 the radius is 3, so 2.5 m matches and 3.1 m
		// does not.
		if(results[0] <= radius) {
			match = true;
		} 

		//disconnect our access to Location Client.
		if(mLocationClient != null) {
			mLocationClient.removeLocationUpdates(mLocationListener);
			mLocationClient.disconnect();
		}

		Intent broadcastIntent = null;

		if(match) {
			broadcastIntent = new Intent("com.lorvino.templetreasure.ACTION_LOCATION_MATCH");
		} else {
			//Define the appropriate intent.
			broadcastIntent = new Intent("com.lorvino.templetreasure.ACTION_LOCATION_DONOT_MATCH");
		}

		broadcastIntent(broadcastIntent);
	}

	//Broadcast the intent with LocalBroadcastManager.
	private void broadcastIntent(Intent intent) {
		// Set before sending so a later timer run skips its error broadcast.
		mTaskComplete = true;
		// Every outcome is also recorded on the application object, not only sent to current
		// receivers.
		mTempleTreasureApp.setBroadcastedIntent(intent);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {                
		// The timer only exists once a connection was made.
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(mActivity, Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				//Handle sendIntent failure.
				Log.e(ERROR_TAG + "onConnectionFailed", e.toString());
				Intent intent = new Intent("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");
				broadcastIntent(intent);
			}
		} else {
			//Show the appropriate error with intent
			Intent intent = new Intent("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");
			intent.putExtra("com.lorvino.templetreasure.CONNECTION_RESULT_ERROR_CODE_EXTRA", result.getErrorCode());
			broadcastIntent(intent);
		}
	}

	// Timer task to check if Location Client is taking more time.
	class LocationTimerTask extends TimerTask {
		@Override
		public void run() {
			// The timeout runs once, so its Timer thread ends with it.
			mTimer.cancel();
			//If anything goes wrong and if the timer expires make sure you disconnect and stop the task from working.
			if(mInstance != null && !mTaskComplete) {
				//disconnect our access to Location Client.
				if(mLocationClient != null && mLocationClient.isConnected()) {
					mLocationClient.removeLocationUpdates(mLocationListener);
					mLocationClient.disconnect();
				}
				Intent intent = new Intent("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");
				broadcastIntent(intent);
				if(mInstance.getStatus() != Status.FINISHED) {
					mInstance.cancel(true);
				}
				mInstance = null;
			}
		}
	};

	@Override
	public void onConnected(Bundle arg0) {
		//Connected. You will be listening on location changes until number of tries happen or the location polling times out. The location polling is for 25 sec
		// and if it can't find the location in those 25 seconds then it stops looking.
		//Later the listener will be called with the locations found. If they meet the threshold, they are used for checking in.
		LocationRequest locationRequest = LocationRequest.create();
		// numUpdates equals the retry count, so mAttempt never passes it. For example, trail mode
		// 1 gets at most 3 fixes, 100 ms apart.
		mAttempt = 0;
		locationRequest.setNumUpdates(getLocationCheckRetries()).setInterval(getLocationCheckInterval()).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		if(mLocationClient != null) {
			//Requesting for location updates faster than what getLastLocation() provides.
			mLocationClient.requestLocationUpdates(locationRequest, mLocationListener);
		}
		// Set up the timeout task.
		mTimer = new Timer();
		// POLLING_INTERVAL is in milliseconds, giving the 25 s limit.
		mTimer.schedule(new LocationTimerTask(), POLLING_INTERVAL);
	}

	/**
	 * Callback called when disconnected from Location Client
	 */
	@Override
	public void onDisconnected() {
		// The disconnect helpers check for null, so they skip a client that is already gone.
		mLocationClient = null;
	}

	/**
	 * Get the number of location check retries. When the number of retries are done, the location with good accuracy is finalized and we either do check in or get location.
	 */
	private int getLocationCheckRetries() {
		// Trail mode 1 (GET_LOCATION) uses 3 tries. Every other mode, including
		// GET_CURRENT_LOCATION's 2, uses 5.
		if(mTrailMode == 1) {
			return Constants.INDOOR_LOCATION_CHECK_RETRIES;
		}
		return Constants.OUTDOOR_LOCATION_CHECK_RETRIES;
	}
	
	/**
	 * Get the interval in which the location check is being done.
	 */
	private int getLocationCheckInterval() {
		// The interval is in milliseconds and is the same in both modes.
		if(mTrailMode == 1) {
			return Constants.INDOOR_LOCATION_CHECK_INTERVAL;
		}
		return Constants.OUTDOOR_LOCATION_CHECK_INTERVAL;
	}
	
	/**
	 * Get the location good accuracy threshold.
	 */
	private int getLocationAccuracyThreshold() {
		// The accuracy limit is in metres. A fix worse than this on the last try is reported as a
		// failure.
		if(mTrailMode == 1) {
			return Constants.INDOOR_LOCATION_ACCURACY_THRESHOLD;
		}
		return Constants.OUTDOOR_LOCATION_ACCURACY_THRESHOLD;
	}
	
	/**
	 * Get the location match radius threshold.
	 */
	private int getLocationThresholdRadius() {
		// The radius is in metres and is compared with the distance to the guardian.
		if(mTrailMode == 1) {
			return Constants.INDOOR_LOCATION_THRESHOLD_RADIUS;
		}
		return Constants.OUTDOOR_LOCATION_THRESHOLD_RADIUS;
	}
}
