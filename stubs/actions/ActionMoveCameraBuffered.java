// Stand-in for the DroidAR AR engine (not served by a registry): an action that moves the camera on trackball events. No events reach it here.
package actions;

import gl.GLCamera;

public class ActionMoveCameraBuffered extends Action {

	private final GLCamera mCamera;
	private final float mTrackballFactor;
	private final float mTouchscreenFactor;

	public ActionMoveCameraBuffered(GLCamera camera, float trackballFactor, float touchscreenFactor) {
		mCamera = camera;
		mTrackballFactor = trackballFactor;
		mTouchscreenFactor = touchscreenFactor;
	}
}
