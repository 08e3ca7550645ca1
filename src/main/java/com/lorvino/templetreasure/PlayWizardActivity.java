/*
 * A wizard in which the player picks a trail mode and, for multiplayer modes, a role; it then
 * checks location services and connectivity before launching the next screen. Radio-group
 * listeners keep mTrailMode and mPlayerRole current and call refreshScreen. The Next button runs
 * checkConnectivity and, only if that passes, continueWithNextStep. A failed check shows a dialog
 * whose caller id decides the follow-up in the dialog callbacks: opening location settings
 * (re-checked in onActivityResult) or switching WiFi on. Every successful path starts the create
 * or play activity and finishes the wizard.
 */
package com.lorvino.templetreasure;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Typefaces;
import com.lorvino.templetreasure.misc.Utils;

public class PlayWizardActivity extends SherlockFragmentActivity
	implements AlertManager.AlertManagerListener {
	/**
	 * Role and mode values are local to this activity; continueWithNextStep translates the modes
	 * into the TrailDbLoader trail modes.
	 */
	private final int PROTECTOR_ROLE = 1;
	private final int HUNTER_ROLE = 2;
	
	private final int SINGLE_OUTDOOR_MODE = 1;
	private final int MULTI_OUTDOOR_MODE = 2;
	private final int MULTI_INDOOR_MODE = 3;
	
	/**
	 * These defaults apply if Next is pressed before any radio button changes.
	 */
	private Integer mTrailMode = SINGLE_OUTDOOR_MODE;
	private Integer mPlayerRole = PROTECTOR_ROLE;
	
	/*
	 * Dialog caller identifiers and the location settings request code
	 */
	private final int ENABLE_WIFI_GPS_OR_BOTH_CALLERID = 100;
	private final int ENABLE_WIFI_SERVICE_CALLERID = 101;
	/**
	 * Request code for the location settings screen, matched in onActivityResult; it is separate
	 * from the dialog caller ids.
	 */
	private final int ENABLE_LOCATION_SERVICES = 500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_play_wizard);
		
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
		
		// Only attaches fonts and listeners. The role layout's visibility comes from the layout
		// file until the first refreshScreen call.
		setupScreen();
}
	private void setupScreen() {
		final RadioButton singleOutdoorMode = (RadioButton)this.findViewById(R.id.singleOutdoorMode);
		final RadioButton multiOutdoorMode = (RadioButton)this.findViewById(R.id.multiOutdoorMode);
		final RadioButton multiIndoorMode = (RadioButton)this.findViewById(R.id.multiIndoorMode);
		
		final RadioButton protectorRole = (RadioButton)this.findViewById(R.id.protectorRole);
		final RadioButton hunterRole = (RadioButton)this.findViewById(R.id.hunterRole);

		Typeface tf = Typefaces.get(getApplicationContext(), "fonts/papyrus.ttf");
		
		singleOutdoorMode.setTypeface(tf, Typeface.BOLD);
		multiOutdoorMode.setTypeface(tf, Typeface.BOLD);
		multiIndoorMode.setTypeface(tf, Typeface.BOLD);
		protectorRole.setTypeface(tf, Typeface.BOLD);
		hunterRole.setTypeface(tf, Typeface.BOLD);
		
		RadioGroup gameMode = (RadioGroup)this.findViewById(R.id.gameMode);

		gameMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Any checked id other than the two outdoor buttons maps to MULTI_INDOOR_MODE.
				if (checkedId == R.id.singleOutdoorMode) {
					
					mTrailMode = SINGLE_OUTDOOR_MODE;
					
				} else if (checkedId == R.id.multiOutdoorMode) {
	
					mTrailMode = MULTI_OUTDOOR_MODE;
				
				} else {
				
					mTrailMode = MULTI_INDOOR_MODE;
				}
				
				refreshScreen();
				
			}
			
		});
		
		RadioGroup playerRole = (RadioGroup)this.findViewById(R.id.playerRole);

		playerRole.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Any checked id other than hunterRole maps to the protector role.
				if (checkedId == R.id.hunterRole) {
	
					mPlayerRole = HUNTER_ROLE;
				
				} else {
				
					mPlayerRole = PROTECTOR_ROLE;
				}
				
				refreshScreen();
				
				
			}
			
		});
		
		
	}

	/**
	 * Returns true only when both the WiFi and GPS location providers are enabled and, in
	 * multiplayer indoor mode, the device is also connected. Every failure shows a dialog and
	 * returns false, and the dialog callbacks take over from there. For example, WiFi location on
	 * with GPS off shows the GPS message under ENABLE_WIFI_GPS_OR_BOTH_CALLERID, and Yes then
	 * opens the location settings.
	 */
	private boolean checkConnectivity() {
		
		boolean returnVal = false;
		
		boolean isWiFiEnabled = Utils.isWiFiLocationServiceEnabled(getApplicationContext());
		boolean isGPSEnabled = Utils.isGPSLocationServiceEnabled(getApplicationContext()); 
		
		if (!isWiFiEnabled && !isGPSEnabled) {
			
			//Neither WiFi nor GPS connections are enabled
			showNoticeDialogWithOKButton(R.string.both_location_service_not_enabled_msg,
										 ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
			
		} else if (!isWiFiEnabled && isGPSEnabled) {
			
			//WiFi connection is not enabled
			showNoticeDialogWithOKButton(R.string.network_location_service_alone_not_enabled_msg,
										 ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
			
		} else if (isWiFiEnabled && !isGPSEnabled) {
			
			//GPS connection is not enabled
			showNoticeDialogWithOKButton(R.string.gps_location_service_not_enabled_msg,
										 ENABLE_WIFI_GPS_OR_BOTH_CALLERID);
			
			
		} else if (mTrailMode == MULTI_INDOOR_MODE) {
			
			// Indoor play also needs a connection. If the WiFi service is off, the player is asked
			// whether to enable it. If WiFi is on but there is still no connection, OK finishes
			// the wizard.
			if (!Utils.isConnected(PlayWizardActivity.this)) {

				if (!Utils.isWiFiNetworksServiceEnabled(getApplicationContext())) {
				
					showNoticeDialogWithYesNoButtons(R.string.enable_wifi_service_msg,
							 						 ENABLE_WIFI_SERVICE_CALLERID);
					
				} else {
					
					showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg,
							 Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					
				}
				
			} else {
				returnVal = true;
			}
			
			
		} else {
			
				returnVal = true;
			
		}
			
			return returnVal;
		
	}
	
	/**
	 * Role texts switch between indoor and outdoor wording. The role picker is hidden in single
	 * outdoor mode, where continueWithNextStep ignores mPlayerRole.
	 */
	private void refreshScreen() {
		
		final LinearLayout playerRoleLayout = (LinearLayout)this.findViewById(R.id.playerRoleLayout);
		final FontTextView hunterRoleDesc = (FontTextView)this.findViewById(R.id.hunterRoleDesc);
		final FontTextView protectorRoleDesc = (FontTextView)this.findViewById(R.id.protectorRoleDesc);
		
		if (mTrailMode == MULTI_INDOOR_MODE) {

			hunterRoleDesc.setText(getString(R.string.indoor_hunter_role_desc));
			protectorRoleDesc.setText(getString(R.string.indoor_protector_role_desc));
			
		} else {
			
			hunterRoleDesc.setText(getString(R.string.outdoor_hunter_role_desc));
			protectorRoleDesc.setText(getString(R.string.outdoor_protector_role_desc));
			
		}
		
		if (mTrailMode == SINGLE_OUTDOOR_MODE) {
			
			playerRoleLayout.setVisibility(LinearLayout.GONE);
			
		
	} else {
		
		playerRoleLayout.setVisibility(LinearLayout.VISIBLE);
		
	}
		
	}
		
		// Trail mode extra: 1 is indoor, 2 is outdoor
		private void continueWithNextStep() {
			
			// Protectors and single outdoor games go to CreateTrailActivity and hunters go to
			// PlayActivity. Only single outdoor sets AUTO_CREATED_EXTRA to true. Each branch
			// finishes the wizard right after starting the next screen.
			if (mTrailMode == MULTI_INDOOR_MODE) {
				
				if (mPlayerRole == PROTECTOR_ROLE) {
				
					Intent intent = new Intent(PlayWizardActivity.this, CreateTrailActivity.class);
					intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", TrailDbLoader.TRAILMODE_INDOOR);
					intent.putExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", false);
					
					startActivity(intent);
					PlayWizardActivity.this.finish();
					
				} else {
					
					Intent intent = new Intent(PlayWizardActivity.this, PlayActivity.class);
					intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", TrailDbLoader.TRAILMODE_INDOOR);
					
					startActivity(intent);
					
					PlayWizardActivity.this.finish();
								
					}
				
		} else if (mTrailMode == SINGLE_OUTDOOR_MODE) {
			
			Intent intent = new Intent(PlayWizardActivity.this, CreateTrailActivity.class);
			intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", TrailDbLoader.TRAILMODE_OUTDOOR);
			intent.putExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", true);
			
			startActivity(intent);
			
			PlayWizardActivity.this.finish();
			
		} else if (mTrailMode == MULTI_OUTDOOR_MODE){
			
			if (mPlayerRole == PROTECTOR_ROLE) {	
				Intent intent = new Intent(PlayWizardActivity.this, CreateTrailActivity.class);
				intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", TrailDbLoader.TRAILMODE_OUTDOOR);
				intent.putExtra("com.lorvino.templetreasure.AUTO_CREATED_EXTRA", false);
				
				startActivity(intent);
				
				PlayWizardActivity.this.finish();
				
			} else {
				
				Intent intent = new Intent(PlayWizardActivity.this, PlayActivity.class);
				intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", TrailDbLoader.TRAILMODE_OUTDOOR);
				
				startActivity(intent);
				
				PlayWizardActivity.this.finish();
				
			}
			
		}
		
}
	public void onNextStepClick(View v) {
		
		// continueWithNextStep runs only when every check passes; otherwise the dialog that was
		// shown decides what happens next.
		if (checkConnectivity()) {
	
			continueWithNextStep();

		}
		
	}
	
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		
		// The dialog is dismissed first for every caller id, including ids that match no branch.
		dialog.dismiss();
		
		if (callerId == Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID) {
			
			finish();
			
		} else if (callerId == Constants.DIALOG_DISMISS_ONLY_CALLERID) {
			
			return;
			
		} else if (callerId == Constants.DIALOG_RESTART_APP_CALLERID) {
			
			Intent intent = new Intent(this, MainActivity.class);
			
			//Adding the FLAG_ACTIVITY_CLEAR_TOP so that the back stack is cleared
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
		
		} else if (callerId == ENABLE_WIFI_GPS_OR_BOTH_CALLERID) {
			
	          // Started for a result so that onActivityResult re-runs the checks when the player
	          // returns from settings.
	          startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
	        		  				 ENABLE_LOCATION_SERVICES);

        } else if (callerId == ENABLE_WIFI_SERVICE_CALLERID) {
				
				// If WiFi cannot be enabled, the wizard ends with an error. If it is enabled and
				// already connected, no dialog appears and the player presses Next again.
				boolean isWiFiActivated = Utils.enableWiFiService(getApplicationContext());
				
				if (!isWiFiActivated) {
					
					showNoticeDialogWithOKButton(R.string.enable_wifi_service_error_msg, 
												 Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					
				} else {
					
					// Caller id 1 keeps the wizard open, so Next can be pressed again once WiFi
					// has connected.
					if (!Utils.isConnected(this)) {
						
						showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg,
													 Constants.DIALOG_DISMISS_ONLY_CALLERID);
						
					}
				}

		}
		
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		
		dialog.dismiss();
		
		// Declining to enable WiFi still proceeds when a connection exists; otherwise the wizard
		// finishes with an error.
		if (callerId == ENABLE_WIFI_SERVICE_CALLERID) {
			
			if (!Utils.isConnected(PlayWizardActivity.this)) {
				
				showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg,
											 Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
				
			} else {
				
				continueWithNextStep();
				
			}
			
		}
		
	}
	
	/*
	 * Shows Error dialog with OK button 
	 */
	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {

		// Posts the dialog through runOnUiThread, like the first-step screen's version.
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
	
	/**
	 * Unlike the OK variant, this commits on the calling thread instead of posting through
	 * runOnUiThread; its callers here run from UI callbacks.
	 */
	public void showNoticeDialogWithYesNoButtons(final int messageId, final int callerId) {

		// Create an instance of the dialog fragment and show it
		DialogFragment dialog = AlertManager.newInstance(messageId, R.string.yes_label, R.string.no_label, callerId);
        
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();			

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not consulted; the provider states are read again instead. GPS is tested
		// before WiFi here, and either failure now ends the wizard rather than offering settings
		// again.
		switch(requestCode) {
			
			case ENABLE_LOCATION_SERVICES: 
			
				boolean isWiFiEnabled = Utils.isWiFiLocationServiceEnabled(getApplicationContext());
				boolean isGPSEnabled = Utils.isGPSLocationServiceEnabled(getApplicationContext()); 

				if (!isGPSEnabled) {
					
					//GPS connection is not enabled
					showNoticeDialogWithOKButton(R.string.gps_location_services_still_disabled,
												 Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					
					
				} else if (!isWiFiEnabled) {
					
					//WiFi connection is not enabled
					showNoticeDialogWithOKButton(R.string.network_location_services_still_disabled,
												 Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
					
					
				} else if (mTrailMode == MULTI_INDOOR_MODE) {
					
					
					// Repeats the indoor connectivity check from checkConnectivity, but a pass
					// here goes straight to continueWithNextStep without waiting for Next.
					if (!Utils.isConnected(PlayWizardActivity.this)) {
						
						if (!Utils.isWiFiNetworksServiceEnabled(getApplicationContext())) {
							
							showNoticeDialogWithYesNoButtons(R.string.enable_wifi_service_msg,
														     ENABLE_WIFI_SERVICE_CALLERID);
							
							
						} else {
							
							showNoticeDialogWithOKButton(R.string.indoor_internet_not_connecting_msg,
														 Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
							
						}
						
					} else {
		
						continueWithNextStep();
		
					}
					
						
				} else {

					continueWithNextStep();

				} 				
					
				break;

			}
							
		}
	}
