package com.lorvino.templetreasure.database;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base loader that runs one database operation per instance, chosen by mRequestCode. Failures are
 * logged and come back as a null result, not as exceptions.
 */
public abstract class GenericDbLoader extends AsyncTaskLoader<Object> {

	private final String ERROR_TAG=GenericDbLoader.class.getName()+": ";

	/**
	 * One helper per process, shared by every loader. It keeps the Context of the first caller.
	 */
	private static DatabaseHelper mDatabaseHelperInstance;

	public final static int INSERT=1;
	public final static int UPDATE=2;
	public final static int DELETE=3;
	public final static int RETRIEVE=4;

	protected Object[] mInputData;
	protected int mRequestCode;

	protected Object mReturnData; 

	protected Context mContext;    

	private AtomicBoolean mLoaderHasStarted = new AtomicBoolean(false);

	public GenericDbLoader(Context context) {
		super(context);
		mContext = context;
	}

	public GenericDbLoader(Context context, int requestCode,Object... inputData) {
		super(context);
		mContext = context;
		mInputData=inputData;
		mRequestCode=requestCode;
	}

	/**
	 * Static method to return DatabaseHelper instance
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (mDatabaseHelperInstance == null) {
			mDatabaseHelperInstance = new DatabaseHelper(context);
		}
		return mDatabaseHelperInstance;
	}

	/*
	 * Load data only if it hasn't already been loaded. 
	 */
	@Override
	protected void onStartLoading() {

		super.onStartLoading();

		/*
		 * If results are available then return the data.
		 */
		if (mReturnData != null) {
			deliverResult(mReturnData);
		}

		/*
		 * Data is not available if mReturnData is null. 
		 */
		if (takeContentChanged() || mReturnData == null) {
			//Make sure that the loader runs only once
			if (mLoaderHasStarted.compareAndSet(false, true)) {
				forceLoad();
			}
		}
	}

	/*
	 * Reset results and return to the user.
	 */
	@Override
	public void deliverResult(Object returnData) {
		// Calls super first so the listener gets the result before the reference is dropped.
		super.deliverResult(returnData);
		//do not persist the data
		mReturnData=null;
	}

	/*
	 * Stop the loader. 
	 */
	@Override
	protected void onStopLoading() {
		// Cancels a load still in progress.
		cancelLoad(); 
	}

	/*
	 * Reset Loader and release the resources 
	 */
	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		if (mReturnData != null) {
			releaseResources(mReturnData);
			mReturnData = null;
		}
	}

	/*
	 * Cancels the load process and cleans up
	 */
	@Override
	public void onCanceled(Object data) {
		super.onCanceled(data);
		releaseResources(data);
		// A load cancelled by onStopLoading has still run. If the loader was started again before
		// it ended, the result goes out now, since the loader runs only once.
		if (isStarted() && !isAbandoned()) {
			deliverResult(data);
		}
	}

	/*
	 * This will get you the data from the database 
	 */
	@Override 
	public Object loadInBackground() {

		// Cleared first so a failed operation returns null rather than an earlier result.
		mReturnData=null;
		switch(mRequestCode){

		case INSERT: {
			try{  

				mReturnData= insert(mInputData); 

			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
			}
		}
		break;

		case UPDATE: {
			try{  

				mReturnData= update(mInputData); 

			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
			}
		}
		break;

		case DELETE: {
			try{  

				// DELETE and RETRIEVE need a Long as the first input. A missing or wrong-typed
				// input is logged and yields null.
				Long _id=(Long)mInputData[0];
				mReturnData= delete(_id); 

			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
			}
		}
		break;

		case RETRIEVE: {
			try{  

				Long _id=(Long)mInputData[0];
				mReturnData= retrieve(_id); 

			}catch (Exception e) {
				Log.e(ERROR_TAG+"loadInBackground", e.toString());
				mReturnData=null;
			}
		}
		break;
		// Unknown codes return null. Subclasses catch their own codes before calling this.
		default:
			break;
		}

		return mReturnData;
	}

	/*
	 * Release cleanly any unmanaged resources  
	 */
	private void releaseResources(Object data) {
	}


	protected abstract Long insert(Object... inputData); 	
	protected abstract Boolean update(Object... inputData);
	protected abstract Boolean delete(Long _id); 	
	protected abstract Object retrieve(Long _id);

	/**
	 * Only set fields are written, so an update leaves other columns alone. Null, whitespace-only
	 * strings and -1 count as unset. Example: hintText "  " and isVisited -1 put neither key. _id
	 * is never put.
	 */
	protected ContentValues getContentValues(Guardian g) {
		ContentValues retValue= new ContentValues();

		if(g.getAccuracy()!=null && g.getAccuracy().trim().length()!=0)
			retValue.put("accuracy", g.getAccuracy());
		if(g.getTrailId()!=null && g.getTrailId()!=-1)
			retValue.put("trailId", g.getTrailId());
		if(g.getHintText()!=null && g.getHintText().trim().length()!=0)
			retValue.put("hintText", g.getHintText());
		if(g.getIsVisited()!=null && g.getIsVisited()!=-1)
			retValue.put("isVisited", g.getIsVisited());
		if(g.getLatitude()!=null && g.getLatitude().trim().length()!=0)
			retValue.put("latitude", g.getLatitude());
		if(g.getGuardianType()!=null && g.getGuardianType()!=-1)
			retValue.put("guardianType", g.getGuardianType());
		if(g.getLongitude()!=null && g.getLongitude().trim().length()!=0)
			retValue.put("longitude", g.getLongitude());
		if(g.getGuardianNumber()!=null && g.getGuardianNumber()!=-1)
			retValue.put("guardianNumber", g.getGuardianNumber());
		if(g.getMarkerId()!=null && g.getMarkerId()!=-1)
			retValue.put("markerId", g.getMarkerId());

		return retValue;
	}	

	/**
	 * Same rule as getContentValues: null, blank title or -1 leaves the column out.
	 */
	protected ContentValues getTrailContentValues(Trail t) {
		ContentValues retValue= new ContentValues();

		if(t.getAutoCreated()!=null && t.getAutoCreated()!=-1)
			retValue.put("autoCreated", t.getAutoCreated());
		if(t.getMode()!=null && t.getMode()!=-1)
			retValue.put("mode", t.getMode());
		if(t.getNumOfGuardians()!=null && t.getNumOfGuardians()!=-1)
			retValue.put("numOfGuardians", t.getNumOfGuardians());
		if(t.getPlayDuration()!=null && t.getPlayDuration()!=-1)
			retValue.put("playDuration", t.getPlayDuration());
		if(t.getPlayDurationUtilized()!=null && t.getPlayDurationUtilized()!=-1)
			retValue.put("playDurationUtilized", t.getPlayDurationUtilized());
		if(t.getTitle()!=null && t.getTitle().trim().length()!=0)
			retValue.put("title", t.getTitle());

		return retValue;
	}	
}
