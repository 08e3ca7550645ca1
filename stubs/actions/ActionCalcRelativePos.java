// Stand-in for the DroidAR AR engine (not served by a registry): an action that places a world's objects relative to the device's position. No events reach it here.
package actions;

import gl.GLCamera;

import worldData.World;

public class ActionCalcRelativePos extends Action {

	private final World mWorld;
	private final GLCamera mCamera;

	public ActionCalcRelativePos(World world, GLCamera camera) {
		mWorld = world;
		mCamera = camera;
	}
}
