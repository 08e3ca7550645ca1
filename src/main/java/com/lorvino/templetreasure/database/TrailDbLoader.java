/*
 * Reads and writes trails, their guardians and the player's statistics in the local SQLite
 * database, for a background loader that serves one request at a time. loadInBackground picks a
 * private helper by mRequestCode, reads any input from mInputData, and turns any failure into
 * null. Unknown codes are passed to the superclass. Saving a trail writes the Trail row and its
 * Guardian rows in one transaction, then raises the trailsCreated counter in PlayerStats. Trail
 * lists for play also work out resume state by counting each trail's unvisited guardians.
 */
package com.lorvino.templetreasure.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TrailDbLoader extends GenericDbLoader {
	/**
	 * Each value is both a PlayerBadge.criteria value and the name of the PlayerStats column that
	 * getPlayerStats checks against that badge's range.
	 */
	public static final String PLAYERBADGE_CRITERIA_TREASURES_DISCOVERED = "treasuresDiscovered";
	public static final String PLAYERBADGE_CRITERIA_TRAILS_CREATED = "trailsCreated";

	/**
	 * Values stored in the Trail.mode column; the indoor and outdoor lists filter on them.
	 */
	public static final int TRAILMODE_INDOOR = 1;
	public static final int TRAILMODE_OUTDOOR = 2;

	public static final int AUTOCREATED_YES = 1;
	public static final int AUTOCREATED_NO = 0;

	/**
	 * Request codes that loadInBackground dispatches on. INSERT_CREATED_GAME_PLAY expects a
	 * TrailGamePlay in mInputData[0], and both GAME_PLAY retrieve codes expect a Long trail id
	 * there.
	 */
	public static final int INSERT_CREATED_GAME_PLAY = 101;
	public static final int RETRIEVE_ALL_TO_SHARE = 100;
	public static final int RETRIEVE_GAME_PLAY_TO_PLAY = 103;
	public static final int RETRIEVE_GAME_PLAY_TO_SHARE = 102;
	public static final int RETRIEVE_ALL_TO_PLAY = 104;
	public static final int RETRIEVE_INDOOR_TO_PLAY = 105;
	public static final int RETRIEVE_OUTDOOR_TO_PLAY = 106;
	public static final int GET_PLAYER_STATS = 107;

	private final String ERROR_TAG = "com.lorvino.templetreasure.database.TrailDbLoader: ";

	public TrailDbLoader(Context context) {
		super(context);
	}

	public TrailDbLoader(Context context, int requestCode, Object... inputData) {
		super(context, requestCode, inputData);
	}

	/**
	 * Only the insert branch returns a Long. It is the new trail id, null if insertTrailGamePlay
	 * failed, or -1 if it returned -1 or the input cast threw. Every other branch returns its
	 * helper's result, or null on an exception. Both RETRIEVE_ALL codes return the same list,
	 * resume fields included.
	 */
	@Override
	public Object loadInBackground() {
		Object returnObject = null;
		if(mRequestCode == RETRIEVE_ALL_TO_SHARE){
			ArrayList<Trail> trails = new ArrayList<Trail>();
			try{
				trails = retrieveAllTrailsToShare();
				returnObject = trails;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}else if(mRequestCode == INSERT_CREATED_GAME_PLAY){
			// Stays -1 when the cast of mInputData[0] throws before insertTrailGamePlay runs.
			Long returnVal = (long)-1;
			try{
				TrailGamePlay trailGamePlay = (TrailGamePlay)mInputData[0];
				returnVal = insertTrailGamePlay(trailGamePlay);
				// Runs after insertTrailGamePlay's transaction has ended, and only when the trail
				// was saved.
				if(returnVal != null && returnVal != -1)
					updateTreasureTrailsCreated();
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
			}
			returnObject = returnVal;
		}else if(mRequestCode == RETRIEVE_GAME_PLAY_TO_SHARE){
			TrailGamePlay trailGamePlay = new TrailGamePlay();
			try{
				Long trailId = (Long)mInputData[0];
				trailGamePlay = getTrailGamePlayToShare(trailId);
				returnObject = trailGamePlay;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}else if(mRequestCode == RETRIEVE_GAME_PLAY_TO_PLAY){
			TrailGamePlay trailGamePlay = new TrailGamePlay();
			try{
				Long trailId = (Long)mInputData[0];
				trailGamePlay = getTrailGamePlayToPlay(trailId);
				returnObject = trailGamePlay;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}
		else if(mRequestCode == RETRIEVE_ALL_TO_PLAY){
			ArrayList<Trail> trails = new ArrayList<Trail>();
			try{
				trails = retrieveAllTrailsToPlay();
				returnObject = trails;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}
		else if(mRequestCode == RETRIEVE_INDOOR_TO_PLAY){
			ArrayList<Trail> trails = new ArrayList<Trail>();
			try{
				trails = retrieveIndoorTrailsToPlay();
				returnObject = trails;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}
		else if(mRequestCode == RETRIEVE_OUTDOOR_TO_PLAY){
			ArrayList<Trail> trails = new ArrayList<Trail>();
			try{
				trails = retrieveOutdoorTrailsToPlay();
				returnObject = trails;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}
		else if(mRequestCode == GET_PLAYER_STATS){
			PlayerStats playerStats = new PlayerStats();
			try{
				playerStats = getPlayerStats();
				returnObject = playerStats;
			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				returnObject = null;
			}
		}
		else{
			returnObject = super.loadInBackground();
		}
		return returnObject;
	}

	/**
	 * Runs two cross joins of PlayerStats with PlayerBadge, one per criteria, and keeps the badge
	 * whose inclusive startNum..endNum range holds the player's count. Example: trailsCreated 3
	 * matches a row with startNum 1 and endNum 5. Only the first matching row is read. When no
	 * badge range covers the count, that half of PlayerStats stays unset, the count included.
	 * Returns null on any exception.
	 */
	private PlayerStats getPlayerStats() {
		Cursor playerStatsCursor = null;
		PlayerStats playerStats = new PlayerStats();
		try{
			String query = "SELECT S.trailsCreated, T.badge, T.description FROM PlayerStats AS S, PlayerBadge AS T "+
					"WHERE T.criteria = ? AND T.startNum <= S.trailsCreated AND T.endNum >= S.trailsCreated";
			String[] selectionArgs = {PLAYERBADGE_CRITERIA_TRAILS_CREATED};
			playerStatsCursor = GenericDbLoader.getHelper(mContext).mDb.rawQuery(query, selectionArgs);
			if(playerStatsCursor!=null && playerStatsCursor.getCount()>0){
				playerStatsCursor.moveToFirst();
				playerStats.setTrailsCreated(playerStatsCursor.getInt(playerStatsCursor.getColumnIndex("trailsCreated")));
				playerStats.setProtectorBadge(playerStatsCursor.getString(playerStatsCursor.getColumnIndex("badge")));
				playerStats.setProtectorDesc(playerStatsCursor.getString(playerStatsCursor.getColumnIndex("description")));
			}
			// The first cursor is closed here because the variable is reused for the second query;
			// the finally block closes only the second.
			if(playerStatsCursor!=null){
				playerStatsCursor.close();
			}
			query = "SELECT S.treasuresDiscovered, T.badge, T.description FROM PlayerStats AS S, PlayerBadge AS T "+
					"WHERE T.criteria = ? AND T.startNum <= S.treasuresDiscovered AND T.endNum >= S.treasuresDiscovered";
			String[] selectionArgs1 = {PLAYERBADGE_CRITERIA_TREASURES_DISCOVERED};
			playerStatsCursor = GenericDbLoader.getHelper(mContext).mDb.rawQuery(query, selectionArgs1);
			if(playerStatsCursor!=null && playerStatsCursor.getCount()>0){
				playerStatsCursor.moveToFirst();
				playerStats.setTreasuresDiscovered(
						playerStatsCursor.getInt(playerStatsCursor.getColumnIndex("treasuresDiscovered")));
				playerStats.setHunterBadge(playerStatsCursor.getString(playerStatsCursor.getColumnIndex("badge")));
				playerStats.setHunterDesc(playerStatsCursor.getString(playerStatsCursor.getColumnIndex("description")));
			}
			
		}catch (Exception e) {
			Log.e(ERROR_TAG+"getPlayerStats", e.toString());
			playerStats = null;
		}finally{
			if(playerStatsCursor!=null){
				playerStatsCursor.close();
			}
		}
		return playerStats;
	}

	/**
	 * Unlike the share variant, this leaves playDurationUtilized and the guardians' visit flags as
	 * they were read, so a play session sees the stored progress. If no row matches, retrieve
	 * yields an empty Trail, not null.
	 */
	private TrailGamePlay getTrailGamePlayToPlay(Long trailId) {
		TrailGamePlay returnVal = new TrailGamePlay();
		try{
			Trail trail = (Trail)retrieve(trailId);
			GuardianDbLoader guardianDbLoader = new GuardianDbLoader(mContext);
			ArrayList<Guardian> guardians = guardianDbLoader.retrieveAllGuardiansWithDetails(trailId);
			returnVal.setTrail(trail);
			returnVal.setGuardians(guardians);
		}catch (Exception e) {
			Log.e(ERROR_TAG+"getTrailGamePlay", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * Used to share a trail
	 */
	private TrailGamePlay getTrailGamePlayToShare(Long trailId) {
		TrailGamePlay returnVal = new TrailGamePlay();
		try{
			Trail trail = (Trail)retrieve(trailId);
			trail.setPlayDurationUtilized(0);
			GuardianDbLoader guardianDbLoader = new GuardianDbLoader(mContext);
			ArrayList<Guardian> guardians = guardianDbLoader.retrieveAllGuardiansWithDetails(trailId);
			if(guardians!=null){
				for (Guardian guardian : guardians) {
					guardian.setIsVisited(GuardianDbLoader.VISITED_NO);
				}
			}
			returnVal.setTrail(trail);
			returnVal.setGuardians(guardians);
		}catch (Exception e) {
			Log.e(ERROR_TAG+"getTrailGamePlay", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	
	/**
	 * Helper method to increment the trailsCreated count in PlayerStats table
	 */
	private Boolean updateTreasureTrailsCreated() {
		Boolean returnVal = false;
		Cursor playerStatsCursor = null;
		try{
			String projection[] = {"trailsCreated"};
			playerStatsCursor = GenericDbLoader.getHelper(mContext).mDb.query("PlayerStats",
					projection, null, null, null, null, null);
			if(playerStatsCursor!=null && playerStatsCursor.getCount()>0){
				playerStatsCursor.moveToFirst();
				Integer trailsCreated = playerStatsCursor.getInt(playerStatsCursor.getColumnIndex("trailsCreated"));
				trailsCreated++;
				ContentValues args = new ContentValues();
				args.put("trailsCreated", trailsCreated);
				GenericDbLoader.getHelper(mContext).mDb.update("PlayerStats", args, null, null);
			}else{
				throw new Exception("Error updating Player Stats");
			}
		}catch (Exception e) {
			Log.e(ERROR_TAG+"updateTreasureTrailsCreated", e.toString());
			returnVal = null;
		}finally{
			if(playerStatsCursor!=null){
				playerStatsCursor.close();
			}
		}
		return returnVal;
	}

	/**
	 * Saves the trail and then its guardians. Only when insertGuardians reports true is the
	 * transaction marked successful and the new trail id returned. If the guardian insert fails,
	 * endTransaction rolls back the Trail row too and -1 is returned. A failed Trail insert gives
	 * null.
	 */
	public Long insertTrailGamePlay(TrailGamePlay trailGamePlay){
		Long returnVal = (long)-1;
		try{
			// Every beginTransaction must be matched by the endTransaction in the finally block,
			// or the database stays locked in the open transaction.
			GenericDbLoader.getHelper(mContext).mDb.beginTransaction();
			Long trailId = insert(trailGamePlay.getTrail());
			if(trailId == null || trailId == -1){
				throw new Exception("Error inserting Trail while Game Play creation");
			}
			Boolean status = insertGuardians(trailId, trailGamePlay.getGuardians());
			if(status!=null && status){
				GenericDbLoader.getHelper(mContext).mDb.setTransactionSuccessful();
				returnVal = trailId;
			}
		}catch(Exception e){
			Log.e(ERROR_TAG+"insertTrailGamePlay", e.toString());
			returnVal = null;
		}finally{
			GenericDbLoader.getHelper(mContext).mDb.endTransaction();
		}

		return returnVal;
	}

	/**
	 * Method should be called within a transaction
	 */
	private Boolean insertGuardians(Long trailId, List<Guardian> guardians) {
		Boolean returnVal = true;
		try{
			if(guardians!=null && guardians.size()!=0){
				for (Guardian guardian : guardians) {
					guardian.setTrailId(trailId);
					ContentValues args = getContentValues(guardian);
					Long guardianId = GenericDbLoader.getHelper(mContext).mDb.insert("Guardian", null, args);
					if(guardianId == null || guardianId == -1){
						throw new Exception("Error inserting Guardian in local database");
					}
				}
			}
		}catch(Exception e){
			Log.e(ERROR_TAG+"insertGuardians", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * These columns must cover every column getTrailObject reads. Otherwise getColumnIndex yields
	 * -1 and the read fails.
	 */
	private String[] getProjection(){
		String projection[] = { "_id",
				"title", 
				"mode",
				"numOfGuardians",
				"autoCreated",
				"playDuration",
				"playDurationUtilized" };
		return projection;
	}
	
	/**
	 * Uses the play query, so shared lists carry the same resume fields as play lists.
	 */
	private ArrayList<Trail> retrieveAllTrailsToShare() {
		return retrieveTrailsForGivenCriteriaToPlay(getProjection(), null, null);
	}
	
	private ArrayList<Trail> retrieveAllTrailsToPlay() {
		return retrieveTrailsForGivenCriteriaToPlay(getProjection(), null, null);
	}

	/**
	 * Mode is passed as a bound string argument; SQLite compares it against the integer column.
	 */
	private ArrayList<Trail> retrieveIndoorTrailsToPlay() {
		String selection = "(mode = ?)";
		String[] selectionArgs = {String.valueOf(TRAILMODE_INDOOR)};
		return retrieveTrailsForGivenCriteriaToPlay(getProjection(), selection, selectionArgs);
	}

	private ArrayList<Trail> retrieveOutdoorTrailsToPlay() {
		String selection = "(mode = ?)";
		String[] selectionArgs = {String.valueOf(TRAILMODE_OUTDOOR)};
		return retrieveTrailsForGivenCriteriaToPlay(getProjection(), selection, selectionArgs);
	}

	/**
	 * Maps each Trail row, sorted by title, straight to a Trail without looking at guardians, so
	 * resume fields stay unset. Returns an empty list when nothing matches, or null on an
	 * exception.
	 */
	private ArrayList<Trail> retrieveTrailsForGivenCriteriaToShare(String[] projection, String selection,
			String[] selectionArgs) {
		Cursor trailCursor = null;
		ArrayList<Trail> retrievedTrails = new ArrayList<Trail>();
		try{
			//order by 'title' ascending - default sort order
			String sortOrder = "title ASC";
			trailCursor = GenericDbLoader.getHelper(mContext).mDb.query("Trail", projection, 
					selection, selectionArgs, null, null, sortOrder);
			if(trailCursor!=null && trailCursor.getCount()>0){
				trailCursor.moveToFirst();
				while(!trailCursor.isAfterLast()){
					Trail trail = getTrailObject(trailCursor);
					retrievedTrails.add(trail);
					trailCursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Log.e(ERROR_TAG+"retrieve", e.toString());
			retrievedTrails = null;
		}finally{
			if(trailCursor!=null){
				trailCursor.close();
			}
		}
		return retrievedTrails;
	}
	
	/**
	 * For each trail, sorted by title, counts its unvisited Guardian rows and derives resume state
	 * from that count and numOfGuardians. Returns an empty list when no trail matches, or null on
	 * an exception.
	 */
	private ArrayList<Trail> retrieveTrailsForGivenCriteriaToPlay(String[] projection, String selection,
			String[] selectionArgs) {
		Cursor trailCursor = null, guardianCursor = null;
		ArrayList<Trail> retrievedTrails = new ArrayList<Trail>();
		try{
			//order by 'title' ascending - default sort order
			String sortOrder = "title ASC";
			trailCursor = GenericDbLoader.getHelper(mContext).mDb.query("Trail", projection, 
					selection, selectionArgs, null, null, sortOrder);
			if(trailCursor!=null && trailCursor.getCount()>0){
				trailCursor.moveToFirst();
				while(!trailCursor.isAfterLast()){
					Trail trail = getTrailObject(trailCursor);
					//check if the trail is already been started
					String projection1[] = {"_id"};
					String selection1 = "(trailId = ? AND isVisited = ?)";
					String[] selectionArgs1 = {String.valueOf(trail.get_id()), 
							String.valueOf(GuardianDbLoader.VISITED_NO)};
					String sortOrder1 = "guardianNumber ASC";
					// One guardian cursor is reused across iterations, so the previous one is
					// closed before each new query; the last one is closed in finally.
					if(guardianCursor!=null){
						guardianCursor.close();
					}
					guardianCursor = GenericDbLoader.getHelper(mContext).mDb.query("Guardian", projection1, 
							selection1, selectionArgs1, null, null, sortOrder1);
					if(guardianCursor!=null && guardianCursor.getCount()>0){
						//check that entire trail is not finished
						if(trail.getNumOfGuardians() == guardianCursor.getCount()-1){
							trail.setShouldResume(false);
						}else{
							//trail has been started but was not completed fully
							trail.setShouldResume(true);
							//set the start guardian number
							trail.setStartGuardianNumber(trail.getNumOfGuardians()-guardianCursor.getCount()+2);
						}
					}else{
						//trail is not started yet
						trail.setShouldResume(false);
					}
					retrievedTrails.add(trail);
					trailCursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Log.e(ERROR_TAG+"retrieve", e.toString());
			retrievedTrails = null;
		}finally{
			if(trailCursor!=null){
				trailCursor.close();
			}
			if(guardianCursor!=null){
				guardianCursor.close();
			}
		}
		return retrievedTrails;
	}

	
	
	/**
	 * Only fields that are non-null and not -1 are written, and title only when it is not blank.
	 * Missing columns take the table defaults. The object's _id is ignored, and
	 * playDurationUtilized always starts at 0. Returns the new row id, or null on failure,
	 * including when the insert returns -1.
	 */
	@Override
	public Long insert(Object... input) {
		Long returnVal = (long) -1;
		try{
			Trail trail = (Trail)input[0];
			ContentValues args = new ContentValues();
			if(trail.getMode()!=null && trail.getMode()!=-1){
				args.put("mode", trail.getMode());
			}if(trail.getNumOfGuardians()!=null && trail.getNumOfGuardians()!=-1){
				args.put("numOfGuardians", trail.getNumOfGuardians());
			}if(trail.getAutoCreated()!=null && trail.getAutoCreated()!=-1){
				args.put("autoCreated", trail.getAutoCreated());
			}if(trail.getTitle()!=null && trail.getTitle().trim().length()!=0){
				args.put("title", trail.getTitle());
			}if(trail.getPlayDuration()!=null && trail.getPlayDuration()!=-1){
				args.put("playDuration", trail.getPlayDuration());
			}
			args.put("playDurationUtilized", 0);
			returnVal = GenericDbLoader.getHelper(mContext).mDb.insert("Trail", null, args);
			if(returnVal == null || returnVal == -1){
				throw new Exception("Error inserting Trail in local database");
			}
		}catch (Exception e) {
			Log.e(ERROR_TAG+"insert", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * Matches the row by the trail's _id. Returns true if at least one row changed, false if none
	 * matched, or null on an exception.
	 */
	@Override
	protected Boolean update(Object... input) {
		Boolean returnVal = false;
		try{
			Trail trail = (Trail)input[0];
			ContentValues args = getTrailContentValues(trail);
			String whereClause = "(_id = ?)";
			String[] whereArgs = { String.valueOf(trail.get_id())};
			int numOfRowsEffected = GenericDbLoader.getHelper(mContext).mDb.update("Trail",
					args, whereClause, whereArgs);
			if(numOfRowsEffected>0){
				returnVal = true;
			}
		}catch(Exception e){
			Log.e(ERROR_TAG+"update", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * The id is concatenated into the where clause, so a null id becomes "_id=null", which matches
	 * no row and returns false. Only the Trail row is deleted here.
	 */
	@Override
	public Boolean delete(Long id) {
		Boolean returnVal = false;
		try{
			int deleteVal = GenericDbLoader.getHelper(mContext).mDb.delete("Trail", "_id=" + id, null);
			if (deleteVal > 0) {
				returnVal = true;
			}
		}catch (Exception e) {
			Log.e(ERROR_TAG+"delete", e.toString());
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * Returns an empty Trail, not null, when no row has the id, and null only when the query or
	 * mapping throws. Callers cast the result to Trail.
	 */
	@Override
	public Object retrieve(Long id) {
		Cursor trailCursor = null;
		Trail retrievedTrail = new Trail();
		try{
			String selection = "(_id = ?)";
			String[] selectionArgs = {String.valueOf(id)};
			trailCursor = GenericDbLoader.getHelper(mContext).mDb.query("Trail", getProjection(), 
					selection, selectionArgs, null, null, null);
			if(trailCursor!=null && trailCursor.getCount()>0){
				trailCursor.moveToFirst();
				retrievedTrail = getTrailObject(trailCursor);
			}
		}catch (Exception e) {
			Log.e(ERROR_TAG+"retrieve", e.toString());
			retrievedTrail = null;
		}finally{
			if(trailCursor!=null){
				trailCursor.close();
			}
		}
		return retrievedTrail;
	}

	/**
	 * Method to retrieve Trail object from cursor returned from Database
	 */
	private Trail getTrailObject(Cursor trailCursor) {
		Trail trail = new Trail();
		trail.set_id(trailCursor.getLong(trailCursor.getColumnIndex("_id")));
		trail.setTitle(trailCursor.getString(trailCursor.getColumnIndex("title")));
		trail.setMode(trailCursor.getInt(trailCursor.getColumnIndex("mode")));
		trail.setNumOfGuardians(trailCursor.getInt(trailCursor.getColumnIndex("numOfGuardians")));
		trail.setAutoCreated(trailCursor.getInt(trailCursor.getColumnIndex("autoCreated")));
		trail.setPlayDuration(trailCursor.getInt(trailCursor.getColumnIndex("playDuration")));
		trail.setPlayDurationUtilized(trailCursor.getInt(trailCursor.getColumnIndex("playDurationUtilized")));
		return trail;
	}

}
