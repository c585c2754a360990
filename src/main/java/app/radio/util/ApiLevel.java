/*
 * Reports whether the device's SDK level is at least Jelly Bean or at least Lollipop.
 */
package app.radio.util;

import android.os.Build;

public class ApiLevel {
	public static boolean supportsJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean supportsLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
