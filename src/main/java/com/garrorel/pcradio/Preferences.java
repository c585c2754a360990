package com.garrorel.pcradio;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	/**
	 * The "PCRadio" file that SettingsFragment and RateMePopup use.
	 */
	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences("PCRadio", Context.MODE_PRIVATE);
	}
}
