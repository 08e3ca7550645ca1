/*
 * Reads and updates rows of the GameSettings table on the loader's background thread, matching
 * rows by propertyLabel or by _id. The request code given to the constructor picks the work in
 * loadInBackground. RETRIEVE_PROPERTY_VALUE is handled here and yields one property value string.
 * Other codes go to GenericDbLoader, which calls update, retrieve and the rest with the same input
 * array. All queries go through the shared helper from getHelper, so every instance uses the same
 * database connection.
 */
package com.lorvino.templetreasure.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class GameSettingDbLoader extends GenericDbLoader {

	private final String ERROR_TAG=GameSettingDbLoader.class.getName()+": ";

	public final static String GAMESETTING_ISPREMIUMVERSION_YES="YES";
	public final static String GAMESETTING_ISPREMIUMVERSION_NO="NO";

	/**
	 * Differs from the superclass codes 1 to 4, so loadInBackground can route it here instead of
	 * to the superclass.
	 */
	public final static int RETRIEVE_PROPERTY_VALUE=100;

	/*
	 * Constructor
	 */
	public GameSettingDbLoader(Context context, int requestCode,Object... inputData) {
		super(context, requestCode,inputData);
	}

	@Override 
	public Object loadInBackground() {

		Object queryResultData=null;

		// For this code mInputData[0] must be the label String. If it is missing or of another
		// type, the exception is logged and the empty string set just above is returned.
		if(mRequestCode==RETRIEVE_PROPERTY_VALUE){
			queryResultData = new String(""); 
			try{  

				String propertyLabel= (String)mInputData[0];
				queryResultData= retrievePropertyValue(propertyLabel); 

			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
			}
		}else{
			queryResultData=super.loadInBackground();
		}

		return queryResultData;
	}

	/**
	 * Returns the value of the first matching row, an empty string when no row has this label, and
	 * null when the query throws.
	 */
	private String retrievePropertyValue(String propertyLabel){

		Cursor queryResults =null;
		String queryResultData=new String("");

		try {    

			String[] columns = new String[] {"propertyValue" }; 
			String selection = "(propertyLabel = ?)";

			String[] selectionArgs= new String[] {propertyLabel}; 

			queryResults = getHelper(mContext).mDb.query("GameSettings",columns, selection, selectionArgs, null, null,null);

			if((queryResults!=null) && (queryResults.getCount()>0)){
				//move the cursor to the first record
				queryResults.moveToFirst();
				queryResultData=queryResults.getString(queryResults.getColumnIndex("propertyValue"));

			}
		} catch (Exception e) {
			Log.e(ERROR_TAG+"retrievePropertyValue", e.toString());
			queryResultData=null;
		}
		finally{
			//close the cursor 
			if(queryResults!=null){ 
				queryResults.close();
			}
		}

		return queryResultData;
	}

	@Override	
	/*
	 * insert
	 */
	public Long insert(Object... inputData) {
		Long returnVal=new Long(-1);
		return returnVal;
	}

	/*
	 * update
	 */
	@Override
	protected Boolean update(Object... inputData) {
		// Only propertyValue is written, and every row with the setting's label receives it.
		// Returns true when at least one row changed, false when none matched the label, and null
		// if the cast or the update throws.
		Boolean returnVal=new Boolean(false);

		try {  

			GameSetting gameSetting =(GameSetting)inputData[0];
			//content values
			ContentValues wrk_content_Values = new ContentValues();
			// Setup content values 
			wrk_content_Values.put("propertyValue", gameSetting.getPropertyValue()); 
			// Where clause
			String wrk_where = "(propertyLabel = ?)";	

			String[] wrk_selectionArgs= new String[]{gameSetting.getPropertyLabel()};
			// Update it in the database. 
			int _updatedRCount = getHelper(mContext).mDb.update("GameSettings", wrk_content_Values,wrk_where,wrk_selectionArgs);	
			if(_updatedRCount>0)
				returnVal=true;

		} catch (Exception e) {
			Log.e(ERROR_TAG+"update", e.toString());
			returnVal=null;
		}

		return returnVal;		
	}
	/*
	 * delete
	 */
	@Override
	public Boolean delete(Long _id) {
		Boolean returnVal=new Boolean(false);

		return returnVal;		
	}


	/*
	 * retrieve 
	 */
	@Override
	public Object retrieve(Long _id) {	

		Cursor queryResults =null;
		// When no row has the given _id, this object comes back with its fields unset rather than
		// null. Null is returned only when the query throws.
		GameSetting gameSetting= new GameSetting();

		try {    

			String[] columns = new String[] {"_id", "propertyLabel","propertyValue" }; 
			String selection = "(_id = ?)";

			String[] selectionArgs= new String[] {String.valueOf(_id)}; 

			queryResults = getHelper(mContext).mDb.query("GameSettings",columns, selection, selectionArgs, null, null,null);

			if((queryResults!=null) && (queryResults.getCount()>0)){
				//move the cursor to the first record
				queryResults.moveToFirst();
				//populate the game setting object
				gameSetting.set_id(queryResults.getLong(queryResults.getColumnIndex("_id")));
				gameSetting.setPropertyLabel(queryResults.getString(queryResults.getColumnIndex("propertyLabel")));
				gameSetting.setPropertyValue(queryResults.getString(queryResults.getColumnIndex("propertyValue")));
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG+"retrieve", e.toString());
			gameSetting=null;
		}
		finally{
			//close the cursor 
			if(queryResults!=null){ 
				queryResults.close();
			}
		}
		return gameSetting;
	}

}
