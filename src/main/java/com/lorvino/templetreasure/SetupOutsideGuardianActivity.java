/*
 * Runs one step of setting up a trail. For each outside guardian the user picks a character image
 * and types a hint, and once the guardian number passes the total, the same screen is reused for
 * the treasure. onCreate restores or reads the step's counts and location strings, then starts a
 * loader for character images whose result feeds setupScreen. onNextStepClick builds a Guardian
 * and adds it to the application's game play. It then either returns the next guardian number to
 * the caller or, at the treasure step, starts a loader that inserts the whole game play. Dialog
 * answers come back by caller id, and premium purchases go through InAppPurchaseHelper, whose
 * status change triggers a settings-saving loader.
 */
package com.lorvino.templetreasure;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.database.CharacterImage;
import com.lorvino.templetreasure.database.CharacterImageDbLoader;
import com.lorvino.templetreasure.database.GameSetting;
import com.lorvino.templetreasure.database.GameSettingDbLoader;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.InAppPurchaseHelper;
import com.lorvino.templetreasure.misc.Typefaces;
import com.lorvino.templetreasure.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class SetupOutsideGuardianActivity extends SherlockFragmentActivity 
	implements
		AlertManager.AlertManagerListener,
		LoaderManager.LoaderCallbacks<Object>,
		InAppPurchaseHelper.InAppPurchaseHelperListener
	{
	
	private final String ERROR_TAG = "com.lorvino.templetreasure.SetupOutsideGuardianActivity";
	/**
	 * These three ids act both as loader ids and as dialog caller ids, so the loader callbacks and
	 * onDialogYesButtonClick switch on the same values; they must stay distinct from the two
	 * caller ids below.
	 */
	private final int GET_CHARACTER_IMAGES = 1;
	private final int CREATE_GAME_PLAY = 2;
	private final int UPDATE_GAMESETTINGS = 3;
	
	/**
	 * Location of the spot being set up, kept as the strings received in the intent extras and
	 * copied unchanged into the Guardian.
	 */
	private String mAccuracy;
	private String mLatitude;
	private String mLongitude;
	/**
	 * Used only as dialog caller ids, never as loader ids.
	 */
	private final int ERROR_CALLERID = 100;
	private final int TREASUREGUARDIAN_PREMIUM_CALLERID = 101;
	
	private InAppPurchaseHelper mHelper;
	
	//State variables
	private Integer mTotalNumOfGuardians;
	/**
	 * 1-based number of the guardian being set up; a value of mTotalNumOfGuardians + 1 means this
	 * step places the treasure. Both counts fall back to -1 when the intent has no extras.
	 */
	private Integer mGuardianNumber;
	/**
	 * Index into mCharacterImages of the character on screen; the arrow handlers wrap it around
	 * both ends of the list.
	 */
	private Integer mSelectedCharacterPosition = 0;
	private ArrayList<CharacterImage> mCharacterImages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_outside_guardian);
        
        // For premium users the ad view is removed from its parent layout rather than only hidden,
        // so it takes no space and no ad is requested.
        AdView adView = (AdView) findViewById(R.id.adView);
		boolean isPremiumVersion = ((TempleTreasure) getApplication()).isPremiumVersion();
		if (isPremiumVersion) {
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayoutView);
			adView.setVisibility(View.GONE);
			parentLayout.removeView(adView);
		}else{
			adView.loadAd(Utils.getAdRequest(this));
		}
        
        mHelper = new InAppPurchaseHelper(SetupOutsideGuardianActivity.this);
        
        Typeface tf = Typefaces.get(getApplicationContext(),"fonts/papyrus.ttf");
		EditText hintField = (EditText) findViewById(R.id.hintValue);
		hintField.setTypeface(tf,Typeface.BOLD);
		
        // initialize must run before the branch below, which unboxes both counts. After
        // initialize, each count holds either a restored value or one from the intent, with a
        // fallback of -1.
        initialize(savedInstanceState);
        
    	FontTextView guardianNumberField = (FontTextView) findViewById(R.id.guardianNumValue);
    	// Example with 3 guardians: numbers 1 to 3 show the character picker and start the image
    	// loader, while number 4 hides the picker and relabels the screen for the treasure hint.
    	if(mGuardianNumber > mTotalNumOfGuardians){
			LinearLayout characterImageLayout = (LinearLayout) findViewById(R.id.characterImageLayout);
			characterImageLayout.setVisibility(View.GONE);
			guardianNumberField.setVisibility(View.GONE);
					
			FontTextView guardianLabel = (FontTextView) findViewById(R.id.guardianNumLabel);
			guardianLabel.setText(getString(R.string.create_treasure));
			
			FontTextView enterClueLabel = (FontTextView) findViewById(R.id.hintLabel);
			enterClueLabel.setText(getString(R.string.enter_treasure_hint));
    	}else{
        	guardianNumberField.setText(String.valueOf(mGuardianNumber));
        	// restartLoader runs a fresh image query on every creation, including after a
        	// configuration change.
        	getSupportLoaderManager().restartLoader(GET_CHARACTER_IMAGES, null, this);
        }
	}

	/**
	 * Saved state wins over the intent. Each field is read from the Bundle first and taken from
	 * the extras only while it is still null. Numbers default to -1 and strings to null when there
	 * are no extras.
	 */
	private void initialize(Bundle savedInstanceState){
    	/**
         * If the Activity is being re-initialized after previously being shut
         * down, then the Bundle will contain the values of the global variables,
         * so we can restore them.  This contains any previous state.
         */
		if(savedInstanceState != null){		
			mTotalNumOfGuardians = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA");
			mGuardianNumber = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA");
			mSelectedCharacterPosition = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.SELECTED_CHAR_POSITION_EXTRA");
			mAccuracy = (String) savedInstanceState.getSerializable("com.lorvino.templetreasure.ACCURACY_EXTRA");
			mLatitude = (String) savedInstanceState.getSerializable("com.lorvino.templetreasure.LATITUDE_EXTRA");
			mLongitude = (String) savedInstanceState.getSerializable("com.lorvino.templetreasure.LONGITUDE_EXTRA");	
			
		}
			
        Bundle extras = getIntent().getExtras();
        if(mTotalNumOfGuardians == null){
        	mTotalNumOfGuardians = extras == null ? -1 : extras.getInt("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", -1);
        }
        if(mGuardianNumber == null){
        	mGuardianNumber = extras == null ? -1 : extras.getInt("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1);
        }
    	
        if(mAccuracy == null){
        	mAccuracy = extras == null ? null : extras.getString("com.lorvino.templetreasure.ACCURACY_EXTRA");
        }
        if(mLatitude == null){
        	mLatitude = extras == null ? null : extras.getString("com.lorvino.templetreasure.LATITUDE_EXTRA");
        }
        if(mLongitude == null){
        	mLongitude = extras == null ? null : extras.getString("com.lorvino.templetreasure.LONGITUDE_EXTRA");
        }
	}
	

/**
 * Called when the character images arrive. It resets the selection to the first character, so a
 * position restored from saved state is replaced by 0. With no images it disables both arrows,
 * because their handlers index into the list.
 */
private void setupScreen(){
		
		if(mCharacterImages != null && mCharacterImages.size() > 0){
			mSelectedCharacterPosition = 0;
			ImageView imgView = (ImageView) findViewById(R.id.selectedCharacterImage);
			imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
			
		}else{
			ImageButton nextBtn = (ImageButton) findViewById(R.id.nextCharacterButton);
			ImageButton previousBtn = (ImageButton) findViewById(R.id.previousCharacterButton);
			nextBtn.setEnabled(false);
			previousBtn.setEnabled(false);
		}
		
	}

	/**
	 * Posting through runOnUiThread lets callers on any thread show the dialog.
	 * commitAllowingStateLoss lets the commit go ahead even after onSaveInstanceState has run, at
	 * the cost that the dialog may not be restored.
	 */
	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	AlertManager alertManager = AlertManager.newInstance(messageId, R.string.OK_label,-1,callerId);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(alertManager, null);
				ft.commitAllowingStateLoss();
            }
		});
	}
	/**
	 * Same as above, but with a literal message; passing null as the second label leaves the
	 * dialog with a single button.
	 */
	public void showNoticeDialogWithOKButton(final String message, final int callerId) {
		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	AlertManager alertManager = AlertManager.newInstance(message, getString(R.string.OK_label), null,callerId);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(alertManager, null);
				ft.commitAllowingStateLoss();
            }
		});
	}
	
	/**
	 * Unlike the OK variants, both Yes/No variants commit directly on the calling thread, so they
	 * must be called from the UI thread.
	 */
	public void showNoticeDialogWithYesNoButtons(int messageId, int callerId) {
		AlertManager alertManager = AlertManager.newInstance(messageId, R.string.yes_label,
					R.string.no_label,callerId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(alertManager, null);
		ft.commitAllowingStateLoss();
	}
	
	public void showNoticeDialogWithYesNoButtons(String message, int callerId) {
		AlertManager alertManager = AlertManager.newInstance(message, getString(R.string.yes_label), 
					getString(R.string.no_label),callerId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(alertManager, null);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Dispatches on the caller id given when the dialog was shown. CREATE_GAME_PLAY closes this
	 * screen. UPDATE_GAMESETTINGS returns to MainActivity. ERROR_CALLERID finishes with
	 * RESULT_CANCELED so the caller knows the step failed. The premium id starts a purchase.
	 * GET_CHARACTER_IMAGES and any unknown id only dismiss the dialog.
	 */
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();
		
		switch(callerId){
		case GET_CHARACTER_IMAGES:{
			
			dialog.dismiss();
		
		}
		break;
		
		case CREATE_GAME_PLAY:{
			
			dialog.dismiss();
			finish();
		
		}
		break;
		
		case UPDATE_GAMESETTINGS:{
			
			dialog.dismiss();
			
			// go to Landing activity
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above an existing
			// MainActivity, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		
		}
		break;
		
		case ERROR_CALLERID:{
			dialog.dismiss();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		break;
		
		case TREASUREGUARDIAN_PREMIUM_CALLERID:{
			dialog.dismiss();
			initiateGooglePurchaseFlow();
		}
		break;
		
		
			}
		
	}
	
	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();
	}
	
	/**
	 * Joins the marker ids of guardians already in the application's game play with ", ". For
	 * example, markers 4 and 7 give "4, 7". It returns an empty string when there is no game play
	 * or no guardians. The result is passed to the character image loader's
	 * RETRIEVE_FOR_CREATE_GAME query.
	 */
	private String getSelectedMarkerIds(){
		
		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
		TrailGamePlay trailGamePlay = templeTreasureApp.getTrailGamePlay();
		List<Guardian> guardians = trailGamePlay == null ? null : trailGamePlay.getGuardians();
		
		String selectedMarkerIds = "";
		
		if(guardians != null){
			for(Guardian g : guardians){
				if(selectedMarkerIds.length() == 0){
					selectedMarkerIds = String.valueOf(g.getMarkerId());
				}
				else{
					selectedMarkerIds += ", " + String.valueOf(g.getMarkerId());
				}
			}
		}
		
        return selectedMarkerIds;
	}

	/**
	 * Builds one of three loaders by id and returns null for any other id. Each loader gets the
	 * application context rather than the activity.
	 */
	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle args) {
		GenericDbLoader loader = null;
		if(loaderId == GET_CHARACTER_IMAGES) //get character images
		{
			loader = new CharacterImageDbLoader(this.getApplicationContext(), CharacterImageDbLoader.RETRIEVE_FOR_CREATE_GAME, getSelectedMarkerIds());
		}
		else if(loaderId == CREATE_GAME_PLAY) //create trail game play
		{
			TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
			// Inserts the game play held by the application, which by now includes the treasure
			// guardian added in onNextStepClick.
			loader = new TrailDbLoader(this.getApplicationContext(), TrailDbLoader.INSERT_CREATED_GAME_PLAY, templeTreasureApp.getTrailGamePlay());
			
		}
		else if(loaderId == UPDATE_GAMESETTINGS) //save game settings
		{
			// Stores the current premium flag as the "IsPremiumVersion" setting with the value
			// "YES" or "NO"; the operation code 2 is handed to GameSettingDbLoader as is.
			GameSetting setting = new GameSetting();
			setting.setPropertyLabel("IsPremiumVersion");
			
			boolean isPremiumVersion = ((TempleTreasure) getApplication()).isPremiumVersion();
			if(isPremiumVersion){
				setting.setPropertyValue("YES");
			}
			else{
				setting.setPropertyValue("NO");
			}
			
			loader = new GameSettingDbLoader(this.getApplicationContext(), 2, setting);
		}
		
		return loader;
	}

	/**
	 * Casts the data according to the loader id; in each branch a null result is handled as a
	 * failure.
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if(loader.getId() == GET_CHARACTER_IMAGES) //get character images
		{
			mCharacterImages = data == null ? null : (ArrayList<CharacterImage>)data;
			setupScreen();
		}
		else if (loader.getId() == CREATE_GAME_PLAY) {
			Long insertId = data == null ? null : (Long)data;
			// A null or -1 insert id shows an error whose answer cancels this step. Otherwise the
			// new trail id goes back to the caller with RESULT_OK.
			if (insertId == null || insertId == -1) {
				showNoticeDialogWithOKButton(R.string.guardian_complete_error_msg,ERROR_CALLERID);
			} else {
				Intent returnIntent = new Intent();
				
				returnIntent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", insertId);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
		}
		else if(loader.getId() == UPDATE_GAMESETTINGS) //save game settings
		{
			Boolean success = data == null ? null : (Boolean)data;
			if ((success == null) || (!success)) {
				// The error dialog uses the CREATE_GAME_PLAY caller id, so a yes answer to it
				// finishes this activity.
				showNoticeDialogWithOKButton(R.string.error_updating_gamesetting,CREATE_GAME_PLAY);
			} else {
				// On success only the lock views are refreshed; the in-memory premium flag was
				// already set in updatePremiumVersionStatus.
				refreshBuyPremiumLayout();
			}
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		
	}
	
	/**
	 * Writes the same keys that initialize reads. A null field stays null on restore, so
	 * initialize then takes that field from the intent extras instead.
	 */
	@Override
	  public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);	   
	    outState.putSerializable("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA", mTotalNumOfGuardians);
		outState.putSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
		outState.putSerializable("com.lorvino.templetreasure.SELECTED_CHAR_POSITION_EXTRA", mSelectedCharacterPosition);
		outState.putSerializable("com.lorvino.templetreasure.ACCURACY_EXTRA", mAccuracy);
		outState.putSerializable("com.lorvino.templetreasure.LATITUDE_EXTRA", mLatitude);
		outState.putSerializable("com.lorvino.templetreasure.LONGITUDE_EXTRA", mLongitude);
		
	  }

	/**
	 * Example without premium: guardian 2 of 3 on position 1 gets the restriction dialog, while
	 * the treasure step (number 4 of 3) on position 1 passes, because 4 != 2.
	 */
	public void onNextStepClick(View v){
		
		boolean isPremiumVersion = ((TempleTreasure) getApplication()).isPremiumVersion();
		
		// Without premium, guardian 1 may take the first two characters in the list and guardian 2
		// only the first, as refreshBuyPremiumLayout shows; the treasure step lets both pass. Any
		// other position asks whether to buy premium instead of saving.
		if(isPremiumVersion 
				|| mSelectedCharacterPosition == 0
				|| (mSelectedCharacterPosition == 1 && (mGuardianNumber != 2 || mGuardianNumber > mTotalNumOfGuardians))){
			TextView hint = (TextView) findViewById(R.id.hintValue);
			
			// A hint made only of whitespace counts as empty and blocks the step.
			if(hint.getText().toString() == null || hint.getText().toString().trim().length() == 0){
				showNoticeDialogWithOKButton(R.string.hint_required,Constants.DIALOG_DISMISS_ONLY_CALLERID);
			}else{
				
				TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
				
				Guardian guardian = new Guardian();
				guardian.setAccuracy(mAccuracy);
				guardian.setLatitude(mLatitude);
				guardian.setLongitude(mLongitude);
				guardian.setGuardianNumber(mGuardianNumber);
				// Guardian type is 3 for the treasure step, 1 for the first guardian and 2
				// otherwise. With 3 guardians, numbers 1, 2, 3 and 4 get types 1, 2, 2 and 3.
				if(mGuardianNumber == (mTotalNumOfGuardians + 1)){
					guardian.setGuardianType(3);
				}else if(mGuardianNumber == 1){
					guardian.setGuardianType(1);
				}else{
					guardian.setGuardianType(2);						
				}
				    
				// Every guardian created here starts with visited state 2.
				guardian.setIsVisited(2);
				guardian.setHintText(hint.getText().toString());
				if(mGuardianNumber == (mTotalNumOfGuardians + 1)){
					// The treasure takes a fixed marker instead of a character's marker.
					guardian.setMarkerId(CharacterImageDbLoader.TREASURE_MARKERID);
				}else if(mCharacterImages == null || mCharacterImages.size() == 0){
					// No character to take the marker from yet, so the step fails as below.
					showNoticeDialogWithOKButton(R.string.guardian_setup_error_msg,ERROR_CALLERID);
					return;
				}else{
					guardian.setMarkerId(mCharacterImages.get(mSelectedCharacterPosition).getMarkerId());
				}
				
				
				try
				{
					// If adding fails, the error is logged and an error dialog cancels the step;
					// the return keeps any result from being set.
					templeTreasureApp.addGuardianToGamePlay(guardian);
				}
				catch(Exception e)
				{
					Log.e(ERROR_TAG + "onNextStepClick","Error adding guardian to the game play");	
					showNoticeDialogWithOKButton(R.string.guardian_setup_error_msg,ERROR_CALLERID);
					return;
				}
				
				// At the treasure step the whole game play is inserted by the loader, and
				// onLoadFinished returns the trail id. Otherwise the caller receives the next
				// guardian number, the total and the chosen marker, so it can launch the following
				// step.
				if(mGuardianNumber == (mTotalNumOfGuardians + 1)){
					getSupportLoaderManager().restartLoader(CREATE_GAME_PLAY, null, this);
				}else{
					Intent returnIntent = new Intent();
					mGuardianNumber = mGuardianNumber + 1;
					returnIntent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA",mGuardianNumber);
					returnIntent.putExtra("com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA",mTotalNumOfGuardians);
					returnIntent.putExtra("com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA", guardian.getMarkerId());
					setResult(Activity.RESULT_OK,returnIntent);
					finish();
				}
			}
		
		}else{
			
			showNoticeDialogWithYesNoButtons(R.string.treasure_guardian_restricted,TREASUREGUARDIAN_PREMIUM_CALLERID);
		}
		
	}
	
	/**
	 * Shows the hint field, or hides it and shows the locked image and buy panel. It unlocks when
	 * premium is owned, for guardian 1 on position 0 or 1, and for guardian 2 on position 0. For
	 * example, guardian 1 moving to position 2 hides the hint field.
	 */
	private void refreshBuyPremiumLayout(){
		FontTextView hintLabel = (FontTextView) findViewById(R.id.hintLabel);
		EditText hintValue = (EditText) findViewById(R.id.hintValue);
		ImageView lockedImage = (ImageView) findViewById(R.id.lockedImage);	
		LinearLayout buyPremiumLayout = (LinearLayout) findViewById(R.id.buyPremiumLayout);
		boolean isPremiumVersion = ((TempleTreasure) getApplication()).isPremiumVersion();
		if(isPremiumVersion){
			buyPremiumLayout.setVisibility(View.GONE);
			lockedImage.setVisibility(View.GONE);
			hintLabel.setVisibility(View.VISIBLE);
			hintValue.setVisibility(View.VISIBLE);
		}
		// check for first/second guardian
		else if(	(mGuardianNumber == 1 && (mSelectedCharacterPosition == 0 || mSelectedCharacterPosition == 1)) ||
					(mGuardianNumber == 2 && mSelectedCharacterPosition == 0)
				){
			buyPremiumLayout.setVisibility(View.GONE);
			lockedImage.setVisibility(View.GONE);
			hintLabel.setVisibility(View.VISIBLE);
			hintValue.setVisibility(View.VISIBLE);
		}else{
			buyPremiumLayout.setVisibility(View.VISIBLE);
			lockedImage.setVisibility(View.VISIBLE);
			hintLabel.setVisibility(View.GONE);
			hintValue.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wraps backwards, so with 5 images position 0 goes to 4. It needs a non-empty list, which
	 * setupScreen ensures by disabling the arrows otherwise.
	 */
	public void onPreviousCharacterClick(View v){
		
		if(mSelectedCharacterPosition == 0){
			mSelectedCharacterPosition = mCharacterImages.size() - 1;
		}
		else{
			mSelectedCharacterPosition --;
		}
		
		ImageView imgView = (ImageView) findViewById(R.id.selectedCharacterImage);
		imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
		refreshBuyPremiumLayout();
	}
	
	/**
	 * Wraps forwards, so with 5 images position 4 goes to 0.
	 */
	public void onNextCharacterClick(View v){
		
		if(mSelectedCharacterPosition == mCharacterImages.size() - 1){
			mSelectedCharacterPosition = 0;
		}
		else{
			mSelectedCharacterPosition ++;
		}
		ImageView imgView = (ImageView) findViewById(R.id.selectedCharacterImage);
		imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
		refreshBuyPremiumLayout();
	}

	/**
	 * Callback from the purchase helper, shown as an OK-only dialog.
	 */
	@Override
	public void showNoticeDialog(int messageId, int callerId) {
		showNoticeDialogWithOKButton(messageId, callerId);
	}

	/**
	 * This callback has an empty body, so the helper's request has no effect here.
	 */
	@Override
	public void showNoticeDialogAndSetupScreen(int messageId, int callerId) {
		
		
	}
	
	/**
	 * Acts only when the state reported by the helper differs from the application's flag. It then
	 * updates the flag and starts the loader that saves it, whose completion refreshes the lock
	 * views. A matching state writes nothing.
	 */
	@Override
	public void updatePremiumVersionStatus(boolean isPremiumVersionAlreadyBought) {
		boolean currentVersionStatus = ((TempleTreasure) getApplication()).isPremiumVersion();
		if(currentVersionStatus != isPremiumVersionAlreadyBought){
			((TempleTreasure) getApplication()).setPremiumVersion(isPremiumVersionAlreadyBought);
			getSupportLoaderManager().restartLoader(UPDATE_GAMESETTINGS, null, this);
		}
		
	}
	
	/**
	 * Click handler for the buy panel, using the same purchase path as a yes answer to the
	 * restriction dialog.
	 */
	public void onBuyClick(View v){
		initiateGooglePurchaseFlow();
	}
	
	private void initiateGooglePurchaseFlow(){
		mHelper.buyPremiumVersion();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Pass on the activity result to the helper for handling
	  if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	    // not handled, so handle it ourselves
	    super.onActivityResult(requestCode, resultCode, data);
	  }
	}
}
