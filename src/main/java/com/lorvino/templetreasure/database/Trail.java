/*
 * Carries one trail's settings as a Serializable value. Every field is a boxed type, so each
 * getter returns null until its setter has been called.
 */
package com.lorvino.templetreasure.database;

import java.io.Serializable;

public class Trail implements Serializable {


	/**
	 * Fixed stream version. Changing it makes Trail objects serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * GuardianDbLoader's game-id requests use this value both as the Guardian rows' trailId and as
	 * the Trail row's _id.
	 */
	private Long _id;
	private String title;
	private Integer mode;
	private Integer numOfGuardians;
	/**
	 * A Boolean object, so it can be null as well as true or false; test it for null before
	 * unboxing.
	 */
	private Boolean shouldResume;
	private Integer startGuardianNumber;
	private Integer autoCreated;
	private Integer playDuration;
	/**
	 * Reset to 0 in the Trail table by GuardianDbLoader.updateAllGuardiansAsUnvisited, which matches
	 * the row by _id.
	 */
	private Integer playDurationUtilized;
	
	public Long get_id() {
		return _id;
	}
	public void set_id(Long _id) {
		this._id = _id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getMode() {
		return mode;
	}
	public void setMode(Integer mode) {
		this.mode = mode;
	}
	public Integer getNumOfGuardians() {
		return numOfGuardians;
	}
	public void setNumOfGuardians(Integer numOfGuardians) {
		this.numOfGuardians = numOfGuardians;
	}
	public Boolean getShouldResume() {
		return shouldResume;
	}
	public void setShouldResume(Boolean shouldResume) {
		this.shouldResume = shouldResume;
	}
	public Integer getStartGuardianNumber() {
		return startGuardianNumber;
	}
	public void setStartGuardianNumber(Integer startGuardianNumber) {
		this.startGuardianNumber = startGuardianNumber;
	}
	public Integer getAutoCreated() {
		return autoCreated;
	}
	public void setAutoCreated(Integer autoCreated) {
		this.autoCreated = autoCreated;
	}
	
	public Integer getPlayDuration() {
		return playDuration;
	}
	public void setPlayDuration(Integer playDuration) {
		this.playDuration = playDuration;
	}
	
	public Integer getPlayDurationUtilized() {
		return playDurationUtilized;
	}
	public void setPlayDurationUtilized(Integer playDurationUtilized) {
		this.playDurationUtilized = playDurationUtilized;
	}
	
}
