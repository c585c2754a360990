/*
 * Tests BassMediaPlayer on its own, without the service, by recording listener callbacks as
 * strings: "started", "artist|title" for track info, progress figures and "error". JUnit runs the
 * base class's @Before first, so the server is up before the player is built, and it releases the
 * player before the base class stops the server.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import audio.effects.EffectItem;

import com.garrorel.basslib.player.BassMediaPlayer;
import com.garrorel.basslib.player.PlaybackListener;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BassMediaPlayerTest extends AppTestBase {
    /**
     * Synchronized so that the listener's additions and the test's reads do not interleave inside
     * a single list call.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private BassMediaPlayer player;

    @Before
    public void createPlayer() {
        player = new BassMediaPlayer(app, new PlaybackListener() {
            public void onInitialized() {}
            public void onReleased() {}
            public void onTrackInfo(String artist, String title) { events.add(artist + "|" + title); }
            public void onBuffering() {}
            public void onStarted() { events.add("started"); }
            public void onStopped() {}
            public void onEnded() {}
            public void onProgress(long progress) { events.add("" + progress); }
            public void onError(int errorCode) { events.add("error"); }
        }, new EffectItem("test", 200, 2000, 44100, true));
    }

    @After
    public void releasePlayer() {
        player.release();
    }

    @Test
    public void secondPlayWhileTheFirstConnectsKeepsOnlyTheSecond() throws Exception {
        // A backlog of 1 on loopback; the socket accepts the connection but answers only when the
        // test writes, which keeps the first play stuck while connecting.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            player.play("http://127.0.0.1:" + slow.getLocalPort() + "/", null);
            Socket first = slow.accept();
            // With a read timeout, readAllBytes below fails the test instead of hanging if the
            // player never closes the connection.
            first.setSoTimeout(10000);
            player.play(url("/stream/1/low"), null);
            waitFor(() -> events.contains("started"));
            first.getOutputStream().write("HTTP/1.0 200 OK\r\nicy-br: 128\r\n\r\n".getBytes());
            // the first stream, answered late, is freed at once: the player closes its connection
            first.getInputStream().readAllBytes();
            // The handle's end position is the second stream's, so the late first answer did not
            // take over streamHandle.
            assertEquals(8000, BASS.BASS_StreamGetFilePosition((Integer) field(player, "streamHandle"), BASS.BASS_FILEPOS_END));
            assertEquals(1, Collections.frequency(events, "started"));
        }
    }

    @Test
    public void streamTitleSplitsAtTheFirstSeparator() throws Exception {
        // Replaces the copied catalogue with one station whose meta column holds two titles, which
        // the test expects in this order.
        Files.writeString(data.resolve("stations.tsv"), "station\t1\tSplit\tx\t1\t1\tmeta\tAlpha - Beta - Gamma | Solo Voice\n");
        player.play(url("/stream/1/high"), null);
        waitFor(() -> events.contains("Solo Voice|"));
        // "Alpha - Beta - Gamma" splits only at the first " - " into artist Alpha and title "Beta
        // - Gamma"; "Solo Voice" has no separator and arrives as the artist with an empty title.
        assertTrue(events.toString(), events.indexOf("Alpha|Beta - Gamma") < events.indexOf("Solo Voice|"));
    }

    @Test
    public void bufferPercentRisesFromTheBurstToThreeQuarters() {
        player.play(url("/stream/2/low"), null);
        waitFor(() -> events.contains("started"));
        // Takes the figures before the start but leaves out the one just before "started";
        // parseInt fails the test if a track-info or error entry lands among them.
        List<String> figures = events.subList(0, events.indexOf("started") - 1);
        // the server's one-second burst fills half of the two-second buffer
        assertTrue(events.toString(), Integer.parseInt(figures.get(0)) >= 50);
        for (int i = 1; i < figures.size(); i++)
            assertTrue(events.toString(), Integer.parseInt(figures.get(i - 1)) <= Integer.parseInt(figures.get(i)) && Integer.parseInt(figures.get(i)) <= 75);
    }

    @Test
    public void stopWhileBufferingReportsNoStart() {
        player.play(url("/stream/2/low"), null);
        // Stops as soon as the player reports anything, while it is still buffering.
        waitFor(() -> !events.isEmpty());
        player.stop();
        // A virtual second lets every pending poll run, so a late start report would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(events.toString(), -1, events.indexOf("started"));
    }

    @Test
    public void compressorAskedForAgainStaysOn() {
        player.play(url("/stream/1/low"), null);
        waitFor(() -> events.contains("started"));
        player.getEqualizer().setUseCompressor(true);
        // BASS_FXGetParameters returns true only while compressorFx is a live effect handle.
        assertTrue(BASS.BASS_FXGetParameters((Integer) field(player.getEqualizer(), "compressorFx"), new BASS_FX.BASS_BFX_COMPRESSOR2()));
    }
}
