// Stand-in for the DroidAR AR engine (not served by a registry): the AR view. A plain View, not a GL surface: nothing is drawn. A tap on it runs the click
// command of the first mesh that has one in the renderer's worlds, as the engine's picking would for
// the mesh under the finger.
package gl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import actions.Action;

import gl.scenegraph.MeshComponent;

import worldData.Obj;
import worldData.World;

import java.util.ArrayList;
import java.util.List;

public class CustomGLSurfaceView extends View {

	private GL1Renderer mRenderer;
	private final List<Action> mOnTouchMoveActions = new ArrayList<Action>();
	private float mDownX;
	private float mDownY;

	public CustomGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(GL1Renderer renderer) {
		mRenderer = renderer;
	}

	public void addOnTouchMoveAction(Action action) {
		mOnTouchMoveActions.add(action);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Only a tap picks; a drag moves the camera.
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				performClick();
			}
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (mRenderer == null) {
			return false;
		}
		for (World world : mRenderer.getWorlds()) {
			for (Obj obj : world.getAllItems()) {
				for (MeshComponent comp : obj.getComps()) {
					MeshComponent clicked = findClickable(comp);
					if (clicked != null) {
						return clicked.getOnClickCommand().execute();
					}
				}
			}
		}
		return false;
	}

	private MeshComponent findClickable(MeshComponent mesh) {
		if (mesh.getOnClickCommand() != null) {
			return mesh;
		}
		for (MeshComponent child : mesh.getChildren()) {
			MeshComponent clicked = findClickable(child);
			if (clicked != null) {
				return clicked;
			}
		}
		return null;
	}
}
