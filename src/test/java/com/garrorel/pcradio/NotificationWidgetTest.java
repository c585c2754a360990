/*
 * Checks the foreground notification and the home-screen widget while RadioService plays and after
 * it stops. The notification's RemoteViews are inflated into real views so their buttons can be
 * clicked. Each click starts the service with an action, which the test reads without consuming
 * it, so the next waitFor delivers it.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.pcradio.service.RadioHelper;
import com.garrorel.pcradio.service.RadioService;
import com.garrorel.pcradio.widget.PlayWidgetProvider;
import com.garrorel.pcradiopd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class NotificationWidgetTest extends AppTestBase {
    private View notificationView() {
        // Inflates the content RemoteViews of the latest foreground notification; service must be
        // set.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
    }

    private String tap(View views, int button) {
        views.findViewById(button).performClick();
        // peek leaves the intent queued, so the following waitFor still hands it to the service.
        return shadowOf(app).peekNextStartedService().getAction();
    }

    @Test
    public void notificationShowsThePlayingStationAndItsButtonsDriveTheService() {
        start();
        play("Harbour Jazz");
        waitFor(() -> ((TextView) notificationView().findViewById(R.id.notification_base_line_two)).getText().toString()
                .equals("Jazz - The Quiet Tides - Blue Pier"));
        assertEquals("Harbour Jazz", ((TextView) notificationView().findViewById(R.id.notification_base_line_one)).getText().toString());
        assertEquals(Notification.VISIBILITY_PUBLIC, shadowOf(service).getLastForegroundNotification().visibility);
        assertEquals(RadioService.ACTION_NOTIFICATION_PAUSE, tap(notificationView(), R.id.notification_base_play));
        waitFor(() -> !isPlaying());
        assertEquals(RadioService.ACTION_PLAY, tap(notificationView(), R.id.notification_base_play));
        waitFor(() -> isPlaying());
        assertEquals(RadioService.ACTION_NEXT, tap(notificationView(), R.id.notification_base_next));
        waitFor(() -> song().equals("Ella Brandt - Cold Water Bop"));

        RadioHelper.setLockscreenEnabled(app, false);
        // The setting reaches the service as a started-service intent, which deliver() passes on
        // before the visibility is read.
        deliver();
        assertEquals(Notification.VISIBILITY_PRIVATE, shadowOf(service).getLastForegroundNotification().visibility);

        assertEquals(RadioService.ACTION_STOP, tap(notificationView(), R.id.notification_base_collapse));
        // The service stops itself on the stop action, and deliver() then sets service to null.
        waitFor(() -> service == null);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void widgetShowsTheSongAndLogoWhilePlayingAndTheAppNameAfterStop() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Created before start() so the widget already exists when playback begins.
        int widget = widgets.createWidget(PlayWidgetProvider.class, R.layout.play_widget);
        start();
        play("Harbour Jazz");
        String logo = url("/logo/1.png");
        waitFor(() -> ((TextView) widgets.getViewFor(widget).findViewById(R.id.tvStationName)).getText().toString()
                .equals("The Quiet Tides - Blue Pier") && ImageLoader.getInstance().getDiskCache().get(logo).exists());
        waitFor(() -> shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(R.id.ivImage)).getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.btnPause).getVisibility());

        // Stopping goes through RadioHelper rather than through the activity.
        RadioHelper.stopRadio(app);
        waitFor(() -> service == null);
        View view = widgets.getViewFor(widget);
        // After the stop, the widget falls back to the app name and shows play instead of pause.
        assertEquals("Radio", ((TextView) view.findViewById(R.id.tvStationName)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btnPause).getVisibility());
    }
}
