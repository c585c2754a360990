/*
 * Forwards info-level messages to Android's Log under the caller's tag.
 */
package app.radio.util;

import android.util.Log;

public class AppLog {
	public static void logInfo(String tag, String text) {
		Log.i(tag, text);
	}
}
