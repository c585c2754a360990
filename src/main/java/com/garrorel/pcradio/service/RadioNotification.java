/*
 * Builds and refreshes the ongoing notification of RadioService, with custom collapsed and
 * expanded layouts whose buttons send PendingIntents back to the service. showNotification
 * rebuilds both RemoteViews, builds the Notification and puts the service in the foreground under
 * id 10. updatePlayState then changes only the play/pause icon and click action on the stored
 * views and re-posts the stored notification under the same id. Because updatePlayState needs that
 * stored notification, it does nothing until showNotification has run once. The expanded layout
 * and lock-screen visibility are set only when the ApiLevel checks pass.
 */
package com.garrorel.pcradio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.radio.util.ApiLevel;
import app.radio.util.ChannelImages;

import com.garrorel.pcradio.Preferences;
import com.garrorel.pcradio.RadioActivity;
import com.garrorel.pcradiopd.R;

@SuppressLint({"NewApi"})
public class RadioNotification {
    private final RadioService radioService;
    private final NotificationManager notificationManager;
    // Stays null until showNotification runs; updatePlayState checks it to know whether there is
    // anything to refresh.
    private Notification notification = null;
    private RemoteViews collapsedViews;
    // Stays null when ApiLevel.supportsJellyBean() is false, so updatePlayState checks it before
    // use.
    private RemoteViews expandedViews;

    public RadioNotification(RadioService radioService) {
        this.radioService = radioService;
        this.notificationManager = (NotificationManager) radioService.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PendingIntent createContentIntent() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context, not from an activity.
        Intent in = new Intent(radioService, RadioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and flags 0: a matching PendingIntent that already exists is reused
        // rather than replaced.
        return PendingIntent.getActivity(radioService, 0, in, 0);
    }

    // 1 = play, 2 = pause, 3 = next, 4 = previous, 5 = stop
    private final PendingIntent createActionIntent(int action) {
        // Each action uses its own request code, equal to its number 1 to 5. Pause sends
        // ACTION_NOTIFICATION_PAUSE, a different action from the ACTION_PAUSE that
        // RadioHelper.pauseRadio sends.
        PendingIntent pendingIntent;
        ComponentName me = new ComponentName(radioService, RadioService.class);
        switch (action) {
            case 1:
                Intent playIntent = new Intent(RadioService.ACTION_PLAY);
                playIntent.setComponent(me);
                pendingIntent = PendingIntent.getService(radioService, 1, playIntent, 0);
                break;
            case 2:
                Intent pauseIntent = new Intent(RadioService.ACTION_NOTIFICATION_PAUSE);
                pauseIntent.setComponent(me);
                pendingIntent = PendingIntent.getService(radioService, 2, pauseIntent, 0);
                break;
            case 3:
                Intent nextIntent = new Intent(RadioService.ACTION_NEXT);
                nextIntent.setComponent(me);
                pendingIntent = PendingIntent.getService(radioService, 3, nextIntent, 0);
                break;
            case 4:
                Intent previousIntent = new Intent(RadioService.ACTION_PREVIOUS);
                previousIntent.setComponent(me);
                pendingIntent = PendingIntent.getService(radioService, 4, previousIntent, 0);
                break;
            case 5:
                Intent stopIntent = new Intent(RadioService.ACTION_STOP);
                stopIntent.setComponent(me);
                pendingIntent = PendingIntent.getService(radioService, 5, stopIntent, 0);
                break;
            default:
                // Codes outside 1 to 5 give null.
                return null;
        }
        return pendingIntent;
    }

    // Callers pass title, text and sub here as name, genre and song.
    private void fillBaseViews(RemoteViews baseViews, String name, String genre, String song, Bitmap playingImage) {
        baseViews.setTextViewText(R.id.notification_base_line_one, name);
        // For example, genre "Jazz" with song "Take Five" gives "Jazz - Take Five". A null or
        // empty song gives just "Jazz".
        baseViews.setTextViewText(R.id.notification_base_line_two,
                genre + (TextUtils.isEmpty(song) ? "" : " - " + song));
        Resources res = radioService.getResources();
        // getDimension returns pixels as a float; the cast truncates them to whole pixels for the
        // square icon.
        int bigSize = (int) res.getDimension(R.dimen.notification_big_icon_height);
        int bigSizeWidth = (int) res.getDimension(R.dimen.notification_big_icon_width);
        baseViews.setImageViewBitmap(R.id.notification_base_image, ChannelImages.createSquareIcon(radioService, playingImage, bigSize, bigSizeWidth));
    }

    private void setBaseButtons(RemoteViews baseViews, boolean isPlaying) {
        // The play button's action follows the state: while playing it sends pause (code 2),
        // otherwise play (code 1). The collapse button sends stop (code 5).
        baseViews.setOnClickPendingIntent(R.id.notification_base_play, isPlaying ? createActionIntent(2) : createActionIntent(1));
        baseViews.setOnClickPendingIntent(R.id.notification_base_next, createActionIntent(3));
        baseViews.setOnClickPendingIntent(R.id.notification_base_previous, createActionIntent(4));
        baseViews.setOnClickPendingIntent(R.id.notification_base_collapse, createActionIntent(5));
        baseViews.setImageViewResource(R.id.notification_base_play,
                isPlaying ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play_arrow);
    }

    private void fillExpandedViews(String title, String text, String sub, Bitmap playingImage) {
        this.expandedViews.setTextViewText(R.id.notification_expanded_base_line_one, title);
        this.expandedViews.setTextViewText(R.id.notification_expanded_base_line_two, text);
        this.expandedViews.setTextViewText(R.id.notification_expanded_base_line_three, sub);
        // Unlike the collapsed layout, the expanded image gets the bitmap unscaled, without
        // createSquareIcon.
        this.expandedViews.setImageViewBitmap(R.id.notification_expanded_base_image, playingImage);
    }

    private void setExpandedButtons(boolean isPlaying) {
        this.expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, isPlaying ? createActionIntent(2) : createActionIntent(1));
        this.expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, createActionIntent(3));
        this.expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, createActionIntent(4));
        this.expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, createActionIntent(5));
        this.expandedViews.setImageViewResource(R.id.notification_expanded_base_play,
                isPlaying ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play_arrow);
    }

    public void showNotification(String title, String text, String sub, Bitmap playingImage, boolean isPlaying) {
        // A fresh RemoteViews on each call drops any actions left on the previous one.
        this.collapsedViews = new RemoteViews(this.radioService.getPackageName(), R.layout.notification_template_base);
        fillBaseViews(this.collapsedViews, title, text, sub, playingImage);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.radioService)
                .setSmallIcon(R.drawable.status)
                .setContentIntent(createContentIntent())
                .setContentTitle(title)
                .setContentText(text + (TextUtils.isEmpty(sub) ? "" : " - " + sub))
                .setContent(this.collapsedViews);
        // Buttons are added after setContent but before build(); the builder holds this same
        // RemoteViews object.
        setBaseButtons(this.collapsedViews, isPlaying);
        if (ApiLevel.supportsJellyBean()) {
            this.expandedViews = new RemoteViews(this.radioService.getPackageName(), R.layout.notification_template_expanded_base);
            // PRIORITY_MAX keeps the notification near the top of the shade.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            if (ApiLevel.supportsLollipop()) {
                // The preference defaults to true. VISIBILITY_PUBLIC shows the full notification
                // on the lock screen.
                if (Preferences.get(this.radioService).getBoolean(RadioService.PREF_ENABLE_LOCKSCREEN, true)) {
                    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                } else {
                    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                }
            }
            notificationBuilder.setCustomBigContentView(this.expandedViews);
            this.notification = notificationBuilder.build();
            // Buttons and content are applied to expandedViews after build(); updatePlayState
            // later changes this same object again.
            setExpandedButtons(isPlaying);
            fillExpandedViews(title, text, sub, playingImage);
        } else {
            this.notification = notificationBuilder.build();
        }
        if (this.notification != null) {
            // Id 10 must match the id in updatePlayState's notify call, so that notify replaces
            // this notification rather than adding a second one.
            this.radioService.startForeground(10, this.notification);
        }
    }

    // Only the play/pause icon and its click action change here; the text and images keep the
    // values from the last showNotification.
    public void updatePlayState(boolean isPlaying) {
        if (this.notification != null && this.notificationManager != null) {
            if (this.collapsedViews != null) {
                this.collapsedViews.setImageViewResource(R.id.notification_base_play,
                        isPlaying ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play_arrow);
                setBaseButtons(this.collapsedViews, isPlaying);
            }
            if (ApiLevel.supportsJellyBean()) {
                if (this.expandedViews != null) {
                    this.expandedViews.setImageViewResource(R.id.notification_expanded_base_play,
                            isPlaying ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play_arrow);
                    setExpandedButtons(isPlaying);
                }
            }
            // Re-posting the same Notification object under id 10 pushes the changed RemoteViews
            // to the shade.
            this.notificationManager.notify(10, this.notification);
        }
    }
}
