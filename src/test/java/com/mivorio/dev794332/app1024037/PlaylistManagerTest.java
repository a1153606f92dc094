/*
 * Drives each screen's playlist manager, an IntentService found by class name, through EXPAND,
 * SAVE, LOAD and CANCEL intents under Robolectric. It checks two results: the status the manager
 * leaves in its per-screen shared preferences, and the local broadcasts it sends. setUp starts a
 * local HTTP server over stubs/www and clears every manager's static playlist. run builds the
 * service, hands every intent to onStartCommand before any is handled, and idles the worker looper
 * and then the main looper. It then returns the stored status. The cancel tests put CANCEL ahead
 * of EXPAND or LOAD in one run, so both are started before the worker handles either.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each playlist manager as Android runs it: its intents through onStartCommand, then its worker thread. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read and write; unlike action and broadcast names, it
     * carries no screen name, so all five managers share it.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.";
    /**
     * Each name prefixes a manager class (name + "_PlaylistManager"), its action, broadcast and
     * preference names, and its resource arrays; only Audio585050 uses the LastPlaylist accessors.
     */
    private static final String[] SCREENS = {"Audio585050", "Audio585052", "Audio585060", "Audio585061",
            "Audioplayer_1583447197_46fd7a61d1"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts of the latest run, in delivery order; run clears it first, so index 0 is always
     * that run's first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    /**
     * Keeps growing across runs within a test, so each onStartCommand gets a new start id, as the
     * system would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The stand-in web server's part: the files of stubs/www at the data's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/www relative to the working directory; a
            // missing file makes readAllBytes throw before any header is sent, so no 200 goes out.
            byte[] body = Files.readAllBytes(new File("stubs/www", exchange.getRequestURI().getPath()).toPath());
            // The exact body size is sent as a fixed length; an empty file gives 0, which this API
            // treats as a chunked response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The managers' playlists are static and outlive a test, so each is reset to null before
        // the test body runs.
        for (String screen : SCREENS) {
            setPlaylist(screen, null);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An unknown screen name throws ClassNotFoundException rather than returning null.
     */
    private static Class<?> manager(String screen) throws ClassNotFoundException {
        return Class.forName("com.mivorio.dev794332.app1024037." + screen + "_PlaylistManager");
    }

    private static void setPlaylist(String screen, Playlist playlist) throws Exception {
        // ClassParameter carries the Playlist type explicitly, so passing null still finds the
        // one-argument setter.
        ReflectionHelpers.callStaticMethod(manager(screen), screen.equals("Audio585050") ? "setLastPlaylist" : "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, playlist));
    }

    private static Playlist getPlaylist(String screen) throws Exception {
        return ReflectionHelpers.callStaticMethod(manager(screen), screen.equals("Audio585050") ? "getLastPlaylist" : "getCurrentPlaylist");
    }

    private Intent intent(String screen, String action) throws Exception {
        // Every intent for a screen names the same file, e.g. Audio585052_playlist.json, so a save
        // and a later load meet at one file.
        return new Intent("com.mivorio.dev794332.app1024037." + screen + ".PlaylistManager.action." + action, null, context, manager(screen))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** Starts the manager with the intents as Android would, runs its worker thread, then delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private String run(String screen, Intent... intents) throws Exception {
        // create() runs onCreate, which starts the IntentService's worker looper; the first intent
        // is not started here, only by the loop below, so it reaches the manager once.
        IntentService service = Robolectric.buildService((Class<IntentService>) manager(screen), intents[0]).create().get();
        broadcasts.clear();
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent with categories matches only a filter holding all of them, so this admits
        // broadcasts carrying the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Scoped by screen, so a run records only its own manager's broadcasts.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.mivorio.dev794332.app1024037." + screen + ".PlaylistManager.broadcast." + name);
        }
        broadcaster.registerReceiver(receiver, filter);
        for (Intent intent : intents) {
            // All intents are queued before the worker runs, so the array order is the order the
            // manager handles them.
            service.onStartCommand(intent, 0, ++startId);
        }
        // IntentService keeps its worker looper in the private field mServiceLooper; idling it
        // lets the queued intents be handled before the main looper is idled.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // sees the worker's broadcasts only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Otherwise this receiver would keep filling the shared list during later runs.
        broadcaster.unregisterReceiver(receiver);
        // The status the manager stored, e.g. SAVED or FRESH, or null if it stored none.
        return context.getSharedPreferences("com.mivorio.dev794332.app1024037." + screen + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    private String lastBroadcast() {
        // The greedy match removes everything through the last "broadcast.", e.g.
        // "...Audio585050.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED";
        // throws when the run sent nothing.
        return broadcasts.get(broadcasts.size() - 1).getAction().replaceAll(".*broadcast\\.", "");
    }

    /**
     * A playlist with a name and id but no tracks, which the expand intent fills; n keeps each
     * screen's folder distinct.
     */
    private Playlist shell(String screen, int n) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = screen + "/playlist_" + n;
        builder.playlistId = screen;
        return builder.build();
    }

    private int array(String screen, String name) {
        // Looks the array up by name, e.g. Audio585052_track_files; returns 0 when no such array
        // exists.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    private Intent expandIntent(String screen) throws Exception {
        // SAVE_AFTER_EXPANDING makes one run both expand and save, which is why an expand run ends
        // with SAVED.
        return intent(screen, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (int n = 0; n < SCREENS.length; n++) {
            String screen = SCREENS[n];
            setPlaylist(screen, shell(screen, n));
            // One run expands and then saves, so the first broadcast must be PLAYLIST_EXPANDED and
            // the last PLAYLIST_SAVED.
            assertEquals(screen, "SAVED", run(screen, expandIntent(screen)));
            assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().replaceAll(".*broadcast\\.", ""));
            assertEquals("PLAYLIST_SAVED", lastBroadcast());
            Playlist expanded = getPlaylist(screen);
            // A feed entry is replaced by its two tracks, the second a live stream.
            boolean feed = Playlist.isExpandable(context, array(screen, "types"), array(screen, "files"));
            assertEquals(screen, feed ? 5 : 3, expanded.size());
            assertEquals(screen + "/playlist_" + n, expanded.folder);

            assertEquals("SAVED", run(screen, intent(screen, "SAVE")));
            assertEquals("PLAYLIST_SAVED", lastBroadcast());

            // With the static playlist cleared, the load can only come from the file the saves
            // wrote.
            setPlaylist(screen, null);
            AudioService.awaitedPlaylistId = screen;
            // No MAX_AGE_MILLISECS extra is given, and a just-written file must report FRESH.
            assertEquals("FRESH", run(screen, intent(screen, "LOAD")));
            assertEquals("PLAYLIST_LOADED", lastBroadcast());
            Playlist loaded = getPlaylist(screen);
            assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
            // Identity, not equality: AudioService must hold the very object the manager now
            // holds.
            assertTrue(AudioService.loadedPlaylist == loaded);
        }
        // Audio585050's arrays hold a feed, so its playlist has five tracks and index 4 is the
        // last.
        assertTrue(getPlaylist("Audio585050").getItem(4).source.isLive());
    }

    @Test
    public void loadReportsAStaleOrMissingFile() throws Exception {
        setPlaylist("Audio585052", shell("Audio585052", 1));
        run("Audio585052", expandIntent("Audio585052"));
        // The file is at least 5 ms old after this sleep, so the 1 ms maximum age below must make
        // it STALE.
        Thread.sleep(5);
        assertEquals("STALE", run("Audio585052", intent("Audio585052", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The status is also carried in the STATUS extra of the first broadcast.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // Nothing in this test writes Audio585060's file, so LOAD must find none.
        assertEquals("NOT_FOUND", run("Audio585060", intent("Audio585060", "LOAD")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws Exception {
        for (String screen : SCREENS) {
            // Mode 0 is MODE_PRIVATE; a truncated JSON object makes loading fail while parsing,
            // not for a missing file.
            try (OutputStream out = context.openFileOutput(screen + "_playlist.json", 0)) {
                out.write("{\"timestamp\":".getBytes("UTF-8"));
            }
            assertEquals(screen, "ERROR_LOADING", run(screen, intent(screen, "LOAD")));
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheExpandWithOneError() throws Exception {
        for (int n = 0; n < SCREENS.length; n++) {
            String screen = SCREENS[n];
            setPlaylist(screen, shell(screen, n));
            // With CANCEL queued ahead of EXPAND, exactly one broadcast, ERROR, may follow: no
            // EXPANDED or SAVED.
            assertEquals(screen, "CANCELLED_EXPANDING", run(screen, intent(screen, "CANCEL"), expandIntent(screen)));
            assertEquals(screen, 1, broadcasts.size());
            assertEquals("ERROR", lastBroadcast());
        }
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        assertEquals("CANCELLED_LOADING", run("Audio585061", intent("Audio585061", "CANCEL"), intent("Audio585061", "LOAD")));
        assertEquals("ERROR", lastBroadcast());
        // The playlist stays as setUp left it, null.
        assertNull(getPlaylist("Audio585061"));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // setUp left this manager's playlist null, so there is nothing to expand; the ERROR
        // broadcast must still carry a STATUS extra.
        assertEquals("ERROR_EXPANDING", run("Audioplayer_1583447197_46fd7a61d1", expandIntent("Audioplayer_1583447197_46fd7a61d1")));
        assertEquals("ERROR", lastBroadcast());
        assertNotNull(broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
