// Stand-in for the DroidAR AR engine (not served by a registry): a Setup whose camera looks for printed markers. There is no
// camera here: a run says which marker the camera sees with seeMarker(id), and the marker object
// registered for that id gets the marker's pose, straight ahead of the camera.
package markerDetection;

import android.app.Activity;

import gl.MarkerObject;

public abstract class MarkerDetectionSetup extends system.Setup {

	private final MarkerObjectMap mMarkerObjectMap = new MarkerObjectMap();

	public abstract void _a3_registerMarkerObjects(MarkerObjectMap markerObjectMap);

	@Override
	public void run(Activity target) {
		super.run(target);
		_a3_registerMarkerObjects(mMarkerObjectMap);
	}

	/**
	 * The camera sees the marker with this id: no turn, 10 units in front of the camera (a 4x4
	 * column-major matrix). Returns whether a marker object is registered for it.
	 */
	public boolean seeMarker(int markerId) {
		MarkerObject markerObject = mMarkerObjectMap.get(markerId);
		if (markerObject == null) {
			return false;
		}
		float[] matrix = new float[] {
				1, 0, 0, 0,
				0, 1, 0, 0,
				0, 0, 1, 0,
				0, 0, -10, 1 };
		markerObject.OnMarkerPositionRecognized(matrix, 0, 16);
		return true;
	}
}
