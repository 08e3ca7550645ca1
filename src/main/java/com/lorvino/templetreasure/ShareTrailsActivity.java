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
import com.lorvino.templetreasure.adapter.ManageListAdapter;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

import java.util.List;

/**
 * Screen that lists trails for sharing. Trails come from loader RETRIEVE_ALL. Each row reports
 * share and view clicks back here by list position.
 */
public class ShareTrailsActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, LoaderManager.LoaderCallbacks<Object>, ManageListAdapter.ManageListAdapterListener {

	private final String ERROR_TAG = "com.lorvino.templetreasure.ShareTrailsActivity";
	// Id of loader
	private final int RETRIEVE_ALL = 1;
	// List of trails
	private List<Trail> mTrails;
	// Selected trail
	private Long mSelectedTrailId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_trails);
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
		// Premium users get no ads. The ad view is also removed from the layout, not just hidden,
		// so it takes no space.
		boolean isPremiumVersion = ((TempleTreasure)this.getApplication()).isPremiumVersion();
		if (isPremiumVersion) {
			// Don't show the ads
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayoutView);
			mAdView.setVisibility(View.GONE);
			parentLayout.removeView(mAdView);
		} else {
			// Add ads request
			mAdView.loadAd(Utils.getAdRequest(this));
		}
		
		// Load the game data
		restartDatabaseLoader();
	}

	/**
	 * Restart database retriever loader
	 */
	protected void restartDatabaseLoader() {
		try {
			// restartLoader replaces any existing loader with this id, so each call runs a fresh
			// query. If starting it fails, an error dialog with caller 2 closes this screen when
			// OK is pressed.
			getSupportLoaderManager().restartLoader(RETRIEVE_ALL, null, this);
		} catch (Exception e) {
			Log.e(ERROR_TAG + "restartDatabaseLoader", e.toString());
			// Some thing went wrong. Show error message
			showNoticeDialogWithOKButton(R.string.trails_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
		}
	}

	/**
	 * Setup the screen for the given trails
	 */
	private void setupScreen() {
		// Create content for the manage
		if(mTrails == null || mTrails.size() == 0) {
			// No trails found
			showNoticeDialogWithOKButton(R.string.no_trails_to_share, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
		} else {
			// Load the trails
			ListView listView= (ListView) findViewById(android.R.id.list);
			FontTextView emptyView = (FontTextView) findViewById(android.R.id.empty);
			// The empty view is only shown if the adapter has no rows. This branch runs only with
			// a non-empty list.
			listView.setEmptyView(emptyView);
			// Setup adapter
			ManageListAdapter adapter = new ManageListAdapter(this, mTrails);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Show notification dialog with "OK" button. Run this in UIThread as this may execute asynchronously.
	 */
	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
		// This may be called from loader callbacks, so the dialog is always added on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Create error dialog
				DialogFragment errorDialog = AlertManager.newInstance(messageId, R.string.OK_label, View.NO_ID, callerId);
				
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(errorDialog, null);
				// commitAllowingStateLoss lets the dialog be added after the state has been saved,
				// instead of throwing. The dialog may then be missing after a restore.
				fragmentTransaction.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Unlike the OK variant, this commits on the calling thread, so it must be called on the UI
	 * thread.
	 */
	public void showNoticeDialogWithYesNoButtons(final int messageId, final int callerId) {
		// Create error dialog
		DialogFragment errorDialog = AlertManager.newInstance(messageId, R.string.yes_label, R.string.no_label, callerId);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(errorDialog, null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		// User touched the dialog's positive button
		switch (callerId) {
		// Caller ids: 1 only dismisses, 2 closes this screen, 3 returns to the existing
		// MainActivity.
		case Constants.DIALOG_DISMISS_ONLY_CALLERID:
			// Do nothing
			dialog.dismiss();
			break;
		case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
			dialog.dismiss();
			// Finish this activity and return
			finish();
			break;
		case Constants.DIALOG_RESTART_APP_CALLERID:
			dialog.dismiss();
			Intent intent = new Intent(this, MainActivity.class);
			// Clears all the activities above Main Activity
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Start the existing instance of MainActivity
			startActivity(intent);
			break;
		default:
			// For unknown caller. Do nothing
			dialog.dismiss();
			break;
		}
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		// User touched the dialog's negative button
		// Do nothing
		dialog.dismiss();		
	}

	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle params) {
		// The loader id is not checked here. Every id gets a TrailDbLoader.
		return new TrailDbLoader(getApplicationContext(), TrailDbLoader.RETRIEVE_ALL_TO_SHARE);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object result) {
		// Check the loader
		switch (loader.getId()) {
		// The trails have been retrieved from the database
		case RETRIEVE_ALL:
			// We got the result
			mTrails = result == null ? null : (List<Trail>) result;
			// A null result means retrieval failed. An empty list goes on to setupScreen, which
			// shows no_trails_to_share instead. Both dialogs use caller 2, so OK closes the
			// screen.
			if(mTrails == null) {
				// Show alert
				showNoticeDialogWithOKButton(R.string.trails_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				break;
			}
			setupScreen();
			break;
		default:
			break;
		}		
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// Do nothing
	}

	@Override
	public void onShareClicked(int position) {
		// Share the selected trail
		mSelectedTrailId = mTrails.get(position).get_id();
		
		// Initiate the Share activity
        Intent initiateShareIntent = new Intent(this, InitiateShareActivity.class);
        // The position comes from the adapter, which was built from this same mTrails list, so the
        // indices match.
        initiateShareIntent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mSelectedTrailId);
        startActivity(initiateShareIntent);
	}

	@Override
	public void onViewClicked(int position) {
		// View the selected trail
		mSelectedTrailId = mTrails.get(position).get_id();
		
		// Open the map view of the trail
		Intent viewTrailIntent = new Intent(this, DisplayNextGuardianOnMapActivity.class);
		// Add trail id
		viewTrailIntent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mSelectedTrailId);
		// Add starting guardian number if the trail is resumable, otherwise the first guardian
		if(mTrails.get(position).getShouldResume())
			viewTrailIntent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mTrails.get(position).getStartGuardianNumber());
		else
			viewTrailIntent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", 1);
		// Add trail mode
		viewTrailIntent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrails.get(position).getMode());
		// View only
		viewTrailIntent.putExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", true);
		// View type
		viewTrailIntent.putExtra("com.lorvino.templetreasure.VIEW_TYPE_EXTRA", Constants.VIEW_TYPE_SHARE);
		startActivity(viewTrailIntent);
	}
}
