/*
 * Sends commands to RadioService and passes the service's broadcast events on to a RadioListener.
 * Each static method builds an explicit intent for RadioService, sets one action and any extras,
 * and calls startService, so callers need no instance. The instance side owns one StatusReceiver.
 * register() subscribes it to seven event actions, then asks the service for its state.
 * unregister() must later remove it from the same context. Incoming broadcasts are matched by
 * action and passed to the matching listener callback.
 */
package com.garrorel.pcradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class RadioHelper {
    private final Context context;
    private final RadioListener listener;
    /**
     * The single receiver instance; unregisterReceiver needs this same object, so it is created
     * once in the constructor and never replaced.
     */
    private final StatusReceiver notification;
    static String TAG = "RadioHelper";
    /**
     * While false, log() writes nothing, so every log call in this class is silent by default.
     */
    static boolean debug = false;

    public RadioHelper(Context context, RadioListener listener) {
        this.context = context;
        this.listener = listener;
        this.notification = new StatusReceiver();
    }

    /**
     * Plain ACTION_PLAY with no extras; playChannel sends the same action but adds channel id,
     * quality and title.
     */
    public static void startRadio(Context context) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_PLAY);
        context.startService(serviceIntent);
    }

    /**
     * The extra keys "eqLine" and "eqGain" must match the names the service reads, or the line and
     * gain arrive missing.
     */
    public static void setEqualizerGain(Context context, int line, float gain) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_SET_EQ_GAIN);
        serviceIntent.putExtra("eqLine", line);
        serviceIntent.putExtra("eqGain", gain);
        context.startService(serviceIntent);
    }

    public static void playChannel(Context context, int id, int quality, String radioTitle) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_PLAY);
        serviceIntent.putExtra("channelId", id);
        serviceIntent.putExtra("quality", quality);
        serviceIntent.putExtra("radioTitle", radioTitle);
        context.startService(serviceIntent);
    }

    /**
     * Shares the "enabled" extra key with setLockscreenEnabled; only the action tells the service
     * which setting to change.
     */
    public static void setEqualizerEnabled(Context context, boolean enabled) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_SET_EQ_ENABLED);
        serviceIntent.putExtra("enabled", enabled);
        context.startService(serviceIntent);
    }

    /**
     * A null message is skipped even with debug on, because Log.i would otherwise be given null
     * text.
     */
    public static void log(String msg) {
        if (debug && msg != null) {
            Log.i(TAG, msg);
        }
    }

    public static void pauseRadio(Context context) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_PAUSE);
        context.startService(serviceIntent);
    }

    public static void setLockscreenEnabled(Context context, boolean enabled) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_SET_LOCKSCREEN_ENABLED);
        serviceIntent.putExtra("enabled", enabled);
        context.startService(serviceIntent);
    }

    public static void stopRadio(Context context) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_STOP);
        context.startService(serviceIntent);
    }

    public static void requestState(Context context) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_REQUEST_STATE);
        context.startService(serviceIntent);
    }

    public static void playNext(Context context) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_NEXT);
        context.startService(serviceIntent);
    }

    public static void playPrevious(Context context) {
        Intent serviceIntent = new Intent(context, RadioService.class);
        serviceIntent.setAction(RadioService.ACTION_PREVIOUS);
        context.startService(serviceIntent);
    }

    /**
     * The filter lists seven event actions, and only intents whose action is among them reach
     * onReceive.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RadioService.EVENT_PLAYBACK_STARTED);
        filter.addAction(RadioService.EVENT_STATION_CHANGED);
        filter.addAction(RadioService.EVENT_PLAYBACK_STATE);
        filter.addAction(RadioService.EVENT_SERVICE_STATUS);
        filter.addAction(RadioService.EVENT_SONG_INFO_CHANGED);
        filter.addAction(RadioService.EVENT_PLAYBACK_STOPPED);
        filter.addAction(RadioService.EVENT_BUFFERING);
        this.context.registerReceiver(this.notification, filter);
        // The state request goes out after registerReceiver, so a reply the service broadcasts
        // cannot arrive before the receiver is listening.
        requestState(this.context);
    }

    public void unregister() {
        // Android throws IllegalArgumentException if this receiver is not currently registered, so
        // each unregister must follow one register.
        this.context.unregisterReceiver(this.notification);
    }

    /**
     * An inner, non-static class, so it reaches the outer instance's listener through
     * RadioHelper.this.
     */
    class StatusReceiver extends BroadcastReceiver {
        StatusReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            RadioHelper.log("receive " + intent.getAction());
            // EVENT_SERVICE_STATUS passes the filter but has no branch here, so it is only logged
            // and then dropped.
            if (intent.getAction().equals(RadioService.EVENT_PLAYBACK_STARTED)) {
                // Missing extras fall back to defaults: channelId 0 and a null radioTitle.
                RadioHelper.this.listener
                        .onPlaybackStarted(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_STATION_CHANGED)) {
                // The playing argument is fixed to false; no playing flag is read from this
                // broadcast.
                RadioHelper.this.listener
                        .onStationChanged(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"), false);
            } else if (intent.getAction().equals(RadioService.EVENT_SONG_INFO_CHANGED)) {
                RadioHelper.this.listener
                        .onSongInfoChanged(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"), intent.getStringExtra("songInfo"));
            } else if (intent.getAction().equals(RadioService.EVENT_PLAYBACK_STOPPED)) {
                RadioHelper.this.listener
                        .onPlaybackStopped(intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_PLAYBACK_STATE)) {
                RadioHelper.this.listener
                        .onPlaybackStateChanged(intent.getBooleanExtra("playback", false), intent.getIntExtra("channelId", 0), intent.getStringExtra("radioTitle"), intent.getStringExtra("songInfo"));
            } else if (intent.getAction().equals(RadioService.EVENT_BUFFERING)) {
                // The buffering value is read as a long extra, defaulting to 0 when absent.
                RadioHelper.this.listener.onBufferingChanged(intent.getLongExtra("buffering", 0L));
            }
        }
    }
}
