package com.lorvino.templetreasure.database;

import java.util.ArrayList;
import java.util.List;

/**
 * A trail together with its guardians, in guardian order. The guardian list exists from
 * construction, so callers can add to it straight away.
 */
public class TrailGamePlay {

	private Trail mTrail;
	private List<Guardian> mGuardians = new ArrayList<Guardian>();

	public Trail getTrail() {
		return mTrail;
	}

	public void setTrail(Trail trail) {
		this.mTrail = trail;
	}

	public List<Guardian> getGuardians() {
		return mGuardians;
	}

	public void setGuardians(List<Guardian> guardians) {
		this.mGuardians = guardians;
	}
}
