// Stand-in for Google Play services location: how often, how many and how precise the fixes asked for are.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	// Defaults of the Play services request: hourly, unlimited, balanced power.
	private long mInterval = 3600000;
	private int mNumUpdates = Integer.MAX_VALUE;
	private int mPriority = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		mNumUpdates = numUpdates;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public int getNumUpdates() {
		return mNumUpdates;
	}

	public int getPriority() {
		return mPriority;
	}
}
