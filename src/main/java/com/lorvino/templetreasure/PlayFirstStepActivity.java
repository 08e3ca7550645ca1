/*
 * Shows the first step of a chosen trail: it recovers the trail id and resume settings, loads the
 * Trail through a loader, and then fills in the title and either the indoor or the outdoor
 * instructions. initialize must run before the loader starts, because onCreateLoader reads
 * mTrailId. An ad is loaded unless the application reports the premium version. Location polling
 * runs only between onResume and onPause. The check-first-clue button opens the guardian map and
 * reads mTrail's mode, so it relies on the loader having delivered a trail first.
 */
package com.lorvino.templetreasure;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

public class PlayFirstStepActivity extends SherlockFragmentActivity 
	implements AlertManager.AlertManagerListener, LoaderManager.LoaderCallbacks<Object> {
	
	/**
	 * Loader id that onCreateLoader and onLoadFinished both compare against to recognise the trail
	 * query.
	 */
	private final int RETRIEVE_TRAIL = 1;

	/**
	 * Set only in onLoadFinished, so it stays null until the query returns; setupScreen does
	 * nothing while it is null.
	 */
	private Trail mTrail;
	/**
	 * These four are boxed so that null means "not yet known": initialize takes saved state first
	 * and falls back to the intent extras only for fields still null.
	 */
	private Long mTrailId;
	private Boolean mShouldResume;
	private Integer mStartingGuardianNum;
	private Boolean mAutoCreated;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_game_first_step);
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
		
		boolean isPremiumVersion = ((TempleTreasure)getApplication()).isPremiumVersion();
		
		/*
		 * If Premium version remove the Ads view and don't fetch the Ad.
		 */
		if (isPremiumVersion) {
			
			LinearLayout parentLayout = (LinearLayout) this.findViewById(R.id.parentLayoutView);
			adView.setVisibility(View.GONE);
			parentLayout.removeView(adView);
			
		} else {
			
			//Initiate a generic request to load it with an ad
			AdRequest adRequest = Utils.getAdRequest(this);
			
			adView.loadAd(adRequest);
			
		}
		
		// Initialize
		initialize(savedInstanceState);
		
		// restartLoader builds a fresh TrailDbLoader from the current mTrailId on every onCreate,
		// including recreation, instead of reusing a previous loader.
		getSupportLoaderManager().restartLoader(RETRIEVE_TRAIL, null, this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with stopLocationPolling in onPause, so polling is active only while this screen
		// is in the foreground.
		LocationPointPoller.startLocationPolling(this,Constants.LOCATION_CHECK_POLLING_INTERVAL, false);
	}
	
	@Override
	public void onPause() {
	
		super.onPause();
		
		LocationPointPoller.stopLocationPolling();
	}
	
	private void setupScreen() {
		
		if (mTrail != null) {
			
			FontTextView gameTitle = (FontTextView)this.findViewById(R.id.gameTitleValue);
			FontTextView indoorDesc = (FontTextView)this.findViewById(R.id.indoorFirstStepText);
			FontTextView outdoorDesc = (FontTextView)this.findViewById(R.id.outdoorFirstStepText);

			gameTitle.setText(mTrail.getTitle());
		
			// Mode 1 is the indoor trail
			if (mTrail.getMode().intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
				
				outdoorDesc.setVisibility(View.GONE);
				indoorDesc.setVisibility(View.VISIBLE);
				
				indoorDesc.setText(getString(R.string.first_step_indoor));
			
			} else {
				
				indoorDesc.setVisibility(View.GONE);
				outdoorDesc.setVisibility(View.VISIBLE);
				
				outdoorDesc.setText(getString(R.string.first_step_outdoor));
				
			}
		}
	
	}

	/**
	 * Priority is saved state, then intent extras, then defaults. With no extras the trail id and
	 * guardian number become -1 and both Booleans stay null. For example, an intent carrying trail
	 * id 7 with no saved state gives mTrailId 7, while a saved id wins over the intent.
	 */
	private void initialize(Bundle savedInstanceState) {
		
		if (savedInstanceState != null) {
			
			mTrailId = savedInstanceState.getLong("com.lorvino.templetreasure.TRAIL_ID_EXTRA");
			mShouldResume = savedInstanceState.getBoolean("com.lorvino.templetreasure.SHOULD_RESUME_EXTRA");
			mStartingGuardianNum = savedInstanceState.getInt("com.lorvino.templetreasure.STARTING_GUARDIAN_NUMBER_EXTRA");
			mAutoCreated = savedInstanceState.getBoolean("com.lorvino.templetreasure.AUTO_CREATED_EXTRA");
		
		}
		
		Bundle extras = getIntent().getExtras();
		
		if (mTrailId == null) {
			mTrailId = (extras != null ? extras.getLong("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1L) : -1L);
		}
		
		if (mShouldResume == null) {
			// getSerializable with a cast keeps an absent extra as null instead of turning it into
			// false.
			mShouldResume = (extras == null ? null : (Boolean)extras.getSerializable("com.lorvino.templetreasure.SHOULD_RESUME_EXTRA"));			
		}
		
		if (mStartingGuardianNum == null) {
			
			mStartingGuardianNum = (extras == null ? -1 : extras.getInt("com.lorvino.templetreasure.STARTING_GUARDIAN_NUMBER_EXTRA", -1));
		
		}
		
		if (mAutoCreated == null) {
			mAutoCreated = (extras == null ? null : (Boolean)extras.getSerializable("com.lorvino.templetreasure.AUTO_CREATED_EXTRA"));
		}
		
	}
	
	/*
	 * Shows messages dialog with OK button 
	 */
	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {

		// The dialog is added inside a posted runnable, so this can be called from a loader
		// callback or any other thread. commitAllowingStateLoss lets it commit even after state
		// has been saved.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Create an instance of the dialog fragment and show it
				DialogFragment dialog = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
		        
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        ft.add(dialog, null);
		        ft.commitAllowingStateLoss();			
			}
			
		});
		
	}

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		switch (callerId) {
		
			case Constants.DIALOG_DISMISS_ONLY_CALLERID:
	
				dialog.dismiss();

				break;
	
			case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
				
				dialog.dismiss();
				// This caller id is used when the trail fails to load, so OK closes the screen as
				// well as the dialog.
				finish();
				
				break;
				
			case Constants.DIALOG_RESTART_APP_CALLERID:
	
				dialog.dismiss();
				
				Intent intent = new Intent(this, MainActivity.class);
				
				//Adding the FLAG_ACTIVITY_CLEAR_TOP so that the back stack is cleared
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				
				break;
			
	
			default:
				
				dialog.dismiss();
				
				break;
			
		}
	}

	
	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		
		dialog.dismiss();
		
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		
		if (id == RETRIEVE_TRAIL) {
			return new TrailDbLoader(getApplicationContext(), 
					GenericDbLoader.RETRIEVE, mTrailId);
		}
		
		// Any id other than RETRIEVE_TRAIL gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
	
		if (loader.getId() == RETRIEVE_TRAIL) {
			
			mTrail = (data == null ? null : (Trail)data);
			
			// A missing trail leads to an error dialog whose OK finishes the activity; otherwise
			// the screen is filled in.
			if (mTrail == null) {
				
				showNoticeDialogWithOKButton(R.string.trail_retrieve_error_msg, 
					Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				
			} else {
				
				setupScreen();
				
			}
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	
	}
	
	/**
	 * A resumed game starts at the stored guardian number and a new game starts at guardian 1. For
	 * example, mShouldResume true with mStartingGuardianNum 3 opens the map at guardian 3.
	 */
	public void onCheckFirstClueClick(View v) {
		
		Intent intent = new Intent(this, DisplayNextGuardianOnMapActivity.class);
		
		if (mShouldResume) {
			
			intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", 
					mStartingGuardianNum);
			
		} else {
			
			intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", 
				1);
			
		}
		
		intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", 
			this.mTrailId);
		
		intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrail.getMode());
		
		intent.putExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", false);
		
		this.startActivity(intent);
		
	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These use the same keys as the intent extras, so initialize can read them back on
		// recreation before it falls back to the extras.
		outState.putSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
		outState.putSerializable("com.lorvino.templetreasure.SHOULD_RESUME_EXTRA", mShouldResume);
		outState.putSerializable("com.lorvino.templetreasure.STARTING_GUARDIAN_NUMBER_EXTRA", mStartingGuardianNum);
		outState.putSerializable("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", mAutoCreated);
		
	}

}
