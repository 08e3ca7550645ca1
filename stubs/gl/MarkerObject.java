// Stand-in for the DroidAR AR engine (not served by a registry): an object that follows a printed marker the camera recognises.
package gl;

public interface MarkerObject {

	int getMyId();

	/**
	 * The marker's pose as a 4x4 column-major matrix at invertedCameraMatrix[startIdx..endIdx).
	 */
	void OnMarkerPositionRecognized(float[] invertedCameraMatrix, int startIdx, int endIdx);
}
