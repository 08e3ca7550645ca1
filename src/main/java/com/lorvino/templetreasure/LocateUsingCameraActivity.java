/*
 * Runs the camera view in which the player checks a guardian's location on a trail, and keeps the
 * countdown for the game. Trail details come from saved state or intent extras; onCreate picks an
 * indoor or outdoor Setup, hands it over through a static field and forwards every lifecycle call
 * to it. Once the model reports loaded, a Timer posts ticks every 500 ms to a main-thread Handler
 * that recomputes the seconds left and ends the game at zero. Clicking the object starts a chain
 * of database loaders whose completion opens the next guardian's map or shows a win or game-over
 * dialog.
 */
package com.lorvino.templetreasure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvino.templetreasure.database.GenericDbLoader;
import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.GuardianDbLoader;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.Utils;
import com.lorvino.templetreasure.setup.CharacterClickListener;
import com.lorvino.templetreasure.setup.IndoorLocationCheckSetup;
import com.lorvino.templetreasure.setup.OutdoorLocationCheckSetup;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import system.Setup;

import util.Log;

public class LocateUsingCameraActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener,
		CharacterClickListener, LoaderManager.LoaderCallbacks<Object>, CustomProgressDialog.CustomProgressDialogListener {
	/**
	 * Prefix joined with a method name to build the log tag, as in runSetup.
	 */
	private final String ERROR_TAG = "com.lorvino.templetreasure.LocateUsingCameraActivity: ";

	//Loader id's
	private final int UPDATE_GUARDIAN_VISITED = 1;
	/**
	 * Loader ids passed to restartLoader; onCreateLoader builds the loader for each id and
	 * onLoadFinished decides the next step by the same id.
	 */
	private final int UPDATE_ALL_GUARDIANS_UNVISITED = 2;
	private final int UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER = 3;
	private final int UPDATE_TIME_UTILIZED = 4;

	//trail details we get from the intent extras
	private Integer mTrailMode;
	/**
	 * Boxed so that null in initialize means "not restored from saved state", which makes the
	 * intent extra fill it in.
	 */
	private Long mTrailId;
	private Integer mGuardianNumber;
	private Integer mMarkerImageId;
	private Boolean mIsLastGuardian;
	private Long mGuardianId;
	/**
	 * Seconds left at the moment the current timer run started; each tick subtracts the elapsed
	 * whole seconds from it.
	 */
	private Integer mOriginalTimeLeft;
	/**
	 * Total seconds for the trail; time used is mPlayDuration minus mTimeLeft, both in the loader
	 * update and in the win message.
	 */
	private Integer mPlayDuration;

	private CustomProgressDialog mProgressDialog;

	//some constants for timer
	private final int REFRESH_RATE = 500;
	/**
	 * Seconds left at the last tick; -1 means no tick has run since initialize.
	 */
	private int mTimeLeft = -1;
	private Timer mTimer;
	private long mStartTime;
	private final int TIMER_STATE_PAUSED = 1;
	private final int TIMER_STATE_RUNNING = 2;
	/**
	 * onPause sets PAUSED so ticks are ignored, though the Timer keeps firing until onStop cancels
	 * it.
	 */
	private int mCurrentTimerState = TIMER_STATE_RUNNING;
	/**
	 * Set once in onObjectLoaded; onResume restarts the countdown only after this, so no time runs
	 * while the model is still loading.
	 */
	private AtomicBoolean mIsModelLoaded = new AtomicBoolean(false);
	/**
	 * Set when time runs out or the last guardian is found; it keeps startCountDownTimer from
	 * running again.
	 */
	private boolean mIsGameEnded = false;

	/**
	 * Rebases the countdown on the last known time. Example: started with 300, a tick computed
	 * 260, then the activity paused; restarting sets mOriginalTimeLeft to 260 and mStartTime to
	 * now, so the paused seconds are not counted.
	 */
	private void startCountDownTimer() {
		// An ended game, won or lost, keeps its timer stopped.
		if(mIsGameEnded) {
			return;
		}
		// Cancels any earlier timer so two tasks never tick at once.
		stopCountDownTimer();
		
		// With no tick yet, the value from extras or saved state is kept as the starting point.
		if(mTimeLeft != -1) {
			mOriginalTimeLeft = mTimeLeft;
		}
		mStartTime = System.currentTimeMillis();
		mTimer = new Timer();
		// Delay 0 makes the first tick, and so the first display update, happen at once.
		mTimer.schedule(new CustomTimerTask(), 0, REFRESH_RATE);
	}
	
	private void stopCountDownTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}
	
	/**
	 * Runs on the Timer's own thread and only posts a message, so all field updates and view work
	 * happen on the handler's thread.
	 */
	private class CustomTimerTask extends TimerTask {
		@Override
		public void run() {
			mTimerHander.sendEmptyMessage(0);
		}		
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there.
	 */
	private Handler mTimerHander = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(mCurrentTimerState == TIMER_STATE_RUNNING) {
				// Integer division drops the fraction: 2999 ms counts as 2 seconds.
				int elapsedTimeInSec = (int)((System.currentTimeMillis() - mStartTime) / 1000);
				// Example: 120 at start and 2.5 s elapsed gives 120 - 2 = 118.
				mTimeLeft = mOriginalTimeLeft - elapsedTimeInSec;
				
				if(mySetupToUse != null) {
					if (mySetupToUse instanceof IndoorLocationCheckSetup) {
						((IndoorLocationCheckSetup)mySetupToUse).updateTimeDisplayView(mTimeLeft);
					} else if(mySetupToUse instanceof OutdoorLocationCheckSetup) {
						((OutdoorLocationCheckSetup)mySetupToUse).updateTimeDisplayView(mTimeLeft);
					}
				}
				
				//check if timer has reached 0. If so, ending game. 
				if(mTimeLeft <= 0) {
					//took too much time. Game over.
					stopCountDownTimer();
					// Marks the game over before the loader runs, so a later onResume cannot start
					// the timer again.
					mIsGameEnded = true;
					
					//need to reset guardian visited for all guardians
					getSupportLoaderManager().restartLoader(UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER, null, LocateUsingCameraActivity.this);
				}
				
			}
			// Returning false lets the Handler's own handleMessage run, which does nothing here.
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: the Setup constructors below read the trail mode, the marker image id
		// and the last-guardian flag.
		initialize(savedInstanceState);

		// Any mode other than indoor, including -1 when the extra is missing, gets the outdoor
		// setup.
		Setup setupToUse;
		//trail mode 1 is the indoor mode
		if (mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
			setupToUse = new IndoorLocationCheckSetup(this,
					this.mMarkerImageId, this.mIsLastGuardian);
		}else {
			setupToUse = new OutdoorLocationCheckSetup(this,
					this.mMarkerImageId, this.mIsLastGuardian);
		}
		// The Setup is passed through the static holder and consumed by runSetup.
		staticSetupHolder = setupToUse;
		runSetup();
	}

	/**
	 * Saved state wins over intent extras; each field still null after that is read from the
	 * extras. Int and long extras default to -1, the serializable ones to null when absent.
	 */
	private void initialize(Bundle savedInstanceState) {
		//get from saved instance state first
		if (null != savedInstanceState) {
			mTrailMode = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA");
			mTrailId = (Long) savedInstanceState.getSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA");
			mGuardianNumber = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA");
			mMarkerImageId = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA");
			mIsLastGuardian = (Boolean) savedInstanceState.getSerializable("com.lorvino.templetreasure.IS_LAST_GUARDIAN_EXTRA");
			mGuardianId = (Long) savedInstanceState.getSerializable("com.lorvino.templetreasure.GUARDIAN_ID_EXTRA");
			mOriginalTimeLeft = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.TIME_LEFT_EXTRA");
			mPlayDuration = (Integer) savedInstanceState.getSerializable("com.lorvino.templetreasure.PLAYDURATION_EXTRA");
		}

		//get from the intent extras
		Bundle extras = getIntent().getExtras();

		if (mTrailMode == null) {
			mTrailMode = extras == null ? -1 : extras
					.getInt("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", -1);
		}
		if (mTrailId == null) {
			mTrailId = extras == null ? -1L : extras.getLong("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1L);
		}

		if (mGuardianNumber == null) {
			mGuardianNumber = extras == null ? -1 : extras
					.getInt("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", -1);
		}

		if (mMarkerImageId == null) {
			mMarkerImageId = extras == null ? -1 : extras.getInt(
					"com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA", -1);
		}
		if (mIsLastGuardian == null) {
			mIsLastGuardian = extras == null ? null : (Boolean)extras.getSerializable("com.lorvino.templetreasure.IS_LAST_GUARDIAN_EXTRA");
		}
		if (mGuardianId == null) {
			mGuardianId = extras == null ? null : (Long)extras.getSerializable("com.lorvino.templetreasure.GUARDIAN_ID_EXTRA");
		}
		if (mOriginalTimeLeft == null) {
			mOriginalTimeLeft = extras == null ? null : (Integer) extras.getSerializable("com.lorvino.templetreasure.TIME_LEFT_EXTRA");
		}
		if (mPlayDuration == null) {
			mPlayDuration = extras == null ? null : (Integer)extras.getSerializable("com.lorvino.templetreasure.PLAYDURATION_EXTRA");
		}
		// Clears the tick sentinel so the first timer start counts from mOriginalTimeLeft.
		mTimeLeft=-1;
	}

	/**
	 * The Setup that receives every forwarded lifecycle and key call; null if runSetup found none.
	 */
	private Setup mySetupToUse;

	/**
	 * Takes the Setup from the static holder and runs it, or logs and finishes when the holder is
	 * empty.
	 */
	private void runSetup() {
		if (staticSetupHolder != null) {
			mySetupToUse = staticSetupHolder;
			staticSetupHolder = null; // allow to be subject to garbage
			// collection later
			mySetupToUse.run(this);
		} else {
			Log
			.e(
					ERROR_TAG + "setupScreen",
					"There was no Setup specified to use. Please use CameraActivity.show(..) when you want to use this way of starting the AR-view!");
			finish();
		}
	}

	/**
	 * Called by activities which want to use the AR view to check the
	 * location of the current guardian
	 */
	public static void startWithSetup(Activity currentActivity, final Integer requestCode, final Integer trailMode, 
			final Long trailId, final Integer guardianNumber, final Integer markerImageId, final Boolean isLastGuardian, 
			final Long guardianId, final Integer timeLeft, final Integer playDuration) {
		// Started for a result; onBackPressed returns the seconds left under TIME_LEFT_EXTRA with
		// RESULT_CANCELED.
		final Intent intent = new Intent(currentActivity,
				LocateUsingCameraActivity.class);

		intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", trailMode);
		intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", trailId);
		intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", guardianNumber);
		intent.putExtra("com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA", markerImageId);
		intent.putExtra("com.lorvino.templetreasure.IS_LAST_GUARDIAN_EXTRA", isLastGuardian);
		intent.putExtra("com.lorvino.templetreasure.GUARDIAN_ID_EXTRA", guardianId);
		intent.putExtra("com.lorvino.templetreasure.TIME_LEFT_EXTRA", timeLeft);
		intent.putExtra("com.lorvino.templetreasure.PLAYDURATION_EXTRA", playDuration);

		currentActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Hand-off slot written in onCreate and cleared by runSetup.
	 */
	private static Setup staticSetupHolder;

	@Override
	protected void onRestart() {
		if (mySetupToUse != null)
			mySetupToUse.onRestart(this);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Resumes counting; the timer restart is skipped until the model is loaded.
		mCurrentTimerState = TIMER_STATE_RUNNING;
		if(mIsModelLoaded.get()) {
			startCountDownTimer();
		}
		
		if (mySetupToUse != null)
			mySetupToUse.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		if (mySetupToUse != null)
			mySetupToUse.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Cancels the timer itself; onResume starts a new one from the last tick's value.
		stopCountDownTimer();
		
		if (mySetupToUse != null)
			mySetupToUse.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mySetupToUse != null)
			mySetupToUse.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Ticks arriving between here and onStop are ignored, so mTimeLeft stays at the last value
		// shown.
		mCurrentTimerState = TIMER_STATE_PAUSED;
		if (mySetupToUse != null)
			mySetupToUse.onPause(this);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Setup gets the key first; only keys it does not consume go to the default handling.
		if (mySetupToUse != null
				&& mySetupToUse.onKeyDown(this, keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Posted to the UI thread so callers on other threads can use it; commitAllowingStateLoss lets
	 * the dialog be added even after state is saved.
	 */
	public void showNoticeDialogWithOKButton(final String message, final int callerId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertManager alertManager = AlertManager.newInstance(message, getString(R.string.OK_label), null, callerId);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();                    
				ft.add(alertManager, null);
				ft.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Same as above but takes string resource ids.
	 */
	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertManager alertManager = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();                    
				ft.add(alertManager, null);
				ft.commitAllowingStateLoss();
			}
		});
	}

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		// The callerId given when the dialog was shown decides what the OK button does.
		switch(callerId) {
		case Constants.DIALOG_DISMISS_ONLY_CALLERID: //instruction message
			dialog.dismiss();
			break;
		case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
			dialog.dismiss();
			finish();
			break;
		case Constants.DIALOG_RESTART_APP_CALLERID: //game over or game won message
			dialog.dismiss();
			
			// CLEAR_TOP returns to an existing MainActivity and removes the activities above it.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			dialog.dismiss();
			break;
		}
		
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();
	}

	@Override
	public void onObjectClicked(Boolean isLastGuardian) {
		mIsLastGuardian = isLastGuardian;
		
		if(mIsLastGuardian) {
			stopCountDownTimer();
			mIsGameEnded = true;
			getSupportLoaderManager().restartLoader(UPDATE_ALL_GUARDIANS_UNVISITED, null, this);
		} else {			
			getSupportLoaderManager().restartLoader(UPDATE_GUARDIAN_VISITED, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
		outState.putSerializable("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrailMode);
		outState.putSerializable("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber);
		outState.putSerializable("com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA", mMarkerImageId);
		outState.putSerializable("com.lorvino.templetreasure.IS_LAST_GUARDIAN_EXTRA", mIsLastGuardian);
		outState.putSerializable("com.lorvino.templetreasure.GUARDIAN_ID_EXTRA", mGuardianId);
		// Saves the time left at the last tick, or at the last timer start if none has run yet. A
		// recreated activity counts from that value.
		outState.putSerializable("com.lorvino.templetreasure.TIME_LEFT_EXTRA", mTimeLeft == -1 ? mOriginalTimeLeft : (Integer) mTimeLeft);
		outState.putSerializable("com.lorvino.templetreasure.PLAYDURATION_EXTRA", mPlayDuration);
	}
	
	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle bundle) {
		// Stays null for an id not listed below.
		GenericDbLoader detailsLoader = null;

		if (loaderId == UPDATE_GUARDIAN_VISITED) {
			Guardian guardianToUpdate = new Guardian();
			guardianToUpdate.set_id(mGuardianId);
			guardianToUpdate.setIsVisited(GuardianDbLoader.VISITED_YES);

			//2 updates the given guardian's details
			detailsLoader = new GuardianDbLoader(getApplicationContext(),
					GenericDbLoader.UPDATE, guardianToUpdate);
		} else if(loaderId == UPDATE_ALL_GUARDIANS_UNVISITED) {
			//102 updates all guardians of the trail
			detailsLoader = new GuardianDbLoader(getApplicationContext(),
					GuardianDbLoader.UPDATE_ALL_GUARDIANS_UNVISITED, mTrailId);
		} else if(loaderId == UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER) {
			// The same reset as UPDATE_ALL_GUARDIANS_UNVISITED, without counting a treasure
			// discovered; onLoadFinished shows the game over message.
			detailsLoader = new GuardianDbLoader(getApplicationContext(),
					GuardianDbLoader.UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER, mTrailId);
		} else if(loaderId == UPDATE_TIME_UTILIZED) {
			Trail trailToUpdate = new Trail();
			trailToUpdate.set_id(mTrailId);
			// Example: duration 600 and 450 left records 150 seconds used.
			trailToUpdate.setPlayDurationUtilized(mPlayDuration - mTimeLeft);

			//2 updates the given trail's details
			detailsLoader = new TrailDbLoader(getApplicationContext(),
					GenericDbLoader.UPDATE, trailToUpdate);
		}

		return detailsLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Object> loader, Object details) {
		if (loader.getId() == UPDATE_GUARDIAN_VISITED) {
			getSupportLoaderManager().restartLoader(UPDATE_TIME_UTILIZED, null, this);
		} else if(loader.getId() == UPDATE_ALL_GUARDIANS_UNVISITED) {
			// Time taken for the win message is mPlayDuration minus the last tick's mTimeLeft.
			showNoticeDialogWithOKButton(getString(R.string.game_win_msg, Utils.getTimeToDisplay(mPlayDuration - mTimeLeft)), Constants.DIALOG_RESTART_APP_CALLERID);
		} else if(loader.getId() == UPDATE_ALL_GUARDIANS_UNVISITED_GAME_OVER) {
			showNoticeDialogWithOKButton(R.string.game_over, Constants.DIALOG_RESTART_APP_CALLERID);
		} else if(loader.getId() == UPDATE_TIME_UTILIZED) {
			Intent intent = new Intent(this, DisplayNextGuardianOnMapActivity.class);
			// The map screen gets the next guardian number on the same trail.
			intent.putExtra("com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA", mGuardianNumber + 1);
			intent.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
			intent.putExtra("com.lorvino.templetreasure.TRAIL_MODE_EXTRA", mTrailMode);
			intent.putExtra("com.lorvino.templetreasure.VIEW_ONLY_EXTRA", false);

			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Object> loader) {
		//do nothing
	}

	@Override
	public void showProgressDialog() {
		// Dismisses any shown dialog first so only one progress dialog is held.
		hideProgressDialog();

		mProgressDialog = CustomProgressDialog.newInstance(R.string.loading_msg);
		mProgressDialog.setCancelable(false);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(mProgressDialog);
		ft.add(mProgressDialog, null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void hideProgressDialog() {
		if(mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onDialogDismissed() {
		
	}

	@Override
	public void onDialogCancelled() {
		// Cancelling the progress dialog closes the activity.
		finish();
	}

	@Override
	public void onBackPressed() {
		//return the time left to the caller
		Intent returnIntent = new Intent();
		// Holds -1 if no tick has run yet.
		returnIntent.putExtra("com.lorvino.templetreasure.TIME_LEFT_EXTRA", mTimeLeft);
		setResult(RESULT_CANCELED,returnIntent);
		finish();
	}


	@Override
	public void onObjectLoaded() {
		// Marks the model loaded so onResume can restart the timer, then starts counting now.
		mIsModelLoaded.set(true);
		startCountDownTimer();
	}

	@Override
	public void showInstructions() {
		int messageId;
		
		if(mTrailMode.intValue() == TrailDbLoader.TRAILMODE_INDOOR) {
			if(mIsLastGuardian) {
				messageId = R.string.check_treasure_indoor2;
			} else {
				messageId = R.string.check_guardian_indoor2;
			}
		} else {
			if(mIsLastGuardian) {
				messageId = R.string.check_treasure_outdoor2;
			} else {
				messageId = R.string.check_guardian_outdoor2;
			}
		}
		showNoticeDialogWithOKButton(messageId, Constants.DIALOG_DISMISS_ONLY_CALLERID);
	}
}
