/*
 * Owns one BassMediaPlayer along with the current station, quality, song text, buffering value and
 * play flag. onStartCommand dispatches the action intents. Play looks the station up in radio.db,
 * saves it as the last one, announces EVENT_STATION_CHANGED and starts the stream; next and
 * previous step through the station's group. Player callbacks are posted to the main thread, where
 * handleMessage updates the fields and broadcasts the matching EVENT_* intent. Except for
 * buffering, it also refreshes the notification and the widget. The logo loads asynchronously and
 * is applied only if it still belongs to the current station.
 */
package com.garrorel.pcradio.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import app.radio.util.AppLog;

import audio.effects.EffectItem;

import com.garrorel.basslib.player.BassMediaPlayer;
import com.garrorel.basslib.player.PlaybackListener;
import com.garrorel.pcradio.MyApp;
import com.garrorel.pcradio.Preferences;
import com.garrorel.pcradio.data.GroupItem;
import com.garrorel.pcradio.data.RadioChannel;
import com.garrorel.pcradio.widget.PlayWidgetProvider;
import com.garrorel.pcradiopd.R;
import com.j256.ormlite.stmt.SelectArg;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import data.storage.RadioDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Plays the stations of radio.db through BassMediaPlayer. Commands arrive as started-service
 * intents from RadioHelper, RadioNotification, PlayWidgetProvider and the sleep timer; every
 * change of the playback is broadcast as an EVENT_* intent and sent on to the notification and the
 * widget.
 */
public class RadioService extends Service implements PlaybackListener, Handler.Callback {
    /**
     * Command actions handled by onStartCommand; ACTION_WIDGET_UPDATE is the exception and is sent
     * out to PlayWidgetProvider instead.
     */
    public static final String ACTION_PLAY = "com.garrorel.pcradio.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.garrorel.pcradio.ACTION_PAUSE";
    public static final String ACTION_NOTIFICATION_PAUSE = "com.garrorel.pcradio.ACTION_NOTIFICATION_PAUSE";
    public static final String ACTION_STOP = "com.garrorel.pcradio.ACTION_STOP";
    public static final String ACTION_NEXT = "com.garrorel.pcradio.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.garrorel.pcradio.ACTION_PREVIOUS";
    public static final String ACTION_SET_EQ_GAIN = "com.garrorel.pcradio.ACTION_SET_EQ_GAIN";
    public static final String ACTION_SET_EQ_ENABLED = "com.garrorel.pcradio.ACTION_SET_EQ_ENABLED";
    public static final String ACTION_SET_LOCKSCREEN_ENABLED = "com.garrorel.pcradio.ACTION_SET_LOCKSCREEN_ENABLED";
    public static final String ACTION_REQUEST_STATE = "com.garrorel.pcradio.ACTION_REQUEST_STATE";
    public static final String ACTION_WIDGET_UPDATE = "com.garrorel.pcradio.ACTION_WIDGET_UPDATE";

    /**
     * Sent through broadcast(). Each carries channelId, radioTitle, songInfo, playback and
     * buffering extras.
     */
    public static final String EVENT_PLAYBACK_STARTED = "com.garrorel.pcradio.EVENT_PLAYBACK_STARTED";
    public static final String EVENT_STATION_CHANGED = "com.garrorel.pcradio.EVENT_STATION_CHANGED";
    public static final String EVENT_PLAYBACK_STATE = "com.garrorel.pcradio.EVENT_PLAYBACK_STATE";
    public static final String EVENT_SERVICE_STATUS = "com.garrorel.pcradio.EVENT_SERVICE_STATUS";
    public static final String EVENT_SONG_INFO_CHANGED = "com.garrorel.pcradio.EVENT_SONG_INFO_CHANGED";
    public static final String EVENT_PLAYBACK_STOPPED = "com.garrorel.pcradio.EVENT_PLAYBACK_STOPPED";
    public static final String EVENT_BUFFERING = "com.garrorel.pcradio.EVENT_BUFFERING";

    public static final String PREF_ENABLE_LOCKSCREEN = "pref_enable_lockscreen_controls";
    public static final String PREF_ENABLE_EQUALIZER = "pref_enable_equalizer";
    /**
     * The last station and quality are remembered so that a play intent without channelId resumes
     * them.
     */
    static final String PREF_LAST_CHANNEL = "lastChannelId";
    static final String PREF_LAST_QUALITY = "lastQuality";

    static String TAG = "RadioService";

    // Player callbacks come from the player's threads; they are handed to the main thread.
    private static final int MSG_BUFFERING = 1;
    private static final int MSG_STARTED = 2;
    private static final int MSG_TRACK = 3;
    private static final int MSG_STOPPED = 4;
    private static final int MSG_ERROR = 5;

    /**
     * Bound to the main looper, so handleMessage runs on the main thread, the same thread as
     * onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private BassMediaPlayer player;
    private RadioNotification notification;
    private RadioDatabaseHelper database;

    private RadioChannel channel;
    private String groupTitle = "";
    private Bitmap logo;
    /**
     * 1, medium, until a play sets it; it is also the fallback for play intents without a quality
     * extra.
     */
    private int quality = 1;
    /**
     * Starts empty and is reset to empty by each play until the player reports a track.
     */
    private String songInfo = "";
    private long buffering;
    private boolean playing;

    @Override
    public void onCreate() {
        super.onCreate();
        database = new RadioDatabaseHelper(this);
        notification = new RadioNotification(this);
        // Agent name, device buffer 200 ms, network buffer 2000 ms, 44100 Hz, float samples.
        player = new BassMediaPlayer(this, this, new EffectItem(getString(R.string.app_name), 200, 2000, 44100, true));
        // The equalizer follows the saved preference from creation on and is on when nothing is
        // saved.
        setEqualizerEnabled(Preferences.get(this).getBoolean(PREF_ENABLE_EQUALIZER, true));
    }

    @Override
    public void onDestroy() {
        player.release();
        database.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action. String.valueOf turns a null action into "null".
        // Neither matches any command.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_PLAY.equals(action)) {
            // An explicit channelId plays that station. Without it, the last saved station and
            // quality are replayed, and play ignores an id that has no row.
            if (intent.hasExtra("channelId")) {
                play(intent.getIntExtra("channelId", 0), intent.getIntExtra("quality", quality));
            } else {
                play(Preferences.get(this).getInt(PREF_LAST_CHANNEL, 0), Preferences.get(this).getInt(PREF_LAST_QUALITY, quality));
            }
        } else if (ACTION_PAUSE.equals(action) || ACTION_NOTIFICATION_PAUSE.equals(action)) {
            // Both pause actions only stop the stream; the service keeps running and the stop
            // callback updates the notification.
            player.stop();
        } else if (ACTION_STOP.equals(action)) {
            // Stop also leaves the foreground and ends the service, whose onDestroy releases the
            // player and closes the database.
            player.stop();
            stopForeground(true);
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            playNeighbour(1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            playNeighbour(-1);
        } else if (ACTION_SET_EQ_GAIN.equals(action)) {
            player.setEqualizerGain(intent.getIntExtra("eqLine", 0), intent.getFloatExtra("eqGain", 0));
        } else if (ACTION_SET_EQ_ENABLED.equals(action)) {
            setEqualizerEnabled(intent.getBooleanExtra("enabled", true));
        } else if (ACTION_SET_LOCKSCREEN_ENABLED.equals(action)) {
            // The setting is saved first, and then the notification is rebuilt so that it takes
            // effect at once.
            Preferences.get(this).edit().putBoolean(PREF_ENABLE_LOCKSCREEN, intent.getBooleanExtra("enabled", true)).apply();
            showNotification();
        } else if (ACTION_REQUEST_STATE.equals(action)) {
            // Answers a screen or widget that asks for the current state, without changing
            // anything.
            broadcast(EVENT_PLAYBACK_STATE);
            updateWidget();
        }
        // Not sticky: once killed, the service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    private void setEqualizerEnabled(boolean enabled) {
        // The preamp is switched together with the equalizer.
        player.getEqualizer().setUseEqualizer(enabled);
        player.getPreamp().setEnabled(enabled);
    }

    private void play(int channelId, int quality) {
        try {
            RadioChannel found = database.getChannelDao().queryForId(channelId);
            // An unknown id changes nothing, including the current station.
            if (found == null)
                return;
            GroupItem group = database.getGroupDao().queryForId(found.groupId);
            // State is switched before broadcasting, so EVENT_STATION_CHANGED carries the new id
            // and title and an empty song. The old logo is dropped until the new one loads.
            channel = found;
            groupTitle = group == null ? "" : group.title;
            this.quality = quality;
            songInfo = "";
            logo = null;
            // Saved so that a later ACTION_PLAY without extras, for example from the widget,
            // resumes this station.
            Preferences.get(this).edit().putInt(PREF_LAST_CHANNEL, channelId).putInt(PREF_LAST_QUALITY, quality).apply();
            broadcast(EVENT_STATION_CHANGED);
            updateWidget();
            // The logo load starts before the stream, and its result is ignored if another station
            // has been chosen in the meantime.
            loadLogo(found.logo);
            // getStream treats any quality other than 0 or 2 as medium.
            player.play(found.getStream(quality), null);
        } catch (SQLException e) {
            AppLog.logInfo(TAG, "play " + e);
        }
    }

    // Plays the station step places on in the current station's group, ordered by id, wrapping
    // round.
    private void playNeighbour(int step) {
        if (channel == null)
            return;
        try {
            List<RadioChannel> channels = database.getChannelDao().queryBuilder().orderBy("id", true)
                    .where().eq("groupId", new SelectArg(channel.groupId)).query();
            // If the current station is not in the list, index stays 0 and the step is taken from
            // the first station.
            int index = 0;
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).id == channel.id)
                    index = i;
            }
            // Adding size keeps the sum non-negative for step -1. With 5 stations, index 0 gives
            // (0 - 1 + 5) % 5 = 4, the last station, and index 4 with step 1 gives 0.
            if (!channels.isEmpty())
                play(channels.get((index + step + channels.size()) % channels.size()).id, quality);
        } catch (SQLException e) {
            AppLog.logInfo(TAG, "playNeighbour " + e);
        }
    }

    // Loads the logo off the main thread; the options cache it on disk, where the widget reads it.
    private void loadLogo(final String url) {
        ImageLoader.getInstance().loadImage(url, MyApp.getInstance().displayImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Keeps the image only if the station has not changed while it loaded. The
                // notification is redrawn only while playing, but the widget is always updated.
                if (channel != null && url.equals(channel.logo)) {
                    logo = loadedImage;
                    if (playing)
                        showNotification();
                    updateWidget();
                }
            }
        });
    }

    private void showNotification() {
        if (channel != null)
            notification.showNotification(channel.title, groupTitle, songInfo, logo, playing);
    }

    private void broadcast(String event) {
        Intent intent = new Intent(event);
        // Without a station the extras hold id 0 and an empty title.
        intent.putExtra("channelId", channel == null ? 0 : channel.id);
        intent.putExtra("radioTitle", channel == null ? "" : channel.title);
        intent.putExtra("songInfo", songInfo);
        intent.putExtra("playback", playing);
        intent.putExtra("buffering", buffering);
        sendBroadcast(intent);
    }

    // The widget shows the app name and the play button while nothing plays.
    private void updateWidget() {
        Intent intent = new Intent(ACTION_WIDGET_UPDATE).setClass(this, PlayWidgetProvider.class);
        // While nothing plays the widget gets an empty title and song; the logo URL is still sent
        // whenever a station is known.
        intent.putExtra("radioTitle", playing ? channel.title : "");
        intent.putExtra("songInfo", playing ? songInfo : "");
        intent.putExtra("logo", channel == null ? "" : channel.logo);
        sendBroadcast(intent);
    }

    private void post(int what, Object value) {
        Message message = handler.obtainMessage(what, value);
        // Calls made on the main thread are handled at once; calls from other threads are queued
        // to the handler.
        if (Looper.myLooper() == Looper.getMainLooper())
            handleMessage(message);
        else
            message.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_BUFFERING:
                // The value arrives as a boxed Long: onBuffering sends 0 and onProgress sends the
                // player's progress.
                buffering = (Long) message.obj;
                broadcast(EVENT_BUFFERING);
                break;
            case MSG_STARTED:
                playing = true;
                broadcast(EVENT_PLAYBACK_STARTED);
                showNotification();
                updateWidget();
                break;
            case MSG_TRACK:
                songInfo = (String) message.obj;
                broadcast(EVENT_SONG_INFO_CHANGED);
                if (playing)
                    showNotification();
                updateWidget();
                break;
            case MSG_ERROR:
                Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
                // fall through: an error ends in the stopped state
            case MSG_STOPPED:
                playing = false;
                broadcast(EVENT_PLAYBACK_STOPPED);
                // Only the notification's play state changes; the notification itself stays.
                notification.updatePlayState(false);
                updateWidget();
                break;
        }
        // Every message counts as handled, including unknown ones.
        return true;
    }

    @Override
    public void onInitialized() {
    }

    @Override
    public void onReleased() {
    }

    @Override
    public void onTrackInfo(String artist, String title) {
        // Example: artist "A" with title "B" gives "A - B", and an empty title leaves only the
        // artist.
        post(MSG_TRACK, title.isEmpty() ? artist : artist + " - " + title);
    }

    @Override
    public void onBuffering() {
        // The start of buffering reports 0; later onProgress calls carry the player's value.
        post(MSG_BUFFERING, 0L);
    }

    @Override
    public void onStarted() {
        post(MSG_STARTED, null);
    }

    @Override
    public void onStopped() {
        post(MSG_STOPPED, null);
    }

    @Override
    public void onEnded() {
        // The end of a stream is handled exactly like a stop.
        post(MSG_STOPPED, null);
    }

    @Override
    public void onProgress(long progress) {
        post(MSG_BUFFERING, progress);
    }

    @Override
    public void onError(int errorCode) {
        // The code is only logged; the user sees the generic play_failed toast.
        AppLog.logInfo(TAG, "error " + errorCode);
        post(MSG_ERROR, null);
    }
}
