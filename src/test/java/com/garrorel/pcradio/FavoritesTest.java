/*
 * Checks the favourite button and the favourites grid: a station marked while playing survives a
 * restart, plays when tapped in the grid and is removed by a second tap, and with nothing playing
 * the button only shows a toast.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.garrorel.pcradiopd.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTestBase {
    /**
     * lvChannelsList holds the favourites, one map with a "title" entry per station.
     */
    private GridView grid() {
        return view(R.id.lvChannelsList);
    }

    @Test
    public void favouriteIsKeptAcrossRestartAndRebuildAndPlaysFromTheGrid() {
        start();
        play("Coral Strings");
        click(R.id.btnFavorites);
        assertEquals(R.drawable.fav_on, image(R.id.btnFavorites));
        // each start rebuilds radio.db from the catalogue
        restart();
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals("Coral Strings", ((Map<?, ?>) grid().getAdapter().getItem(0)).get("title"));
        play("Harbour Jazz");
        assertEquals(R.drawable.fav_off, image(R.id.btnFavorites));
        // Tapping grid item 0 plays Coral Strings, whose song the wait then expects.
        grid().performItemClick(null, 0, 0);
        waitFor(() -> song().equals("The Coral Quartet - Reef Sonata"));
        assertEquals(R.drawable.fav_on, image(R.id.btnFavorites));
        click(R.id.btnFavorites);
        assertEquals(0, grid().getAdapter().getCount());
        assertEquals(R.drawable.fav_off, image(R.id.btnFavorites));
    }

    @Test
    public void withoutAStationTheButtonOnlySaysSo() {
        start();
        click(R.id.btnFavorites);
        assertEquals("No station chosen", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid().getAdapter().getCount());
    }
}
