/*
 * Shows a help screen whose four collapsible sections start hidden and open one at a time, hides
 * the banner ad for premium users and loads it for others, and opens fixed web pages in an outside
 * viewer. Failures to open a page are logged and reported through an OK-only AlertManager dialog,
 * and the dialog's button callbacks pick their action from the caller id passed in when the dialog
 * was shown.
 */
package com.lorvino.templetreasure;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.Utils;

public class HowToPlayActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener {

	private final String ERROR_TAG = "com.lorvino.templetreasure.HowToPlayActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_how_to_play);

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        
        
        TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
        boolean isPremiumUser = templeTreasureApp.isPremiumVersion();
        // For premium users the ad view is hidden and also taken out of the parent layout, and no
        // ad request is made; everyone else gets a request built by Utils.
        if(isPremiumUser){
        	LinearLayout parentLayout = (LinearLayout)findViewById(R.id.parentLayoutView);
        	adView.setVisibility(View.GONE);
        	parentLayout.removeView(adView);
        } else {
        	 adView.loadAd(Utils.getAdRequest(HowToPlayActivity.this));
        }
		
        //First time the screen is created all the detail has to be hidden and upon refresh made visible/invisible accordingly
        LinearLayout singlePlayerModeLayout = (LinearLayout)findViewById(R.id.singlePlayerModeLayout);
        LinearLayout multiPlayerModeLayout = (LinearLayout)findViewById(R.id.multiPlayerModeLayout);
        LinearLayout faqLayout = (LinearLayout)findViewById(R.id.faqLayout);
        LinearLayout eulaLayout = (LinearLayout)findViewById(R.id.eulaLayout);
        
        // All sections start collapsed so that refreshScreen's toggling begins from a known state.
        singlePlayerModeLayout.setVisibility(View.GONE);
        multiPlayerModeLayout.setVisibility(View.GONE);
        faqLayout.setVisibility(View.GONE);
        eulaLayout.setVisibility(View.GONE);
		
	}
	
	
    /**
     * Matches the clicked view's id against the four section headers. A header whose section is
     * open collapses it; otherwise that section opens and the other three close, so at most one
     * stays visible. Example: with the FAQ open, tapping the single-player header shows
     * single-player and hides the FAQ. An id matching no header changes nothing.
     */
    public void refreshScreen(View v){
    	
    	LinearLayout singlePlayerModeLayout = (LinearLayout)findViewById(R.id.singlePlayerModeLayout);
        LinearLayout multiPlayerModeLayout = (LinearLayout)findViewById(R.id.multiPlayerModeLayout);
        LinearLayout faqLayout = (LinearLayout)findViewById(R.id.faqLayout);
        LinearLayout eulaLayout = (LinearLayout)findViewById(R.id.eulaLayout);
    	
        if(v.getId()==R.id.singlePlayerMode){
        	if(singlePlayerModeLayout.getVisibility()==View.VISIBLE){
        		singlePlayerModeLayout.setVisibility(View.GONE);
        	} else {
        		singlePlayerModeLayout.setVisibility(View.VISIBLE);
        		multiPlayerModeLayout.setVisibility(View.GONE);
                faqLayout.setVisibility(View.GONE);
                eulaLayout.setVisibility(View.GONE);
        	}
        } else if (v.getId()==R.id.multiPlayerMode){
        	if(multiPlayerModeLayout.getVisibility()==View.VISIBLE){
        		multiPlayerModeLayout.setVisibility(View.GONE);
        	} else {
        		multiPlayerModeLayout.setVisibility(View.VISIBLE);
        		singlePlayerModeLayout.setVisibility(View.GONE);
               	faqLayout.setVisibility(View.GONE);
        		eulaLayout.setVisibility(View.GONE);
        	}
        } else if (v.getId()==R.id.faq){
        	if(faqLayout.getVisibility()==View.VISIBLE){
        		faqLayout.setVisibility(View.GONE);
        	} else {
        		faqLayout.setVisibility(View.VISIBLE);
        		singlePlayerModeLayout.setVisibility(View.GONE);
        		multiPlayerModeLayout.setVisibility(View.GONE);
        		eulaLayout.setVisibility(View.GONE);
        	}
        } else if (v.getId()==R.id.eula){
        	if(eulaLayout.getVisibility()==View.VISIBLE){
        		eulaLayout.setVisibility(View.GONE);
        	} else {
        		eulaLayout.setVisibility(View.VISIBLE);
        		singlePlayerModeLayout.setVisibility(View.GONE);
        		multiPlayerModeLayout.setVisibility(View.GONE);
        		faqLayout.setVisibility(View.GONE);
        	}
        }
    	
    	
    }

    /**
     * Each link handler only passes its fixed address to visitURL.
     */
    public void onMarkerLinkClick(View v){
    	visitURL("http://www.studio.example/wp-content/uploads/2013/09/TempleTreasure_Markers.pdf");
    }
    
    public void onEulaLinkClick(View v){
    	visitURL("http://www.studio.example/temple-treasure-eula/");
    }
    
    public void onCreditsLinkClick(View v){
    	visitURL("http://www.studio.example/temple-treasure/");
    }
    
    /**
     * Builds an ACTION_VIEW intent for the parsed address. ActivityNotFoundException, raised when
     * no installed app can handle the intent, gets its own message. Any other exception gets a
     * generic one. The specific catch has to come before the general one, or Java rejects it as
     * unreachable.
     */
    private void visitURL(String url){
    	try {
    		Uri uri = Uri.parse(url);
    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
    		startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.e(ERROR_TAG + "visitURL", e.toString());
			showNoticeDialogWithOKButton(getString(R.string.activity_missing_error, url), Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}catch(Exception e){
			Log.e(ERROR_TAG + "visitURL", e.toString());
			showNoticeDialogWithOKButton(getString(R.string.error_opening_url, url), Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}
    }
    
    /**
     * Posted through runOnUiThread, so this can be called from any thread. commitAllowingStateLoss
     * keeps the commit from throwing after the activity state has been saved, but the dialog may
     * then not be restored.
     */
    public void showNoticeDialogWithOKButton(final String message, final int callerId) {
    	
    	runOnUiThread(new Runnable(){
    		
    		@Override
    		public void run(){
    			AlertManager alertManager = AlertManager.newInstance(message, getString(R.string.OK_label), null, callerId);
    	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	    	ft.add(alertManager, null);
    	    	ft.commitAllowingStateLoss();
    		}
    	});
	}


	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		
		// DIALOG_DISMISS_ONLY_CALLERID just closes the dialog, and
		// DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID also finishes this screen.
		// DIALOG_RESTART_APP_CALLERID starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
		// clears any activities above an existing MainActivity in the task, and then finishes this
		// screen. Any other id matches no case and leaves the dialog open.
		switch(callerId){
		
			case Constants.DIALOG_DISMISS_ONLY_CALLERID:
			
				dialog.dismiss();
				break;
			
			case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
				
				dialog.dismiss();
				finish();
				break;
				
			case Constants.DIALOG_RESTART_APP_CALLERID:
				
				dialog.dismiss();

				Intent intent = new Intent(HowToPlayActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;				
		}
	}


	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		
		// The negative button always just closes the dialog, whatever the caller id.
		dialog.dismiss();
	}
}
