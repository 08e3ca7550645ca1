// Stand-in for the DroidAR AR engine (not served by a registry): an action that reacts to input events and moves the camera. No events reach it here.
package actions;

import worldData.Updateable;

public abstract class Action implements Updateable {
}
