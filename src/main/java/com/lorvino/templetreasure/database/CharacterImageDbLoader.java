/*
 * Loads CharacterImage rows from the SQLite database for a background loader built on
 * GenericDbLoader. The GenericDbLoader constructor receives a request code and input data.
 * loadInBackground sends RETRIEVE_FOR_CREATE_GAME to a query that lists every character image
 * whose marker is not in a given id list, sorted by title, and hands other codes to the
 * superclass. retrieve reads one row by primary key. Every query goes through the shared
 * connection held by the DatabaseHelper that getHelper returns.
 */
package com.lorvino.templetreasure.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class CharacterImageDbLoader extends GenericDbLoader {

	/**
	 * DatabaseHelper seeds one character row for each of the marker ids 100 to 110. Marker 111 is
	 * not seeded there, and it is the id named as the treasure marker below.
	 */
	public static final int MARKERID_100 = 100;
	public static final int MARKERID_101 = 101;
	public static final int MARKERID_102 = 102;
	public static final int MARKERID_103 = 103;
	public static final int MARKERID_104 = 104;
	public static final int MARKERID_105 = 105;
	public static final int MARKERID_106 = 106;
	public static final int MARKERID_107 = 107;
	public static final int MARKERID_108 = 108;
	public static final int MARKERID_109 = 109;
	public static final int MARKERID_110 = 110;
	public static final int MARKERID_111 = 111;
	public static final int TREASURE_MARKERID = MARKERID_111;
	/**
	 * Request code checked in loadInBackground. It has the same number as MARKERID_100, but it is
	 * compared only against mRequestCode, never against marker ids.
	 */
	public static final int RETRIEVE_FOR_CREATE_GAME = 100;
	private final String ERROR_TAG = "com.lorvino.templetreasure.database.CharacterImageDbLoader: ";
	
	public CharacterImageDbLoader(Context context, int requestCode,
			Object... inputData) {
		super(context, requestCode, inputData);
	}

	@Override
	public Object loadInBackground() {
		if (mRequestCode == RETRIEVE_FOR_CREATE_GAME){
			ArrayList<CharacterImage> list = new ArrayList<CharacterImage>();
			try {
				// The first input item must be a String. If the cast fails, the ClassCastException
				// is caught below and the empty list made above is returned. If the query itself
				// fails, the helper returns null, and that null is returned as is.
				String selectedMarkerIds = (String) mInputData[0];
				list = retrieveCharacterImagesWhileGameCreate(selectedMarkerIds);
			} catch (Exception e){
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
			}
			return list;
		} else {
			return super.loadInBackground();
		}
	}

	@SuppressWarnings("unchecked")
	private ArrayList<CharacterImage> retrieveCharacterImagesWhileGameCreate(
			String selectedMarkerIds) {
		Cursor images = null;
		ArrayList<CharacterImage> markerImageList = new ArrayList<CharacterImage>();
		try {
			// The ids are joined into the SQL text as written. For example "100,103" becomes NOT
			// IN (100,103), so those two characters are left out and the rest come back ordered by
			// title. The description column is not selected, so it stays unset on these objects.
			String query = "SELECT _id, markerId, drawableId, title FROM CharacterImage " +
					"WHERE markerId NOT IN ("+ selectedMarkerIds +") ORDER BY title ASC";
		    images = getHelper(mContext).mDb
					.rawQuery(query, null);
			if (images != null && images.getCount() > 0) {
				for (images.moveToFirst(); !images.isAfterLast(); images
						.moveToNext()) {
					CharacterImage m = new CharacterImage();
					m.set_id(images.getLong(images
							.getColumnIndex(DatabaseHelper.ID_COL)));
					m.setMarkerId(images.getInt(images
							.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_MARKERID_COL)));
					m.setDrawableId(images.getInt(images
							.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_DRAWBLEID_COL)));
					m.setTitle(images.getString(images
							.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_TITLE_COL)));
					markerImageList.add(m);
				}
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG+"retrieve", e.toString());
			// Returning null on an error lets callers tell a failed query apart from a result with
			// no rows.
			markerImageList = null;
		} finally {
			if (images != null)
				images.close();
		}
		return markerImageList;
	}

	@Override
	public Long insert(Object... parameters) {
		// This loader writes nothing to the table. insert reports -1 as the row id, and update and
		// delete report false.
		return -1L;
	}

	@Override
	protected Boolean update(Object... parameters) {
		return false;
	}

	@Override
	public Boolean delete(Long rowId) {
		return false;
	}

	/**
	 * Looks up a row by _id and fills all five columns, including the description. If no row
	 * matches, it returns an empty CharacterImage rather than null. It returns null only when an
	 * exception occurs.
	 */
	@Override
	public Object retrieve(Long rowId) {
		Cursor images = null;
		CharacterImage m = new CharacterImage();
		try {
			String[] projection = new String[] { DatabaseHelper.ID_COL,
					DatabaseHelper.CHARACTERIMAGE_MARKERID_COL, 
					DatabaseHelper.CHARACTERIMAGE_DESCRIPTION_COL, 
					DatabaseHelper.CHARACTERIMAGE_DRAWBLEID_COL, 
					DatabaseHelper.CHARACTERIMAGE_TITLE_COL};
			String selection = "(" + DatabaseHelper.ID_COL + " = ?" + ")";
			String[] selectionArgs = new String[] { String.valueOf(rowId) };

		    images = getHelper(
					mContext).mDb.query(DatabaseHelper.CHARACTERIMAGE_TABLE,
					projection, selection, selectionArgs, null, null, null);
			if (images != null && images.getCount() > 0) {
				// _id is the primary key, so the query matches at most one row and only the first
				// position is read.
				images.moveToFirst();
				m.set_id(images.getLong(images
						.getColumnIndex(DatabaseHelper.ID_COL)));
				m.setMarkerId(images.getInt(images.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_MARKERID_COL)));
				m.setDescription(images.getString(images.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_DESCRIPTION_COL)));
				m.setDrawableId(images.getInt(images.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_DRAWBLEID_COL)));
				m.setTitle(images.getString(images.getColumnIndex(DatabaseHelper.CHARACTERIMAGE_TITLE_COL)));
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG+"retrieve", e.toString());
			m = null;
		} finally {
			if (images != null) {
				images.close();
			}
		}
		return m;
	}
}
