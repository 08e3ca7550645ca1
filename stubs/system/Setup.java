// Stand-in for the DroidAR AR engine (not served by a registry): the base of an AR screen. run() calls the template methods in the
// engine's order and shows a plain GL view with the GuiSetup's containers over it. Nothing is drawn.
package system;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import geo.GeoObj;

import gl.CustomGLSurfaceView;
import gl.GL1Renderer;
import gl.GLFactory;

import gui.GuiSetup;

import worldData.SystemUpdater;

public abstract class Setup {

	protected Activity myTargetActivity;

	private GuiSetup mGuiSetup;

	public abstract void _a_initFieldsIfNecessary();

	public abstract void _b_addWorldsToRenderer(GL1Renderer renderer, GLFactory objectFactory, GeoObj currentPosition);

	public abstract void _c_addActionsToEvents(EventManager eventManager, CustomGLSurfaceView arView, SystemUpdater updater);

	public abstract void _d_addElementsToUpdateThread(SystemUpdater updater);

	public abstract void _e2_addElementsToGuiSetup(GuiSetup guiSetup, Activity activity);

	public void run(Activity target) {
		myTargetActivity = target;
		// The containers exist before the template methods run, so a model that loads early can
		// add views to them.
		mGuiSetup = new GuiSetup(target);
		GL1Renderer renderer = new GL1Renderer();
		CustomGLSurfaceView glView = new CustomGLSurfaceView(target);
		glView.setRenderer(renderer);
		EventManager eventManager = new EventManager();
		SystemUpdater updater = new SystemUpdater();

		_a_initFieldsIfNecessary();
		_b_addWorldsToRenderer(renderer, new GLFactory(), new GeoObj());
		_c_addActionsToEvents(eventManager, glView, updater);
		_d_addElementsToUpdateThread(updater);
		_e2_addElementsToGuiSetup(mGuiSetup, target);

		FrameLayout overlay = new FrameLayout(target);
		overlay.addView(glView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.addView(mGuiSetup.getMainContainerView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		target.setContentView(overlay);
	}

	public Activity getActivity() {
		return myTargetActivity;
	}

	public float getScreenWidth() {
		return myTargetActivity.getResources().getDisplayMetrics().widthPixels;
	}

	public GuiSetup getGuiSetup() {
		return mGuiSetup;
	}

	// No camera, sensors or GL thread run here, so the lifecycle has nothing to start or stop.

	public void onStart(Activity a) {
	}

	public void onResume(Activity a) {
	}

	public void onPause(Activity a) {
	}

	public void onStop(Activity a) {
	}

	public void onRestart(Activity a) {
	}

	public void onDestroy(Activity a) {
	}

	/** The engine consumes no key here; the activity handles it. */
	public boolean onKeyDown(Activity a, int keyCode, KeyEvent event) {
		return false;
	}
}
