/*
 * Reads and writes the guardian rows of one trail in the local SQLite database, both through
 * direct calls and as a background loader picked by a request code. loadInBackground reads the
 * request code and the inputs given to the constructor, casts them and calls the matching method
 * here; any other code goes to the parent loader. Each query and write goes through
 * getHelper(mContext).mDb. Most methods log an exception under ERROR_TAG and return null, so
 * callers must tell null (failure) apart from false or an empty result (no matching rows).
 */
package com.lorvino.templetreasure.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GuardianDbLoader extends GenericDbLoader {

	private final String ERROR_TAG = "com.lorvino.templetreasure.database.GuardianDbLoader: ";
	/**
	 * Request codes for loadInBackground; the two UPDATE codes share one branch and differ only in
	 * whether a treasure is counted.
	 */
	public static final int RETRIEVE_ALL = 100;
	public static final int RETRIEVE_DURING_GAME_PLAY = 101;
	public static final int UPDATE_ALL_GUARDIANS_UNVISITED = 102;
	public static final int UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER = 103;
	/**
	 * Values of the isVisited column; updateAllGuardiansAsUnvisited writes VISITED_NO, which is 2,
	 * not 0.
	 */
	public static final int VISITED_YES = 1;
	public static final int VISITED_NO = 2;
	/**
	 * Values of the guardianType column that the detail queries copy into Guardian unchanged.
	 */
	public static final int GUARDIANTYPE_FIRST = 1;
	public static final int GUARDIANTYPE_INBETWEEN = 2;
	public static final int GUARDIANTYPE_LAST = 3;

	/**
	 * loadInBackground later reads these inputs from mInputData: each request code expects a Long
	 * game id at index 0, and RETRIEVE_DURING_GAME_PLAY also expects an Integer guardian number at
	 * index 1.
	 */
	public GuardianDbLoader(Context context, int requestCode,
			Object... inputData) {
		super(context, requestCode, inputData);
	}

	public GuardianDbLoader(Context context) {
		super(context);
	}

	@Override
	public Object loadInBackground() {
		Object returnObj = null;
		Guardian guardian = null;
		ArrayList<Guardian> guardianList = null;
		Long gameId = null;
		Integer guardianNumber =null;
		Boolean updateSuccess = false;
		// On a bad cast or missing input the empty list made here is returned. If
		// retrieveAllGuardians fails on its own, it returns null, and that null is passed on.
		if (mRequestCode == RETRIEVE_ALL) {
			guardianList = new ArrayList<Guardian>();
			try {
				gameId = (Long) mInputData[0];
				guardianList = retrieveAllGuardians(gameId);
				returnObj = guardianList;
			} catch (Exception e) {
				Log.e(ERROR_TAG + "loadInBackground", e.toString());
				returnObj = guardianList;
			}
		} else if (mRequestCode == RETRIEVE_DURING_GAME_PLAY) {
			guardian = new Guardian();
			try {
				gameId = (Long) mInputData[0];
				guardianNumber = (Integer) mInputData[1];
				// A failed list query, or a number outside 1 to the list size, throws inside this
				// call, so this branch returns null.
				guardian = retrieveGuardianDuringGamePlay(gameId,guardianNumber);
				returnObj = guardian;
			} catch (Exception e) {
				Log.e(ERROR_TAG + "loadInBackground", e.toString());
				returnObj = null;
			}
		} else if (mRequestCode == UPDATE_ALL_GUARDIANS_UNVISITED || mRequestCode == UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER) {
			updateSuccess = false;
			try {
				gameId = (Long) mInputData[0];
				// Passes true only for UPDATE_ALL_GUARDIANS_UNVISITED, so a game over resets the
				// guardians and the trail without counting a treasure.
				updateSuccess = updateAllGuardiansAsUnvisited(gameId, mRequestCode == UPDATE_ALL_GUARDIANS_UNVISITED);
				returnObj = updateSuccess;
			} catch (Exception e) {
				Log.e(ERROR_TAG + "loadInBackground", e.toString());
				returnObj = null;
			}
		} else {
			// Any other code, such as one for insert or delete, is handled by the parent loader.
			returnObj = super.loadInBackground();
		}
		return returnObj;
	}

	/**
	 * Marks every guardian of the trail as VISITED_NO, adds one to treasuresDiscovered when
	 * countTreasure is set (a win, not a game over) and sets the trail's playDurationUtilized to
	 * 0. Returns true only if at least one guardian row changed, and null on any error. The
	 * updates run one by one, so a later failure leaves the earlier ones applied.
	 */
	public Boolean updateAllGuardiansAsUnvisited(Long gameId, boolean countTreasure) {
		Boolean returnVal = false;
		int numberOfRows = 0;
		Cursor cursor = null;
		ContentValues cv = null;
		try {
			cv = new ContentValues();
			cv.put("isVisited", VISITED_NO);
			String whereClause = "(trailId = ?)";
			// The same argument matches Guardian.trailId here and Trail._id below, so the game id
			// must be the trail's row id.
			String[] whereArgs = new String[] { String.valueOf(gameId) };
			numberOfRows = getHelper(mContext).mDb.update(
					"Guardian", cv, whereClause, whereArgs);
			// The result depends only on this guardian update. Later steps can turn it into null
			// but never into false.
			returnVal = numberOfRows > 0 ? true : false;


			//Increment the number of treasures discovered in the PlayerStats table
			String[] projection = new String[] {
					"treasuresDiscovered"
			};
			if (countTreasure)
				cursor = getHelper(mContext).mDb.query(
						"PlayerStats", projection, null,null,null,null,null);
			// With no PlayerStats row or after a game over, the count is skipped without an error.
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// Only the first row is read. A stored count of 3 is written back as 4.
				Integer treasureDiscovered = cursor.getInt(cursor.getColumnIndex(("treasuresDiscovered")));
				treasureDiscovered = treasureDiscovered + 1;
				cv = null;
				cv = new ContentValues();
				cv.put("treasuresDiscovered", treasureDiscovered);
				// With no where clause this sets every PlayerStats row to the new count. The row
				// count it returns is not checked.
				numberOfRows = getHelper(mContext).mDb.update("PlayerStats", cv, null, null);
			}

			//Reset the utilized play duration of the trail
			cv = null;

			cv = new ContentValues();
			cv.put("playDurationUtilized",0);
			// whereArgs is reused, so the reset targets the Trail row whose _id equals gameId.
			whereClause = "(_id= ?)";
			numberOfRows = getHelper(mContext).mDb.update(
					"Trail", cv, whereClause, whereArgs);
			// Exactly one Trail row must match. With zero or several the method returns null,
			// although the guardian and stats updates have already been applied.
			if(numberOfRows != 1)
				throw new Exception("Error updating the Time Utilized value in Trail table");
		} catch (Exception e) {
			Log.e(ERROR_TAG + "updateAllGuardiansAsUnvisited", e.toString());
			returnVal = null;
		} finally {
			if(cursor != null)
			cursor.close();
		}
		return returnVal;
	}

	/**
	 * Fills only _id and guardianNumber, in ascending guardianNumber order. Returns an empty list
	 * when the trail has no guardians and null on a query error.
	 */
	public ArrayList<Guardian> retrieveAllGuardians(Long gameId) {
		ArrayList<Guardian> guardianList = new ArrayList<Guardian>();
		String[] projection = new String[] { "_id"
				,"guardianNumber"};
		String selection = "(trailId = ?)";
		String[] selectionArgs = new String[] { String.valueOf(gameId) };
		String sortOrder = "guardianNumber ASC";
		Cursor cursor = null;
		try {
			cursor = getHelper(mContext).mDb.query(
					"Guardian", projection, selection,
					selectionArgs, null, null, sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Guardian g = new Guardian();
					g.set_id(cursor.getLong(cursor
									.getColumnIndex("_id")));
					g.setGuardianNumber(cursor.getInt(cursor.getColumnIndex("guardianNumber")));
					guardianList.add(g);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG + "retrieveAllGuardians", e.toString());
			guardianList = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return guardianList;
	}

	/**
	 * Runs the same query as retrieveAllGuardians but fills every listed column, with the same
	 * empty-list and null results.
	 */
	public ArrayList<Guardian> retrieveAllGuardiansWithDetails(Long gameId) {
		ArrayList<Guardian> guardianList = new ArrayList<Guardian>();
		String[] projection = new String[] { "_id",
				"accuracy",
				"markerId",
				"trailId",
				"hintText",
				"isVisited",
				"latitude",
				"guardianType",
				"longitude",
				"guardianNumber" };
		String selection = "(trailId = ?)";
		String[] selectionArgs = new String[] { String.valueOf(gameId) };
		String sortOrder = "guardianNumber ASC";
		Cursor cursor = null;
		try {
			cursor = getHelper(mContext).mDb.query(
					"Guardian", projection, selection,
					selectionArgs, null, null, sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Guardian g = new Guardian();
					g.set_id(cursor.getLong(cursor
							.getColumnIndex("_id")));
					g.setAccuracy(cursor.getString(cursor
							.getColumnIndex("accuracy")));
					g.setMarkerId(cursor.getInt(cursor
							.getColumnIndex("markerId")));
					g.setTrailId(cursor.getLong(cursor
							.getColumnIndex("trailId")));
					g.setHintText(cursor.getString(cursor
							.getColumnIndex("hintText")));
					g.setIsVisited(cursor.getInt(cursor
							.getColumnIndex("isVisited")));
					g.setLatitude(cursor.getString(cursor
							.getColumnIndex("latitude")));
					g.setGuardianType(cursor.getInt(cursor
							.getColumnIndex("guardianType")));
					g.setLongitude(cursor.getString(cursor
							.getColumnIndex("longitude")));
					g.setGuardianNumber(cursor.getInt(cursor
							.getColumnIndex("guardianNumber")));
					guardianList.add(g);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG + "retrieveAllGuardiansWithDetails", e.toString());
			guardianList = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return guardianList;
	}

	@Override
	public Long insert(Object... input) {
		Long guardianId = (long) -1;
		Guardian item = null;
		ContentValues cv = null;
		try {
			// Returns the new row id. An insert result of -1 is turned into an exception, so it
			// ends as null, the same as a bad cast or a getContentValues failure.
			item = (Guardian) input[0];
			cv = getContentValues(item);
			guardianId = getHelper(mContext).mDb.insert(
					"Guardian", null, cv);
			if (guardianId == null || guardianId == (-1))
				throw new Exception("Error inserting Guardian in local database");
		} catch (Exception e) {
			Log.e(ERROR_TAG + "insert", e.toString());
			guardianId = null;
		}
		return guardianId;
	}

	@Override
	protected Boolean update(Object... input) {
		Boolean returnVal = false;
		Guardian item = null;
		int numberOfRows = 0;
		ContentValues cv = null;
		try {
			item = (Guardian) input[0];
			cv = getContentValues(item);
			String whereClause = "(_id = ?)";
			String[] whereArgs = new String[] { String.valueOf(item.get_id()) };
			numberOfRows = getHelper(mContext).mDb.update(
					"Guardian", cv, whereClause, whereArgs);
			returnVal = numberOfRows > 0 ? true : false;
		} catch (Exception e) {
			Log.e(ERROR_TAG + "update", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	@Override
	public Boolean delete(Long id) {
		Boolean returnVal = false;
		int numberOfRows = 0;

		try {

			numberOfRows = getHelper(mContext).mDb.delete(
					"Guardian", "_id=" + id, null);
			returnVal = numberOfRows > 0 ? true : false;
		} catch (Exception e) {
			Log.e(ERROR_TAG + "delete", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * guardianNumber is a 1-based position in the list sorted by guardianNumber, not a column
	 * match. For stored numbers 1, 2, 3, passing 2 reads index 1, the guardian numbered 2. It
	 * agrees with the column only when the numbers run without gaps.
	 */
	private Guardian retrieveGuardianDuringGamePlay(Long gameId, Integer guardianNumber) {
		List<Guardian> allGuardians = retrieveAllGuardians(gameId);
		Guardian gTemp = allGuardians.get(guardianNumber - 1);
		String selection = "(_id = ?)";
		String[] selectionArgs = new String[] { String.valueOf(gTemp.get_id()) };
		return retrieveGuardianDetailsForGivenCriteria(selection, selectionArgs);
	}

	@Override
	public Object retrieve(Long id) {
		String selection = "(_id = ?)";
		String[] selectionArgs = new String[] { String.valueOf(id) };
		return retrieveGuardianDetailsForGivenCriteria(selection, selectionArgs);
	}

	/**
	 * Reads only the first matching row. With no match it returns a new Guardian with no fields
	 * set, not null; it returns null only when an exception occurs.
	 */
	public Guardian retrieveGuardianDetailsForGivenCriteria(String selection, String[] selectionArgs) {
		Guardian g = new Guardian();
		String[] projection = new String[] { "_id",
				"accuracy",
				"markerId",
				"trailId",
				"hintText",
				"isVisited",
				"latitude",
				"guardianType",
				"longitude",
				"guardianNumber" };
		Cursor cursor = null;
		try {
			cursor = getHelper(mContext).mDb.query(
					"Guardian", projection, selection,
					selectionArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
					g.set_id(cursor.getLong(cursor
							.getColumnIndex("_id")));
					g.setAccuracy(cursor.getString(cursor
							.getColumnIndex("accuracy")));
					g.setMarkerId(cursor.getInt(cursor
							.getColumnIndex("markerId")));
					g.setTrailId(cursor.getLong(cursor
							.getColumnIndex("trailId")));
					g.setHintText(cursor.getString(cursor
							.getColumnIndex("hintText")));
					g.setIsVisited(cursor.getInt(cursor
							.getColumnIndex("isVisited")));
					g.setLatitude(cursor.getString(cursor
							.getColumnIndex("latitude")));
					g.setGuardianType(cursor.getInt(cursor
							.getColumnIndex("guardianType")));
					g.setLongitude(cursor.getString(cursor
							.getColumnIndex("longitude")));
					g.setGuardianNumber(cursor.getInt(cursor
							.getColumnIndex("guardianNumber")));
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG + "retrieve", e.toString());
			g = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return g;

	}
}
