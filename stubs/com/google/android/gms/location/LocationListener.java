// Stand-in for Google Play services location: receives the fixes of a LocationClient request.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	public void onLocationChanged(Location location);
}
