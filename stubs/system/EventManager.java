// Stand-in for the DroidAR AR engine (not served by a registry): keeps the actions registered for input events; no sensor events are delivered.
package system;

import actions.Action;

import java.util.ArrayList;
import java.util.List;

public class EventManager {

	private final List<Action> mOnTrackballActions = new ArrayList<Action>();
	private final List<Action> mOnOrientationChangedActions = new ArrayList<Action>();
	private final List<Action> mOnLocationChangedActions = new ArrayList<Action>();

	public void addOnTrackballAction(Action action) {
		mOnTrackballActions.add(action);
	}

	public void addOnOrientationChangedAction(Action action) {
		mOnOrientationChangedActions.add(action);
	}

	public void addOnLocationChangedAction(Action action) {
		mOnLocationChangedActions.add(action);
	}
}
