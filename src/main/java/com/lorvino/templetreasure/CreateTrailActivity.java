package com.lorvino.templetreasure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.lorvino.templetreasure.database.GameSetting;
import com.lorvino.templetreasure.database.GameSettingDbLoader;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointManager;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.InAppPurchaseHelper;
import com.lorvino.templetreasure.misc.Typefaces;
import com.lorvino.templetreasure.misc.Utils;

import java.util.List;

public class CreateTrailActivity extends SherlockFragmentActivity implements
		AlertManager.AlertManagerListener, LoaderManager.LoaderCallbacks<Object>,
		CustomProgressDialog.CustomProgressDialogListener,
		InAppPurchaseHelper.InAppPurchaseHelperListener {
	private final String ERROR_TAG = "com.lorvino.templetreasure.CreateTrailActivity";

	private final int NEXT_STEP_CALLERID = 100;
	private final int AUTO_CREATE_SUCCESS_CALLERID = 101;
	private final int LOCATION_DETERMINE_RETRY_CALLERID = 102;
	private final int NUMOFGUARDIANS_RESTRICTED_CALLERID = 103;
	private final int PLAYDURATION_RESTRICTED_CALLERID = 104;

	private final int CREATE_AUTO_GAME_PLAY = 1;
	private final int RETRIEVE_GAMESETTINGS = 2;
	private final int UPDATE_GAMESETTINGS = 3;

	// Auto Created Flag
	private Boolean mAutoCreate;

	// Game Mode Flag
	private Integer mTrailMode;

	// ID of the Trail Gameplay created in the Auto Mode.
	private Long mTrailId;

	// Broadcast Receiver
	private BroadcastReceiver mBroadcastReceiver;

	// Local Broadcast Manager
	private LocalBroadcastManager mLocalBroadcastManager;

	// ProgressDialog object to show progress during background operations
	private CustomProgressDialog mProgressDialog;

	// Variable to hold the currenlty active message id shown in the progress
	// dialog.
	private int mCurrentMessageId = -1;

	// Spinner options array
	private String[] mNumOfGuardianArray;
	private String[] mPlayDurationArray;

	// Premium version status used while setting up the screen.
	boolean mIsPremiumVersion = false;

	// Instance of InAppPurchaseHelper
	private InAppPurchaseHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_trail);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		boolean isPremiumVersion = ((TempleTreasure) getApplication())
				.isPremiumVersion();

		// Premium users get the ad view removed from the layout, not just hidden, so it takes no
		// space.
		if (isPremiumVersion) {
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayoutView);
			adView.setVisibility(View.GONE);
			parentLayout.removeView(adView);
		} else {
			Utils.loadFullScreenAds(this);

			AdRequest adRequest = Utils.getAdRequest(this);

			adView.loadAd(adRequest);
		}

		initialize(savedInstanceState);

		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		// Drop any intent left in the application object, so a new screen does not act on a result
		// it never asked for.
		templeTreasureApp.setBroadcastedIntent(null);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Define a new Broadcast receiver
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcastedIntent(intent);
			}
		};

		// Create an helper object to handle in-app purchase requests.
		mHelper = new InAppPurchaseHelper(this);

		// Check Game Settings
		this.getSupportLoaderManager().restartLoader(RETRIEVE_GAMESETTINGS,
				null, this);
	}

	/**
	 * Code to handle the location intents broadcasted while auto creating a
	 * trail.
	 */

	private void handleBroadcastedIntent(Intent intent) {
		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		// Clear the held intent before acting on it, so a replay from onResume cannot create the
		// trail or show the error a second time.
		templeTreasureApp.setBroadcastedIntent(null);

		// Clear Keep Screen On Flag.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (intent.getAction().equals(
				"com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS")) {
			// Hide the progress bar.
			hideProgressDialog();

			// Create auto guardian.
			Bundle b = intent.getExtras();
			// Coordinates arrive as strings. A missing or malformed extra throws here, outside the
			// try block below.
			LatLng currentLocation = new LatLng(
					Double.valueOf(b
							.getString("com.lorvino.templetreasure.LATITUDE_EXTRA")),
					Double.valueOf(b
							.getString("com.lorvino.templetreasure.LONGITUDE_EXTRA")));

			List<Guardian> guardians = Utils.getAutoGuardians(
					templeTreasureApp.getTrailFromGamePlay()
							.getNumOfGuardians(), currentLocation);

			// A null or empty guardian list is reported with caller id 1, which only dismisses the
			// notice.
			if ((guardians == null) || (guardians.size() == 0)) {
				showNoticeDialogWithOKButton(R.string.trail_create_error_msg,
						Constants.DIALOG_DISMISS_ONLY_CALLERID);
			} else {
				// Insert the trail along with the guardians to the database.
				try {
					for (Guardian g : guardians) g.setAccuracy(b.getString("com.lorvino.templetreasure.ACCURACY_EXTRA"));
					templeTreasureApp.setGuardiansToGamePlay(guardians);
					getSupportLoaderManager().restartLoader(
							CREATE_AUTO_GAME_PLAY, null, this);
				} catch (Exception e) {
					Log.e(ERROR_TAG + "handleBroadcastedIntent", e.toString());
					showNoticeDialogWithOKButton(R.string.trail_create_error_msg,
							Constants.DIALOG_DISMISS_ONLY_CALLERID);
				}
			}
		} else if (intent.getAction().equals(
				"com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR")) {
			// Hide the progress bar.
			hideProgressDialog();

			showNoticeDialogWithOKButton(R.string.location_connect_error_msg,
					Constants.DIALOG_DISMISS_ONLY_CALLERID);
		} else if (intent.getAction().equals(
				"com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED")) {
			// Hide the progress bar.
			hideProgressDialog();

			showNoticeDialogWithYesNoButtons(
					R.string.location_determine_error_msg,
					LOCATION_DETERMINE_RETRY_CALLERID);
		}
	}

	public void showNoticeDialogWithYesNoButtons(int messageStringId,
			int callerId) {
		AlertManager dialog = AlertManager.newInstance(messageStringId,
				R.string.yes_label, R.string.no_label, callerId);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.add(dialog, null);
		// commitAllowingStateLoss lets the dialog be added even after state has been saved, at the
		// risk of losing it if the activity is recreated.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Initialize this activity class
	 * 
	 * @param savedInstanceState
	 */
	private void initialize(Bundle savedInstanceState) {
		// Saved state takes priority over the launch extras. getSerializable keeps null, so a
		// value missing from both sources stays null instead of defaulting.
		if (savedInstanceState != null) {
			mTrailMode = (Integer) savedInstanceState
					.getSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA");
			mAutoCreate = (Boolean) savedInstanceState
					.getSerializable("com.lorvino.templetreasure.AUTO_CREATED_EXTRA");
		}

		// Process the bundle of extras passed into this activity
		Bundle extras = getIntent().getExtras();

		if (mTrailMode == null) {
			// getInt yields 0 when the key is absent. Any mode other than 1 is treated as outdoor
			// later on.
			mTrailMode = (extras == null) ? null
					: extras.getInt("com.lorvino.templetreasure.TRAIL_MODE_EXTRA");
		}

		if (mAutoCreate == null) {
			mAutoCreate = (extras == null) ? null
					: extras.getBoolean("com.lorvino.templetreasure.AUTO_CREATED_EXTRA");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Task Mode
		outState.putSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrailMode);

		// Auto Created Flag
		outState.putSerializable("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", mAutoCreate);
	}

	/*
	 * Restart the location poller service when the user returns to this screen.
	 */

	@Override
	public void onResume() {
		super.onResume();

		// Start the poller service.
		LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, false);

		// Resume progress dialog to be displayed.
		resumeProgressDialog();

		// Registering Intent Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS");
		filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED");
		filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");

		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		// An intent still held by the application object is replayed before the receiver is
		// registered. handleBroadcastedIntent clears it first, so it is processed once and not
		// again on the next resume.
		Intent pendingIntent = templeTreasureApp.getBroadcastedIntent();

		if (pendingIntent != null) {
			handleBroadcastedIntent(pendingIntent);
		}
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Called from both onPause and onDestroy. Any exception from unregistering is logged instead
	 * of propagated.
	 */
	private void unregisterLocalReceivers() {
		try {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
			Log.e(ERROR_TAG + "unregisterLocalReceiver",
					"Error unregistering mBroadcastReceiver: " + ex.toString());
		}
	}

	/**
	 * Actions performed before activity destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLocalReceivers();
	}

	/**
	 * Stop the poller service when the activity got into paused state.
	 */

	@Override
	public void onPause() {
		super.onPause();

		// Stop poller service.
		LocationPointPoller.stopLocationPolling();

		// Unregistering Intent Receiver
		unregisterLocalReceivers();

		// Pause progress dialog.
		pauseProgressDialog();
	}

	private void setupScreen() {
		mIsPremiumVersion = ((TempleTreasure) getApplication())
				.isPremiumVersion();

		Typeface tf = Typefaces.get(getApplicationContext(),
				"fonts/papyrus.ttf");
		((EditText) findViewById(R.id.trailTitleValue)).setTypeface(tf,
				Typeface.BOLD);

		// Create Array of guardian names
		mNumOfGuardianArray = getResources().getStringArray(
				R.array.guardians_num_options);
		mPlayDurationArray = getResources()
				.getStringArray(R.array.playduration_options);

		// Apply the Custom Adapter to the Spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.guardians_num_options,
						R.layout.spinner_item);

		Spinner spinner = (Spinner) findViewById(R.id.numOfGuardiansValue);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// An item was selected. You can retrieve the selected item
				// using
				// parent.getItemAtPosition(pos)
				String numOfGuardinas = mNumOfGuardianArray[pos];

				// Free users may only keep the "two" option. Resetting to position 0 relies on the
				// first array entry being that option. Otherwise the reset would select another
				// restricted item and fire this check again.
				if (!mIsPremiumVersion
						&& !numOfGuardinas
								.equalsIgnoreCase(getString(R.string.two_num))) {
					((Spinner) findViewById(R.id.numOfGuardiansValue))
							.setSelection(0);
					showNoticeDialogWithYesNoButtons(
							R.string.num_of_guardians_restricted,
							NUMOFGUARDIANS_RESTRICTED_CALLERID);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Apply the Custom Adapter to the Spinner
		ArrayAdapter<CharSequence> playDurationAdapter = ArrayAdapter
				.createFromResource(this, R.array.playduration_options,
						R.layout.spinner_item);

		Spinner playDurationSpinner = (Spinner) findViewById(R.id.playDuration);
		playDurationSpinner.setAdapter(playDurationAdapter);
		playDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// An item was selected. You can retrieve the selected item
				// using
				// parent.getItemAtPosition(pos)
				String playDuration = mPlayDurationArray[pos];

				// Same rule as the guardian spinner: free users keep only the "fifteen" entry, and
				// position 0 must be that entry.
				if (!mIsPremiumVersion
						&& !playDuration
								.equalsIgnoreCase(getString(R.string.fifteen_num))) {
					((Spinner) findViewById(R.id.playDuration))
							.setSelection(0);
					showNoticeDialogWithYesNoButtons(
							R.string.play_duration_restricted,
							PLAYDURATION_RESTRICTED_CALLERID);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		LinearLayout buyPremiumLayout = (LinearLayout) findViewById(R.id.buyPremiumLayout);

		if (mIsPremiumVersion) {
			buyPremiumLayout.setVisibility(View.GONE);
		} else {
			buyPremiumLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onBuyClick(View v) {
		// Buy now functionality
		initiateGooglePurchaseFlow();
	}

	private void initiateGooglePurchaseFlow() {
		// Start the in-app purchase flow
		mHelper.buyPremiumVersion();
	}

	/**
	 * Falls back to 2 when the selected text matches none of the known labels.
	 */
	private int getNumOfGuardiansSelected() {
		int returnVal = 2;
		Spinner numOfGuardiansView = (Spinner) findViewById(R.id.numOfGuardiansValue);
		String numOfGuardiansSelected = (String) numOfGuardiansView
				.getSelectedItem();
		if (numOfGuardiansSelected
				.equalsIgnoreCase(getString(R.string.two_num))) {
			returnVal = 2;
		} else if (numOfGuardiansSelected
				.equalsIgnoreCase(getString(R.string.three_num))) {
			returnVal = 3;
		} else if (numOfGuardiansSelected
				.equalsIgnoreCase(getString(R.string.four_num))) {
			returnVal = 4;
		} else if (numOfGuardiansSelected
				.equalsIgnoreCase(getString(R.string.five_num))) {
			returnVal = 5;
		} else if (numOfGuardiansSelected
				.equalsIgnoreCase(getString(R.string.six_num))) {
			returnVal = 6;
		}
		return returnVal;
	}

	public void onNextStepClick(View v) {
		// Validate Title
		EditText editText = (EditText) findViewById(R.id.trailTitleValue);
		if (Utils.isFieldValueEmpty(editText.getText().toString())) {
			showNoticeDialogWithOKButton(R.string.trail_title_required,
					Constants.DIALOG_DISMISS_ONLY_CALLERID);
			return;
		}

		// Validate number of guardians
		Spinner numOfGuardiansView = (Spinner) findViewById(R.id.numOfGuardiansValue);
		// A spinner reports -1 when it has no selection, for example when its adapter is empty.
		if (numOfGuardiansView.getSelectedItemPosition() == -1) {
			showNoticeDialogWithOKButton(R.string.guardian_num_required,
					Constants.DIALOG_DISMISS_ONLY_CALLERID);
			return;
		}

		// Validate game timeout
		Spinner playDurationView = (Spinner) findViewById(R.id.playDuration);
		if (playDurationView.getSelectedItemPosition() == -1) {
			showNoticeDialogWithOKButton(R.string.time_limit_required,
					Constants.DIALOG_DISMISS_ONLY_CALLERID);
			return;
		}

		Trail t = new Trail();
		t.setMode(mTrailMode);
		t.setNumOfGuardians(getNumOfGuardiansSelected());
		t.setPlayDuration(getPlayDuration());
		t.setTitle(editText.getText().toString());
		// Set autocreated flag.
		if (mAutoCreate) {
			t.setAutoCreated(TrailDbLoader.AUTOCREATED_YES);
		} else {
			t.setAutoCreated(TrailDbLoader.AUTOCREATED_NO);
		}

		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();

		// The trail is stored on the application object before branching, because both the auto
		// path and the next screens read it from there.
		templeTreasureApp.addTrailToGamePlay(t);

		if (mAutoCreate) {
			// Auto Create scenario. Retrieve current location first and then
			// auto create the guardian and push it to the trail gameplay object.
			// Show progress dialog
			showProgressDialog(R.string.current_location_to_auto_create);

			// Get current location and then create the guardian on the model and
			// then auto create the trail.
			LocationPointManager.runInstance(this, templeTreasureApp, LocationPointManager.GET_LOCATION);
			return;
		} else {
			// Lets check if we are in Outdoor or indoor mode.
			if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
				showNoticeDialogWithOKButton(
						R.string.indoor_treasure_trail_setup_msg,
						NEXT_STEP_CALLERID);
				return;
			} else {
				showNoticeDialogWithOKButton(
						R.string.outdoor_treasure_trail_setup_msg,
						NEXT_STEP_CALLERID);
				return;
			}
		}
	}

	/*
	 * Return selected play duration in seconds
	 */
	private int getPlayDuration() {
		int returnVal = -1;
		Spinner playDurationView = (Spinner) findViewById(R.id.playDuration);
		String duration = (String) playDurationView.getSelectedItem();

		if (duration == null || duration.trim().length() == 0)
			return returnVal;

		if (duration.equalsIgnoreCase(getString(R.string.fifteen_num))) {
			returnVal = 900;
		} else if (duration.equalsIgnoreCase(getString(R.string.thirty_num))) {
			returnVal = 1800;
		} else if (duration
				.equalsIgnoreCase(getString(R.string.fortyfive_num))) {
			returnVal = 2700;
		} else if (duration.equalsIgnoreCase(getString(R.string.sixty_num))) {
			returnVal = 3600;
		} else if (duration
				.equalsIgnoreCase(getString(R.string.seventyfive_num))) {
			returnVal = 4500;
		} else if (duration.equalsIgnoreCase(getString(R.string.ninty_num))) {
			returnVal = 5400;
		}

		return returnVal;
	}

	/**
	 * Method to display generic notification dialog
	 * 
	 * @param msgResourceId
	 * @param callerId
	 */
	public void showNoticeDialogWithOKButton(final int msgResourceId,
			final int callerId) {
		// Posted to the UI thread so loader and purchase callbacks can call this from anywhere. -1
		// means the dialog has no second button.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertManager dialog = AlertManager.newInstance(msgResourceId,
						R.string.OK_label, -1, callerId);

				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(dialog, null);
				ft.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Handle call back for generic alert manager dialog
	 * 
	 * @param callerId
	 */
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		// Caller id 1 only dismisses, 2 closes this screen, and 3 returns to MainActivity,
		// clearing the activities above it. The named caller ids start at 100 so they never
		// collide with these.
		if (callerId == Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID) {
			dialog.dismiss();
			finish();
		} else if (callerId == Constants.DIALOG_DISMISS_ONLY_CALLERID) {
			dialog.dismiss();
		} else if (callerId == Constants.DIALOG_RESTART_APP_CALLERID) {
			dialog.dismiss();

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (callerId == NEXT_STEP_CALLERID) {
			dialog.dismiss();

			// Call the next screen for manual creation of guardian.
			Intent intent;

			// Mode 1 continues to indoor guardian setup; every other mode goes to outdoor trail
			// creation. Guardian numbering starts at 1.
			if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
				intent = new Intent(this, SetupGuardianActivity.class);
			} else {
				intent = new Intent(this, CreateOutsideTrailActivity.class);
			}

			intent.putExtra(
					"com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA",
					((TempleTreasure) getApplication())
							.getTrailFromGamePlay().getNumOfGuardians());

			intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", 1);
			startActivity(intent);

			// Call finish on this activity
			finish();
		} else if (callerId == AUTO_CREATE_SUCCESS_CALLERID) {
			// Send an intent to Play first step activity with auto created flag.
			Intent intent = new Intent(this, PlayFirstStepActivity.class);
			intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
			intent.putExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", mAutoCreate);
			intent.putExtra("com.lorvino.templetreasure.SHOULD_RESUME_EXTRA", false);
			intent.putExtra(
					"com.lorvino.templetreasure.STARTING_GUARDIAN_NUMBER_EXTRA", 1);
			startActivity(intent);

			// Call finish on this activity
			finish();
		} else if (callerId == LOCATION_DETERMINE_RETRY_CALLERID) {
			dialog.dismiss();

			showProgressDialog(R.string.current_location_to_auto_create);

			// Get current location and then create the guardian on the model and
			// then auto create the trail.
			TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
			LocationPointManager.runInstance(this, templeTreasureApp, LocationPointManager.GET_LOCATION);
		} else if (callerId == NUMOFGUARDIANS_RESTRICTED_CALLERID
				|| callerId == PLAYDURATION_RESTRICTED_CALLERID) {
			dialog.dismiss();
			// Buy now functionality
			initiateGooglePurchaseFlow();
		} else {
			dialog.dismiss();
		}
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		// Declining a location retry ends the screen, because auto creation cannot continue
		// without a position.
		if (callerId == LOCATION_DETERMINE_RETRY_CALLERID) {
			dialog.dismiss();
			// Close this screen as the location could not be determined.
			finish();
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * Method to resume progress dialog for background activities
	 */
	private void resumeProgressDialog() {
		if (mProgressDialog != null) {
			showProgressDialog(mCurrentMessageId);
		}
	}

	/**
	 * Method to pause progress dialog for background activities
	 */
	private void pauseProgressDialog() {
		// The reference is kept on purpose: resumeProgressDialog shows the dialog again only while
		// mProgressDialog is non-null. hideProgressDialog nulls it, so nothing comes back after
		// the work ends.
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
		}
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		GenericDbLoader dbloader = null;

		// restartLoader is used for every id, so each request builds a fresh loader instead of
		// reusing cached results.
		if (id == CREATE_AUTO_GAME_PLAY) {
			// Kick of the Loader to insert the trail gameplay data to database.
			TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
			dbloader = new TrailDbLoader(getApplicationContext(),
					TrailDbLoader.INSERT_CREATED_GAME_PLAY, templeTreasureApp.getTrailGamePlay());
		} else if (id == RETRIEVE_GAMESETTINGS) {
			// Retrieve the premium version setting from the database.
			dbloader = new GameSettingDbLoader(getApplicationContext(),
					100, "IsPremiumVersion");
		} else if (id == UPDATE_GAMESETTINGS) {
			// Update the premium version setting in the database.

			GameSetting gs = new GameSetting();
			gs.setPropertyLabel("IsPremiumVersion");

			boolean isPremiumVersion = ((TempleTreasure) getApplication())
					.isPremiumVersion();

			// Writes the status already set on the application object as "YES" or "NO", the same
			// strings checkPremiumVersionAvailbility reads.
			if (isPremiumVersion) {
				gs.setPropertyValue("YES");
			} else {
				gs.setPropertyValue("NO");
			}

			dbloader = new GameSettingDbLoader(getApplicationContext(),
					2, gs);
		}

		return dbloader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == CREATE_AUTO_GAME_PLAY) {
			Long id = (data == null) ? null : (Long) data;

			// Insert the trail gameplay data to the database.
			if ((id == null) || (id == -1)) {
				showNoticeDialogWithOKButton(R.string.trail_create_error_msg,
						Constants.DIALOG_DISMISS_ONLY_CALLERID);
				return;
			}

			// retrieve the trail id.
			mTrailId = id;

			// Notify the user that we are done with creating a trail.
			showNoticeDialogWithOKButton(R.string.trail_auto_created_msg,
					AUTO_CREATE_SUCCESS_CALLERID);
		} else if (loader.getId() == RETRIEVE_GAMESETTINGS) {
			String val = (data == null) ? null : (String) data;

			// Without a stored setting the screen cannot be set up, so caller id 2 closes the
			// activity.
			if (val == null) {
				// Show error dialog in UI thread
				showNoticeDialogWithOKButton(
						R.string.settings_retrieve_error_msg,
						2);
			} else {
				checkPremiumVersionAvailbility(val);
			}
		} else if (loader.getId() == UPDATE_GAMESETTINGS) {
			Boolean success = (data == null) ? null : (Boolean) data;

			// A null or false result from the update also closes the screen through caller id 2.
			if (success == null || !success) {
				// Show error dialog in UI thread
				showNoticeDialogWithOKButton(
						R.string.error_updating_gamesetting,
						2);
			} else {
				// Setup the screen.
				setupScreen();
			}
		}
	}

	/**
	 * Any stored value other than "YES", ignoring case, counts as not premium. Without a
	 * connection the stored value is final; with one, the purchase inventory can still override it
	 * through updatePremiumVersionStatus.
	 */
	private void checkPremiumVersionAvailbility(String status) {
		if (status.equalsIgnoreCase("YES")) {
			// Set premium version
			((TempleTreasure) getApplication()).setPremiumVersion(true);
		} else {
			((TempleTreasure) getApplication()).setPremiumVersion(false);
		}

		// Check internet availability
		if (Utils.isConnected(this)) {
			// Show progress dialog
			showProgressDialog(R.string.loading_game_settings);

			// Query the purchase inventory
			mHelper.checkInventory();
		} else {
			// Setup the screen.
			setupScreen();
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> arg0) {
	}

	/**
	 * Only one progress dialog exists at a time: any current one is dismissed and forgotten before
	 * a new one is made. The message id is kept so resumeProgressDialog can rebuild the dialog
	 * with the same text.
	 */
	private void showProgressDialog(int messageId) {
		hideProgressDialog();

		mCurrentMessageId = messageId;

		mProgressDialog = CustomProgressDialog
				.newInstance(getString(mCurrentMessageId));
		mProgressDialog.setCancelable(false);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Removing first ensures the same fragment instance is never added twice in one
		// transaction.
		ft.remove(mProgressDialog);
		ft.add(mProgressDialog, null);
		ft.commitAllowingStateLoss();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onDialogCancelled() {
		hideProgressDialog();
	}

	@Override
	public void onDialogDismissed() {
	}

	@Override
	public void showNoticeDialog(int msgResId, int callerId) {
		hideProgressDialog();

		showNoticeDialogWithOKButton(msgResId, callerId);
	}

	@Override
	public void showNoticeDialogAndSetupScreen(int msgResId, int callerId) {
		hideProgressDialog();

		showNoticeDialogWithOKButton(msgResId, callerId);
		setupScreen();
	}

	@Override
	public void updatePremiumVersionStatus(
			boolean isPremiumVersionAlreadyBought) {
		hideProgressDialog();

		boolean currentVersionStatus = ((TempleTreasure) getApplication())
				.isPremiumVersion();

		// Only a change is written back through UPDATE_GAMESETTINGS, and setupScreen then runs
		// from onLoadFinished. An unchanged status sets up the screen at once.
		if (currentVersionStatus != isPremiumVersionAlreadyBought) {
			((TempleTreasure) getApplication())
					.setPremiumVersion(isPremiumVersionAlreadyBought);

			// Update the status to db.
			this.getSupportLoaderManager().restartLoader(UPDATE_GAMESETTINGS,
					null, this);
		} else {
			// Setup the screen.
			setupScreen();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
