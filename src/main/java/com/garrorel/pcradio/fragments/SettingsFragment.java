package com.garrorel.pcradio.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.garrorel.pcradio.RadioActivity;
import com.garrorel.pcradiopd.R;

public class SettingsFragment extends PreferenceFragment {
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((RadioActivity)getActivity()).getSupportActionBar().setTitle(R.string.menu_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before addPreferencesFromResource so the screen reads and writes the
        // "PCRadio" file, the same file RateMePopup uses.
        getPreferenceManager().setSharedPreferencesName("PCRadio");

        addPreferencesFromResource(R.xml.preferences);
    }

}
