package com.lorvino.templetreasure.database;

/**
 * One row of the GameSettings table: a property label and its value.
 */
public class GameSetting {

	private Long _id;
	private String propertyLabel;
	private String propertyValue;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String getPropertyLabel() {
		return propertyLabel;
	}

	public void setPropertyLabel(String propertyLabel) {
		this.propertyLabel = propertyLabel;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
