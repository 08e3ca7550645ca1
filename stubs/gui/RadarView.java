// Stand-in for the DroidAR AR engine (not served by a registry): the radar of a world's objects around the camera; draws nothing.
package gui;

import android.content.Context;
import android.view.View;

import gl.GLCamera;

import worldData.Obj;
import worldData.Updateable;

import java.util.List;

public class RadarView extends View implements Updateable {

	private final GLCamera mCamera;
	private final List<Obj> mItems;

	public RadarView(Context context, int size, GLCamera camera, List<Obj> items) {
		super(context);
		setMinimumWidth(size);
		setMinimumHeight(size);
		mCamera = camera;
		mItems = items;
	}
}
