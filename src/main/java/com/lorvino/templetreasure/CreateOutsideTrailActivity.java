/*
 * Lets the user build an outdoor trail by tapping points on a Google map, one guardian location at
 * a time, ending with the treasure. On the first resume it checks for Play services and the Maps
 * app, binds the map and asks LocationPointManager for the current position; a progress dialog and
 * keep-screen-on flag stay up until a local broadcast reports the outcome. A map tap drops a
 * provisional marker and opens SetupOutsideGuardianActivity. Its result either confirms the marker
 * (with an icon and a line from the previous marker) or removes it. Once a trail id comes back,
 * the user is offered sharing. Every dialog reports back through the listener callbacks, routed by
 * caller id.
 */
package com.lorvino.templetreasure;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorvino.templetreasure.database.CharacterImageDbLoader;
import com.lorvino.templetreasure.locationpoint.LocationPointManager;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both dialog listeners, so every AlertManager and progress dialog shown here calls
 * back into this activity.
 */
public class CreateOutsideTrailActivity extends SherlockFragmentActivity 
							implements AlertManager.AlertManagerListener, CustomProgressDialog.CustomProgressDialogListener{

    private final String ERROR_TAG = "com.lorvino.templetreasure.CreateOutsideTrailActivity: ";
    /**
     * Passed only to the Play services error dialog; onActivityResult acts only on
     * SETUP_GUARDIAN_REQUESTCODE, so a result under this code is ignored.
     */
    private final int REQUEST_CODE = 69;
	/**
	 * Declared long but widened to float when passed to CameraPosition.Builder.zoom.
	 */
	private final long ZOOM_LEVEL = 20;
    
	private GoogleMap mMap;
	private SupportMapFragment mMapFragment;
	
	/**
	 * Provisional marker from the latest map tap. It is replaced by a confirmed marker on
	 * RESULT_OK and removed on RESULT_CANCELED.
	 */
	private Marker mLastMarkerAdded;
	/**
	 * Only the latest segment is kept here; earlier segments stay on the map after this reference
	 * moves on.
	 */
	private Polyline mPolyline;
	/**
	 * Most recent confirmed marker; its position is the start of the next polyline segment.
	 */
	private Marker mLastMarkerConfirmed;
	/**
	 * Boxed so that null means "not restored from saved state", which initialize uses to decide
	 * whether to fall back to intent extras.
	 */
	private Integer mGuardianNumber;
	private Integer mTotalNumOfGuardians;
	/**
	 * Null or -1 while guardians are still being placed; a real id from the setup activity marks
	 * the trail as created.
	 */
	private Long mTrailId;
	
	/**
	 * Caller ids let onDialogYesButtonClick and onDialogNoButtonClick tell this activity's dialogs
	 * apart.
	 */
	private final int GOOGLE_MAPS_MISSING_CALLERID = 100;
	private final int SHARE_GAME_CALLERID = 101;
	private final int QUIT_GAME_CALLERID = 102;
	private final int LOCATION_DETERMINE_RETRY_CALLERID = 103;
	
	private final int SETUP_GUARDIAN_REQUESTCODE = 9000;
	private CustomProgressDialog mProgressDialog;
	
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mBroadcastReceiver;
	
	/**
	 * compareAndSet in onResume flips this once and it is never reset, so setupScreen runs on the
	 * first resume only.
	 */
	private AtomicBoolean mIsScreenSetupComplete = new AtomicBoolean(false);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*reset broadcasted intent*/
		(( TempleTreasure )this.getApplication()).setBroadcastedIntent(null);
		
    	mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    	// Registered only between onResume and onPause; while paused, broadcasts do not reach this
    	// receiver.
    	mBroadcastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	handleBroadcastedIntent(intent);
		    }
		  };
		  
		  
		setContentView(R.layout.activity_create_outside_trail);
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
		boolean isPremiumVersion = (( TempleTreasure )this.getApplication()).isPremiumVersion();
		// In the premium build the ad view is removed from the layout and no ad request is made.
		if (isPremiumVersion){
			LinearLayout parentLayout = (LinearLayout)this.findViewById(R.id.parentLayoutView);
			adView.setVisibility(View.GONE);
			parentLayout.removeView(adView);
		}else{
			adView.loadAd(Utils.getAdRequest(this));
		}
		
		initialize(savedInstanceState);
	}
		
	private void registerReceiver(){
		
		IntentFilter filter = new IntentFilter();
        
    	filter.addAction("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS");
    	filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR");
    	filter.addAction("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED");
    	
    	// A stored intent is handled before the receiver is registered, so a result the
    	// application held while no receiver was registered is still acted on.
    	TempleTreasure templeTreasureApp = ( TempleTreasure )this.getApplication();
    	Intent storedIntent = templeTreasureApp.getBroadcastedIntent(); 
    	if (storedIntent !=null){
    		handleBroadcastedIntent(storedIntent);
    	}
    	mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The dialog is restored first; replaying a stored result in registerReceiver may then
		// hide it straight away.
		resumeProgressDialog();
		registerReceiver();
		
		if(mIsScreenSetupComplete.compareAndSet(false, true)){
			setupScreen();
		}
	}
		
	private void unregisterReceiver(){
    	// Any exception from unregistering is logged and swallowed so onPause always finishes.
    	try{
    		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    	}catch (Exception ex){
    		Log.e(ERROR_TAG + "unregisterReceiver", "Error unregistering receiver: " + ex.toString());
    	}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		unregisterReceiver();
		// Dismisses the dialog but keeps the reference, so resumeProgressDialog can tell a
		// location wait was in progress and show it again.
		pauseProgressDialog();
	}
		
    /**
     * Each of the three actions ends the location wait. The stored intent and keep-screen-on flag
     * are cleared first, whichever action arrived.
     */
    private void handleBroadcastedIntent(Intent intent){
    	/*reset broadcasted intent*/
		(( TempleTreasure )this.getApplication()).setBroadcastedIntent(null);
		  
    	/*update UI as per the intent action */
    	/*remove FLAG_KEEP_SCREEN_ON flag*/
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
    	if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS")){
    		hideProgressDialog();

    		// Offline only triggers a warning; the camera is still moved to the reported position.
    		if (!Utils.isConnected(this)){
    			showNoticeDialogWithOKButton(R.string.map_might_not_load, Constants.DIALOG_DISMISS_ONLY_CALLERID);
    		}
    		
    		Bundle extras = intent.getExtras();
    		// Coordinates arrive as strings; a missing or non-numeric extra makes Double.valueOf
    		// throw.
    		Double lat = Double.valueOf(extras.getString("com.lorvino.templetreasure.LATITUDE_EXTRA"));
    		Double lon = Double.valueOf(extras.getString("com.lorvino.templetreasure.LONGITUDE_EXTRA"));
    		LatLng latLng = new LatLng(lat,lon);
    		CameraPosition cameraPosition = new CameraPosition.Builder()
    		    										  .target(latLng)      // Sets the center of the map to location user
    		    										  .zoom(ZOOM_LEVEL)     // Sets the zoom
    		    						 				  .build(); 
    		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    	}else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR")){
    		hideProgressDialog();
    		
    		// The dialog uses the finish caller id, so confirming it closes the activity.
    		showNoticeDialogWithOKButton(R.string.location_connect_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID); 
    	}else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED")){
    		hideProgressDialog();
    		// Yes retries callLocationPointManager; No finishes the activity.
    		showNoticeDialogWithYesNoButtons(R.string.location_determine_error_msg,LOCATION_DETERMINE_RETRY_CALLERID);
    	}
    }

    /**
     * Saved state wins. Intent extras fill only the fields still null, defaulting to -1, and
     * mTrailId comes only from saved state.
     */
    private void initialize(Bundle savedInstanceState){
    	
    	if (savedInstanceState!=null){
    		mGuardianNumber = (Integer)savedInstanceState.
    									getSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA");
    		mTotalNumOfGuardians =(Integer) savedInstanceState
											.getSerializable("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA");
    		mTrailId = savedInstanceState.
    					getLong("com.lorvino.templetreasure.TRAIL_ID_EXTRA");
    	}
    	
    	Bundle extras = this.getIntent().getExtras();
    	if (extras!=null){
    		if(mGuardianNumber==null){
    			mGuardianNumber = extras.getInt("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1);
    		}
    		if (mTotalNumOfGuardians == null){
    			mTotalNumOfGuardians = extras.getInt("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", -1);
    		}
	    }
    }
    
    public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
        // Posted to the UI thread so it can be called from any thread; commitAllowingStateLoss
        // lets the dialog be added even after state is saved.
        this.runOnUiThread(new Runnable(){

    		public void run(){
    			AlertManager alertManager = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
    			FragmentTransaction ft = CreateOutsideTrailActivity.this.getSupportFragmentManager().beginTransaction();
    			ft.add(alertManager,null);
    			ft.commitAllowingStateLoss();
    		}
    	});
    }
        
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Stored as Serializable so null values survive; initialize reads them back with
	    // getSerializable.
	    savedInstanceState.putSerializable("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", mTotalNumOfGuardians);
	    savedInstanceState.putSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
	    savedInstanceState.putSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
	}
	
	//checks for availability of google play services
    public boolean isGooglePlayServiceAvailable(){
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	boolean returnValue = false;
    	// On any other result the Play services error dialog is shown and false is returned, so
    	// setupScreen does nothing further.
    	if (resultCode == ConnectionResult.SUCCESS){
    		returnValue = true;
    	}else{
    		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE); 
    		dialog.show();
    	}
    	return returnValue;
    }
    
    //checks to see google maps is installed on the device
    public boolean isGoogleMapsInstalled() {
        boolean installed = false;
        try{
        	// Throws NameNotFoundException when the package is absent, which leaves installed
        	// false.
        	getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
        	installed = true;
        }catch (PackageManager.NameNotFoundException ex ){
        	Log.e(ERROR_TAG+"isGoogleMapsInstalled", ex.toString()); 
        }
        return installed;
    }
    
    /**
     * Unlike the other dialog helpers, this commits on the calling thread instead of posting to
     * the UI thread.
     */
    public void showNoticeDialogWithYesNoButtons(int messageId, int callerId) { 	  
    	AlertManager alertManager = AlertManager.newInstance(messageId, R.string.yes_label, R.string.no_label,callerId);
    	FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    	ft.add(alertManager,null);
    	ft.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	if (requestCode == SETUP_GUARDIAN_REQUESTCODE){
	    	 if (resultCode == RESULT_OK) {
	    		// Each field falls back to -1 when the setup activity did not send it.
	    		mTrailId = data.getLongExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA",-1);
	    		mGuardianNumber = data.getIntExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA",-1);
	    		mTotalNumOfGuardians = data.getIntExtra("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA",-1);
	    		
	    		FontTextView mapInstruction = (FontTextView)this.findViewById(R.id.mapInstruction);
	    		// While no trail id exists, the prompt depends on whether the next point is the
	    		// treasure; with a total of 3, guardian number 4 shows the treasure prompt and 2
	    		// shows the guardian prompt. Once an id arrives the prompt is hidden.
	    		if(mTrailId == null || mTrailId == -1){
		    		if (mGuardianNumber == mTotalNumOfGuardians+1){
		    			mapInstruction.setText(this.getString(R.string.tap_on_map_treasure));//tap on map to select location for treasure
		    		}else{
		    			mapInstruction.setText(this.getString(R.string.tap_on_map_guardian));//tap on map to select location for guardian
		    		}
	    		}else{
	    			mapInstruction.setVisibility(View.GONE);
	    		}

	    		// The previous confirmed position is captured before mLastMarkerConfirmed is
	    		// replaced, so the new segment joins old and new points.
	    		LatLng previousLatLng = null;
	    		if(mLastMarkerConfirmed !=null){
	    			previousLatLng = mLastMarkerConfirmed.getPosition();
	    		}
	    			
	    		if(mTrailId == null || mTrailId == -1){
				// Icon id chosen in the setup activity; -1 if none was returned.
				Integer markerId = data.getIntExtra("com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA",-1);

	    			// The provisional marker is swapped for a draggable one at the same spot with
	    			// the chosen icon. Without a provisional marker, mLastMarkerConfirmed keeps
	    			// its old value.
	    			if (mLastMarkerAdded !=null){
			    		LatLng newLatLng = mLastMarkerAdded.getPosition();
		    			mLastMarkerAdded.remove();
		    			mLastMarkerConfirmed = mMap.addMarker(new MarkerOptions()
						        							.position(newLatLng)
						        							.title("")
						        							.snippet("")
						        							.icon(BitmapDescriptorFactory.fromResource(Utils.getMarkerDrawable(markerId)))
						        							.draggable(true));
	    			}
	    		}else{
	    			// A returned trail id means this was the final point, so it gets the treasure
	    			// icon.
	    			if (mLastMarkerAdded !=null){
			    		LatLng newLatLng = mLastMarkerAdded.getPosition();
		    			mLastMarkerAdded.remove();
		    			mLastMarkerConfirmed = mMap.addMarker(new MarkerOptions()
						        							.position(newLatLng)
						        							.title("")
						        							.snippet("")
		    												.icon(BitmapDescriptorFactory.fromResource(Utils.getMarkerDrawable(CharacterImageDbLoader.TREASURE_MARKERID)))
						        							.draggable(true));
	    			}
	    			// Yes opens sharing; No returns to MainActivity.
	    			showNoticeDialogWithYesNoButtons(R.string.trail_create_outdoor_success_msg, SHARE_GAME_CALLERID); 
	    		}

	    		// The first confirmed marker has no predecessor and draws no line; each later
	    		// confirmation adds one geodesic segment.
	    		if (previousLatLng != null){
		    		PolylineOptions polyOptions = new PolylineOptions();
		    	    polyOptions.width(1);
		    	    polyOptions.zIndex(101);
		    	    polyOptions.color(getResources().getColor(R.color.textColor));
		    	    polyOptions.geodesic(true);
		    	    polyOptions.add(previousLatLng);
		    	    polyOptions.add(mLastMarkerConfirmed.getPosition());
		    	    mPolyline = mMap.addPolyline(polyOptions);
	    		}
	    	 }else if (resultCode == RESULT_CANCELED){
	    		 /*guardian activity was cancelled*/
		    	 if (mLastMarkerAdded !=null){
		    		 mLastMarkerAdded.remove();
		    	 }
	    	 }
    	}
    	
   }
    
    private void setupScreen(){
    	// A missing Maps app offers installation. If getMap returns null, no click listener is set
    	// and no location is requested.
    	if (isGooglePlayServiceAvailable()){
    		if(isGoogleMapsInstalled()){
	    		mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map); 
	    		mMap = mMapFragment.getMap();
	    		if(mMap!=null){ 
	    			// Turns on the map's my-location layer.
	    			mMap.setMyLocationEnabled(true); //press of blue dot actually takes user to his current location
	    							
	    			mMap.setOnMapClickListener(
	    					mMapClickListener);
	    			
	    			callLocationPointManager();
	    		}
    		}else{
    			showNoticeDialogWithOneButton(R.string.install_google_maps,R.string.install, GOOGLE_MAPS_MISSING_CALLERID);
    		}
    	}
   }
   
  private void callLocationPointManager(){
	  // The dialog and screen flag are cleared only in handleBroadcastedIntent, so they stay until
	  // one of its three actions arrives.
	  showProgressDialog();
	  	 
	  /*set FLAG_KEEP_SCREEN_ON flag*/
	  this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  
  	  TempleTreasure templeTreasureApp = ( TempleTreasure )this.getApplication();
  	  LocationPointManager.runInstance(this, templeTreasureApp, LocationPointManager.GET_LOCATION);
  }
    
   private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng latLng) {
			// Each tap adds a provisional marker, then opens the setup activity with the tapped
			// coordinates as strings and the current counts.
			mLastMarkerAdded = mMap.addMarker(new MarkerOptions()
													.position(latLng)
													.title("")
													.snippet("")
													.draggable(true));

			Intent intent = new Intent (CreateOutsideTrailActivity.this, SetupOutsideGuardianActivity.class);
			intent.putExtra("com.lorvino.templetreasure.ACCURACY_EXTRA", String.valueOf(9));
			intent.putExtra("com.lorvino.templetreasure.LATITUDE_EXTRA", String.valueOf(latLng.latitude));
			intent.putExtra("com.lorvino.templetreasure.LONGITUDE_EXTRA", String.valueOf(latLng.longitude));
			intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
			intent.putExtra("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", mTotalNumOfGuardians);
			// The result comes back to onActivityResult under SETUP_GUARDIAN_REQUESTCODE.
			CreateOutsideTrailActivity.this.startActivityForResult(intent, SETUP_GUARDIAN_REQUESTCODE);
		}
		  
	  };

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		// The dialog is dismissed before acting, since several branches finish the activity or
		// start another.
		dialog.dismiss();
		
		switch (callerId){
		case LOCATION_DETERMINE_RETRY_CALLERID:
			callLocationPointManager();
			break;
		case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
			finish();
			break;
		case Constants.DIALOG_DISMISS_ONLY_CALLERID:
			break;
		case QUIT_GAME_CALLERID:
			finish();
			break;
		case SHARE_GAME_CALLERID: //share current game with invited players
			// Passes the created trail id to the share screen and finishes, so this activity
			// leaves the back stack.
			Intent shareIntent = new Intent (this, InitiateShareActivity.class);
			shareIntent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
			startActivity(shareIntent);
			finish();
			break;
		case GOOGLE_MAPS_MISSING_CALLERID:
			launchGoogleMapInstallation();
			break;
		case Constants.DIALOG_RESTART_APP_CALLERID:
			Intent homeIntent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity, clearing activities
			// above it.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		default:
			break;
		}
	}
	

    public void launchGoogleMapInstallation(){
		// Opens the Maps store page through the market scheme, then finishes because no map was
		// set up.
		Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.apps.maps"));
		startActivity(intent);
		finish();
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();
		
		// Declining share goes home, declining quit stays here, and declining a location retry
		// finishes.
		switch (callerId){
		case SHARE_GAME_CALLERID:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);	
			finish();
			break;
		case QUIT_GAME_CALLERID:
			dialog.dismiss();
			break;
		case LOCATION_DETERMINE_RETRY_CALLERID:
			dialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Same as the OK dialog but with a caller-chosen button label.
	 */
	public void showNoticeDialogWithOneButton(final int messageId, final int buttonId, final int callerId) {
        this.runOnUiThread(new Runnable(){

    		public void run(){
    			AlertManager alertManager = AlertManager.newInstance(messageId, buttonId, -1, callerId);
    			FragmentTransaction ft = CreateOutsideTrailActivity.this.getSupportFragmentManager().beginTransaction();
    			ft.add(alertManager,null);
    			ft.commitAllowingStateLoss();
    		}
    	});
    }
	
	private void resumeProgressDialog(){
		// A kept reference means onPause dismissed a dialog that was still needed, so it is
		// recreated.
		if(mProgressDialog!=null){
			showProgressDialog();
		}
	}
	
    private void pauseProgressDialog(){
    	if(mProgressDialog!=null){
    		mProgressDialog.dismissAllowingStateLoss();
    	}
    }
    
    private void showProgressDialog(){
    	// Any existing dialog is dismissed first so only one shows. It is not cancelable, so only
    	// hideProgressDialog closes it.
    	hideProgressDialog(); //dismiss existing
    	mProgressDialog = CustomProgressDialog.newInstance(R.string.current_location_msg);
		mProgressDialog.setCancelable(false); 
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.remove(mProgressDialog);
		ft.add(mProgressDialog,  null);
		ft.commitAllowingStateLoss();
    }
    
    private void hideProgressDialog(){
    	if (mProgressDialog != null){
    		mProgressDialog.dismissAllowingStateLoss();
    		// Nulling the reference marks the wait as over and stops resumeProgressDialog from
    		// showing it again.
    		mProgressDialog = null;
    	}
    }
    
	@Override
	public void onBackPressed(){
		// Back asks for confirmation instead of leaving; Yes finishes, No stays.
		showNoticeDialogWithYesNoButtons(R.string.quit_create_game_confirm,QUIT_GAME_CALLERID);
	}

	@Override
	public void onDialogDismissed() {
		//do nothing
	}

	@Override
	public void onDialogCancelled() {
		// A cancelled dialog ends the activity.
		finish();		
	}
}
