// Stand-in for the DroidAR AR engine (not served by a registry): a holder for one object.
package util;

public class Wrapper {

	private Object mObject;

	public void setTo(Object object) {
		mObject = object;
	}
}
