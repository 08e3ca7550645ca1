package com.lorvino.templetreasure.database;

/**
 * One row of the CharacterImage table: a guardian character, its printed marker id and the
 * drawable that shows it.
 */
public class CharacterImage {

	private Long _id;
	private Integer markerId;
	private String title;
	private String description;
	private Integer drawableId;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Integer getMarkerId() {
		return markerId;
	}

	public void setMarkerId(Integer markerId) {
		this.markerId = markerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(Integer drawableId) {
		this.drawableId = drawableId;
	}
}
