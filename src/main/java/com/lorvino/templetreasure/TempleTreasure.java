package com.lorvino.templetreasure;

import android.app.Application;
import android.content.Intent;

import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailGamePlay;

import java.util.List;

/**
 * Process-wide state, held in memory only. It lives as long as the process and is not persisted.
 */
public class TempleTreasure extends Application {

	// Don't expose variables, but provide only accessor methods

	// Broadcasted intent
	private Intent mBroadcastedIntent = null;
	
	// Object holding trail
	private TrailGamePlay mTrailGamePlay = null;
	
	// Premium version
	private boolean mPremiumVersion = false;
	
	public Intent getBroadcastedIntent() {
		return mBroadcastedIntent;
	}
	
	public void setBroadcastedIntent(Intent broadcastedIntent) {
		mBroadcastedIntent = broadcastedIntent;
	}
	
	public TrailGamePlay getTrailGamePlay() {
		return mTrailGamePlay;
	}
	
	/**
	 * Any earlier game play is replaced, together with its guardians.
	 */
	public void addTrailToGamePlay(Trail trail) {
		mTrailGamePlay = new TrailGamePlay();
		mTrailGamePlay.setTrail(trail);
	}
	
	public Trail getTrailFromGamePlay() {
		return mTrailGamePlay == null ? null : mTrailGamePlay.getTrail();
	}
	
	/**
	 * Add the guardian to the existing trail
	 * @param guardian
	 * @throws Exception
	 */
	public void addGuardianToGamePlay(Guardian guardian) throws Exception {
		// Guardians can only be added after addTrailToGamePlay has created the game play.
		if(mTrailGamePlay == null)
			throw new Exception("Create a trail before adding guardian");
		
		mTrailGamePlay.getGuardians().add(guardian);
	}
	
	/**
	 * Set the given guardian. Use this if you want to set all the guardians.
	 * @param guardians
	 * @throws Exception
	 */
	public void setGuardiansToGamePlay(List<Guardian> guardians) throws Exception {
		if(mTrailGamePlay == null)
			throw new Exception("Create a trail before adding guardian");
		
		// The existing guardian list is refilled in place rather than replaced. A null argument
		// throws only after the old guardians have been cleared.
		mTrailGamePlay.getGuardians().clear();
		mTrailGamePlay.getGuardians().addAll(guardians);
	}

	public boolean isPremiumVersion() {
		return mPremiumVersion;
	}

	public void setPremiumVersion(boolean premiumVersion) {
		this.mPremiumVersion = premiumVersion;
	}
	
}
