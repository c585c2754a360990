/*
 * Runs each Robolectric test against a StationServer on a free loopback port that serves a
 * temporary copy of the station files, with the app's catalogue preference pointed at it. start()
 * builds RadioActivity and fills the activity field that every view helper reads; restart()
 * rebuilds the activity while the server and service stay up. Intents the app sends to start
 * RadioService wait in the shadow application until deliver() hands them to one service object.
 * waitFor() repeats delivery, virtual looper time and real sleeps until a condition holds.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.pcradio.service.RadioService;
import com.garrorel.pcradiopd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stationserver.StationServer;

/** Starts the station stand-in on a copy of its data and the app as its users start it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy made for each test, so a test may rewrite files such as stations.tsv without touching
     * the source files.
     */
    protected Path data;
    protected StationServer server;
    /**
     * Null whenever no service is running; only deliver() sets or clears it.
     */
    protected RadioService service;
    protected ActivityController<RadioActivity> controller;
    protected RadioActivity activity;

    @Before
    public void startServer() throws IOException {
        // Android points this at the app's native libraries, where BassMediaPlayer looks for
        // plugins; Robolectric leaves it unset.
        app.getApplicationInfo().nativeLibraryDir = app.getDir("lib", 0).getPath();
        // Files.copy creates no parent directories, so only top-level files and files in logos/
        // can be copied; a deeper folder in the source would fail with NoSuchFileException.
        data = Files.createTempDirectory("stations");
        Path source = Paths.get("stubs/server/stationserver");
        Files.createDirectories(data.resolve("logos"));
        try (var files = Files.walk(source)) {
            // The cast turns the stream into an Iterable so the loop body may throw IOException,
            // which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                Files.copy(file, data.resolve(source.relativize(file).toString()));
        }
        server = new StationServer(0, data);
        server.start();
        Preferences.get(app).edit().putString("pref_catalog_url", url("/catalog.json")).commit();
        // The catalogue is read at once, so each start shows its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopAll() {
        // Null when no service was started or the last one stopped itself.
        if (service != null)
            service.onDestroy();
        server.stop();
        // The loader is a process-wide singleton; destroying it keeps its configuration and caches
        // out of the next test.
        ImageLoader.getInstance().destroy();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Starts RadioActivity and waits until the catalogue is listed. */
    protected RadioActivity start() {
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
        waitFor(() -> groups().getExpandableListAdapter().getGroupCount() > 0);
        return activity;
    }

    protected void restart() {
        // Only the activity is torn down; the server, the service and the stored data stay, as
        // when a user reopens the app.
        controller.pause().stop().destroy();
        start();
    }

    protected void click(int id) {
        view(id).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads a private field, such as the player's stream handle. */
    protected static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones; any failure becomes a test failure.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Does Android's part: hands each started-service intent to the one RadioService. */
    protected void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service; a service that stopped itself is destroyed and
            // forgotten below, so the next intent starts a new one, as Android would.
            if (service == null)
                service = Robolectric.setupService(RadioService.class);
            service.onStartCommand(intent, 0, 1);
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                service = null;
            }
        }
    }

    protected void waitFor(BooleanSupplier condition) {
        // The 20-second limit is real wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliver();
            // The player polls its buffer on the main looper every 50 ms of its clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // The condition is checked only after one deliver-and-idle round, so waitFor(() ->
            // true) runs exactly one round.
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives work on other threads, such as the server's, time to move
                // on; at 20 ms of looper time per round, the player's 50 ms poll runs about every
                // third round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected ExpandableListView groups() {
        return view(R.id.lvChannelsGroup);
    }

    protected List<Object> children(int group) {
        List<Object> titles = new ArrayList<>();
        for (int c = 0; c < groups().getExpandableListAdapter().getChildrenCount(group); c++)
            titles.add(((Map<?, ?>) groups().getExpandableListAdapter().getChild(group, c)).get("title"));
        return titles;
    }

    protected String song() {
        return ((TextView) view(R.id.tvSong)).getText().toString();
    }

    /** Taps the station of that title in the group list. */
    protected void tapStation(String title) {
        ExpandableListAdapter adapter = groups().getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (title.equals(((Map<?, ?>) adapter.getChild(g, c)).get("title"))) {
                    // The click goes through the child's flat list position, so the list's
                    // child-click handling runs as it would for a real tap.
                    groups().performItemClick(null, groups().getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
        throw new AssertionError("no station " + title);
    }

    /** Taps a station and waits until it plays. */
    protected void play(String title) {
        tapStation(title);
        waitFor(() -> isPlaying());
    }

    /** The resource the image view shows; not one for a loaded bitmap. */
    protected int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected boolean isPlaying() {
        return image(R.id.btnPlay) == R.drawable.ic_stat_pause;
    }
}
