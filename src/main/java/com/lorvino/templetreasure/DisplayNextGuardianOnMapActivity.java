/*
 * Shows the map for the current guardian of a trail, either in play mode with a running countdown
 * or in view-only mode with every guardian plotted. Control moves as a chain: onResume checks
 * location services and starts the RETRIEVE_TRAIL loader; onLoadFinished follows with
 * RETRIEVE_GUARDIAN, then asks LocationPointManager for a fix. Location results come back as local
 * broadcasts that handleBroadcastedIntent turns into markers, dialogs, the camera screen or the
 * start of the countdown. A Timer thread posts ticks to mTimerHander, which works out time left
 * from mStartTime and mOriginalTimeLeft. Giving up on a guardian chains UPDATE_GUARDIAN_VISITED
 * and UPDATE_TIME_UTILIZED, then relaunches this activity for the next guardian.
 */
package com.lorvino.templetreasure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.locationpoint.LocationPointManager;
import com.lorvino.templetreasure.locationpoint.LocationPointPoller;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.FontButton;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DisplayNextGuardianOnMapActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, LoaderManager.LoaderCallbacks<Object>, CustomProgressDialog.CustomProgressDialogListener {
	
	private final String ERROR_TAG = "com.lorvino.templetreasure.DisplayNextGuardianOnMapActivity: ";
	/**
	 * Loader ids: onCreateLoader picks the database loader by these values and onLoadFinished
	 * picks the next step by them.
	 */
	private final int RETRIEVE_TRAIL = 1;
	private final int RETRIEVE_GUARDIAN = 2;
	private final int UPDATE_GUARDIANS_UNVISITED_GAME_OVER = 3;
	private final int UPDATE_ALL_GUARDIANS_UNVISITED = 4;
	private final int UPDATE_GUARDIAN_VISITED = 5;
	private final int UPDATE_TIME_UTILIZED = 6;

	private Long mTrailId;
	private Integer mTrailMode;
	private Integer mGuardianNumber;
	private Boolean mViewOnly;
	private Integer mViewType;
	private TrailGamePlay mTrailGamePlay;
	private Guardian mGuardian;
	
	private GoogleMap mMap;
	private SupportMapFragment mMapFragment;
	private GroundOverlay mGroundOverlay;
	
	/**
	 * Request code shown with the Play services error dialog; onActivityResult acts only on
	 * CAMERA_ACTIVITY and ENABLE_LOCATION_SERVICES.
	 */
	private final int REQUEST_CODE = 69;
	/**
	 * Caller ids travel with each AlertManager dialog and come back in onDialogYesButtonClick or
	 * onDialogNoButtonClick, which use them to pick the follow-up action.
	 */
	private final int GOOGLE_MAPS_MISSING_CALLERID = 100;
	private final int QUIT_GAME_CALLERID = 101;
	private final int LOCATION_DETERMINE_RETRY_CALLERID = 102;
	private final int NOT_REACHABLE_CALLERID = 103;
	private final int LOCATION_POLLING_RETRY_CALLERID = 104;
	private final int ENABLE_WIFI_GPS_OR_BOTH_CALLERID = 105;
	private final int ENABLE_WIFI_SERVICE_CALLERID = 106;
	private final int CAMERA_ACTIVITY = 500;
	private final int ENABLE_LOCATION_SERVICES = 501;
	/**
	 * Last known device position, set from either a one-shot fix or a polling broadcast; the end
	 * of the line drawn by moveCurrentLocMarker.
	 */
	private LatLng mCurrentLatLng;
	private Marker mCurrentLocMarker;
	private CustomProgressDialog mProgressDialog;
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Set to true by the first onResume so the trail loads only once per instance; later resumes
	 * use it to restart the countdown.
	 */
	private AtomicBoolean mIsLoaderRestarted = new AtomicBoolean(false);
	/**
	 * Stays true until a non-polling broadcast is handled after the guardian has loaded, so only
	 * that first result starts the countdown.
	 */
	private AtomicBoolean	mFirstTimeCheck = new AtomicBoolean(true);
	private final int CALLEDBY_GET_LOCATION = 1;
	private final int CALLEDBY_CHECK_LOCATION = 2;
	/**
	 * Records whether a one-shot fix or a guardian check is in progress, which decides the retry
	 * and connection-error paths.
	 */
	private int mCalledBy = CALLEDBY_GET_LOCATION;
	private final String NEXT_GUARDIAN = "Next Destination";
	private final int REFRESH_RATE = 800;	//Timer update in milli seconds
	/**
	 * -1 means no tick has run since the last rebase of the countdown; startCountDownTimer then
	 * keeps mOriginalTimeLeft as it is.
	 */
	private int mTimeLeft = -1;
	private final int TIMER_STATE_PAUSED = 1;
	private final int TIMER_STATE_RUNNING = 2;
	/**
	 * Ticks update time left only while RUNNING; onPause sets PAUSED so ticks arriving before
	 * onStop cancels the Timer change nothing.
	 */
	private int mCurrentTimeDisplayTimerState = TIMER_STATE_RUNNING;
	/**
	 * Wall-clock millis at which the current countdown leg began; mTimeLeft is mOriginalTimeLeft
	 * minus the whole seconds since then.
	 */
	private long mStartTime;
	/**
	 * Positions of the guardians drawn by setupScreen: only the current one in play mode, all of
	 * them in list order in view-only mode.
	 */
	private List<LatLng> mGuardianLatLng = null;
	private FontTextView mTimeLeftView;
	private Timer mTimer;
	/**
	 * Tells the next location-success broadcast to only move the marker and zoom, without
	 * redrawing guardians or showing the instruction dialog again.
	 */
	private boolean mLocateMeButtonClicked = false;
	/**
	 * Once true, startCountDownTimer refuses to start, so a finished game can't be restarted by a
	 * resume or a later broadcast.
	 */
	private boolean mIsGameEnded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//clear any previous broadcasted intents checked at the time of pausing the app
		((TempleTreasure)getApplication()).setBroadcastedIntent(null);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastReceiver = new BroadcastReceiver(){
			 @Override
			 public void onReceive(Context context, Intent intent) {
				 handleBroadcastedIntent(intent);
			 }
		  };
		setContentView(R.layout.activity_next_guardian_on_map);
		
		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		// Premium users get the ad view removed from the layout; everyone else gets a full-screen
		// ad and a banner request.
		boolean isPremiumVersion = ((TempleTreasure)getApplication()).isPremiumVersion();
		if (isPremiumVersion) {
			LinearLayout parentLayout = ((LinearLayout)this.findViewById(R.id.parentLayoutView));
			adView.setVisibility(View.GONE);
			parentLayout.removeView(adView);
		} else {
			// To display the Full screen ad
			Utils.displayFullScreenAd(this);
			adView.loadAd(Utils.getAdRequest(this));
		}
		
		// Must run before the view-only layouts are chosen below, because mViewOnly is filled in
		// here.
		initialize(savedInstanceState);
		mTimeLeftView = (FontTextView) findViewById(R.id.timeLeft);
		
		LinearLayout timeLimitViewOnlyLayout = (LinearLayout) findViewById(R.id.timeLimitViewOnlyLayout);
		LinearLayout timeLimitNotViewOnlyLayout = (LinearLayout) findViewById(R.id.timeLimitNotViewOnlyLayout);
		if (mViewOnly) {
			timeLimitViewOnlyLayout.setVisibility(View.VISIBLE);
			timeLimitNotViewOnlyLayout.setVisibility(View.GONE);
		} else {
			timeLimitViewOnlyLayout.setVisibility(View.GONE);
			timeLimitNotViewOnlyLayout.setVisibility(View.VISIBLE);
		}
		
		// The map is set up only when Play services and the Maps app are both present; otherwise
		// mMap stays null and every map method skips its drawing.
		if (isGooglePlayServiceAvailable()) {
			if (isGoogleMapsInstalled()) {
				oneTimeScreenSetup();
			} else {
				//prompt user to install Google Maps first.
				showNoticeDialogWithOneButton(R.string.install_google_maps, R.string.install, GOOGLE_MAPS_MISSING_CALLERID);
			}
		}
	}
	
	private void handleBroadcastedIntent(Intent intent) {
		// Polling updates only move the current-location marker; they don't clear the stored
		// intent, touch the progress dialog or start the countdown.
		if (intent.getAction().equals("com.lorvino.templetreasure.LOCATION_POLLING_SUCCESS")) {
			Bundle extras = intent.getExtras();
			Double lat = new Double(extras.getString("com.lorvino.templetreasure.LATITUDE_EXTRA"));
			Double lon = new Double(extras.getString("com.lorvino.templetreasure.LONGITUDE_EXTRA"));
			mCurrentLatLng = new LatLng(lat, lon);
			moveCurrentLocMarker();
		} else {
			((TempleTreasure)getApplication()).setBroadcastedIntent(null); //clear the intent.
			
			// The countdown starts on the first location result of any kind after the guardian has
			// loaded, and only in play mode. mFirstTimeCheck stays set until then.
			if (mFirstTimeCheck.get() && !mViewOnly) {
				startCountDownTimer();
			}
			
			// The one-shot fix requested by getCurrentLocation: on the first pass it draws the
			// guardians and shows the instructions; after a locate-me click it only moves the
			// marker and zooms.
			if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS")) {
				hideProgressDialog();
				
				Bundle extras = intent.getExtras();
				Double lat = new Double(extras.getString("com.lorvino.templetreasure.LATITUDE_EXTRA"));
				Double lon = new Double(extras.getString("com.lorvino.templetreasure.LONGITUDE_EXTRA"));
				mCurrentLatLng = new LatLng(lat, lon);
				if (!mLocateMeButtonClicked) {
					setupScreen();
				}
				moveCurrentLocMarker();
				zoomOut();
				if (!mLocateMeButtonClicked) {
					setupNonMapScreen();
				}
			} else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_MATCH")) {
				hideProgressDialog();
				// The camera screen gets the time left and full duration so it can keep counting;
				// its cancel result rebases the countdown in onActivityResult.
				boolean lastFlag = mGuardian.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST;
				LocateUsingCameraActivity.startWithSetup(this, CAMERA_ACTIVITY, mTrailMode, mTrailId, mGuardianNumber, mGuardian.getMarkerId(), lastFlag, 
					mGuardian.get_id(), mTimeLeft, mTrailGamePlay.getTrail().getPlayDuration());			
			} else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_DONOT_MATCH")) {
				hideProgressDialog();
				showNoticeDialogWithOKButton(R.string.location_match_failed_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
			} else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR")) {
				hideProgressDialog();
				if (mCalledBy == CALLEDBY_GET_LOCATION) {
					showNoticeDialogWithOKButton(R.string.location_connect_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				} else {
					showNoticeDialogWithOKButton(R.string.location_connect_error_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
				}
			} else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED")) {
				hideProgressDialog();
				//Failure
				showNoticeDialogWithYesNoButtons(R.string.location_determine_error_msg, LOCATION_DETERMINE_RETRY_CALLERID);
			} else if (intent.getAction().equals("com.lorvino.templetreasure.LOCATION_POLLING_FAILED")) {
				// Polling is stopped before asking, so a Yes in onDialogYesButtonClick starts it
				// afresh and a No leaves manual locate-me as the only update.
				LocationPointPoller.stopLocationPolling();
				showNoticeDialogWithYesNoButtons(R.string.location_polling_failed_retry, LOCATION_POLLING_RETRY_CALLERID);
			}
			
			// Stays true while the guardian is still loading, so a result that arrives before the
			// guardian loads doesn't use up the countdown start.
			mFirstTimeCheck.set(mGuardian == null);
			mLocateMeButtonClicked = false;
		}
	}
	
	/**
	 * Saved state is read first and intent extras fill only the fields still null, so a recreated
	 * activity keeps its own values. A missing trail mode or guardian number becomes -1.
	 */
	private void initialize(Bundle savedInstanceState) {
		Bundle extras = null;
		if (savedInstanceState != null) {
			mTrailId = (Long) savedInstanceState.getSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA");
			mTrailMode = savedInstanceState.getInt("com.lorvino.templetreasure.TRAIL_MODE_EXTRA");
			mGuardianNumber = savedInstanceState.getInt("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA");
			mViewOnly = savedInstanceState.getBoolean("com.lorvino.templetreasure.VIEW_ONLY_EXTRA");
			mViewType = savedInstanceState.getInt("com.lorvino.templetreasure.VIEW_TYPE_EXTRA");
		}

		extras = getIntent().getExtras();
		if(mTrailId == null){
			mTrailId = (extras == null) ? null : extras.getLong("com.lorvino.templetreasure.TRAIL_ID_EXTRA");
		}
		
		if (mTrailMode == null) {
			mTrailMode = (extras == null) ? -1 : extras.getInt("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", -1);
		}
		
		if (mGuardianNumber == null) {
			mGuardianNumber = (extras == null) ? -1 : extras.getInt("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1);
		}
		
		if (mViewOnly== null){
			mViewOnly= (extras == null) ? null : extras.getBoolean("com.lorvino.templetreasure.VIEW_ONLY_EXTRA");
		}

		if (mViewType == null){
			mViewType = (extras == null) ? null : extras.getInt("com.lorvino.templetreasure.VIEW_TYPE_EXTRA");
		}
	}
	
	/**
	 * Returns true only when both the network and the GPS location providers are on and, for
	 * indoor trails, the device is connected. Any other case shows a dialog whose answer continues
	 * the flow through onDialogYesButtonClick or onActivityResult and can still end in
	 * restartDatabaseLoader.
	 */
	private boolean checkConnectivity() {
		boolean returnVal = false;
		
		boolean WiFiEnabled = Utils.isWiFiLocationServiceEnabled(getApplicationContext());
		boolean gpsEnabled = Utils.isGPSLocationServiceEnabled(getApplicationContext());
		
		if (!WiFiEnabled && !gpsEnabled) {
			//Both wifi and GPS location service is not enabled. Ask user to enable atleast one of them
			showNoticeDialogWithOKButton(R.string.both_location_service_not_enabled_msg, ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
		} else if (!WiFiEnabled && gpsEnabled) {
			//Network location service is not enabled. Ask user to enable it
			showNoticeDialogWithOKButton(R.string.network_location_service_alone_not_enabled_msg, ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
		} else if (WiFiEnabled && !gpsEnabled) {
			//GPS location service is not enabled. Ask user to enable it
			showNoticeDialogWithOKButton(R.string.gps_location_service_not_enabled_msg, ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
		} else if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
			// Indoor trails also need a data connection; when Wi-Fi itself is off the user may
			// turn it on, otherwise the activity ends.
			if (!Utils.isConnected(this)){
				boolean wifiEnabled=Utils.isWiFiNetworksServiceEnabled(getApplicationContext());
				if(!wifiEnabled){
					//Indoor game but wifi service not enabled. Ask user to enable wifi service for Indoor trails
					showNoticeDialogWithYesNoButtons(R.string.enable_wifi_service_msg, ENABLE_WIFI_SERVICE_CALLERID);
				} else {
					showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				}
			} else {
				returnVal = true;
			}
		} else {	//Outdoor mode
			returnVal = true;
		}
		
		return returnVal;
	}


	@SuppressWarnings("unused")
	public void onLocateClick(View v) {
		// Indoor guardians are confirmed on the camera screen directly; outdoor ones first need a
		// location check, whose answer comes back as a MATCH or DONOT_MATCH broadcast.
		if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
			boolean lastFlag = mGuardian.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST;
			LocateUsingCameraActivity.startWithSetup(this, CAMERA_ACTIVITY, mTrailMode, mTrailId, mGuardianNumber, 
					mGuardian.getMarkerId(), lastFlag, mGuardian.get_id(), mTimeLeft, mTrailGamePlay.getTrail().getPlayDuration());
		} else {
			checkLocation();
		}
	}

	/**
	 * Sends LocationPointManager a Guardian that holds only the target coordinates; the verdict
	 * comes back through handleBroadcastedIntent and mCalledBy routes the retry.
	 */
	private void checkLocation() {
		mCalledBy = CALLEDBY_CHECK_LOCATION;
		
		showProgressDialog();
		
		Guardian guardian = new Guardian();
		guardian.setLatitude(mGuardian.getLatitude());
		guardian.setLongitude(mGuardian.getLongitude());
		
		// Keeps the screen on while the location work runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		LocationPointManager.runInstance(this, templeTreasureApp, LocationPointManager.CHECK_LOCATION, guardian, mTrailMode);
	}
	
	/**
	 * commitAllowingStateLoss lets the dialog be shown even after the activity state has been
	 * saved, as can happen when a broadcast is handled near a pause.
	 */
	public void showNoticeDialogWithYesNoButtons(int messageId, int callerId) {
	    // Create an instance of the dialog fragment and show it
	    AlertManager dialog = AlertManager.newInstance(messageId, R.string.yes_label, R.string.no_label, callerId);
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.add(dialog, null);
	    ft.commitAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
		savedInstanceState.putSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrailMode);
		savedInstanceState.putSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
		savedInstanceState.putSerializable("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", mViewOnly);
		savedInstanceState.putSerializable("com.lorvino.templetreasure.VIEW_TYPE_EXTRA", mViewType);
	}
	
	public void onZoomOutButtonClick(View v) {
			zoomOut();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mCurrentTimeDisplayTimerState = TIMER_STATE_RUNNING;
		// Skipped on the first resume; afterwards startCountDownTimer rebases on the last
		// mTimeLeft, so time spent stopped isn't counted. Example: 500 left at onStop resumes as
		// 500, not 500 minus the time away.
		if (mIsLoaderRestarted.get() && !mViewOnly) {
			startCountDownTimer();
		}
		
		LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, true);
		resumeProgressDialog();
		registerReceiver();
		
		// Load the trail only once, and only when the location services are usable
		if (mIsLoaderRestarted.compareAndSet(false, true)) {
			if (checkConnectivity()) {
				restartDatabaseLoader();
			}
		}
	}
	
	/**
	 * Replays a result the application kept while this screen wasn't listening, then registers for
	 * the seven location actions handled by handleBroadcastedIntent.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS");
		filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_MATCH");
		filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_DONOT_MATCH");
		filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");
		filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED");
		filter.addAction("com.lorvino.templetreasure.LOCATION_POLLING_SUCCESS");
		filter.addAction("com.lorvino.templetreasure.LOCATION_POLLING_FAILED");
		
		//check if there is any pending intent to be broadcasted 
		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		Intent pendingIntent = templeTreasureApp.getBroadcastedIntent();
		if (pendingIntent != null) {
			handleBroadcastedIntent(pendingIntent);
		}
		
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterReceiver() {
		// Exceptions are caught and logged so a failed unregister can't break onPause.
		try{
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		} catch(Exception e) {
			Log.e(ERROR_TAG + "unregisterReceiver", "Error unregistering receiver: " + e.toString());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only onStop cancels the Timer; onPause just pauses the display state.
		stopCountDownTimer();
	}
	
	/**
	 * Restarts the periodic tick from now. If a tick has run, its mTimeLeft becomes the new
	 * starting value; if mTimeLeft is -1 the value set by onLoadFinished or onActivityResult is
	 * kept.
	 */
	private void startCountDownTimer() {
		// The time left is known only once the guardian has loaded, and an ended game stays ended.
		if (mGuardian == null || mIsGameEnded) {
			return;
		}
		
		//Stop old timer
		stopCountDownTimer();
		
		if (mTimeLeft != -1) {
			mOriginalTimeLeft = mTimeLeft;
		}
		
		mStartTime = System.currentTimeMillis();
		
		mTimer = new Timer();
		// First tick at once, then every REFRESH_RATE ms on the Timer's own thread;
		// CustomTimerTask only forwards each tick to mTimerHander.
		mTimer.schedule(new CustomTimerTask(), 0, REFRESH_RATE);
	}
	
	/**
	 * A cancelled Timer can't be rescheduled, so startCountDownTimer always builds a new one;
	 * cancelling an already cancelled Timer has no effect.
	 */
	private void stopCountDownTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		mCurrentTimeDisplayTimerState = TIMER_STATE_PAUSED;
		
		LocationPointPoller.stopLocationPolling();
		
		unregisterReceiver();
		
		pauseProgressDialog();
	}

	/**
	 * getMap returns null when the map isn't ready, which leaves mMap null and every later map
	 * call skipped.
	 */
	private void oneTimeScreenSetup() {
		// Initialize the MapFragment
        mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		
        mMap = mMapFragment.getMap();
		if (mMap != null) {
			mMap.getUiSettings().setZoomControlsEnabled(true);
			mMap.getUiSettings().setAllGesturesEnabled(true);
			
			//Stretch the map overlay image over the visible region whenever the camera moves
			mMap.setOnCameraChangeListener(cameraChangeListener);
			
			// In view-only mode marker taps are consumed without showing the clue; in play mode
			// onMarkerClickListener shows it.
			if (mViewOnly) {
				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					
					@Override
					public boolean onMarkerClick(Marker marker) {
						//do not show the clue
						return true;
					}
				});
			} else {
				mMap.setOnMarkerClickListener(onMarkerClickListener);
			}
		}
		
		((TempleTreasure)getApplication()).isPremiumVersion();
	}
	
	/**
	 * Each camera move removes the old overlay and stretches the map2 drawable over the new
	 * visible region at zIndex 100, fully opaque; polylines use zIndex 101 so they stay above it.
	 */
	private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChange(CameraPosition arg0) {
			if (mGroundOverlay != null) {
				mGroundOverlay.remove();
			}
			
			mGroundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
					.image(BitmapDescriptorFactory.fromResource(R.drawable.map2))
					.positionFromBounds(mMap.getProjection().getVisibleRegion().latLngBounds)
					.zIndex(100f)
					.transparency(0f));
		}
	};
	
	/**
	 * Only markers titled NEXT_GUARDIAN show the hint; setupScreen sets that title in play mode
	 * only. Returning true stops the map's default marker handling.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker m) {
			if (m.getTitle()!=null && m.getTitle().equalsIgnoreCase(NEXT_GUARDIAN)) {
				showNoticeDialogWithOKButton("Clue: " + mGuardian.getHintText(), Constants.DIALOG_DISMISS_ONLY_CALLERID);
			}
			//We have handled this event
			return true;
		}
	};
	
	public void onLocateMeButtonClick(View v) {
		// The flag stops the coming location-success broadcast from redrawing guardians or
		// repeating the instructions; handleBroadcastedIntent clears it.
		mLocateMeButtonClicked = true;
		getCurrentLocation();
	}
	
	/**
	 * Replaces the current-location marker and redraws one line from it to the first entry of
	 * mGuardianLatLng, which in play mode is the current guardian.
	 */
	private void moveCurrentLocMarker() {
		if (mMap != null) {
			if (mCurrentLocMarker != null) {
				mCurrentLocMarker.remove();
			}
			
			if (mCurrentLatLng != null) {
				mCurrentLocMarker = mMap.addMarker(new MarkerOptions()
					.position(mCurrentLatLng)
					.title("")
					.snippet("")
					.draggable(false)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.currentloc_marker)));
				
				if (mGuardianLatLng != null && mGuardianLatLng.size() > 0) {
					PolylineOptions rectOptions = getPolylineOptions();
			
					rectOptions.add(mCurrentLatLng);
					rectOptions.add(mGuardianLatLng.get(0));
					
					// Only the previous line is removed, so exactly one current-position line is
					// on the map at a time.
					if (mPolyline != null) {
						mPolyline.remove();
					}
			
					mPolyline = mMap.addPolyline(rectOptions);
				}
			}
		}
	}

	/**
	 * The line from the device to the guardian, kept so moveCurrentLocMarker can replace it.
	 */
	private Polyline mPolyline;
	/**
	 * Time left in seconds at mStartTime; the handler subtracts the whole seconds elapsed since
	 * then.
	 */
	private int mOriginalTimeLeft;
	/**
	 * Fits the camera around the device position and every drawn guardian, leaving 100 px on each
	 * side.
	 */
	private void zoomOut() {
		LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        if (mCurrentLatLng!= null) {
        	latLngBuilder.include(mCurrentLatLng);
        }
        
        if (mGuardianLatLng != null) {
        	for (LatLng latLng : mGuardianLatLng) {
        		latLngBuilder.include(latLng);
        	}
        }
        
        LatLngBounds bounds = latLngBuilder.build();
        int padding = 100; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        if (mMap != null && cu != null) {
        	mMap.animateCamera(cu);
        }
	}

	/**
	 * Shared style for all route lines: 1 px, straight segments, zIndex 101 to sit above the map
	 * overlay.
	 */
	private PolylineOptions getPolylineOptions() {
		PolylineOptions rectOptions = new PolylineOptions();
		rectOptions.width(1);
		rectOptions.zIndex(101);
		rectOptions.color(getResources().getColor(R.color.textColor));
		rectOptions.geodesic(false);
		return rectOptions;
	}

	/**
	 * Still draws when offline, only warning that the map may not load. In play mode the current
	 * guardian gets its own marker plus a next-guardian marker, and the route has that one point.
	 * In view-only mode every guardian is drawn, the current one also gets the next-guardian
	 * marker, lower-numbered ones a visited marker, and the route joins them in list order.
	 */
	private void setupScreen() {
		if (!Utils.isConnected(this)) {
			showNoticeDialogWithOKButton(R.string.map_might_not_load, Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}
		
		if (mMap != null) {
			mGuardianLatLng = new ArrayList<LatLng>();
			
			List<Guardian> guardians = mTrailGamePlay == null ? null : mTrailGamePlay.getGuardians();
			if (guardians != null && guardians.size() > 0) {
			    PolylineOptions rectOptions = getPolylineOptions();
					
				for (Guardian g : guardians) {
					LatLng tempLatLng = new LatLng(Double.valueOf(g.getLatitude()), Double.valueOf(g.getLongitude()));
					Marker guardianMarker = null;
					if (mViewOnly || (!mViewOnly && (g.getGuardianNumber() == mGuardianNumber))) {
						guardianMarker = mMap.addMarker(new MarkerOptions()
							.position(tempLatLng)
							.title("")
							.snippet("")
							.draggable(false)
							.icon(BitmapDescriptorFactory.fromResource(Utils.getMarkerDrawable(g.getMarkerId()))));
					}
					
					if (g.getGuardianNumber() == mGuardianNumber) {
						Marker nextGuardianMarker = mMap.addMarker(new MarkerOptions()
							.position(tempLatLng)
							.title("")
							.snippet("")
							.draggable(false)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.next_guardian_marker)));
						
						nextGuardianMarker.showInfoWindow();
						
						if (!mViewOnly) {
							// guardianMarker is set here, because in play mode the condition above
							// adds it exactly when the numbers match; titling both markers sends
							// taps on either to the clue.
							guardianMarker.setTitle(NEXT_GUARDIAN);
							nextGuardianMarker.setTitle(NEXT_GUARDIAN);
						}
					} else if (mViewOnly && g.getGuardianNumber() < mGuardianNumber) {
						Marker visitedMarker = mMap.addMarker(new MarkerOptions()
							.position(tempLatLng)
							.title("")
							.snippet("")
							.draggable(false)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.visited_marker)));
						
						visitedMarker.showInfoWindow();
					} 

					if (mViewOnly || (!mViewOnly && (g.getGuardianNumber() == mGuardianNumber))) {
						mGuardianLatLng.add(tempLatLng);
						rectOptions.add(tempLatLng);
					}
				}
				
				// This route line isn't stored, so it stays when moveCurrentLocMarker replaces its
				// own line.
				mMap.addPolyline(rectOptions);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void onNotReachableClick(View v) {
		showNoticeDialogWithYesNoButtons(R.string.confirm_not_reachable, NOT_REACHABLE_CALLERID);
	}
	
	/**
	 * Play mode only: hides locate-me (polling moves the marker), shows Not Reachable only for
	 * auto-created trails, labels the locate button for treasure or guardian, and shows the
	 * matching indoor or outdoor instructions.
	 */
	private void setupNonMapScreen() {
		if (mGuardian != null && !mViewOnly) {
			Button locateMeButton = (Button) findViewById(R.id.locateMeButton);
			locateMeButton.setVisibility(View.GONE);
			
			FontButton notReachableButton = (FontButton) findViewById(R.id.notReachableButton);
			if (mTrailGamePlay.getTrail().getAutoCreated()==TrailDbLoader.AUTOCREATED_YES){
				notReachableButton.setVisibility(View.VISIBLE);
			}
			else{
				notReachableButton.setVisibility(View.GONE);
				
			}
			
			FontButton locateButton = (FontButton) findViewById(R.id.locateButton);
			if (mGuardian.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST) {
				locateButton.setText(getString(R.string.locate_treasure));
			} else {
				locateButton.setText(getString(R.string.locate_guardian));
			}
			
			String message = null;
			if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
				if (mGuardian.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST) {
					message = getString(R.string.check_treasure_indoor1);
				} else {
					message = getString(R.string.check_guardian_indoor1);
				}
			} else {
				if (mGuardian.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST) {
					message = getString(R.string.check_treasure_outdoor1);
				} else {
					message = getString(R.string.check_guardian_outdoor1);
				}
			}
			
			showNoticeDialogWithOKButton(message, Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}
	}
	
	/**
	 * @return whether google play services is on the device
	 */
	public boolean isGooglePlayServiceAvailable() {
	    // On failure the platform error dialog is shown here, so the caller only needs the
	    // boolean.
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (status != ConnectionResult.SUCCESS) {
	        GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE).show();
	        
	        return false;
	    } else {
	        return true;
	    }
	}

	public boolean isGoogleMapsInstalled() {
	    try {
	        // A missing package throws NameNotFoundException, which this reads as Maps not
	        // installed.
	        getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(ERROR_TAG + "isGoogleMapsInstalled", e.toString());
	        return false;
	    }
	}
	
	public void showNoticeDialogWithOneButton(final int messageId, final int buttonId, final int callerId) {
		runOnUiThread(new Runnable() {
	         public void run() {
	     	    // -1 as the second button id gives a one-button dialog.
	     	    AlertManager dialog = AlertManager.newInstance(messageId, buttonId, -1, callerId);
	    	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    	    ft.add(dialog, null);
	    	    ft.commitAllowingStateLoss();
	         }
		});
	}
	
	/**
	 * restartLoader discards any earlier RETRIEVE_TRAIL loader, so a repeat call reloads the
	 * trail; the result goes to onLoadFinished.
	 */
	protected void restartDatabaseLoader() {
		try {
			getSupportLoaderManager().restartLoader(RETRIEVE_TRAIL, null, this);
		} catch(Exception e) {
			Log.e(ERROR_TAG + "restartDatabaseLoader", e.toString());
			showNoticeDialogWithOKButton(R.string.trail_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
		}
	}
	
	public void showNoticeDialogWithOKButton(final String message, final int callerId) {
		// Posting to the UI thread lets this be called from any thread.
		runOnUiThread(new Runnable() {
	         public void run() {
	     	    AlertManager dialog = AlertManager.newInstance(message, getString(R.string.OK_label), null, callerId);
	    	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    	    ft.add(dialog, null);
	    	    ft.commitAllowingStateLoss();
	         }
		});
	}
	
	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
		runOnUiThread(new Runnable() {
	         public void run() {
	     	    AlertManager dialog = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
	    	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    	    ft.add(dialog, null);
	    	    ft.commitAllowingStateLoss();
	         }
		});
	}
	
	private void restartGame() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward and drops the activities above it;
		// finish closes this screen as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
		finish();
	}
	
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
	    dialog.dismiss();
	    
	    // Dispatches on the caller id stored with the dialog when it was shown.
	    if (callerId == Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID) {
	    	restartGame();
	    } else if (callerId == Constants.DIALOG_RESTART_APP_CALLERID) {
	    	restartGame();
	    } else if (callerId == GOOGLE_MAPS_MISSING_CALLERID) {
	    	launchGoogleMapInstallation();
	    } else if (callerId == QUIT_GAME_CALLERID) {
	    	restartGame();
	    } else if (callerId == LOCATION_DETERMINE_RETRY_CALLERID) {
	    	if (mCalledBy == CALLEDBY_CHECK_LOCATION) {
	    		checkLocation();
	    	} else if (mCalledBy == CALLEDBY_GET_LOCATION) {
	    		getCurrentLocation();
	    	}
	    } else if (callerId == NOT_REACHABLE_CALLERID) {
	    	// Giving up on the last guardian ends the game: the countdown stops, the game is
	    	// marked ended, all guardians are reset and the win message follows. Otherwise the
	    	// guardian is marked visited, time used is saved and the next guardian opens.
	    	if (mGuardian.getGuardianType() == GuardianDbLoader.GUARDIANTYPE_LAST) {
	    		stopCountDownTimer();
	    		mIsGameEnded = true;
	    		getSupportLoaderManager().restartLoader(UPDATE_ALL_GUARDIANS_UNVISITED, null, this);
	    	} else {
	    		getSupportLoaderManager().restartLoader(UPDATE_GUARDIAN_VISITED, null, this);
	    	}
	    } else if (callerId == LOCATION_POLLING_RETRY_CALLERID) {
	    	LocationPointPoller.startLocationPolling(this, Constants.LOCATION_CHECK_POLLING_INTERVAL, true);
	    } else if (callerId == ENABLE_WIFI_GPS_OR_BOTH_CALLERID) {
	    	// The settings screen's return is checked in onActivityResult under
	    	// ENABLE_LOCATION_SERVICES.
	    	startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_LOCATION_SERVICES);
	    } else if (callerId == ENABLE_WIFI_SERVICE_CALLERID) {
	    	// Tries to switch Wi-Fi on; the trail loads only if that works and a connection is
	    	// already there.
	    	if (!Utils.enableWiFiService(getApplicationContext())) {
	    		showNoticeDialogWithOKButton(R.string.enable_wifi_service_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
	    	} else if (!Utils.isConnected(this)) {
	    		showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
	    	} else {
	    		restartDatabaseLoader();
	    	}
	    }
	}

	public void launchGoogleMapInstallation() {
        // Opens the store page for the Maps app and ends this screen, which can't work without it.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
        startActivity(goToMarket);
        
        finish();
	}
	
	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();
		// Declining Wi-Fi still lets the trail load if another connection exists.
		if (callerId == ENABLE_WIFI_SERVICE_CALLERID) {
			if (!Utils.isConnected(this)) {
	    		showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
	    	} else {
	    		restartDatabaseLoader();
	    	}
		} else if (callerId == QUIT_GAME_CALLERID) {
		} else if (callerId == LOCATION_DETERMINE_RETRY_CALLERID) {
		} else if (callerId == LOCATION_POLLING_RETRY_CALLERID) {
			((Button) findViewById(R.id.locateMeButton)).setVisibility(View.VISIBLE);
			// After polling is refused, the locate-me button is the only way to refresh the
			// position.
			showNoticeDialogWithOKButton(R.string.manual_polling_enabled, Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// An id not listed below returns a null loader.
		GenericDbLoader loader = null;
		
		if (id == RETRIEVE_TRAIL) {
			loader = new TrailDbLoader(getApplicationContext(), TrailDbLoader.RETRIEVE_GAME_PLAY_TO_PLAY, mTrailId);
		} else if (id == RETRIEVE_GUARDIAN) {
			loader = new GuardianDbLoader(getApplicationContext(), GuardianDbLoader.RETRIEVE_DURING_GAME_PLAY, mTrailId, mGuardianNumber);
		} else if (id == UPDATE_GUARDIANS_UNVISITED_GAME_OVER) {
			loader = new GuardianDbLoader(getApplicationContext(), GuardianDbLoader.UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER, mTrailId);
		} else if (id == UPDATE_ALL_GUARDIANS_UNVISITED) {
			loader = new GuardianDbLoader(getApplicationContext(), GuardianDbLoader.UPDATE_ALL_GUARDIANS_UNVISITED, mTrailId);
		} else if (id == UPDATE_GUARDIAN_VISITED) {
			// The update carries only the row id and the visited flag.
			Guardian guardianUpdate = new Guardian();
			guardianUpdate.set_id(mGuardian.get_id());
			guardianUpdate.setIsVisited(GuardianDbLoader.VISITED_YES);
			
			loader = new GuardianDbLoader(getApplicationContext(), GenericDbLoader.UPDATE, guardianUpdate);
		} else if (id == UPDATE_TIME_UTILIZED) {
			Trail trail = new Trail();
			trail.set_id(mTrailId);
			// Time used is the full duration minus time left. Example: duration 1800 and 1200 left
			// store 600.
			trail.setPlayDurationUtilized(mTrailGamePlay.getTrail().getPlayDuration() - mTimeLeft);
			
			loader = new TrailDbLoader(getApplicationContext(), GenericDbLoader.UPDATE, trail);
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object object) {
		if (loader.getId() == RETRIEVE_TRAIL) {
			// A null trail or guardian ends the activity through the error dialog; each success
			// starts the next step in the chain.
			mTrailGamePlay = (object == null) ? null : (TrailGamePlay) object;
			if (mTrailGamePlay == null) {
				showNoticeDialogWithOKButton(R.string.trail_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			} else {
				getSupportLoaderManager().restartLoader(RETRIEVE_GUARDIAN, null, this);
			}
		} else if (loader.getId() == RETRIEVE_GUARDIAN) {
			mGuardian = (object == null) ? null : (Guardian) object;
			if (mGuardian == null) {
				showNoticeDialogWithOKButton(R.string.guardian_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			} else {
				// Remaining time from the stored record. Example: duration 1800 with 600 used
				// gives 1200; 0 or less means the game is already over.
				mOriginalTimeLeft = mTrailGamePlay.getTrail().getPlayDuration() - mTrailGamePlay.getTrail().getPlayDurationUtilized();
				
				// Reset so the countdown, once started, begins from the fresh value and not from a
				// tick of an earlier leg.
				mTimeLeft = -1;
				if (mOriginalTimeLeft <= 0) {
					//Game over case
					getSupportLoaderManager().restartLoader(UPDATE_GUARDIANS_UNVISITED_GAME_OVER, null, this);
				} else {
					if (mViewOnly) {
						// View-only screens show time left for play view types and the full
						// duration for any other view type.
						if (mViewType.intValue() == Constants.VIEW_TYPE_PLAY) {
							updateTimeOnDisplayForViewOnly(mOriginalTimeLeft);
						} else {
							updateTimeOnDisplayForViewOnly(mTrailGamePlay.getTrail().getPlayDuration());
						}
					} else {
						updateTimeOnDisplay(mOriginalTimeLeft);
					}
					
					// The fix comes back as ACTION_GET_LOCATION_SUCCESS, which draws the map and,
					// in play mode, starts the countdown.
					getCurrentLocation();
				}
			}
		} else if (loader.getId() == UPDATE_GUARDIANS_UNVISITED_GAME_OVER) {
			showNoticeDialogWithOKButton(R.string.game_over, Constants.DIALOG_RESTART_APP_CALLERID);
		} else if (loader.getId() == UPDATE_ALL_GUARDIANS_UNVISITED) {
			// The message shows time used, full duration minus the last mTimeLeft.
			showNoticeDialogWithOKButton(getString(R.string.game_win_msg, Utils.getTimeToDisplay(mTrailGamePlay.getTrail().getPlayDuration() - mTimeLeft)), Constants.DIALOG_RESTART_APP_CALLERID);
		} else if (loader.getId() == UPDATE_GUARDIAN_VISITED) {
			getSupportLoaderManager().restartLoader(UPDATE_TIME_UTILIZED, null, this);
		} else if (loader.getId() == UPDATE_TIME_UTILIZED) {
			//Move to appropriate guardian screen
			Intent intent = new Intent(this, DisplayNextGuardianOnMapActivity.class);
			// Relaunches this screen in play mode for the following guardian; view type isn't
			// passed, which play mode doesn't read.
			intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber + 1);
			intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
			intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrailMode);
			intent.putExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", false);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> arg0) {
		
	}
	
	private void updateTimeOnDisplay(int timeLeft) {
		mTimeLeftView.setText(Utils.getTimeToDisplay(timeLeft));
	}
	
	private void updateTimeOnDisplayForViewOnly(int playDuration) {
		FontTextView timeLeftViewOnly = (FontTextView) findViewById(R.id.timeLeftViewOnly);
		timeLeftViewOnly.setText(Utils.getTimeToDisplay(playDuration));
	}

	private void getCurrentLocation() {
		// Tells the connection-error and retry paths that a plain fix was wanted, not a guardian
		// check.
		mCalledBy = CALLEDBY_GET_LOCATION;
		
		showProgressDialog();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		LocationPointManager.runInstance(this, templeTreasureApp, LocationPointManager.GET_CURRENT_LOCATION);
	}

	/**
	 * pauseProgressDialog keeps the reference, so a dialog showing at pause is shown again on
	 * resume.
	 */
	private void resumeProgressDialog() {
		if (mProgressDialog != null) {
			showProgressDialog();
		}
	}

	private void pauseProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Always replaces any current dialog with a new non-cancelable one.
	 */
	private void showProgressDialog() {
		hideProgressDialog();
		mProgressDialog = CustomProgressDialog.newInstance(R.string.current_location_msg);
		mProgressDialog.setCancelable(false);
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		ft.remove(mProgressDialog);
		ft.add(mProgressDialog, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Dropping the reference also stops resumeProgressDialog from showing it again.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onDialogDismissed() {
	}
	
	@Override
	public void onDialogCancelled() {
		restartGame();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen both providers must be on; unlike checkConnectivity, a
		// provider still off now ends the activity instead of asking again.
		if (requestCode == ENABLE_LOCATION_SERVICES) {
			boolean WiFiEnabled = Utils.isWiFiLocationServiceEnabled(getApplicationContext());
			boolean gpsEnabled = Utils.isGPSLocationServiceEnabled(getApplicationContext());

			if (!gpsEnabled) {
				showNoticeDialogWithOKButton(R.string.gps_location_services_still_disabled, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			} else if (!WiFiEnabled) {
				showNoticeDialogWithOKButton(R.string.network_location_services_still_disabled, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			} else if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
				if (!Utils.isConnected(this)) {
					boolean wifiEnabled = Utils.isWiFiNetworksServiceEnabled(getApplicationContext());
					if (!wifiEnabled) {
						// Indoor game but wifi service not enabled. Ask user
						// to enable wifi service for Indoor trails
						showNoticeDialogWithYesNoButtons(R.string.enable_wifi_service_msg, ENABLE_WIFI_SERVICE_CALLERID);
					} else {
						showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					}
				} else {
					restartDatabaseLoader();
				}
			} else {
				restartDatabaseLoader();
			}
		} else if (requestCode == CAMERA_ACTIVITY && resultCode == Activity.RESULT_CANCELED) {
			// Camera screen got closed. In order to account for time difference,
    		// consider the new time left and set the original time left to this value
			int timeLeft = data.getIntExtra("com.lorvino.templetreasure.TIME_LEFT_EXTRA", -1);
			if (timeLeft != -1) {
				mStartTime = System.currentTimeMillis();
				mOriginalTimeLeft = timeLeft;
				mTimeLeft = -1;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In play mode leaving needs confirmation through QUIT_GAME_CALLERID; in view-only mode,
		// or if the mode is unknown, it returns to MainActivity.
		if (mViewOnly != null && !mViewOnly) {
			showNoticeDialogWithYesNoButtons(R.string.quit_play_game_confirm, QUIT_GAME_CALLERID);
		} else{
			restartGame();
		}
	}
	/**
	 * Made without a Looper, so it runs on the thread that built the activity, letting Timer ticks
	 * update views. Example: start value 1200 and 2500 ms elapsed gives 2 whole seconds, so 1198
	 * is shown.
	 */
	private Handler mTimerHander = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			if (mCurrentTimeDisplayTimerState == TIMER_STATE_RUNNING) {
				int elapsedTimeInSec = (int) ((System.currentTimeMillis() - mStartTime)/1000); 
				mTimeLeft = mOriginalTimeLeft - elapsedTimeInSec;
				
				updateTimeOnDisplay(mTimeLeft);
				
				// At zero the Timer stops, the game is marked ended, and all guardians are reset
				// as unvisited before the game-over dialog.
				if (mTimeLeft <= 0) {
					stopCountDownTimer();
					mIsGameEnded = true;
					getSupportLoaderManager().restartLoader(UPDATE_GUARDIANS_UNVISITED_GAME_OVER, null, DisplayNextGuardianOnMapActivity.this);
				}
			}
			
			return false;
		}
	});
	
	/**
	 * Runs on the Timer's background thread and only sends an empty message, so all countdown work
	 * happens in mTimerHander.
	 */
	private class CustomTimerTask extends TimerTask {
		@Override
        public void run() {
			 mTimerHander.sendEmptyMessage(0);
        }
	};
}
