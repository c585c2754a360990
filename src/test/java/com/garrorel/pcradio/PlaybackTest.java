/*
 * Checks playback through RadioActivity and RadioService: the text shown from buffering to the
 * changing songs, pause and resume, next and previous wrapping within a group, the quality switch,
 * a station whose stream fails, and a station without metadata.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garrorel.pcradiopd.R;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTestBase {
    @Test
    public void tappedStationBuffersThenShowsItsChangingSongs() {
        start();
        tapStation("Harbour Jazz");
        List<String> shown = new ArrayList<>();
        // shown collects each new value of the song line, so it ends with the sequence that led to
        // the awaited song.
        waitFor(() -> {
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(song()))
                shown.add(song());
            return song().equals("Mara Lindqvist Trio - Fog Over Docks");
        });
        // Four from the end is the buffering text, which comes before the station title and the
        // two songs.
        assertTrue(shown.toString(), shown.get(shown.size() - 4).startsWith("Buffering "));
        assertEquals(List.of("Harbour Jazz", "The Quiet Tides - Blue Pier", "Mara Lindqvist Trio - Fog Over Docks"),
                shown.subList(shown.size() - 3, shown.size()));
        assertTrue(isPlaying());
        waitFor(() -> image(R.id.ivImage) != R.drawable.ic_launcher);
        // reopened mid-play, the screen asks the service for its state
        restart();
        // One round of delivery and idling lets the service answer the new activity's state
        // request.
        waitFor(() -> true);
        assertTrue(isPlaying() && song().startsWith("Mara Lindqvist Trio"));
        waitFor(() -> image(R.id.ivImage) != R.drawable.ic_launcher);
    }

    @Test
    public void pauseStopsAndPlayResumesTheSameStation() {
        start();
        play("Fjord Blue Notes");
        click(R.id.btnPlay);
        waitFor(() -> !isPlaying());
        // -1 from the connected-position query shows that the paused stream holds no connection.
        assertEquals(-1, BASS.BASS_StreamGetFilePosition((Integer) field(field(service, "player"), "streamHandle"), BASS.BASS_FILEPOS_CONNECTED));
        click(R.id.btnPlay);
        waitFor(() -> isPlaying() && song().equals("Ella Brandt - Cold Water Bop"));
    }

    @Test
    public void nextAndPreviousWrapRoundTheGroup() {
        start();
        play("Dune Sessions");
        // Dune Sessions is the last station of its group, so next wraps to Harbour Jazz and
        // previous wraps back.
        click(R.id.btnNextStation);
        waitFor(() -> song().equals("The Quiet Tides - Blue Pier"));
        click(R.id.btnPrevStation);
        waitFor(() -> song().equals("Rafa Duarte - Sand Clock"));
    }

    @Test
    public void qualityChoiceRestartsOnThatQualitysStream() {
        start();
        play("Harbour Jazz");
        click(R.id.btnQuality);
        assertEquals(View.VISIBLE, view(R.id.llQualityChooser).getVisibility());
        click(R.id.btnHi);
        assertEquals(View.GONE, view(R.id.llQualityChooser).getVisibility());
        // 128 kbit/s for the 2000 ms network buffer
        waitFor(() -> BASS.BASS_StreamGetFilePosition((Integer) field(field(service, "player"), "streamHandle"), BASS.BASS_FILEPOS_END) == 32000);
    }

    @Test
    public void missingStreamEndsStoppedWithAMessage() {
        start();
        tapStation("Southland Talk Daily");
        // This station's stream cannot be opened; the player ends stopped and the song line keeps
        // the station title.
        waitFor(() -> "The stream could not be opened".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(isPlaying());
        assertEquals("Southland Talk Daily", song());
    }

    @Test
    public void stationWithoutMetadataShowsItsTitle() {
        start();
        play("Lantern Swing");
        assertEquals("Lantern Swing", song());
    }
}
