/*
 * Writes messages to the Android debug log while its DEBUG flag is set.
 */
package ua.renlalix.console;

import android.util.Log;

public class Logger {

	private static final boolean DEBUG = true;

	public static void log(String tag, String message) {
		if (DEBUG == true) {
			Log.d(tag, message);
		}
	}
}
