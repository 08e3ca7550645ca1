// Stand-in for the DroidAR AR engine (not served by a registry): the bridge to the model library. Model loading reads its assets through the activity given here.
package de.rwth;

import android.app.Activity;

import gl.GL1Renderer;

public class GDXConnection {

	private static Activity sActivity;
	private static GL1Renderer sRenderer;

	public static void init(Activity activity, GL1Renderer renderer) {
		sActivity = activity;
		sRenderer = renderer;
	}

	static Activity getActivity() {
		return sActivity;
	}
}
