/*
 * Lists the trails that can be played in one mode, indoor or outdoor, and lets the user start,
 * resume, view on a map or delete a trail. The mode is restored from saved state, or else read
 * from the launching intent, and restartDatabaseLoader uses it to pick which loader to run.
 * onLoadFinished stores the result in mTrails and builds the list through setupScreen, or shows an
 * OK dialog that finishes the activity when there is nothing to show. A delete first records the
 * row in onDeleteClicked, then asks for confirmation, then runs the DELETE_TRAIL loader and
 * reloads the list.
 */
package com.lorvino.templetreasure;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.adapter.PlayListAdapter;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

import java.util.List;

/**
 * The Play activity screen will list out all the trails available for playing.
 *
 * In case there are no trails to play, an alert dialog is shown and the screen is
 * closed once the user clicks "OK".
 */

public class PlayActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, 
        LoaderManager.LoaderCallbacks<Object>, PlayListAdapter.PlayListAdapterListener
{

	private final String ERROR_TAG = "com.lorvino.templetreasure.PlayActivity";
	/**
	 * Loader ids; onCreateLoader and onLoadFinished branch on them, so each must stay distinct.
	 */
	private final int RETRIEVE_ALL = 1;
	private final int RETRIEVE_INDOOR = 2;
	private final int RETRIEVE_OUTDOOR = 3;
	private final int DELETE_TRAIL = 4;
	/**
	 * Caller id for the delete confirmation dialog, so onDialogYesButtonClick can tell it apart
	 * from the shared Constants caller ids; it must not equal any of them.
	 */
	private final int DELETE_TRAIL_CALLERID = 101;
	private List<Trail> mTrails;
    /**
     * Read by onCreateLoader when the DELETE_TRAIL loader is built, so it must be set before that
     * loader is restarted.
     */
    private Long mSelectedTrailId;
    /**
     * Index into mTrails that is removed once the delete succeeds.
     */
    private int mSelectedPosition;
    /**
     * Stays null until initialize finds a mode in saved state or in the intent extras.
     */
    private Integer mTrailMode = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_play);
        AdView adView = (AdView) findViewById(R.id.adView);
		boolean isPremiumVersion = ((TempleTreasure)getApplication()).isPremiumVersion(); 
		// Premium users get no banner: the ad view is hidden and also removed from the layout.
		// Other users get full-screen ads and a banner request.
		if (isPremiumVersion) {
		    LinearLayout parentLayout = (LinearLayout)findViewById(R.id.parentLayoutView);
		    adView.setVisibility(View.GONE);
		    parentLayout.removeView(adView); 
		} else {
			Utils.loadFullScreenAds(this);
			adView.loadAd(Utils.getAdRequest(this));
		}
		// Must run before restartDatabaseLoader, because the choice of loader depends on
		// mTrailMode.
		initialize(savedInstanceState);
	    restartDatabaseLoader();	
	}

	public void initialize(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Restores the value that onSaveInstanceState stored with putSerializable, which may
			// itself be null.
			mTrailMode = (Integer)savedInstanceState.getSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA");
		}

		// The intent is read only when nothing was restored, so a mode saved in the instance state
		// takes priority.
		if (mTrailMode == null)
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				// Bundle.getInt returns 0 when the key is absent, so a bundle without this extra
				// still gives a non-null mode.
				mTrailMode = bundle.getInt("com.lorvino.templetreasure.TRAIL_MODE_EXTRA");
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Saved as a Serializable so that a null mode survives the round trip.
		super.onSaveInstanceState(outState);
		//Save the trail mode so that we can use it later
		outState.putSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrailMode);
	}

	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Polling runs only while this screen is in the foreground and is stopped again in
		// onPause.
		LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, false);
	}

	
	@Override
	public void onPause() 
	{
		super.onPause();
		LocationPointPoller.stopLocationPolling();
	}

	protected void restartDatabaseLoader()
	{
		//To avoid crashes, catch any exception that might occur
		try
		{
			// Any mode other than indoor, including 0 from a missing extra, loads outdoor trails.
			if (mTrailMode == TrailDbLoader.TRAILMODE_INDOOR) {
			
		        //Get the list of indoor trails from the db
				getSupportLoaderManager().restartLoader(RETRIEVE_INDOOR, null, this);
			} else {
		        //Get the list of outdoor trails from the db
				getSupportLoaderManager().restartLoader(RETRIEVE_OUTDOOR, null, this);
			}
		}
		catch(Exception e)
		{
			Log.e(ERROR_TAG + "restartDatabaseLoader", e.toString());
			showNoticeDialogWithOKButton(R.string.trails_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
		}
	}

	private void setupScreen()
	{ 
		// A null or empty list shows an OK dialog whose caller id finishes the activity. The
		// message text depends on the mode.
		if (mTrails == null || mTrails.size() == 0) 
		{
			//We will give the user a single "OK" button to get this message
			if (mTrailMode == TrailDbLoader.TRAILMODE_INDOOR) {
				showNoticeDialogWithOKButton(R.string.no_trails_to_play_indoor, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			} else {
				showNoticeDialogWithOKButton(R.string.no_trails_to_play_outdoor, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			}
		}
		else
		{
			ListView listView = (ListView) findViewById(android.R.id.list);
			FontTextView emptyText = (FontTextView)findViewById(android.R.id.empty);
			// The empty view is shown by the ListView whenever the adapter has no rows.
			listView.setEmptyView(emptyText);
		
			PlayListAdapter listAdapter = new PlayListAdapter(this, mTrails);
			listView.setAdapter(listAdapter);
			
		}
	}

    public void showNoticeDialogWithOKButton(final int messageId, final int callerId)
    {
    	// Wrapping the work in runOnUiThread lets loader callbacks and other threads call this.
    	// commitAllowingStateLoss avoids an exception if the dialog is added after the activity
    	// state has been saved.
    	runOnUiThread(new Runnable() 
        {
	          public void run() 
	          {
	        	  AlertManager newFragment = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
			      FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
			      ft.add(newFragment,null);
			      ft.commitAllowingStateLoss();
	           }
	    });  
    }

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId)
	{
		//When callerId = 2, we want to close the app, as the serious error occurred before which we couldn't recover from.
		switch(callerId) {
		case Constants.DIALOG_DISMISS_ONLY_CALLERID:
			   dialog.dismiss();
               break; 
		case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
			dialog.dismiss();
			finish();
			break;
		case Constants.DIALOG_RESTART_APP_CALLERID:
			dialog.dismiss();
			Intent intent = new Intent(PlayActivity.this, MainActivity.class);
	  	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	    startActivity(intent);
	  	    break;
		case DELETE_TRAIL_CALLERID:
			dialog.dismiss();
        	// restartLoader builds a fresh loader each time, so the delete uses the
        	// mSelectedTrailId current at this moment.
        	getSupportLoaderManager().restartLoader(DELETE_TRAIL, null, this);
			break;
		default:
			   dialog.dismiss();
		}
	}

	
	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId)
	{
        dialog.dismiss();
	}

	
	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle args)
	{
		if (loaderId == RETRIEVE_ALL)
		{
		    return (new TrailDbLoader(getApplicationContext(), TrailDbLoader.RETRIEVE_ALL_TO_PLAY));
		}
		else if (loaderId == RETRIEVE_INDOOR)
		{
		    return (new TrailDbLoader(getApplicationContext(), TrailDbLoader.RETRIEVE_INDOOR_TO_PLAY));
		} else if (loaderId == RETRIEVE_OUTDOOR)
		{
		    return (new TrailDbLoader(getApplicationContext(), TrailDbLoader.RETRIEVE_OUTDOOR_TO_PLAY));
		}
		else if (loaderId == DELETE_TRAIL)
		{
		    // The trail id is fixed when the loader is created; a later change to mSelectedTrailId
		    // does not affect a loader already running.
		    return (new TrailDbLoader(getApplicationContext(), GenericDbLoader.DELETE, mSelectedTrailId));
		}
		else
			return null;
	}

	
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) 
	{
		//When the loader for the trails is complete, it will notify this activity
		if (loader.getId() == RETRIEVE_ALL || loader.getId() == RETRIEVE_INDOOR ||
				loader.getId() == RETRIEVE_OUTDOOR)
		{			
			//On receiving back the trails from db loader, initialize the trail list - used locally
			mTrails = (data == null)? null: (List<Trail>)data;
			// A null result means the retrieval failed, which is treated differently from an empty
			// list; an empty list goes on to setupScreen.
			if (mTrails == null)
			{
                showNoticeDialogWithOKButton(R.string.trails_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			}
			else
			{
				setupScreen();
			}
		}
		else if (loader.getId() == DELETE_TRAIL)
		{			
			Boolean status = (data == null)? null: (Boolean)data;
			// Only an explicit true counts as success; a null or false result shows the error
			// message and leaves mTrails untouched.
			if (status != null && status)
			{
				//Remove the item from the local array list
			    mTrails.remove(mSelectedPosition);
			    // The reload replaces mTrails and rebuilds the adapter. For example, deleting the
			    // only trail makes the reload return no trails, so setupScreen shows the no-trails
			    // dialog that finishes the activity.
			    restartDatabaseLoader();
                showNoticeDialogWithOKButton(R.string.trail_delete_success_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
		    }
			else
			{
               showNoticeDialogWithOKButton(R.string.trail_delete_error_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) 
	{
		
	}

	@Override
	public void onPlayOrResumeClicked(Long trailId, Boolean isResume,
		Integer startingGuardianNumber, boolean isAutoCreated)
	{
        Intent intent = new Intent(PlayActivity.this, PlayFirstStepActivity.class);
        // These extras tell PlayFirstStepActivity which trail to open, whether to resume it, and
        // from which guardian.
        intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", trailId);
        intent.putExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", isAutoCreated);
        intent.putExtra("com.lorvino.templetreasure.SHOULD_RESUME_EXTRA", isResume);
        intent.putExtra("com.lorvino.templetreasure.STARTING_GUARDIAN_NUMBER_EXTRA", startingGuardianNumber);
        startActivity(intent);
	}

	@Override
	public void onDeleteClicked(int position)
	{
		mSelectedPosition = position;
		// Both the position and the id are kept: the id feeds the DELETE_TRAIL loader, and the
		// position is used to remove the row after success.
		mSelectedTrailId = mTrails.get(position).get_id();
		showNoticeDialogWithYesNoButtons(R.string.delete_trail_confirm_msg, DELETE_TRAIL_CALLERID);
	}

	public void showNoticeDialogWithYesNoButtons(int messageId, int callerId)
	{
        AlertManager newFragment = AlertManager.newInstance(messageId, R.string.yes_label, R.string.no_label, callerId);
		FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
		ft.add(newFragment,null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onViewClicked(Long trailId, Boolean isResume,
		Integer startingGuardianNumber, Integer trailMode)
	{
        Intent intent = new Intent(PlayActivity.this, DisplayNextGuardianOnMapActivity.class);
        intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", trailId);
        // A resumed trail opens at its current guardian, and a new play opens at guardian 1.
        if (isResume)
        	intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", startingGuardianNumber);
        else
        	intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", 1);
        intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", trailMode);
        // Marks the map as view-only for the play flow.
        intent.putExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", true);
        intent.putExtra("com.lorvino.templetreasure.VIEW_TYPE_EXTRA", Constants.VIEW_TYPE_PLAY);
        startActivity(intent);
	}
}
