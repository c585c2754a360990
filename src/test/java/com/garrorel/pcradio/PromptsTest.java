/*
 * Checks the rate-me popup, timed by the lastRemind preference, and the buy popup opened from the
 * menu. A first start only records the time. A start four days after the stored time shows the
 * popup, but a start two days after does not. The popup's buttons either push the next reminder on
 * or set lastRemind to -1 so it never shows again.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.garrorel.pcradiopd.R;

import org.junit.Test;

public class PromptsTest extends AppTestBase {
    private static final String STORE = "market://details?id=com.garrorel.pcradiopd";

    private PopupWindow startRemindedDaysAgo(int days) {
        // days * 86400000L is computed as a long; 4 days sets the reminder 345600000 ms back.
        Preferences.get(app).edit().putLong("lastRemind", System.currentTimeMillis() - days * 86400000L).commit();
        start();
        return shadowOf(app).getLatestPopupWindow();
    }

    private long lastRemind() {
        return Preferences.get(app).getLong("lastRemind", 0);
    }

    @Test
    public void rateMeComesThreeDaysOnAndNeverAfterRate() {
        start();
        assertNull(shadowOf(app).getLatestPopupWindow());
        // The first start records the current time without showing anything.
        assertTrue(lastRemind() > 0);
        controller.pause().stop().destroy();
        assertNull(startRemindedDaysAgo(2));
        controller.pause().stop().destroy();
        PopupWindow popup = startRemindedDaysAgo(4);
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btnRate).performClick();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(-1, lastRemind());
        restart();
        // The latest popup is still the old object, so the restart showed no new one.
        assertSame(popup, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void remindLaterAsksAgainThreeDaysOnAndCancelNever() {
        PopupWindow popup = startRemindedDaysAgo(4);
        popup.getContentView().findViewById(R.id.btnRemind).performClick();
        // Remind later resets the time to now, within a minute.
        assertTrue(System.currentTimeMillis() - lastRemind() < 60000);
        restart();
        assertSame(popup, shadowOf(app).getLatestPopupWindow());
        controller.pause().stop().destroy();
        startRemindedDaysAgo(4).getContentView().findViewById(R.id.btnCancel).performClick();
        assertEquals(-1, lastRemind());
    }

    @Test
    public void buyItemShowsActivationWhoseButtonOpensTheStore() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.btnInputCode).getVisibility());
        content.findViewById(R.id.btnBuyGoogle).performClick();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
        // The store button also closes the popup.
        assertTrue(!shadowOf(app).getLatestPopupWindow().isShowing());
    }
}
