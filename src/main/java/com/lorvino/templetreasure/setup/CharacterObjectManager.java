package com.lorvino.templetreasure.setup;

import android.util.Log;

import com.lorvino.templetreasure.database.CharacterImageDbLoader;

/**
 * Names the model and texture assets of each character and of the treasure, by marker id.
 */
public class CharacterObjectManager {

	private static final String ERROR_TAG = "com.lorvino.templetreasure.setup.CharacterObjectManager: ";

	/**
	 * Returns {model, texture} asset paths for the marker id, or null for an unknown id.
	 */
	public static String[] getObjectAndTextureNames(Integer markerId) {
		String name;
		switch (markerId) {
		case CharacterImageDbLoader.MARKERID_100:
			name = "naga";
			break;
		case CharacterImageDbLoader.MARKERID_101:
			name = "nandi";
			break;
		case CharacterImageDbLoader.MARKERID_102:
			name = "garuda";
			break;
		case CharacterImageDbLoader.MARKERID_103:
			name = "vasu";
			break;
		case CharacterImageDbLoader.MARKERID_104:
			name = "kali";
			break;
		case CharacterImageDbLoader.MARKERID_105:
			name = "rahu";
			break;
		case CharacterImageDbLoader.MARKERID_106:
			name = "ketu";
			break;
		case CharacterImageDbLoader.MARKERID_107:
			name = "gana";
			break;
		case CharacterImageDbLoader.MARKERID_108:
			name = "raavan";
			break;
		case CharacterImageDbLoader.MARKERID_109:
			name = "ganesh";
			break;
		case CharacterImageDbLoader.MARKERID_110:
			name = "bhadra";
			break;
		case CharacterImageDbLoader.MARKERID_111:
			name = "treasure";
			break;
		default:
			Log.e(ERROR_TAG, "getObjectAndTextureNames: no model for marker id " + markerId);
			return null;
		}
		return new String[] { "models/" + name + ".obj", "models/" + name + ".png" };
	}
}
