/*
 * Runs one step of building an indoor treasure trail: each instance places guardian number N of a
 * known total or, when N is one past the total, the treasure itself. The user picks a character
 * image, which is loaded by a database loader and partly locked in the free version, and types a
 * hint. On Next the activity checks location and network services, shows a progress dialog and
 * asks LocationPointManager for a location, whose outcome comes back as a local broadcast handled
 * by handleBroadcastedIntent. A successful fix adds a Guardian to the application's shared
 * TrailGamePlay, then either relaunches this activity for the next number or, on the treasure
 * step, saves the whole trail through a second loader and offers to share it. Dialog button clicks
 * are routed by caller id constants, and the receiver, location poller and progress dialog are
 * started in onResume and stopped in onPause.
 */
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.database.CharacterImage;
import com.lorvino.templetreasure.database.CharacterImageDbLoader;
import com.lorvino.templetreasure.database.GameSetting;
import com.lorvino.templetreasure.database.GameSettingDbLoader;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.locationpoint.LocationPointManager;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.InAppPurchaseHelper;
import com.lorvino.templetreasure.misc.Typefaces;
import com.lorvino.templetreasure.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class SetupGuardianActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, 
		LoaderManager.LoaderCallbacks<Object>, CustomProgressDialog.CustomProgressDialogListener, InAppPurchaseHelper.InAppPurchaseHelperListener {
	/**
	 * Log tag prefix; each call appends the method name directly, with no separator.
	 */
	private final String ERROR_TAG = "com.lorvino.templetreasure.SetupGuardianActivity";	
	/**
	 * Loader ids passed to restartLoader and matched again in onCreateLoader and onLoadFinished.
	 */
	private final int GET_CHARACTER_IMAGES = 1;
	private final int CREATE_GAME_PLAY = 2;
	private final int UPDATE_GAMESETTINGS = 3;
	/**
	 * Caller ids sent with each dialog and handed back in the button callbacks, so the switches in
	 * onDialogYesButtonClick and onDialogNoButtonClick know which question was answered.
	 */
	private final int SETUP_GUARDIAN_SUCCESS = 101;
	private final int SETUP_GUARDIAN_FAILED = 102;
	private final int SETUP_GUARDIAN_ERROR = 103;
	private final int SHARE_GAME_CALLERID = 104;
	private final int CALLNEXTSTEP_CALLERID = 105;
	private final int QUIT_GAME_CALLERID = 106;
	private final int LOCATION_DETERMINE_RETRY_CALLERID = 107;
	private final int INDOOR_ENABLE_WIFI_SERVICE_CALLERID = 108;
	private final int TREASUREGUARDIAN_PREMIUM_CALLERID = 109;
	private final int ENABLE_WIFI_GPS_OR_BOTH_CALLERID = 110;
	private final int ENABLE_WIFI_SERVICE_CALLERID = 111;
	/**
	 * Images offered for selection; null until the GET_CHARACTER_IMAGES loader finishes, and never
	 * loaded on the treasure step.
	 */
	private ArrayList<CharacterImage> mCharacterImages;	
	/**
	 * Total guardians in the trail; when mGuardianNumber equals this plus one, the step places the
	 * treasure. Both are -1 when neither saved state nor intent supplied them.
	 */
	private Integer mTotalNumOfGuardians;
	private Integer mGuardianNumber;
	/**
	 * Index into mCharacterImages, kept across recreation through onSaveInstanceState.
	 */
	private Integer mSelectedCharacterPosition = 0;
	/**
	 * Id of the inserted trail, set only after CREATE_GAME_PLAY returns a valid id, and forwarded
	 * to InitiateShareActivity.
	 */
	private Long mTrailId;
	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;		
	/**
	 * Request code for the system location settings screen, recognised in onActivityResult.
	 */
	private final int ENABLE_LOCATION_SERVICES = 500;
	/**
	 * Message of the progress dialog last shown, kept so resumeProgressDialog can rebuild the same
	 * dialog after a pause.
	 */
	private int mCurrentMessageId = -1;
	/**
	 * Non-null while a progress dialog is meant to be on screen, including while the activity is
	 * paused and the fragment itself is dismissed.
	 */
	private CustomProgressDialog mProgressDialog;
	private InAppPurchaseHelper mHelper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		//Reset the intent broadcasted by previous activity to prevent processing it
		//again in this activity when it gets resumed.
		TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
		templeTreasureApp.setBroadcastedIntent(null);
		
		//Initialize play billing helper
		mHelper = new InAppPurchaseHelper(this);		
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Created once here but registered only between onResume and onPause.
		mBroadcastReceiver = new BroadcastReceiver() {				
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcastedIntent(intent);
			}
		};
		
		setContentView(R.layout.activity_setup_guardian);
		
		//Setup ad
		AdView adView = (AdView) findViewById(R.id.adView);
		// Premium users get the ad view removed from the layout entirely, so it takes no space;
		// free users get an ad request.
		boolean isPremiumVersion = ((TempleTreasure) this.getApplication()).isPremiumVersion();
		if (isPremiumVersion)
		{
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayoutView);
			adView.setVisibility(LinearLayout.GONE);
			parentLayout.removeView(adView);
		}
		else
		{
			AdRequest adRequest = Utils.getAdRequest(this);
			adView.loadAd(adRequest);
		}
		
		//Set the font for the hint field
		Typeface tf = Typefaces.get(this.getApplicationContext(), "fonts/papyrus.ttf");
		EditText hintField = (EditText) findViewById(R.id.hintValue);
		hintField.setTypeface(tf, Typeface.BOLD);
		
		// Must run before the treasure check below, because it sets mGuardianNumber and
		// mTotalNumOfGuardians.
		initialize(savedInstanceState);
		
		FontTextView guardianNumberField = (FontTextView) findViewById(R.id.guardianNumValue);
		
		// Example: with 3 guardians, number 4 is the treasure step, so the character picker is
		// hidden, labels switch to treasure wording and no image loader starts, leaving
		// mCharacterImages null.
		if (mGuardianNumber > mTotalNumOfGuardians)
		{
			//Hide the guardian number and character image layout for treasure
			LinearLayout imageLayout = (LinearLayout) findViewById(R.id.characterImageLayout);
			imageLayout.setVisibility(LinearLayout.GONE);			
			guardianNumberField.setVisibility(TextView.GONE);
			
			//Set the labels for treasure
			FontTextView guardianNumLabel = (FontTextView) findViewById(R.id.guardianNumLabel);
			guardianNumLabel.setText(getString(R.string.create_treasure));
			FontTextView hintLabel = (FontTextView) findViewById(R.id.hintLabel);
			hintLabel.setText(getString(R.string.enter_treasure_hint));
		}
		else
		{
			guardianNumberField.setText(String.valueOf(mGuardianNumber));
			//Start loader to initialize the character image pallette
			getSupportLoaderManager().restartLoader(GET_CHARACTER_IMAGES, null, this);
		}
		
	}
	
	/**
	 * Location-service dialogs are shown on their own and do not change the result; the return
	 * value is true only when Utils.isConnected succeeds, so both kinds of dialog can appear from
	 * one call.
	 */
	private boolean checkConnectivity()
	{
		boolean returnVal = false;
		//Check if wifi and gps service are enabled.
		boolean isWiFi_ServiceEnabled, isGPS_ServiceEnabled;
		isWiFi_ServiceEnabled = Utils.isWiFiLocationServiceEnabled(getApplicationContext());
		isGPS_ServiceEnabled = Utils.isGPSLocationServiceEnabled(getApplicationContext());

		if (!isWiFi_ServiceEnabled && !isGPS_ServiceEnabled)
			showNoticeDialogWithOKButton(R.string.both_location_service_not_enabled_msg, ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
		else if (!isWiFi_ServiceEnabled && isGPS_ServiceEnabled)
			showNoticeDialogWithOKButton(R.string.network_location_service_alone_not_enabled_msg, ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
		else if (isWiFi_ServiceEnabled && !isGPS_ServiceEnabled )
			showNoticeDialogWithOKButton(R.string.gps_location_service_not_enabled_msg, ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
		
		//Check if device is connected			
		if (!Utils.isConnected(this))
		{
			// With no connection, an offer to switch Wi-Fi on is made if it is off (answered under
			// ENABLE_WIFI_SERVICE_CALLERID); if Wi-Fi is already on, the message ends the activity
			// when confirmed.
			if (!Utils.isWiFiNetworksServiceEnabled(getApplicationContext()))
			{
				showNoticeDialogWithYesNoButtons(R.string.enable_wifi_service_msg, ENABLE_WIFI_SERVICE_CALLERID);
			}
			else
			{
				showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			}
		}
		else
		{
			returnVal = true;
		}
		return returnVal;
	}
	
	/**
	 * Reached from the local receiver or from registerReceiver with an intent the application
	 * kept, so it first clears that stored intent to avoid handling it twice.
	 */
	private void handleBroadcastedIntent(Intent intent)
	{
		TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
		
		//Reset the intent stored in the app to prevent any confusion.
		templeTreasureApp.setBroadcastedIntent(null);
				
		// Undoes the keep-screen-on flag set in onNextStepClick, since every handled action ends
		// the wait for a location.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS")) 
		{
			hideProgressDialog();
			
			Bundle extras = intent.getExtras();
			
			// Location values arrive as string extras and are stored unchanged on the new
			// Guardian.
			Guardian guardian = new Guardian();
			guardian.setAccuracy(extras.getString("com.lorvino.templetreasure.ACCURACY_EXTRA"));
			guardian.setLatitude(extras.getString("com.lorvino.templetreasure.LATITUDE_EXTRA"));
			guardian.setLongitude(extras.getString("com.lorvino.templetreasure.LONGITUDE_EXTRA"));
			
			guardian.setGuardianNumber(mGuardianNumber);
			// Type depends on the step: first guardian 1, treasure 3, all others 2. With 3
			// guardians, number 1 gives 1, numbers 2 and 3 give 2, number 4 gives 3.
			if (mGuardianNumber ==  mTotalNumOfGuardians + 1)
				guardian.setGuardianType(3);
			else if (mGuardianNumber == 1)
				guardian.setGuardianType(1);
			else
				guardian.setGuardianType(2);			
			
			guardian.setIsVisited(2);
			
			TextView hintText = (TextView) findViewById(R.id.hintValue);
			guardian.setHintText(hintText.getText().toString());
			
			if (mGuardianNumber ==  mTotalNumOfGuardians + 1)
				//For treasure markerId = 111
				guardian.setMarkerId(CharacterImageDbLoader.TREASURE_MARKERID);
			else if (mCharacterImages == null || mCharacterImages.size() == 0)
			{
				// No character to take the marker from yet, so the step does not advance.
				showNoticeDialogWithOKButton(R.string.guardian_setup_error_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
				return;
			}
			else
			{
				// The selected position lies inside the loaded image list.
				CharacterImage selectedCharacter = mCharacterImages.get(mSelectedCharacterPosition);
				guardian.setMarkerId(selectedCharacter.getMarkerId());
			}		
			
			// Label is looked up before adding so it can be inserted into the success message
			// below.
			String markerLabel = Utils.getMarkerLabel(guardian.getMarkerId());
			
			try
			{
				// On failure the method returns before any loader or next-step dialog, so the step
				// is not advanced.
				templeTreasureApp.addGuardianToGamePlay(guardian);	
			}			
			catch (Exception e)
			{
				Log.e(ERROR_TAG+"handleBroadcastedIntent", "Error adding guardian to the game play");
				showNoticeDialogWithOKButton(R.string.guardian_setup_error_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
				return;
			}

			// The treasure step persists the whole trail; guardian steps show a message whose
			// confirmation arrives as SETUP_GUARDIAN_SUCCESS and opens the next step.
			if (mGuardianNumber ==  mTotalNumOfGuardians + 1)
			{
				//Create the trail with guardians
				getSupportLoaderManager().restartLoader(CREATE_GAME_PLAY, null, this);				
			}
			else
			{							
				//Update the user
				if (mGuardianNumber == mTotalNumOfGuardians)
					showNoticeDialogWithOKButton(getString(R.string.last_guardian_setup_msg_indoor, markerLabel), SETUP_GUARDIAN_SUCCESS);
				else 
					showNoticeDialogWithOKButton(getString(R.string.guardian_setup_msg_indoor, markerLabel), SETUP_GUARDIAN_SUCCESS);
			}
		}
		else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR"))
		{
			// Polling is restarted because continueWithNextStep stopped it before asking for the
			// location.
			LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, false);
			//Update the user
			hideProgressDialog();
			showNoticeDialogWithOKButton(R.string.location_connect_error_msg, SETUP_GUARDIAN_FAILED);
		}
		else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED"))
		{
			LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, false);
			//Update the user
			hideProgressDialog();
			// Yes retries the location request through continueWithNextStep; No finishes the
			// activity.
			showNoticeDialogWithYesNoButtons(R.string.location_determine_error_msg, LOCATION_DETERMINE_RETRY_CALLERID);
		}				
	}	
	
	/**
	 * Saved state takes precedence over the launching intent, and -1 is used when neither holds a
	 * value.
	 */
	private void initialize(Bundle savedInstanceState) {
		Integer totalNumGuardians = null, guardianNumber = null;
		
		if (savedInstanceState != null)
		{
			totalNumGuardians = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA");
			guardianNumber = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA");
			// Restored only from saved state; on a fresh launch the field keeps its initial value
			// of 0.
			mSelectedCharacterPosition = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.SELECTED_CHAR_POSITION_EXTRA");
		}

		Bundle extras = getIntent().getExtras();
		if (totalNumGuardians == null)
		    totalNumGuardians = extras == null ? -1 : extras.getInt("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", -1);
		if (guardianNumber == null)
			guardianNumber = (extras != null) ? extras.getInt("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1) : -1;
		
		mTotalNumOfGuardians = totalNumGuardians;
		mGuardianNumber = guardianNumber;		
	}

	/**
	 * Runs after the image loader finishes; it resets the selection to the first image, even when
	 * a different position was restored.
	 */
	private void setupScreen() {
		
		//Make the locked character image as hidden during initial display
		ImageView lockedImageField = (ImageView) findViewById(R.id.lockedImage);
		lockedImageField.setVisibility(ImageView.GONE);
		
		// An empty or null list disables the arrow buttons, so the click handlers, which index
		// mCharacterImages, cannot run without images.
		if (mCharacterImages != null && mCharacterImages.size() > 0)
		{
			mSelectedCharacterPosition = 0;
			ImageView imgView = (ImageView)findViewById(R.id.selectedCharacterImage);
			imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
		}
		else
		{
			//Disable next and previous buttons
			ImageButton nextButton = (ImageButton) findViewById(R.id.nextCharacterButton);
			ImageButton previousButton = (ImageButton) findViewById(R.id.previousCharacterButton);
			nextButton.setEnabled(false);
			previousButton.setEnabled(false);			
		}
	}

	@Override
	public void showNoticeDialog(final int infoMsgResId, final int calledById) {
		showNoticeDialogWithOKButton(infoMsgResId, calledById);				
	}
	
	
	/**
	 * OK-only dialogs are posted through runOnUiThread, so this can be called from loader and
	 * receiver callbacks. commitAllowingStateLoss lets the dialog be added after state was saved,
	 * at the cost of it not being restored.
	 */
	public void showNoticeDialogWithOKButton(final int infoMsgResId, final int calledById)
	{		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				AlertManager alertDiag = AlertManager.newInstance(infoMsgResId, R.string.OK_label, -1, calledById);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        ft.add(alertDiag, null);
				ft.commitAllowingStateLoss();
			}
		});		
	}
	
	public void showNoticeDialogWithOKButton(final String message, final int calledById)
	{		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				AlertManager alertDiag = AlertManager.newInstance(message, getString(R.string.OK_label), null, calledById);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        ft.add(alertDiag, null);
				ft.commitAllowingStateLoss();
			}
		});		
	}

	/**
	 * Yes/No dialogs are committed directly on the calling thread, without runOnUiThread.
	 */
	public void showNoticeDialogWithYesNoButtons(final int infoMsgResId, final int calledById)
	{		
		AlertManager alertDiag = AlertManager.newInstance(infoMsgResId, R.string.yes_label, R.string.no_label, calledById);		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(alertDiag, null);
		ft.commitAllowingStateLoss();
	}
	
	public void showNoticeDialogWithYesNoButtons(final String infoMsg, final int calledById)
	{		
		AlertManager alertDiag = AlertManager.newInstance(infoMsg, getString(R.string.yes_label), getString(R.string.no_label), calledById);		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(alertDiag, null);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int calledById) {
		dialog.dismiss();
		switch (calledById)
		{
			case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID: {
				finish();
				break;
			}
			
			case Constants.DIALOG_RESTART_APP_CALLERID: {
				Intent mainActivity = new Intent(this, MainActivity.class);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainActivity);
				break;
			}
			
			// The incremented number goes to a fresh instance of this activity, and finish removes
			// the completed step. With 3 guardians, finishing guardian 3 launches number 4, the
			// treasure step.
			case (SETUP_GUARDIAN_SUCCESS): {
		        
		        //Start activity
		        mGuardianNumber += 1;
		        
		        Intent intent = new Intent(this, SetupGuardianActivity.class);
				intent.putExtra("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", mTotalNumOfGuardians);
				intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
				startActivity(intent);
	            finish();
	        	break;
			}
			
			// The share screen receives the saved trail id, and this activity finishes.
			case (SHARE_GAME_CALLERID): {
				Intent initiateShareActivity = new Intent(this, InitiateShareActivity.class);				
				initiateShareActivity.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
				startActivity(initiateShareActivity);
				finish();
				break;
			}
			
			case (CALLNEXTSTEP_CALLERID): {
				// The view argument is unused by onNextStepClick, so null is passed.
				onNextStepClick(null);
				break;
			}
			
			case (QUIT_GAME_CALLERID): {	
				finish();
				break;
			}
			
			// A retry goes straight to locating, skipping the hint, premium and connectivity
			// checks already passed.
			case (LOCATION_DETERMINE_RETRY_CALLERID): {
				continueWithNextStep();
				break;
			}
			
			// Switches Wi-Fi on; a failure, or still no connection, shows a message that finishes
			// the activity. If a connection exists, nothing further happens here and the user taps
			// Next again.
			case (INDOOR_ENABLE_WIFI_SERVICE_CALLERID): {
				//Enable the device Wi-Fi service.
				if (!Utils.enableWiFiService(getApplicationContext()))
				{
					showNoticeDialogWithOKButton(R.string.enable_wifi_service_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				}
				else
				{
					if (!Utils.isConnected(this))					
					{
						showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					}
				}
				break;
			}
			case (TREASUREGUARDIAN_PREMIUM_CALLERID): {
				initiateGooglePurchaseFlow();
				break;
			}
			// Opens the system location settings; the return is handled in onActivityResult under
			// ENABLE_LOCATION_SERVICES.
			case (ENABLE_WIFI_GPS_OR_BOTH_CALLERID): {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_LOCATION_SERVICES);
				break;
			}
			case (ENABLE_WIFI_SERVICE_CALLERID): {
				//Enable the device Wi-Fi service.
				if (!Utils.enableWiFiService(getApplicationContext()))
				{
					showNoticeDialogWithOKButton(R.string.enable_wifi_service_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				}
				else
				{
					if (!Utils.isConnected(this))					
					{
						showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					}
				}
				break;
			}	
		}
	}	

	public void onBuyClick(View v)
	{
		initiateGooglePurchaseFlow();
	}

	private void initiateGooglePurchaseFlow()
	{
		//Launch the in app purchase flow
		mHelper.buyPremiumVersion();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// The billing helper gets the result first; only results it does not consume are checked
		// against ENABLE_LOCATION_SERVICES.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			if (requestCode == ENABLE_LOCATION_SERVICES)
			{
				//Check wifi and gps service	
				boolean isWiFi_ServiceEnabled, isGPS_ServiceEnabled;
				isWiFi_ServiceEnabled = Utils.isWiFiLocationServiceEnabled(getApplicationContext());
				isGPS_ServiceEnabled = Utils.isGPSLocationServiceEnabled(getApplicationContext());
				// After returning from settings the checks run in order: GPS, then network
				// location, then connectivity. Only when all pass does it go straight to locating,
				// without re-checking the hint.
				if (!isGPS_ServiceEnabled)			
					showNoticeDialogWithOKButton(R.string.gps_location_services_still_disabled, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				else if (!isWiFi_ServiceEnabled)
					showNoticeDialogWithOKButton(R.string.network_location_services_still_disabled, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				else if (!Utils.isConnected(SetupGuardianActivity.this))
				{
					if (!Utils.isWiFiNetworksServiceEnabled(getApplicationContext()))
					{
						showNoticeDialogWithYesNoButtons(R.string.enable_wifi_service_msg, ENABLE_WIFI_SERVICE_CALLERID);
					}
					else
					{
						showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					}
				}
				else			
					continueWithNextStep();			
			}
		}
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int calledById) {
		dialog.dismiss();
		switch (calledById)
		{
			// Declining to share returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
			// removes activities above MainActivity if it is already in the task.
			case (SHARE_GAME_CALLERID): {
				Intent mainActivity = new Intent(this, MainActivity.class);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainActivity);
				break;
			}
			case (LOCATION_DETERMINE_RETRY_CALLERID): {
				finish();
				break;
			}
			case (INDOOR_ENABLE_WIFI_SERVICE_CALLERID): {
				showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				break;
			}
			// Declining Wi-Fi still continues when some other connection is available.
			case (ENABLE_WIFI_SERVICE_CALLERID): {
				if (!Utils.isConnected(this))
				{
					showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				}			
				else
				{			
					continueWithNextStep();
				}
				break;
			}
		}		
	}
	
	/**
	 * Joins the marker ids of guardians already in the game play with ", ". Markers 4 and 7 give
	 * "4, 7"; no trail or no guardians gives an empty string.
	 */
	private String getSelectedMarkerIds()
	{
		TempleTreasure templeTreasureApp = (TempleTreasure)this.getApplication();
		
		TrailGamePlay trail = templeTreasureApp.getTrailGamePlay();
		List<Guardian> guardians = null;
		if (trail != null)
			guardians = trail.getGuardians();
		String selectedMarkerIds = "";
		if (guardians != null)
		{
			for (Guardian guardian : guardians)
			{
				if (selectedMarkerIds.length() == 0)
					selectedMarkerIds = String.valueOf(guardian.getMarkerId());
				else
					selectedMarkerIds = selectedMarkerIds + ", " + String.valueOf(guardian.getMarkerId());
			}
		}
		
		return selectedMarkerIds;
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		GenericDbLoader dbLoader = null;
    	if (id == GET_CHARACTER_IMAGES)
    	{
    		// The image query receives the markers already used in this game play.
    		dbLoader = new CharacterImageDbLoader(getApplicationContext(), CharacterImageDbLoader.RETRIEVE_FOR_CREATE_GAME, getSelectedMarkerIds());
    	}
    	else if (id == CREATE_GAME_PLAY) 
    	{
    		TempleTreasure templeTreasureApp = (TempleTreasure)this.getApplication();
    		// Inserts the shared game play, which by now includes the treasure added in
    		// handleBroadcastedIntent.
    		dbLoader = new TrailDbLoader(getApplicationContext(), TrailDbLoader.INSERT_CREATED_GAME_PLAY, templeTreasureApp.getTrailGamePlay());
    	}
    	else if (id == UPDATE_GAMESETTINGS)
    	{
    		// The premium flag is stored as "YES" or "NO" under the label IsPremiumVersion.
    		GameSetting setting = new GameSetting();
    		setting.setPropertyLabel("IsPremiumVersion");
    		boolean isPremiumVersion = ((TempleTreasure) this.getApplication()).isPremiumVersion();
    		if (isPremiumVersion)
    			setting.setPropertyValue("YES");
    		else
    			setting.setPropertyValue("NO");
    		
    		dbLoader = new GameSettingDbLoader(getApplicationContext(), 2, setting);
    	}
    	// Returns null for any other id.
    	return dbLoader;		
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == GET_CHARACTER_IMAGES)
		{			
			// Unchecked cast of the loader result; a null result leaves setupScreen with the
			// arrows disabled.
			mCharacterImages = (data == null) ? null : (ArrayList<CharacterImage>)data;
			setupScreen();
		}
		else if (loader.getId() == CREATE_GAME_PLAY)
		{
			Long trailId = (data == null) ? null : (Long)data;
        	
        	// Both a null id and -1 count as a failed insert; the dialog only dismisses, leaving
        	// the activity on the treasure step.
        	if (trailId == null || trailId == -1)
        	{        		
        		showNoticeDialogWithOKButton(R.string.guardian_complete_error_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
        	}
        	else
        	{    	
        		mTrailId = trailId;
        		
        		//Offer to share the created trail
        		String markerLabel = Utils.getMarkerLabel(CharacterImageDbLoader.TREASURE_MARKERID);
        		// Yes opens the share screen (SHARE_GAME_CALLERID in onDialogYesButtonClick); No
        		// returns to MainActivity.
        		showNoticeDialogWithYesNoButtons(getString(R.string.trail_create_indoor_success_msg, new Object[] {markerLabel}), SHARE_GAME_CALLERID);
        	}
		}
		else if (loader.getId() == UPDATE_GAMESETTINGS)
		{
			Boolean result = (data == null) ? null : (Boolean)data;
			// On success the layout is refreshed, which shows or hides the locked-character
			// controls for the new status.
			if (result == null || !result)
			{
				showNoticeDialogWithOKButton(R.string.error_updating_gamesetting, 2);
			}
			else			
				refreshBuyPremiumLayout();			
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	/**
	 * These three keys are read back by initialize.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		outState.putSerializable("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", mTotalNumOfGuardians);
		outState.putSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
		outState.putSerializable("com.lorvino.templetreasure.SELECTED_CHAR_POSITION_EXTRA", mSelectedCharacterPosition);
	}

	/**
	 * Keeps the screen on until a location broadcast arrives and handleBroadcastedIntent clears
	 * the flag.
	 */
	public void onNextStepClick(View v) {
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//Validate the hint
		boolean isPremiumVersion = ((TempleTreasure) this.getApplication()).isPremiumVersion();
		// In the free version the rule of refreshBuyPremiumLayout holds: guardian 1 may take
		// positions 0 and 1, guardian 2 only 0. The treasure step lets 0 and 1 pass.
		if (!isPremiumVersion && mSelectedCharacterPosition != 0 && (mSelectedCharacterPosition != 1
				|| (mGuardianNumber == 2 && mGuardianNumber <= mTotalNumOfGuardians)))				
		{
			showNoticeDialogWithYesNoButtons(R.string.treasure_guardian_restricted, TREASUREGUARDIAN_PREMIUM_CALLERID);
		}
		else
		{
	        TextView hintField = (TextView) findViewById(R.id.hintValue);
	        // A blank or whitespace-only hint is rejected, but only after the premium check has
	        // passed.
	        if (hintField.getText().toString() == null || hintField.getText().toString().trim().length() == 0)
	        	showNoticeDialogWithOKButton(R.string.hint_required, Constants.DIALOG_DISMISS_ONLY_CALLERID);
	        else if (checkConnectivity())
	        	continueWithNextStep();	        
		}
        
	}
	
	/**
	 * Stops the periodic poller before asking LocationPointManager for a single location; the
	 * poller restarts in onResume or after a failure broadcast.
	 */
	private void continueWithNextStep()
	{
		if (mGuardianNumber ==  mTotalNumOfGuardians + 1)
			showProgressDialog(R.string.treasure_setup_wait_msg);
		else
			showProgressDialog(R.string.guardian_setup_wait_msg);	
		
		LocationPointPoller.stopLocationPolling();
        TempleTreasure templeTreasureApp = (TempleTreasure)this.getApplication();
        LocationPointManager.runInstance(this, templeTreasureApp, LocationPointManager.GET_LOCATION);
	}

	/**
	 * Wraps around: with 5 images, position 0 moves to 4.
	 */
	public void onPreviousCharacterClick(View v) {
		if (mSelectedCharacterPosition == 0)
			mSelectedCharacterPosition = (mCharacterImages.size() - 1);
		else
			mSelectedCharacterPosition -= 1;
		
		ImageView imgView = (ImageView)findViewById(R.id.selectedCharacterImage);
		imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
		
		refreshBuyPremiumLayout();
	}
	
	/**
	 * In the free version the hint controls are hidden whenever the selection is locked, so no
	 * hint can be typed for a locked character.
	 */
	private void refreshBuyPremiumLayout()
	{
		FontTextView alternateHintLabel = (FontTextView) findViewById(R.id.hintLabel);
		EditText alternateHintValue = (EditText) findViewById(R.id.hintValue);
		
		ImageView alternateLockedImage = (ImageView) findViewById(R.id.lockedImage);
		LinearLayout buyPremiumLayout = (LinearLayout) findViewById(R.id.buyPremiumLayout);
				
		boolean isPremiumVersion = ((TempleTreasure) this.getApplication()).isPremiumVersion();
		if (isPremiumVersion)
		{
			buyPremiumLayout.setVisibility(LinearLayout.GONE);
			alternateLockedImage.setVisibility(ImageView.GONE);
			alternateHintLabel.setVisibility(TextView.VISIBLE);
			alternateHintValue.setVisibility(EditText.VISIBLE);
		}
		else
		{
			// Free version: guardian 1 may use positions 0 or 1, and guardian 2 only position 0.
			// Every other combination, including any position from guardian 3 on, shows the buy
			// layout and the locked image. Guardian 1 at position 2 is locked.
			if ((mGuardianNumber == 1 && (mSelectedCharacterPosition == 0 || mSelectedCharacterPosition == 1))
				|| (mGuardianNumber == 2 && mSelectedCharacterPosition == 0))
			{
				buyPremiumLayout.setVisibility(LinearLayout.GONE);
				alternateLockedImage.setVisibility(ImageView.GONE);
				alternateHintLabel.setVisibility(TextView.VISIBLE);
				alternateHintValue.setVisibility(EditText.VISIBLE);
			}
			else
			{
				buyPremiumLayout.setVisibility(LinearLayout.VISIBLE);
				alternateLockedImage.setVisibility(ImageView.VISIBLE);				
				alternateHintLabel.setVisibility(TextView.GONE);
				alternateHintValue.setVisibility(EditText.GONE);
			}
		}
	}
	
	/**
	 * Wraps around: with 5 images, position 4 moves to 0.
	 */
	public void onNextCharacterClick(View v) {
		if (mSelectedCharacterPosition == (mCharacterImages.size() - 1))
			mSelectedCharacterPosition = 0;
		else
			mSelectedCharacterPosition += 1;
		
		ImageView imgView = (ImageView)findViewById(R.id.selectedCharacterImage);
		imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
		
		refreshBuyPremiumLayout();
	}		

	/**
	 * Mirrors onPause: polling, progress dialog and receiver are all restored here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		//Check and periodically strive to capture the guardian location
		LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, false);
		
		resumeProgressDialog();
		
		registerReceiver();		
	}
	
	/**
	 * An intent kept by the application is handled before the receiver is registered;
	 * handleBroadcastedIntent clears it, so it is processed only once.
	 */
	private void registerReceiver() 
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS");
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED");
		
		TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
		Intent pendingIntent = templeTreasureApp.getBroadcastedIntent();
		if (pendingIntent != null)
			handleBroadcastedIntent(pendingIntent);
				
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);		
	}
	
	/**
	 * A failure to unregister is only logged, so onPause always continues.
	 */
	private void unregisterReceiver()
	{
		try
		{
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e)
		{
			Log.e(ERROR_TAG+"unregisterReceiver", "Error unregistering receiver: " + e.toString());
		}
	}
	
	/**
	 * Stops polling, unregisters the receiver and dismisses the progress dialog, but keeps
	 * mProgressDialog set so onResume can show it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		//Stop calling the thread that strives to capture guardian location
		LocationPointPoller.stopLocationPolling();			

		unregisterReceiver();
		
		pauseProgressDialog();		
	}
	
	/**
	 * Rebuilds the dialog with the last message id, because pauseProgressDialog dismissed the
	 * fragment but kept the reference.
	 */
	private void resumeProgressDialog()
	{
		if (mProgressDialog != null)				
			showProgressDialog(mCurrentMessageId);		 		
	}
	
	private void pauseProgressDialog()
	{
		if (mProgressDialog != null)				
			mProgressDialog.dismissAllowingStateLoss();		 		
	}

	/**
	 * Hides any earlier dialog first so only one is shown; the new one cannot be cancelled by the
	 * user.
	 */
	private void showProgressDialog(final int messageId) {
		
		hideProgressDialog();			
		
		mCurrentMessageId = messageId;
		mProgressDialog = CustomProgressDialog.newInstance(messageId);
		mProgressDialog.setCancelable(false);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(mProgressDialog);
        ft.add(mProgressDialog, null);
		ft.commitAllowingStateLoss();
		
	}	

	/**
	 * Clearing the reference stops resumeProgressDialog from bringing the dialog back.
	 */
	private void hideProgressDialog() {		
		if (mProgressDialog != null)
		{
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onDialogDismissed() {
		
	}

	/**
	 * Cancelling the progress dialog ends the whole step.
	 */
	@Override
	public void onDialogCancelled() {
		finish();
	}	
	
	/**
	 * Back does not leave at once; Yes on the confirmation finishes through QUIT_GAME_CALLERID,
	 * and No only dismisses.
	 */
	@Override
	public void onBackPressed() {
		showNoticeDialogWithYesNoButtons(R.string.quit_create_game_confirm, QUIT_GAME_CALLERID);
	}

	@Override
	public void showNoticeDialogAndSetupScreen(int infoMsgResId, int calledById) {
		//This method is not used in this activity so provide a stub here to satisfy the interface

	}

	/**
	 * Acts only when the reported purchase state differs from the application's flag: it updates
	 * the flag, then persists it through UPDATE_GAMESETTINGS, whose success refreshes the
	 * locked-character layout.
	 */
	@Override
	public void updatePremiumVersionStatus(boolean isPremiumVersionAlreadyBought) {		
		//If the purchase status differs from the stored "IsPremiumVersion" value then update
		//the variable in TempleTreasure application and the stored game setting.
		boolean currentVersionStatus = ((TempleTreasure) this.getApplication()).isPremiumVersion();
		if (currentVersionStatus != isPremiumVersionAlreadyBought)
		{
			((TempleTreasure)this.getApplication()).setPremiumVersion(isPremiumVersionAlreadyBought);
        	getSupportLoaderManager().restartLoader(UPDATE_GAMESETTINGS, null, this);	
		}
	}

}
