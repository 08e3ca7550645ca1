// Stand-in for the DroidAR AR engine (not served by a registry): the engine's log, written to Android's log.
package util;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
