/*
 * Holds one guardian row as nullable wrapper fields with plain getters and setters and no logic of
 * its own. GenericDbLoader.getContentValues turns an instance into column values. It skips any
 * field that is null, -1 for numbers or blank for strings, so those values mean "leave this column
 * out".
 */
package com.lorvino.templetreasure.database;

import java.io.Serializable;

public class Guardian implements Serializable {

	/**
	 * Kept fixed so that serialized instances still read back after compatible changes to this
	 * class.
	 */
	private final static long serialVersionUID = 1L;

	/**
	 * Not copied by getContentValues, so the row id never enters the written values.
	 */
	private Long _id;
	private Long trailId;
	private Integer guardianType;
	/**
	 * Coordinates are kept as strings and written unchanged.
	 */
	private String latitude;
	private String longitude;
	private String accuracy;
	private String hintText;
	private Integer guardianNumber;
	private Integer isVisited; 
	private Integer markerId;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Long getTrailId() {
		return trailId;
	}

	public void setTrailId(Long trailId) {
		this.trailId = trailId;
	}

	public Integer getGuardianType() {
		return guardianType;
	}

	public void setGuardianType(Integer guardianType) {
		this.guardianType = guardianType;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getHintText() {
		return hintText;
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	public Integer getGuardianNumber() {
		return guardianNumber;
	}

	public void setGuardianNumber(Integer guardianNumber) {
		this.guardianNumber = guardianNumber;
	}

	public Integer getIsVisited() {
		return isVisited;
	}

	public void setIsVisited(Integer isVisited) {
		this.isVisited = isVisited;
	}

	public Integer getMarkerId() {
		return markerId;
	}

	public void setMarkerId(Integer markerId) {
		this.markerId = markerId;
	}  
}
