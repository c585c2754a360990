package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.garrorel.pcradio.service.RadioService;
import com.garrorel.pcradiopd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class TimerTest extends AppTestBase {
    private void pickTimer(int item) {
        click(R.id.btnTimer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void thirtyMinutesStopPlaybackAndOffCancels() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        start();
        play("Fjord Blue Notes");
        pickTimer(2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000, alarm.getTriggerAtMs());
        alarm.operation.send();
        assertEquals(RadioService.ACTION_STOP, shadowOf(app).peekNextStartedService().getAction());
        waitFor(() -> service == null && !isPlaying());

        pickTimer(1);
        pickTimer(0);
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(isPlaying());
    }
}
