package com.lorvino.templetreasure.misc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Loads typefaces from the assets once and keeps them, keyed by asset path.
 */
public class Typefaces {

	private static final String ERROR_TAG = "com.lorvino.templetreasure.misc.Typefaces: ";
	private static final Hashtable<String, Typeface> mCache = new Hashtable<String, Typeface>();

	/**
	 * Returns the typeface in the given asset, or null when it cannot be loaded.
	 */
	public static Typeface get(Context context, String assetPath) {
		synchronized (mCache) {
			Typeface typeface = mCache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
					mCache.put(assetPath, typeface);
				} catch (Exception e) {
					Log.e(ERROR_TAG + "get", "Could not load typeface " + assetPath + ": " + e.toString());
					return null;
				}
			}
			return typeface;
		}
	}
}
