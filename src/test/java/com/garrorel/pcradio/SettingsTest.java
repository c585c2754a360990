/*
 * Checks the settings screen opened from the menu and the effect of the settings on a playing
 * RadioService. Settings are tapped by list position: 0 is the lock-screen switch and 1 the
 * equalizer switch, as the assertions show. Effect parameters are read straight from BASS through
 * the player's and equalizer's private handle fields.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import audio.effects.Equalizer;

import com.garrorel.pcradio.fragments.PhonePlayerFragment;
import com.garrorel.pcradio.service.RadioHelper;
import com.garrorel.pcradiopd.R;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;

public class SettingsTest extends AppTestBase {
    private PreferenceFragment openSettings() {
        // first the service answers the player's state request, as Android would before the player leaves
        waitFor(() -> true);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof PreferenceFragment);
        // The settings replace the player fragment in the same container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The user's tap on the setting at that place in the list. */
    private void tap(PreferenceFragment settings, int position) {
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, position, 0);
    }

    @Test
    public void settingsOpenFromTheMenuAndBackReturnsToThePlayer() {
        start();
        PreferenceFragment settings = openSettings();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        // Three preferences, with the lock-screen switch ticked by default.
        assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_enable_lockscreen_controls")).isChecked());
        activity.onBackPressed();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof PhonePlayerFragment);
        assertEquals("Radio", activity.getSupportActionBar().getTitle());
        openSettings();
        // The action bar's home item also leads back to the player.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof PhonePlayerFragment);
    }

    private BASS_FX.BASS_BFX_PEAKEQ band(int fx, int band) {
        BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
        eq.lBand = band;
        // Null when the query fails, as it does for a freed effect handle.
        return BASS.BASS_FXGetParameters(fx, eq) ? eq : null;
    }

    @Test
    public void equalizerSwitchAndGainsReachThePlayingStream() {
        start();
        play("Harbour Jazz");
        Equalizer equalizer = (Equalizer) field(field(service, "player"), "equalizer");
        RadioHelper.setEqualizerGain(app, 3, 0.5f);
        RadioHelper.setEqualizerGain(app, -1, 1f);
        // Both gain commands reach the service here, before the effect handles are read.
        deliver();
        int eqFx = (Integer) field(equalizer, "eqFx");
        // 7.5 plus the compressor's offset: -0.1 * (1 / 5 - 1)
        assertEquals(7.58f, band(eqFx, 3).fGain, 0.001f);
        BASS_FX.BASS_BFX_VOLUME volume = new BASS_FX.BASS_BFX_VOLUME();
        BASS.BASS_FXGetParameters((Integer) field(field(field(service, "player"), "preamp"), "volumeFx"), volume);
        assertEquals(2.5f, volume.fVolume, 0.001f);

        PreferenceFragment settings = openSettings();
        tap(settings, 1);
        // Switching the equalizer off frees its effect: eqFx becomes 0 and the old handle no
        // longer answers.
        waitFor(() -> (Integer) field(equalizer, "eqFx") == 0);
        assertEquals(null, band(eqFx, 3));
        tap(settings, 1);
        waitFor(() -> (Integer) field(equalizer, "eqFx") != 0);
        // Switching it back on builds a new effect with the same band gain as before.
        assertEquals(7.58f, band((Integer) field(equalizer, "eqFx"), 3).fGain, 0.001f);
    }

    @Test
    public void lockScreenSwitchUntickedAsSettingsOpenReachesTheServiceOnce() {
        start();
        play("Harbour Jazz");
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap lands before the service has answered the state request, because only the looper
        // was idled.
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container), 0);
        // Commands are passed on by hand, not through deliver(), so a chain of commands that keeps
        // starting new ones fails after five instead of looping forever.
        for (int commands = 0; shadowOf(app).peekNextStartedService() != null; commands++) {
            assertTrue("the commands do not end", commands < 5);
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(Preferences.get(app).getBoolean("pref_enable_lockscreen_controls", true));
        assertEquals(Notification.VISIBILITY_PRIVATE, shadowOf(service).getLastForegroundNotification().visibility);
    }
}
