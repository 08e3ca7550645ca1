// Stand-in for the DroidAR AR engine (not served by a registry): loads a Wavefront model and its texture from the assets of the activity given to
// GDXConnection.init. The files are read on a background thread; modelLoaded then gets the mesh on the
// main thread (the engine calls it from its GL thread, which does not exist here). Nothing is drawn.
package de.rwth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import gl.GL1Renderer;
import gl.scenegraph.MeshComponent;

import util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ModelLoader {

	private final String ERROR_TAG = "de.rwth.ModelLoader: ";

	private final GL1Renderer mRenderer;

	public ModelLoader(GL1Renderer renderer, final String fileName, final String textureName) {
		mRenderer = renderer;
		final Activity activity = GDXConnection.getActivity();
		if (activity == null) {
			Log.e(ERROR_TAG, "GDXConnection.init was not called before loading " + fileName);
			return;
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final MeshComponent mesh = load(activity, fileName, textureName);
				if (mesh != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							modelLoaded(mesh);
						}
					});
				}
			}
		}, "ModelLoader").start();
	}

	private MeshComponent load(Activity activity, String fileName, String textureName) {
		try {
			int vertices = 0;
			int faces = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(fileName)));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("v ")) {
						vertices++;
					} else if (line.startsWith("f ")) {
						faces++;
					}
				}
			} finally {
				reader.close();
			}
			if (vertices < 3 || faces < 1) {
				Log.e(ERROR_TAG, "No mesh in " + fileName);
				return null;
			}
			InputStream textureStream = activity.getAssets().open(textureName);
			Bitmap texture;
			try {
				texture = BitmapFactory.decodeStream(textureStream);
			} finally {
				textureStream.close();
			}
			if (texture == null) {
				Log.e(ERROR_TAG, "No image in " + textureName);
				return null;
			}
			return new MeshComponent();
		} catch (Exception e) {
			Log.e(ERROR_TAG, "Could not load " + fileName + ": " + e.toString());
			return null;
		}
	}

	public abstract void modelLoaded(MeshComponent gdxMesh);
}
