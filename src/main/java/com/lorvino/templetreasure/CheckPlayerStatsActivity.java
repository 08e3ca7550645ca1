package com.lorvino.templetreasure;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.database.PlayerStats;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

public class CheckPlayerStatsActivity extends SherlockFragmentActivity
 implements AlertManager.AlertManagerListener, LoaderManager.LoaderCallbacks<Object> {
	/**
	 * Loader IDs and badge IDs are separate sets, so sharing the value 1 does not clash.
	 */
	private final int RETRIEVE_PLAYER_STATS = 1;
	private final int HUNTER_BADGE = 1;
	private final int PROTECTOR_BADGE = 2;
	
	/**
	 * Matches onLoadFinished, which shows the hunter badge first.
	 */
	private int mCurrentBadge = HUNTER_BADGE;	//Default badge to be shown.
	
	private PlayerStats mPlayerStats;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_player_stats);
		
		AdView bannerAdView = (AdView) findViewById(R.id.adView);
		// Premium users get the banner removed from the layout entirely, not just hidden, so it
		// takes no space and loads no ad.
		boolean isPremiumVersion = ((TempleTreasure) getApplication()).isPremiumVersion();
        if (isPremiumVersion) {
        	LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayoutView);
        	bannerAdView.setVisibility(View.GONE);
        	parentLayout.removeView(bannerAdView);
        } else {
        	//'Request ad' for the banner view.
        	bannerAdView.loadAd(Utils.getAdRequest(this));
        }
		
		//Retrieve player's stats.
		this.getSupportLoaderManager().restartLoader(RETRIEVE_PLAYER_STATS, null, this);
	}
	
	/**
	 * Called on click event of Back button to display previous badge.
	 */
	public void onPreviousBadgeClick(View view) {
		// Until the stats have loaded there is no badge to show.
		if(mPlayerStats==null) {
			return;
		}
		//For now, we have only two badges 
		if(mCurrentBadge==HUNTER_BADGE) {
			// With only two badges, Back and Next both toggle, so they behave the same.
			showProtectorBadge();
		} else {
			showHunterBadge();
		}
	}
	
	/**
	 * Called on click event of Next button to display the next badge.
	 */
	public void onNextBadgeClick(View view) {
		if(mPlayerStats==null) {
			return;
		}
		//For now, we have only two badges 
		if(mCurrentBadge==HUNTER_BADGE) {
			showProtectorBadge();
		} else {
			showHunterBadge();
		}
	}
	
	/**
	 * Display the Treasure Hunter badge in the UI with achievements.
	 */
	private void showHunterBadge() {
		//Display no. of treasures discovered by the player.
		FontTextView achievementLabel = (FontTextView) findViewById(R.id.achievementLabel);
		// Both show methods read mPlayerStats and expect onLoadFinished to have set it.
		achievementLabel.setText(getString(R.string.treasures_discovered));
		FontTextView achievementValue = (FontTextView) findViewById(R.id.achievementValue);
		achievementValue.setText(String.valueOf(mPlayerStats.getTreasuresDiscovered()));
		
		//Display the resource appropriate hunter badge image.
		ImageView badgeImage = (ImageView) findViewById(R.id.badgeImage);
		badgeImage.setImageResource(Utils.getHunterBadgeImage(mPlayerStats.getHunterBadge()));
		
		//Display appropriate title for the treasure hunter badge.
		FontTextView badgeLabel = (FontTextView) findViewById(R.id.badgeLabel);
		badgeLabel.setText(Utils.getTreasureHunterBadge(getApplicationContext(), mPlayerStats.getHunterBadge()));
		
		// Set after the views are filled so the toggle handlers know which badge is on screen.
		mCurrentBadge = HUNTER_BADGE;
	}
	
	/**
	 * Display the Protector badge in the UI with achievements.
	 */
	private void showProtectorBadge() {
		//Display no. of trails created by the player.
		FontTextView achievementLabel = (FontTextView) findViewById(R.id.achievementLabel);
		achievementLabel.setText(getString(R.string.trails_created));
		FontTextView achievementValue = (FontTextView) findViewById(R.id.achievementValue);
		achievementValue.setText(String.valueOf(mPlayerStats.getTrailsCreated()));
		
		//Display the resource appropriate protector badge image.
		ImageView badgeImage = (ImageView) findViewById(R.id.badgeImage);
		badgeImage.setImageResource(Utils.getProtectorBadgeImage(mPlayerStats.getProtectorBadge()));
		
		//Display appropriate title for the treasure protector badge.
		FontTextView badgeLabel = (FontTextView) findViewById(R.id.badgeLabel);
		badgeLabel.setText(Utils.getTreasureProtectorBadge(getApplicationContext(), mPlayerStats.getProtectorBadge()));
		
		mCurrentBadge = PROTECTOR_BADGE;
	}

	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
		// Posted to the UI thread so this method can be called from any thread before touching
		// fragments.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Show the info dialog with OK button.
				AlertManager alertManager = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(alertManager, null);
				// commitAllowingStateLoss means the dialog can be lost if state is restored after
				// the activity stops.
				ft.commitAllowingStateLoss();	//Ensure the dialog is allowed to be committed in some cases where the activity is stopped.
			}
		});
	}

	public void showNoticeDialogWithYesNoButtons(final int messageId, final int callerId) {
		//Show the info dialog with YES/NO buttons.
		AlertManager alertManager = AlertManager.newInstance(messageId, 
				R.string.yes_label, R.string.no_label, callerId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(alertManager, null);
		ft.commitAllowingStateLoss();	//Ensure the dialog is allowed to be committed in some cases where the activity is stopped.
	}

	/**
	 * callerId picks the action: 1 only dismisses, 2 also finishes this activity, 3 returns to
	 * MainActivity with CLEAR_TOP, which drops the activities stacked above it. Any other value
	 * leaves the dialog open.
	 */
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		//Invoke the specific code based on the value of callerId.
		switch(callerId) {
		case Constants.DIALOG_DISMISS_ONLY_CALLERID :
			//Dismiss the Alert dialog.
			dialog.dismiss();
			break;
		case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID :
			//Dismiss the Alert dialog and destroy this activity.
			dialog.dismiss();
			finish();
			break;
		case Constants.DIALOG_RESTART_APP_CALLERID :
			//Dismiss the Alert dialog and return to the Home activity.
			dialog.dismiss();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();		
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		if (id == RETRIEVE_PLAYER_STATS) {
			return new TrailDbLoader(getApplicationContext(), TrailDbLoader.GET_PLAYER_STATS);
		} else {
			// Only RETRIEVE_PLAYER_STATS is ever requested by this activity.
			return null;	//Not interested in other IDs now.
		}
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == RETRIEVE_PLAYER_STATS) {
			// A null result or one that fails to load shows an error with callerId 2, so
			// confirming it closes this activity instead of leaving an empty badge screen.
			mPlayerStats = data==null ? null : (PlayerStats) data;
			
			//Check if player stats are retrieved successfully.
			if(mPlayerStats==null) {
				//Display error message and close this activity.
				showNoticeDialogWithOKButton(R.string.playerstats_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			} else {
				//Display the Hunter badge data.
				showHunterBadge();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
}
