package com.lorvino.templetreasure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorvino.templetreasure.database.GameSetting;
import com.lorvino.templetreasure.database.GameSettingDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.BackgroundAudioTask;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.InAppPurchaseHelper;
import com.lorvino.templetreasure.misc.Utils;

/**
 * This is the Home activity for the app.
 *
 * It checks Google Play services, loads the premium version setting and offers
 * the buttons to play, share trails, see stats, read how to play and the prologue.
 */

public class MainActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, 
        LoaderManager.LoaderCallbacks<Object>, CustomProgressDialog.CustomProgressDialogListener, InAppPurchaseHelper.InAppPurchaseHelperListener
{

	private final String ERROR_TAG = "com.lorvino.templetreasure.MainActivity: ";
    private final int RETRIEVE_GAMESETTINGS = 1;
    private final int UPDATE_GAMESETTINGS = 2;
    private static final int GOOGLE_SERVICES_RESOLUTION_REQUEST = 8000;  
    private final int SHARE_TRAILS_CALLERID = 100;
    private InAppPurchaseHelper mHelper;
    private CustomProgressDialog mProgressDialog;
    /**
     * -1 until a progress dialog is first shown; kept so onResume can rebuild the dialog with the
     * same message.
     */
    private  int mCurrentMessageId = -1;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		        
		//Verify if Google play services is installed or not
		if (!servicesConnected())
		{
			// callerId 2 makes the OK button finish this activity, so the app cannot go on without
			// Google Play services.
			showNoticeDialogWithOKButton(R.string.google_play_unavailable_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
		}

        mHelper = new InAppPurchaseHelper(this);
	    // restartLoader drops any loader already held under this id, so the setting is read again
	    // on every create. The result arrives in onLoadFinished.
	    getSupportLoaderManager().restartLoader(RETRIEVE_GAMESETTINGS, null, this);
	}
	
	
	  /**
	   * Verify that Google Play services is available before making a request.
	   *
	   * @return true if Google Play services is available, otherwise false
	   */
	  private boolean servicesConnected() 
	  {
	    // Check that Google Play services is available
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	    // If Google Play services is available
	    if (resultCode == ConnectionResult.SUCCESS) 
	    {
	      return true;
	    } 
	    else
	    {
	      // Google Play services was not available for some reason
	      Log.e(ERROR_TAG + "servicesConnected", "Google Play services is unavailable.");

	      // Google Play services returns null when it has no dialog for this result code. If the
	      // user resolves the problem, the outcome comes back to onActivityResult with
	      // GOOGLE_SERVICES_RESOLUTION_REQUEST.
	      Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, GOOGLE_SERVICES_RESOLUTION_REQUEST);

	      if (errorDialog != null) 
	      {
	        errorDialog.show();
	       
	      }
	      else
	      {
	    	  showNoticeDialogWithOKButton(R.string.google_play_unavailable_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
	      }
	      
	      return false;
	    }
	  }
	

	@Override
	public void onResume() 
	{
		super.onResume();
		// Polling runs only while this screen is in the foreground. It is stopped again in
		// onPause.
		LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, false);
		// Shows the progress dialog again if onPause dismissed it while a check was still running.
		resumeProgressDialog();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LocationPointPoller.stopLocationPolling();
		pauseProgressDialog();
	}

	
	/* Called when the user comes back from the Google Play services error dialog.
	 * If the problem was resolved, verify again whether Google Play services is
	 * available by calling servicesConnected().
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Decide what to do based on the original request code
	  if (requestCode == GOOGLE_SERVICES_RESOLUTION_REQUEST) 
	  {
	    /*
	     * If the result code is Activity.RESULT_OK, try to connect again
	     */
	    if (resultCode == Activity.RESULT_OK) 
	    {
	      // Checks again, so a dialog is shown again if the services are still unavailable.
	      servicesConnected();
	    }
	  }
	}

	private void playBellSound()
	{
		BackgroundAudioTask task = new BackgroundAudioTask(getBaseContext(), R.raw.bell3);
		task.execute();
	}

    public void onPlayButtonClick(View v)
    {
    	playBellSound();
    	
        Intent intent = new Intent(this, PlayWizardActivity.class);
        startActivity(intent);
    }

    public void onShareButtonClick(View v)
    {
    	playBellSound();
    	
        showNoticeDialogForShareTrails(R.string.select_option_msg, R.string.send_trails_label, R.string.receive_trails_label, SHARE_TRAILS_CALLERID);
    }

    public void onStatsButtonClick(View v)
    {
    	playBellSound();

    	Intent intent = new Intent(this, CheckPlayerStatsActivity.class);
        startActivity(intent);
    }

    public void onHowToPlayButtonClick(View v)
    {
    	playBellSound();

    	Intent intent = new Intent(this, HowToPlayActivity.class);
        startActivity(intent);
    }

    public void onPrologueButtonClick(View v)
    {
    	playBellSound();
    	
    	Intent intent = new Intent(this, PrologueActivity.class);
        startActivity(intent);
    }
    
	/**
	 * callerId 1 only dismisses, 2 finishes this activity, and 3 returns to the home screen.
	 * SHARE_TRAILS_CALLERID's positive button means send trails.
	 */
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId)
	{
		//When callerId = 2, we want to close the app, as the serious error occurred before which we couldn't recover from.
    	if (callerId == Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID)
    	{
    		dialog.dismiss();
    		finish();
    	}
		else if (callerId == Constants.DIALOG_DISMISS_ONLY_CALLERID)
    	{
			dialog.dismiss();
    	}
		else if (callerId == Constants.DIALOG_RESTART_APP_CALLERID)
    	{
			dialog.dismiss();
			Intent intent = new Intent(this, MainActivity.class);
	  	    // CLEAR_TOP closes any activities above an existing MainActivity in the task, so the
	  	    // user lands on that instance.
	  	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	    startActivity(intent);
    	}
    	else if (callerId == SHARE_TRAILS_CALLERID)
    	{
    		dialog.dismiss();
        	Intent intent = new Intent(MainActivity.this, ShareTrailsActivity.class);
            startActivity(intent);
    	}
        else
    	{
           	dialog.dismiss();
    	}
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) 
	{
		// The share dialog's negative button is "receive trails", not a cancel.
		if (callerId == SHARE_TRAILS_CALLERID)
    	{
    		dialog.dismiss();
        	Intent intent = new Intent(MainActivity.this, InitiateReceiveActivity.class);
            startActivity(intent);
    	}
		else
		{
			dialog.dismiss();
		}
	}

	
	/**
	  * Function that shows an alert dialog, with only single "OK" button
	  * @param messageId the message id.
	  * @param callerId the id of the caller who made the request. 
	  * 1 only dismisses the dialog, 2 closes the activity and 3 goes back to the home screen.
	  */
    public void showNoticeDialogWithOKButton(final int messageId, final int callerId)
    {
    	// The runnable is posted to the UI thread, so this method can be called from any thread.
    	runOnUiThread(new Runnable() 
        {
	          public void run() 
	          {
	        	  // -1 as the negative label gives a dialog with the OK button alone.
	        	  AlertManager newFragment = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
			      FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
			      ft.add(newFragment,null);
			      // commitAllowingStateLoss lets the dialog be added after onSaveInstanceState
			      // without throwing. The dialog may then be lost if the state is restored.
			      ft.commitAllowingStateLoss();
	           }
	    });  	 
    }

    private void showNoticeDialogForShareTrails(int messageId, int positiveButtonLabelId, int negativeButtonLabelId, int callerId)
    {
        //Create an alert dialog which will show an alert message with 2 buttons
        AlertManager newFragment = AlertManager.newInstance(messageId, positiveButtonLabelId, negativeButtonLabelId, callerId);
        //For this alert dialog, give user an option to cancel it.
        newFragment.setCancelable(true);
        FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
        ft.add(newFragment,null);
        ft.commitAllowingStateLoss();
    }

	
	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle args)
	{
		if (loaderId == RETRIEVE_GAMESETTINGS)
		{
		    // The loader returns the stored value as a String, or null when it cannot be read.
		    return (new GameSettingDbLoader(getApplicationContext(), 100, 
		    						"IsPremiumVersion"));
		}
		else if (loaderId == UPDATE_GAMESETTINGS)
		{
			//New Premium version status
			GameSetting gameSetting = new GameSetting();
			gameSetting.setPropertyLabel("IsPremiumVersion");
			// The flag was just updated in updatePremiumVersionStatus. It is stored as "YES" or
			// "NO", and checkPremiumVersionAvailbility reads it back.
			boolean isPremiumVersion = ((TempleTreasure)getApplication()).isPremiumVersion(); 
			if (isPremiumVersion) {
				gameSetting.setPropertyValue("YES");
			} else
				gameSetting.setPropertyValue("NO");
		    return (new GameSettingDbLoader(getApplicationContext(), 2, gameSetting));
		}
		else
			return null;
	}

	
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) 
	{
		//When the loader for the game settings is complete, it will notify the main activity
		if (loader.getId() == RETRIEVE_GAMESETTINGS)
		{			
			String isPremiumVersionStr = (data == null)? null : (String)data;
			if (isPremiumVersionStr == null )
			{
			    // A missing setting is fatal: OK closes the activity.
			    showNoticeDialogWithOKButton(R.string.settings_retrieve_error_msg, 2);
			}
			else
			{
				checkPremiumVersionAvailbility(isPremiumVersionStr);
			}
		}
		else if (loader.getId() == UPDATE_GAMESETTINGS)
		{			
			Boolean status = (data == null)? null: (Boolean)data;
			if (status == null || !status)
			{
                // A null or false result from the write is also fatal.
                showNoticeDialogWithOKButton(R.string.error_updating_gamesetting, 2);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) 
	{
		
	}
	
	private void checkPremiumVersionAvailbility(String isPremiumVersionStr)
	{
		// Any value other than "YES", in any letter case, counts as not premium.
		if(isPremiumVersionStr.equalsIgnoreCase("YES")) {
			 ((TempleTreasure)getApplication()).setPremiumVersion(true);
		} else
			 ((TempleTreasure)getApplication()).setPremiumVersion(false);
		// Inventory is checked only when online. Offline, the value stored in the database stands.
		if(Utils.isConnected(this)) {
			  showProgressDialog(R.string.loading_game_settings);
			  mHelper.checkInventory();
		}
	}
	
    private void showProgressDialog(int messageId)
    {
    	// Any dialog already showing is dismissed first, so at most one is tracked in
    	// mProgressDialog.
    	hideProgressDialog();
    	
    	mCurrentMessageId = messageId;
    	mProgressDialog = CustomProgressDialog.newInstance(getString(mCurrentMessageId));
		// Not cancelable, so only hideProgressDialog or pauseProgressDialog closes it.
		mProgressDialog.setCancelable(false);
	    FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
	    ft.remove(mProgressDialog);
	    ft.add(mProgressDialog, null);
	    ft.commitAllowingStateLoss();
    }
    
    private void hideProgressDialog()
    {
    	if(mProgressDialog != null) {
    		mProgressDialog.dismissAllowingStateLoss();
    		// null means no progress dialog is pending, which resumeProgressDialog relies on.
    		mProgressDialog = null;
    	}
    }

	@Override
	public void onDialogDismissed() 
	{
		
	}

	@Override
	public void onDialogCancelled()
	{
		hideProgressDialog();
	}
	
	private void resumeProgressDialog()
	{
		if (mProgressDialog != null)
		{
			showProgressDialog(mCurrentMessageId);
		}
	}
	
	private void pauseProgressDialog()
	{
		if (mProgressDialog != null)
		{
			// The field is kept non-null so resumeProgressDialog knows to show the dialog again.
			mProgressDialog.dismissAllowingStateLoss();
		}
		
	}

	@Override
	public void showNoticeDialog(int messageId, int callerId)
	{
		hideProgressDialog();
		showNoticeDialogWithOKButton(messageId, callerId);
	}
	
	@Override
	public void showNoticeDialogAndSetupScreen(int messageId, int callerId) 
	{
		hideProgressDialog();
		showNoticeDialogWithOKButton(messageId, callerId);
	}

	@Override
	public void updatePremiumVersionStatus(boolean isPremiumVersionAlreadyBought)
	{
		hideProgressDialog();
		// Do we have the premium version?
		boolean currentVersionStatus = ((TempleTreasure)getApplication()).isPremiumVersion(); 
		// The database is written only when the purchase result differs from the stored flag. For
		// example, stored "NO" and bought true sets the flag to true, and the update loader stores
		// "YES".
		if (currentVersionStatus != isPremiumVersionAlreadyBought)
		{
			// We will update the setting in DB only if the version we have is different from what is in db.
			((TempleTreasure)getApplication()).setPremiumVersion(isPremiumVersionAlreadyBought); 
			getSupportLoaderManager().restartLoader(UPDATE_GAMESETTINGS, null, this);
		}
	}


// Opens the Fight for Glory app in the Play Store, falling back to the web page.
	public void onFightForGloryClick(View v)
    {
    // Without an app for market: links, startActivity throws, and the catch opens the same page in
    // a browser instead.
    try {	
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=com.lorvino.fightforglory"));
        startActivity(intent);
      } catch (Exception e) {
    	  Intent intent = new Intent(Intent.ACTION_VIEW);
      	  intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lorvino.fightforglory"));
          startActivity(intent);
      }
    }

}
