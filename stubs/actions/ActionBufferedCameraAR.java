// Stand-in for the DroidAR AR engine (not served by a registry): an action that turns the camera. No events reach it here.
package actions;

import gl.GLCamera;

public class ActionBufferedCameraAR extends Action {

	private final GLCamera mCamera;

	public ActionBufferedCameraAR(GLCamera camera) {
		mCamera = camera;
	}
}
