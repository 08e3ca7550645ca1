/*
 * Sets up an AR scene in which the guardian's 3D model rides on its printed marker. The
 * constructor picks the model and texture assets for the marker id, and the init step builds the
 * camera, world, shape and time view that the later steps share. An asynchronous loader hangs the
 * clickable mesh on the shape and only then hands the world to the renderer, while the screen
 * pushes elapsed seconds in through updateTimeDisplayView.
 */
package com.lorvino.templetreasure.setup;

import android.app.Activity;

import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

import commands.Command;

import de.rwth.GDXConnection;
import de.rwth.ModelLoader;

import geo.GeoObj;

import gl.CustomGLSurfaceView;
import gl.GL1Renderer;
import gl.GLCamera;
import gl.GLFactory;
import gl.scenegraph.MeshComponent;
import gl.scenegraph.Shape;

import gui.GuiSetup;

import markerDetection.MarkerDetectionSetup;
import markerDetection.MarkerObjectMap;

import system.EventManager;

import util.Vec;

import worldData.Obj;
import worldData.SystemUpdater;
import worldData.World;

/**
 * Shows the guardian's model on its printed marker, with a time display; clicking the model
 * reports back through the listener. The model enters the world when the marker is first seen.
 */
public class IndoorLocationCheckSetup extends MarkerDetectionSetup {

	private GLCamera camera;
	private World world;
	private Shape mShape;
	private Obj mShapeObject;
	private boolean mIsShapeInWorld = false;

	private CharacterClickListener mListener;
	private GL1Renderer mRenderer;
	/**
	 * Passed unchanged to onObjectClicked when the model is clicked.
	 */
	private Boolean mIsLastLocation;
	private Integer mMarkerId;

	private FontTextView mTimeDisplayView;

	private String mFileName;
	private String mTextureName;

	private Command mCommand = new Command() {

		@Override
		public boolean execute() {
			mListener.onObjectClicked(mIsLastLocation);
			return true;
		}
	};

	public IndoorLocationCheckSetup(CharacterClickListener listener, Integer markerId, Boolean isLastLocation)
	{
		mListener = listener;
		mIsLastLocation = isLastLocation;
		mMarkerId = markerId;

		// The marker id must be one that CharacterObjectManager names. For any other id it returns
		// null, and indexing names then throws.
		String[] names = CharacterObjectManager.getObjectAndTextureNames(markerId);
		mFileName = names[0];
		mTextureName = names[1];
	}

	@Override
	public void _a_initFieldsIfNecessary() {

		// The camera, world and shape built here are used by the marker placer and the model
		// loader, so this step has to run before theirs.
		camera = new GLCamera(new Vec(0, 0, 0));
		world = new World(camera);

		mShape = new Shape();
		mShapeObject = new Obj();
		mShapeObject.setComp(mShape);

		mTimeDisplayView = new FontTextView(getActivity());
		mTimeDisplayView.setTextSize(24);
		mTimeDisplayView.setPadding(0, 0,20,20);
	}

	/**
	 * The printed marker of this guardian moves the shape that holds the model.
	 */
	@Override
	public void _a3_registerMarkerObjects(MarkerObjectMap markerObjectMap) {

		markerObjectMap.put(new SimpleShapePlacer(mMarkerId, mShape, camera) {
			@Override
			public void setObjectPos(Vec cartesianPosFromCam) {
				super.setObjectPos(cartesianPosFromCam);
				// Until its marker is seen, the model is nowhere in view.
				if (!mIsShapeInWorld) {
					mIsShapeInWorld = true;
					world.add(mShapeObject);
				}
			}
		});
	}

	@Override
	public void _b_addWorldsToRenderer(final GL1Renderer renderer, GLFactory objectFactory, GeoObj currentPosition) {

		mRenderer = renderer;

		GDXConnection.init(myTargetActivity, renderer);

		mListener.showProgressDialog();

		new ModelLoader(renderer,mFileName,mTextureName) {
			@Override
			public void modelLoaded(MeshComponent gdxMesh) {
				gdxMesh.setOnClickCommand(mCommand);
				mShape.addChild(gdxMesh);

				// The world reaches the renderer only after the mesh is attached, so nothing is
				// drawn before the model exists. Hiding the dialog here pairs with the one shown
				// before loading began.
				mRenderer.addRenderElement(world);
				mListener.hideProgressDialog();
				mListener.showInstructions();
				mListener.onObjectLoaded();
			}
		};
	}

	/**
	 * The marker places the model, so no action moves the camera.
	 */
	@Override
	public void _c_addActionsToEvents(EventManager em, CustomGLSurfaceView monitor, SystemUpdater worldUpdater) {
	}

	@Override
	public void _d_addElementsToUpdateThread(SystemUpdater worldUpdater) {
		worldUpdater.addObjectToUpdateCycle(world);
	}

	@Override
	public void _e2_addElementsToGuiSetup(GuiSetup guiSetup, Activity act) {

		guiSetup.setRightViewAllignBottom();
		guiSetup.addViewToBottomRight(mTimeDisplayView, 1.0f, 100);
	}

	/**
	 * time is in seconds: 125 shows as 02:05, and 3725 as 1:02:05.
	 */
	public void updateTimeDisplayView(int time){

		mTimeDisplayView.setText(Utils.getTimeToDisplay(time));
	}
}
