/*
 * A home-screen widget that shows the current station or song with a logo, plus play/pause, next
 * and previous buttons that start RadioService. RadioService state arrives as ACTION_WIDGET_UPDATE
 * broadcasts. onReceive copies title, song and logo URL into static fields and sets updatePending
 * when the song or logo changed, then calls onUpdate. onUpdate draws the widget from those fields
 * and clears the flag. A title equal to the app name is shown as the idle state: play button
 * visible and launcher icon.
 */
package com.garrorel.pcradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garrorel.pcradio.RadioActivity;
import com.garrorel.pcradio.service.RadioHelper;
import com.garrorel.pcradio.service.RadioService;
import com.garrorel.pcradiopd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlayWidgetProvider extends AppWidgetProvider {
    static String TAG = "PlayWidgetProvider";
    static boolean debug = false;
    private final int initialCount = 0;
    private final int initialIndex = 0;
    // Static, because Android creates a new provider for each broadcast.
    private static String stationTitle = "";
    private static String songInfo = "";
    private static String logoUrl = null;
    /**
     * Set by onEnabled or when the song or logo changes. While true, onUpdate shows the song text
     * and the cached logo; onUpdate clears it at the end.
     */
    private static boolean updatePending = false;

    public static void log(String msg) {
        if (debug && msg != null) {
            Log.i(TAG, msg);
        }
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("onDisabled");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("onEnabled");
        // Lets the first onUpdate after the widget is added show any stored song and logo.
        this.updatePending = true;
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (RadioService.ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            this.stationTitle = intent.getStringExtra("radioTitle");
            // An empty title falls back to the app name, which onUpdate takes as the idle state.
            if (this.stationTitle.equalsIgnoreCase("")) {
                this.stationTitle = context.getString(R.string.app_name);
            }
            String track = intent.getStringExtra("songInfo");
            // The compare ignores case, so a song that changes only in case, such as "Song" to
            // "SONG", is not seen as new.
            if (!this.songInfo.equalsIgnoreCase(track)) {
                this.updatePending = true;
                this.songInfo = track;
            }
            String url = intent.getStringExtra("logo");
            if (!url.equalsIgnoreCase(this.logoUrl)) {
                this.updatePending = true;
                this.logoUrl = url;
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class));
            intent.getBooleanExtra("inRecording", false);
            // A change to the title alone does not set updatePending, so it does not redraw the
            // widget here.
            if (this.updatePending) {
                onUpdate(context, mgr, appWidgetIds);
            }
        }
        // The base class still gets every broadcast, so standard widget events reach onUpdate,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        log("onUpdate");
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.play_widget);
        Intent playIntent = new Intent(context, RadioService.class);
        playIntent.setAction(RadioService.ACTION_PLAY);
        Intent nextIntent = new Intent(context, RadioService.class);
        nextIntent.setAction(RadioService.ACTION_NEXT);
        Intent prevIntent = new Intent(context, RadioService.class);
        prevIntent.setAction(RadioService.ACTION_PREVIOUS);
        // All three use request code 0, but their actions differ, so Android keeps them as
        // separate PendingIntents.
        PendingIntent pendingPlayIntent = PendingIntent.getService(context, 0, playIntent, 0);
        PendingIntent pendingNextIntent = PendingIntent.getService(context, 0, nextIntent, 0);
        PendingIntent pendingPrevIntent = PendingIntent.getService(context, 0, prevIntent, 0);
        PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 0, new Intent(context, RadioActivity.class), 0);
        updateViews.setOnClickPendingIntent(R.id.btnPlay, pendingPlayIntent);
        // Play and pause share the play intent; which of the two buttons is visible depends on the
        // idle check below.
        updateViews.setOnClickPendingIntent(R.id.btnPause, pendingPlayIntent);
        updateViews.setOnClickPendingIntent(R.id.btnNext, pendingNextIntent);
        updateViews.setOnClickPendingIntent(R.id.btnPrev, pendingPrevIntent);
        updateViews.setTextViewText(R.id.tvStationName, this.stationTitle);
        // The song text replaces the station name in the same TextView, but only while an update
        // is pending and the song is not blank.
        if (this.updatePending && !TextUtils.isEmpty(this.songInfo.trim())) {
            updateViews.setTextViewText(R.id.tvStationName, this.songInfo);
        }
        if (this.stationTitle.equalsIgnoreCase(context.getString(R.string.app_name))) {
            updateViews.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            updateViews.setViewVisibility(R.id.btnPause, View.GONE);
            updateViews.setImageViewResource(R.id.ivImage, R.drawable.ic_launcher);
        } else {
            updateViews.setViewVisibility(R.id.btnPlay, View.GONE);
            updateViews.setViewVisibility(R.id.btnPause, View.VISIBLE);
            // Without a pending update, for example on a standard update broadcast, the logo
            // resets to the launcher icon.
            if (this.logoUrl == null || !this.updatePending) {
                updateViews.setImageViewResource(R.id.ivImage, R.drawable.ic_launcher);
            } else {
                // Reads the logo file from Universal Image Loader's disk cache. decodeFile returns
                // null when the file cannot be decoded, which falls back to the launcher icon.
                Bitmap b = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(this.logoUrl).getPath());
                if (b != null) {
                    updateViews.setImageViewBitmap(R.id.ivImage, b);
                } else {
                    updateViews.setImageViewResource(R.id.ivImage, R.drawable.ic_launcher);
                }
            }
        }
        updateViews.setOnClickPendingIntent(R.id.rlWidget, pendingMainIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        // stationTitle starts out as "", so an update that comes before any service broadcast asks
        // RadioService for its state.
        if (TextUtils.isEmpty(this.stationTitle)) {
            RadioHelper.requestState(context);
        }
        this.updatePending = false;
    }
}
