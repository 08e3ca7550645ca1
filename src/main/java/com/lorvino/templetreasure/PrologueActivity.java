/*
 * Shows the game's prologue screen, with one section for the story and one for the characters. On
 * create it shows or removes the ad banner and starts a loader for the character images. When the
 * images arrive, the character section shows the first guardian, and the arrow handlers step
 * through the guardians with wraparound. If loading fails, or returns no guardians, an OK dialog
 * appears and its button finishes the activity. The section links switch between the two layouts
 * and track which one is visible in mCurrentLink.
 */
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
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdView;
import com.lorvino.templetreasure.database.CharacterImage;
import com.lorvino.templetreasure.database.CharacterImageDbLoader;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;

import java.util.ArrayList;

public class PrologueActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, 
							LoaderManager.LoaderCallbacks<Object> {
	
	/**
	 * Loader id checked in both onCreateLoader and onLoadFinished, so those two must keep using
	 * the same value.
	 */
	private final int GET_CHARACTER_IMAGES = 1;
	/**
	 * Stays null until onLoadFinished stores the loader result; the character handlers assume it
	 * has been filled.
	 */
	private ArrayList<CharacterImage> mCharacterImages;
	/**
	 * Index into mCharacterImages, kept within 0..size-1 by the wraparound in the character click
	 * handlers.
	 */
	private int mSelectedCharacterPosition = 0;
	private final int STORY_LINK = 1, CHARACTER_LINK = 2;
	/**
	 * Records which section is visible; it starts as the story and is updated by showStory and
	 * showCharacters.
	 */
	private int mCurrentLink = STORY_LINK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prologue);
		AdView adView = (AdView)this.findViewById(R.id.adView);
		boolean isPremiumVersion = ((TempleTreasure)getApplication()).isPremiumVersion();
		// Premium users get no banner: hiding the view and removing it from the parent means it
		// takes no layout space.
		if(isPremiumVersion) {
			// remove the ad view from the layout
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayoutView);
			adView.setVisibility(View.GONE);
			parentLayout.removeView(adView);
		}
		else {
			// call the ad request
			// Initiate a generic request to load it with an ad
			adView.loadAd(Utils.getAdRequest(this));
		}
		// restartLoader discards any earlier loader with this id, so each onCreate runs a fresh
		// query instead of reusing a cached result.
		getSupportLoaderManager().restartLoader(GET_CHARACTER_IMAGES, null, this);
	}
	
	/**
	 * Fills the character section from the entry at mSelectedCharacterPosition; the Utils lookups
	 * turn its marker id into string and image resource ids. The list must be non-empty and the
	 * position in range before calling.
	 */
	private void setupGuardianDetails() {
		ImageView imgView = (ImageView)this.findViewById(R.id.selectedCharacterImage);
		FontTextView guardianTitle = (FontTextView)this.findViewById(R.id.guardianTitle);
		FontTextView guardianShortPara = (FontTextView)this.findViewById(R.id.guardianShortPara);
		ImageView guardianImage = (ImageView)this.findViewById(R.id.guardianImage);
		FontTextView guardianLongPara = (FontTextView)this.findViewById(R.id.guardianLongPara);
		CharacterImage img = mCharacterImages.get(mSelectedCharacterPosition);
		imgView.setImageResource(img.getDrawableId());
		guardianTitle.setText(img.getTitle());
		guardianShortPara.setText(getString(Utils.getGuardianProfileShortParaId(img.getMarkerId())));
		guardianImage.setImageResource(Utils.getGuardianProfileImage(img.getMarkerId()));
		guardianLongPara.setText(getString(Utils.getGuardianProfileLongParaId(img.getMarkerId())));
	}
	
	public void onPreviousLinkClick(View v) {
		// With only two sections, either link just switches to the one not currently shown.
		if(mCurrentLink == STORY_LINK)
			showCharacters();
		else
			showStory();
	}
	
	public void onNextLinkClick(View v) {
		if(mCurrentLink == STORY_LINK)
			showCharacters();
		else
			showStory();
	}
	
	private void scrollUp() {
		final ScrollView parentScrollLayout = (ScrollView) findViewById(R.id.parentScrollLayout);
	    // Posting the scroll defers it until after the pending layout pass, so it takes effect
	    // once the visibility change has been laid out.
	    parentScrollLayout.post(new Runnable() {
	        public void run() {
	            parentScrollLayout.fullScroll(ScrollView.FOCUS_UP);
	        }
	    });
	}
	
	private void showCharacters() {
		FontTextView currentLink = (FontTextView)findViewById(R.id.currentLink);
		currentLink.setText(getString(R.string.the_characters));
		LinearLayout storyLayout = (LinearLayout)findViewById(R.id.storyLayout);
		LinearLayout charactersLayout = (LinearLayout)findViewById(R.id.charactersLayout);
		storyLayout.setVisibility(View.GONE);
		charactersLayout.setVisibility(View.VISIBLE);
		scrollUp();
		// Set after the views change, so the link handlers see the section that is now visible.
		mCurrentLink = CHARACTER_LINK;
	}
	
	private void showStory() {
		FontTextView currentLink = (FontTextView)findViewById(R.id.currentLink);
		currentLink.setText(getString(R.string.the_story));
		LinearLayout storyLayout = (LinearLayout)findViewById(R.id.storyLayout);
		LinearLayout charactersLayout = (LinearLayout)findViewById(R.id.charactersLayout);
		storyLayout.setVisibility(View.VISIBLE);
		charactersLayout.setVisibility(View.GONE);
		scrollUp();
		mCurrentLink = STORY_LINK;
	}

	/**
	 * Called once the images load: it resets the selection to the first guardian. A null or empty
	 * list instead shows a dialog whose OK button finishes the activity.
	 */
	private void setupScreen() {
		if ((mCharacterImages != null)
				&& (mCharacterImages.size() > 0)) {
			mSelectedCharacterPosition = 0;
			ImageView imgView = (ImageView)this.findViewById(R.id.selectedCharacterImage);
			imgView.setImageResource(mCharacterImages.get(mSelectedCharacterPosition).getDrawableId());
			setupGuardianDetails();
		}
		else {
			showNoticeDialogWithOKButton(R.string.no_guardians, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			return;
		}
	}
	
	public void showNoticeDialogWithOKButton(final int messageId, final int dialogId) {
		// Wrapped in runOnUiThread so it can be called from any thread; -1 takes the place of the
		// "no" label, leaving the dialog with only an OK button.
		runOnUiThread(new Runnable() { 
			public void run() {	            
	            DialogFragment newFragment = AlertManager.newInstance(
	            		messageId, R.string.OK_label, -1, dialogId);
	    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    		ft.add(newFragment,null);
	    		// commitAllowingStateLoss() - Allows a commit() to complete even after an activity's 
	    		// state is saved. This is bad in general, but sometimes it is okay.
	    		ft.commitAllowingStateLoss();
			}
		});
	}
	
	public void showNoticeDialogWithOKButton(final String message, final int dialogId) {
		runOnUiThread(new Runnable() { 
			public void run() {	            
	            DialogFragment newFragment = AlertManager.newInstance(
	            		message, getString(R.string.OK_label), null, dialogId);
	    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    		ft.add(newFragment,null);
	    		// commitAllowingStateLoss() - Allows a commit() to complete even after an activity's 
	    		// state is saved. This is bad in general, but sometimes it is okay.
	    		ft.commitAllowingStateLoss();
			}
		});
	}
	
	/**
	 * Unlike the OK-only versions, this one is not posted to the UI thread, so callers must
	 * already be on it.
	 */
	public void showNoticeDialogWithYesNoButtons(int messageId, int dialogId) {
		DialogFragment newFragment = AlertManager.newInstance(
				messageId, R.string.yes_label, R.string.no_label, dialogId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(newFragment, null);
		// commitAllowingStateLoss() - Allows a commit() to complete even after an activity's 
		// state is saved. This is bad in general, but sometimes it is okay.
		ft.commitAllowingStateLoss();
	}
	
	public void showNoticeDialogWithYesNoButtons(String message, int dialogId) {
		DialogFragment newFragment = AlertManager.newInstance(
				message, getString(R.string.yes_label), getString(R.string.no_label), dialogId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(newFragment, null);
		// commitAllowingStateLoss() - Allows a commit() to complete even after an activity's 
		// state is saved. This is bad in general, but sometimes it is okay.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int dialogId) {
		dialog.dismiss();
        // The dialog id chosen when the dialog was shown decides what follows: finish this
        // activity, or reopen MainActivity with the activities above it cleared. Other ids only
        // dismiss.
        switch(dialogId) {
        	case Constants.DIALOG_DISMISS_ONLY_CALLERID:
        		dialog.dismiss();
        		break;
        	case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
        		dialog.dismiss();
        		finish();
        		break;
        	case Constants.DIALOG_RESTART_APP_CALLERID:
        		dialog.dismiss();
        		Intent intent = new Intent(this, MainActivity.class);
                // Clear the activities above MainActivity from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
        		break;
        	default:
        		dialog.dismiss();
        }		
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int dialogId) {
		// The "no" button only dismisses, whatever the dialog id.
		dialog.dismiss();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle bundle) {
		// Only the character-image id is served; any other id gets null.
		if(id == GET_CHARACTER_IMAGES) {
			return new CharacterImageDbLoader(getApplicationContext(), CharacterImageDbLoader.RETRIEVE_FOR_CREATE_GAME, "");
		}
		else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if(loader.getId() == GET_CHARACTER_IMAGES) {
			// A null result means retrieval failed, and leads to the error dialog that finishes
			// the activity. An empty list goes on to setupScreen, which shows its own notice.
			mCharacterImages = (data == null) ? null : (ArrayList<CharacterImage>)data;
			if(mCharacterImages == null) {
				showNoticeDialogWithOKButton(R.string.guardian_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			}
			else {
				setupScreen();
			}
		}	
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// Nothing is released here; mCharacterImages keeps the last delivered list.
		return;	
	}
	
	public void onPreviousCharacterClick(View v) {
		// Wraps from the first guardian to the last, for example with three guardians, position 0
		// becomes 2.
		if (mSelectedCharacterPosition == 0) {
			mSelectedCharacterPosition = mCharacterImages.size() - 1;
		} else {
			mSelectedCharacterPosition--;
		}
		setupGuardianDetails();
	}
	
	public void onNextCharacterClick(View v) {
		// Wraps from the last guardian back to the first, for example with three guardians,
		// position 2 becomes 0.
		if (mSelectedCharacterPosition == mCharacterImages.size() - 1) {
			mSelectedCharacterPosition = 0;
		} else {
			mSelectedCharacterPosition++;
		}
		setupGuardianDetails();
	}

}
