package com.lorvino.templetreasure.setup;

import gl.GLCamera;
import gl.scenegraph.Shape;

import util.Vec;

/**
 * 
 *	Simple Shape that puts a shape and moves it using the markers.
 */
public class SimpleShapePlacer extends BasicMarker {

	/**
	 * Moved and turned by the marker callbacks below; the position is relative to the camera.
	 */
	protected Shape mShape;
	

	public SimpleShapePlacer(int id, Shape shape,GLCamera camera) {
		super(id,camera);

		mShape = shape;
		
	}
	
	@Override
	public void setObjRotation(float[] rotationMatrix){
		mShape.setRotationMatrix(rotationMatrix);
	}
	
	@Override
	public void setObjectPos(Vec cartesianPosFromCam){
		mShape.setPosition(cartesianPosFromCam);
	}
}
