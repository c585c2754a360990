/*
 * Shows the app's settings screen, built from an XML preference resource. The values are stored in
 * the shared preferences file named PCRadio, the same file RateMePopup reads and writes. Changes
 * to the lockscreen and equalizer preferences are also passed to RadioHelper along with the host
 * activity.
 */
package com.garrorel.pcradio.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.garrorel.pcradio.RadioActivity;
import com.garrorel.pcradio.service.RadioHelper;
import com.garrorel.pcradio.service.RadioService;
import com.garrorel.pcradiopd.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Sets the action bar title; the cast assumes the host activity is a RadioActivity with a
     * support action bar.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((RadioActivity)getActivity()).getSupportActionBar().setTitle(R.string.menu_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource, so the preferences are read from and
        // written to the PCRadio file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("PCRadio");

        addPreferencesFromResource(R.xml.preferences);
        // Only these two preferences get this listener, so onPreferenceChange only ever sees their
        // keys.
        findPreference(RadioService.PREF_ENABLE_LOCKSCREEN).setOnPreferenceChangeListener(this);
        findPreference(RadioService.PREF_ENABLE_EQUALIZER).setOnPreferenceChangeListener(this);
    }

    // Relays the user's own change of a check box to the service.
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any key other than the lockscreen key is treated as the equalizer key; the Boolean casts
        // assume both are two-state preferences.
        if (RadioService.PREF_ENABLE_LOCKSCREEN.equals(preference.getKey()))
            RadioHelper.setLockscreenEnabled(getActivity(), (Boolean) newValue);
        else
            RadioHelper.setEqualizerEnabled(getActivity(), (Boolean) newValue);
        // Returning true lets the preference store the new value once the helper has been called.
        return true;
    }

}
