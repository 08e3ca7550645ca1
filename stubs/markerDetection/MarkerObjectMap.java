// Stand-in for the DroidAR AR engine (not served by a registry): the marker objects a marker-detection Setup looks for, by marker id.
package markerDetection;

import android.util.SparseArray;

import gl.MarkerObject;

public class MarkerObjectMap {

	private final SparseArray<MarkerObject> mObjects = new SparseArray<MarkerObject>();

	public void put(MarkerObject markerObject) {
		mObjects.put(markerObject.getMyId(), markerObject);
	}

	public MarkerObject get(int markerId) {
		return mObjects.get(markerId);
	}
}
