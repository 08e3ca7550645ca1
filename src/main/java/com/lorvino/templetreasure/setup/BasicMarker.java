package com.lorvino.templetreasure.setup;

import gl.GLCamera;
import gl.MarkerObject;

import util.Vec;

/**
 * A marker object for one printed marker id. When the camera recognises the marker, its pose
 * (a 4x4 column-major matrix) is split into a rotation and a position from the camera.
 */
public abstract class BasicMarker implements MarkerObject {

	private int mId;
	protected GLCamera mCamera;

	public BasicMarker(int id, GLCamera camera) {
		mId = id;
		mCamera = camera;
	}

	@Override
	public int getMyId() {
		return mId;
	}

	@Override
	public void OnMarkerPositionRecognized(float[] invertedCameraMatrix, int startIdx, int endIdx) {
		float[] rotationMatrix = new float[16];
		System.arraycopy(invertedCameraMatrix, startIdx, rotationMatrix, 0, 16);
		// The translation column holds the position; the rest is the rotation.
		Vec position = new Vec(rotationMatrix[12], rotationMatrix[13], rotationMatrix[14]);
		rotationMatrix[12] = 0;
		rotationMatrix[13] = 0;
		rotationMatrix[14] = 0;
		setObjRotation(rotationMatrix);
		setObjectPos(position);
	}

	public abstract void setObjRotation(float[] rotationMatrix);

	public abstract void setObjectPos(Vec cartesianPosFromCam);
}
