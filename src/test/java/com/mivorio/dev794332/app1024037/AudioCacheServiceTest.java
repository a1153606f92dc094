/*
 * Runs AudioCacheService and FileDownloader against a local HTTP server and checks the broadcasts,
 * notifications, files and cache maps that result. Every response declares 3 MiB but sends 2.5 MiB
 * first, then counts down halfSent; for paths starting with /slow it then waits on release before
 * sending the rest, which lets a test act while a download is half done. Every cache and
 * downloader broadcast is collected in received, in arrival order, and runUntil steps ServiceHost
 * until a condition over that list or the files holds. setUp clears the static cache-map slots so
 * each test starts without maps, and tearDown unregisters the receiver, destroys the service and
 * frees the server.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache service's jobs as the screens start them, with the downloader, loader and saver run
 * for the intents the service starts, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the service and downloader use.
     */
    private static final String P = "com.mivorio.dev794332.app1024037.";
    /**
     * 3 << 20 is 3145728 bytes, the full length of every response.
     */
    private static final int SIZE = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and read by the received helpers; it only grows during a test, so
     * waits compare sizes.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the server once the first 2.5 MiB have been flushed.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds a /slow response after its first chunk until the test counts it down, or for at most
     * 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // .html paths are served as text/html so the downloader can refuse them; everything
            // else is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // First chunk: 1572864 + 1048576 = 2621440 bytes.
                out.write(new byte[SIZE / 2 + (1 << 20)]);
                out.flush();
                halfSent.countDown();
                if (slow)
                    release.await(10, TimeUnit.SECONDS);
                // The rest: 3145728 - 1572864 - 1048576 = 524288 bytes, so the body always totals
                // SIZE.
                out.write(new byte[SIZE - SIZE / 2 - (1 << 20)]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The filter covers every cache broadcast plus the downloader's progress and error
        // broadcasts.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "DELETED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The cache maps are kept per process, and the tests before this one ran in the same one.
        for (String name : new String[]{"audio_cache.dat", "first.dat", "second.dat", "screen_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
        // The service instance that ServiceHost runs; later lookups through ServiceHost return it
        // as well.
        service = ServiceHost.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test, so nothing may stay registered with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The service is destroyed first, then any handler still waiting on release is freed, so
        // the server can stop at once.
        service.onDestroy();
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent intent(String action, String fromUri) {
        // Builds an explicit intent for the cache service, with the action and the source URL as
        // the service reads them.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri);
    }

    /** Lets ServiceHost play the system until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        // Fails after 30 seconds. The do-while always runs at least one step, so runUntil(() ->
        // true) is exactly one ServiceHost.run(20).
        long end = System.currentTimeMillis() + 30000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ServiceHost.run(20);
        } while (!condition.getAsBoolean());
    }

    private List<String> received(String action) {
        // Status broadcasts carry their state in extra.STATUS; the others are keyed by
        // extra.FROM_URI.
        return received(action, action.endsWith("STATUS_CHANGE") ? "extra.STATUS" : "extra.FROM_URI");
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Values keep arrival order, so comparing toString() also checks the order of the
        // broadcasts.
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                values.add(intent.getStringExtra(P + extra));
        return values;
    }

    @Test
    public void downloadStoresTheFileAndPlaysIt() {
        String url = url("track.mp3");
        // The service is expected to fire this PendingIntent once the download ends; it is the
        // first broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(intent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        runUntil(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        // The item goes through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", received("AudioCache.broadcast.STATUS_CHANGE").toString());
        assertFalse(received("FileDownloader.broadcast.PROGRESS").isEmpty());
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        // The stored file holds the whole 3 MiB body.
        assertEquals(SIZE, new File(item.path).length());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download is finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void startIntentOnlyKeepsTheServiceRunning() {
        // START does nothing but keep the service alive: it does not stop itself and sends no
        // broadcast.
        app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        runUntil(() -> true);
        assertSame(service, ServiceHost.service(AudioCacheService.class));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(received.isEmpty());
    }

    @Test
    public void cachedFileIsReportedAndDeleted() throws Exception {
        String url = url("cached.mp3");
        // A real file plus a map entry flagged as cached for the URL, put in the static slot
        // before selectCache so that selecting the cache uses this map.
        File file = new File(service.getCacheDirectory(), "cached.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        map.setPath(url, file.getPath());
        map.setFlag(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceReference.get();
        bound.selectCache("audio_cache.dat");

        app.startService(intent("DOWNLOAD", url));
        runUntil(() -> true);
        // The URL is already cached, so the service only reports that and downloads nothing.
        assertEquals("[" + url + "]", received("AudioCache.broadcast.ALREADY_IN_CACHE").toString());
        // Nothing was downloaded, so no download notification is left behind.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());

        app.startService(intent("DELETE", url));
        runUntil(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        // After the delete, the file is gone, the flag is cleared and the state is READY.
        assertFalse(bound.getItem(url).cached);
        assertEquals(CacheItem.CacheState.READY, bound.getItem(url).state);

        // A delete still running when the service is destroyed ends without a crash.
        assertTrue(file.createNewFile());
        bound.setItemFlag(url, true);
        // deleteCachedFile returns true once the delete has started; the service is then destroyed
        // while it runs, and a second DELETED must still arrive.
        assertTrue(bound.deleteCachedFile(url));
        service.onDestroy();
        runUntil(() -> received("AudioCache.broadcast.DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = url("slow.mp3");
        // Waits until the server has sent its first chunk and at least one progress broadcast has
        // arrived.
        assertTrue(service.startDownload(url));
        runUntil(() -> halfSent.getCount() == 0 && !received("FileDownloader.broadcast.PROGRESS").isEmpty());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertNotNull(notification);
        // 2 << 20 is 2097152, below the 2621440 bytes already sent, so the notification must show
        // progress past that point.
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20);

        // One step after the cancel lets it take effect; only then is the server released, so the
        // transfer cannot finish first.
        service.cancelDownload(url);
        runUntil(() -> true);
        release.countDown();
        File partial = new File(service.getItem(url).path);
        // The partial file must be removed, leaving the item CANCELLED and no download
        // notification.
        runUntil(() -> !partial.exists());
        ServiceHost.run(300);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cacheIsSavedAndLoadedBack() throws Exception {
        String url = url("saved.mp3");
        service.selectCache("audio_cache.dat");
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.CacheState.PAUSED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // Once SAVED arrives, the service is destroyed and the static slot cleared, so the next
        // service has to read the file from disk.
        runUntil(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        service.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // A new instance built directly, not through ServiceHost, stands in for a restarted
        // service.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache("audio_cache.dat");
        // selectCache loads the file and sends one LOADED.
        runUntil(() -> received("AudioCache.broadcast.LOADED").size() == 1);
        assertTrue(service.getItem(url).cached);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(url).state);
        // An explicit LOAD_CACHE command loads the same file again and sends a second LOADED.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class), 0, 2);
        runUntil(() -> received("AudioCache.broadcast.LOADED").size() == 2);
    }

    @Test
    public void entriesOfTheUnnamedCacheAreMergedIntoTheSelectedOne() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        // The file on disk holds saved.mp3, while early.mp3 is set before any cache is selected.
        saved.setState(url("saved.mp3"), CacheItem.CacheState.STOPPED);
        saved.save(app.getFileStreamPath("first.dat"));
        service.setItemStatus(url("early.mp3"), CacheItem.CacheState.QUEUED);

        service.selectCache("first.dat");
        runUntil(() -> !received("AudioCache.broadcast.LOADED").isEmpty());
        // After selecting first.dat, both the loaded entry and the earlier one are present.
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(url("saved.mp3")).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url("early.mp3")).state);
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        // second.dat is saved empty; in each round its slot is cleared and LOAD_CACHE with a
        // FILENAME extra must fill it again.
        new AudioCacheMap(AudioCacheService.getDefaultSize(), null).save(app.getFileStreamPath("second.dat"));
        service.selectCache("first.dat");
        for (int i = 0; i < 2; i++) {
            AudioCacheService.putCacheMap("second.dat", null);
            app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FILENAME", "second.dat"));
            ServiceHost.run(300);
            assertNotNull(AudioCacheService.getCacheMap("second.dat"));
        }
    }

    @Test
    public void screenCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        screenCache.setState(url("screen.mp3"), CacheItem.CacheState.STOPPED);
        File file = app.getFileStreamPath("screen_cache.dat");
        file.getParentFile().mkdirs();
        screenCache.save(file);
        service.selectCache("audio_cache.dat");
        service.setItemStatus(url("shared.mp3"), CacheItem.CacheState.QUEUED);

        // The screen file's entries join the selected cache, the shared entry stays, and the file
        // is removed after loading.
        service.startMergeAndDelete("screen_cache.dat");
        runUntil(() -> !received("AudioCache.broadcast.LOADED").isEmpty() && !file.exists());
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(url("screen.mp3")).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url("shared.mp3")).state);
    }

    @Test
    public void downloaderRefusesAnUnacceptableTypeAndMissingParameters() throws Exception {
        File file = new File(app.getCacheDir(), "page.html");
        // The first request is refused for its text/html type; the second has no TO_PATH extra.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("page.html"))
                .putExtra(P + "extra.TO_PATH", file.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("track.mp3")));
        runUntil(() -> received("FileDownloader.broadcast.ERROR").size() == 2);

        List<String> messages = received("FileDownloader.broadcast.ERROR", "extra.ERROR_MESSAGE");
        // Errors arrive in start order, the first naming the refused type and the second the
        // invalid-parameters message; the refused page is never written.
        assertTrue(messages.get(0).contains("text/html"));
        assertEquals(app.getString(R.string.error_invalid_parameters), messages.get(1));
        assertFalse(file.exists());
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsRecordedInItsOwnFile() throws Exception {
        String url = url("slow.mp3");
        service.selectCache("first.dat");
        // The download starts while first.dat is selected, and the cache is switched to second.dat
        // in the middle of the transfer.
        service.startDownload(url);
        runUntil(() -> halfSent.getCount() == 0);
        service.selectCache("second.dat");
        release.countDown();
        runUntil(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        // The finished download is recorded in first.dat on disk, not in the cache now selected,
        // and the service still leaves the foreground.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("first.dat"), 1).isInCache(url));
        assertFalse(service.containsItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
