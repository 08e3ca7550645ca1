/*
 * Holds the player's counts and badge texts as boxed fields that stay null until set. Its
 * treasuresDiscovered matches the PlayerStats column that GuardianDbLoader increases by one when
 * countTreasure is set.
 */
package com.lorvino.templetreasure.database;

public class PlayerStats {

/**
 * Mirrors the treasuresDiscovered column; this class does no database access itself.
 */
private Integer treasuresDiscovered;
private Integer trailsCreated;
private String hunterBadge;
private String hunterDesc;
private String protectorBadge;
private String protectorDesc;

public Integer getTreasuresDiscovered() {
	return treasuresDiscovered;
}
public void setTreasuresDiscovered(Integer treasuresDiscovered) {
	this.treasuresDiscovered = treasuresDiscovered;
}
public Integer getTrailsCreated() {
	return trailsCreated;
}
public void setTrailsCreated(Integer trailsCreated) {
	this.trailsCreated = trailsCreated;
}
public String getHunterBadge() {
	return hunterBadge;
}
public void setHunterBadge(String hunterBadge) {
	this.hunterBadge = hunterBadge;
}
public String getHunterDesc() {
	return hunterDesc;
}
public void setHunterDesc(String hunterDesc) {
	this.hunterDesc = hunterDesc;
}
public String getProtectorBadge() {
	return protectorBadge;
}
public void setProtectorBadge(String protectorBadge) {
	this.protectorBadge = protectorBadge;
}
public String getProtectorDesc() {
	return protectorDesc;
}
public void setProtectorDesc(String protectorDesc) {
	this.protectorDesc = protectorDesc;
}

} //End of class PlayerStats
