/*
 * Builds an outdoor AR scene that shows one tappable 3D model chosen by marker id. The constructor
 * picks the model and texture file names. The setup hooks create the camera and world, start
 * loading the model, link touch, trackball, orientation and location events to the camera, and
 * register the world with the updater. When loading finishes, the callback places the mesh, adds a
 * radar to the GUI and to the update cycle, hands the world to the renderer and notifies the
 * listener. updateTimeDisplayView fills the bottom-right text view.
 */
package com.lorvino.templetreasure.setup;

import actions.Action;
import actions.ActionBufferedCameraAR;
import actions.ActionCalcRelativePos;
import actions.ActionMoveCameraBuffered;
import actions.ActionRotateCameraBuffered;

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

import gui.GuiSetup;
import gui.RadarView;

import system.EventManager;
import system.Setup;

import util.Vec;
import util.Wrapper;

import worldData.Obj;
import worldData.SystemUpdater;
import worldData.World;

public class OutdoorLocationCheckSetup extends Setup{

	private GLCamera camera;
	private Wrapper placeObjectWrapper;

	private CharacterClickListener mListener;
	private GL1Renderer mRenderer;
	private Boolean mIsLastLocation;

	private FontTextView mTimeDisplayView;
	
	// Call Back methods.....
	
	private Command mCommand = new Command() {
		
		@Override
		public boolean execute() {
			// Forwards the flag given to the constructor, so the listener learns whether this
			// object marks the final location.
			mListener.onObjectClicked(mIsLastLocation);
			return true;
		}
	};
	
	private World world;
	private String mFileName;
	private String mTextureName;
	private RadarView radar;
	private SystemUpdater mWorldUpdater;
	
	public OutdoorLocationCheckSetup(CharacterClickListener listener, Integer markerId,Boolean isLastLocation)
	{
		mListener = listener;
		mIsLastLocation = isLastLocation;
		
		// Index 0 holds the model file name and index 1 the texture name, so the array must have
		// at least two entries.
		String[] names = CharacterObjectManager.getObjectAndTextureNames(markerId);
		mFileName = names[0];
		mTextureName = names[1];
	}
	
	@Override
	public void _a_initFieldsIfNecessary() {
		
		placeObjectWrapper = new Wrapper();

		// The camera starts 2 units up the z axis, and the world draws from it.
		camera = new GLCamera(new Vec(0, 0, 2));
		world = new World(camera);

		mTimeDisplayView = new FontTextView(getActivity());
		mTimeDisplayView.setTextSize(24);
		mTimeDisplayView.setPadding(0, 0,20,20);
	}
	
	/**
	 * Here we add the elements
	 */
	@Override
	public void _b_addWorldsToRenderer(final GL1Renderer renderer, GLFactory objectFactory, GeoObj currentPosition) {

		mRenderer = renderer;

		GDXConnection.init(myTargetActivity, renderer);

		// The dialog stays up until modelLoaded hides it.
		mListener.showProgressDialog();

		new ModelLoader(renderer,mFileName,mTextureName) {
			@Override
			public void modelLoaded(MeshComponent gdxMesh) {
				gdxMesh.setOnClickCommand(mCommand);
				gdxMesh.setRotation(new Vec(0, 0, 270));
				gdxMesh.setPosition(new Vec(20,1,1));
				Obj aNewObject = new Obj();
				aNewObject.setComp(gdxMesh);
				world.add(aNewObject);


				// The radar is a third of the screen width, so 1080 pixels gives 360. It is built
				// after the add, so it includes the new object.
				radar = new RadarView(getActivity(),(int)(getScreenWidth()/3),camera,world.getAllItems());
				// mWorldUpdater is set in _d_addElementsToUpdateThread, so this callback relies on
				// that hook having run first.
				mWorldUpdater.addObjectToUpdateCycle(radar);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getGuiSetup().addViewToTop(radar);
					}
				});

				placeObjectWrapper.setTo(aNewObject);
				// The world reaches the renderer only after the model is in it.
				mRenderer.addRenderElement(world);
				mListener.hideProgressDialog();
				mListener.showInstructions();
				mListener.onObjectLoaded();
			}
		};
	}

	
	/**
	 * Here we add the Actions
	 */
	@Override
	public void _c_addActionsToEvents(EventManager em, CustomGLSurfaceView monitor, SystemUpdater worldUpdater) {

		monitor.addOnTouchMoveAction(new ActionBufferedCameraAR(camera));

		// Trackball moves the camera
		em.addOnTrackballAction(new ActionMoveCameraBuffered(camera,5,25));

		// Rotate the camera with the device orientation
		Action rotateIt = new ActionRotateCameraBuffered(camera);
		// The same action is updated every frame and also receives orientation changes.
		worldUpdater.addObjectToUpdateCycle(rotateIt);
		em.addOnOrientationChangedAction(rotateIt);
		
		em.addOnLocationChangedAction(new ActionCalcRelativePos(world, camera));
	}

	/**
	 * Here we add the objects that should get updated every frame
	 */
	@Override
	public void _d_addElementsToUpdateThread(SystemUpdater worldUpdater) {
		worldUpdater.addObjectToUpdateCycle(world);
		// The radar exists only once the model has loaded, so it is added to this updater then.
		mWorldUpdater = worldUpdater;
	}

	/**
	 * We add the views to the GuiSetup.
	 */
	@Override
	public void _e2_addElementsToGuiSetup(GuiSetup guiSetup, Activity act) {
		
		guiSetup.setRightViewAllignBottom();		
		guiSetup.addViewToBottomRight(mTimeDisplayView, 1.0f, 100);
	}
	
	public void updateTimeDisplayView(int time){
		
		// Utils.getTimeToDisplay turns the int time into the shown text.
		mTimeDisplayView.setText(Utils.getTimeToDisplay(time));
	}

}
