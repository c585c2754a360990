package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrorel.pcradiopd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SongActionsTest extends AppTestBase {
    @Test
    public void songButtonsActOnTheCurrentSongOnly() {
        start();
        click(R.id.btnSongMenu);
        assertEquals(View.VISIBLE, view(R.id.llSongMenu).getVisibility());
        click(R.id.btnYoutubeSong);
        click(R.id.btnCopySong);
        click(R.id.btnSearchSong);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("No song yet", ShadowToast.getTextOfLatestToast());

        tapStation("Harbour Jazz");
        waitFor(() -> song().equals("The Quiet Tides - Blue Pier"));
        click(R.id.btnYoutubeSong);
        assertEquals("https://www.youtube.com/results?search_query=The%20Quiet%20Tides%20-%20Blue%20Pier",
                shadowOf(app).getNextStartedActivity().getDataString());
        click(R.id.btnCopySong);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("The Quiet Tides - Blue Pier", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.btnSearchSong);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("The Quiet Tides - Blue Pier", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void tappingTheSongShowsTheStationsInfo() {
        start();
        click(R.id.tvSong);
        assertNull(shadowOf(app).getLatestPopupWindow());
        tapStation("Fjord Blue Notes");
        waitFor(() -> song().equals("Fjord Blue Notes"));
        click(R.id.tvSong);
        TextView info = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvInfo);
        assertEquals("Classic bebop and hard bop, all day long.", info.getText().toString());
    }
}
