/*
 * Exercises three AsyncTask loaders against controlled sources: StreamInfoTask against a loopback
 * HttpServer answering a stream server's /7.html status page, and AssetInfoTask and RemoteInfoTask
 * against metadata registered with Robolectric's ShadowMediaMetadataRetriever. Every listener
 * callback is appended to the one shared list, so each test checks the values and also the exact
 * order and count of callbacks. finish polls the task while idling the main looper, because the
 * result and cancel callbacks are posted there and would otherwise stay queued. The @After hook
 * stops the server the test last started.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Only the latest server is held, so a test that starts a second one must stop the first
     * itself, as the -3 test does.
     */
    private HttpServer server;
    /** Every callback a listener heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    private final StreamInfoTask.TrackLoadListener streamListener = new StreamInfoTask.TrackLoadListener() {
        @Override
        public void onTrackLoaded(StreamInfo info) {
            heard.add(info);
        }

        @Override
        public void onTrackError(String html, int errorCode) {
            // An error adds two entries, first argument then code; the tests expect that first
            // argument to be the stream URL.
            heard.add(html);
            heard.add(errorCode);
        }

        @Override
        public void onCancel() {
            heard.add("cancelled");
        }
    };

    private final InfoCallback tagListener = new InfoCallback() {
        @Override
        public void onInfoLoaded(TrackInfo info) {
            heard.add(info);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a server whose /7.html answers with the given status and page; returns the stream URL. */
    private String serveStatusPage(final int status, final String page, final CountDownLatch hold) throws Exception {
        // Port 0 lets the OS pick a free loopback port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // The latch lets a test hold the answer until it has cancelled the task; a count
                // of 0 answers at once.
                hold.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the server thread.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the character count, so multi-byte pages get
            // the right header.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL ends in /;stream.mp3 while only /7.html is served, so the tests expect
        // StreamInfoTask to find the status page on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private String serveStatusPage(String page) throws Exception {
        return serveStatusPage(200, page, new CountDownLatch(0));
    }

    /** Waits for the task's worker, then lets the main looper deliver its callbacks. */
    private void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the assertion below fails the
        // test.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private StreamInfo lookUp(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute(url);
        finish(task);
        // The last callback is cast to StreamInfo, so this also works on error paths, which end
        // with onTrackLoaded after the URL and code.
        return (StreamInfo) heard.get(heard.size() - 1);
    }

    @Test
    public void streamStatusIsReadFromTheStatusPage_songTitleKeepsItsCommas() throws Exception {
        // Fields follow the status-page order and everything after the sixth comma is the song
        // title, so its commas survive and &amp; comes back as &.
        StreamInfo info = lookUp(serveStatusPage("<html><head><title>7</title></head><body>3,1,5,32,4,128,"
                + "Artist, The - Song, Part 2 &amp; 3</body></html>"));
        // One entry: a success brings no error callback.
        assertEquals(1, heard.size());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song, Part 2 & 3", info.getDescription());
    }

    @Test
    public void offlineStreamReadsAsOfflineWithAnEmptySongTitle() throws Exception {
        // The upper-case tags must still be found, and an empty seventh field gives an empty
        // description with online 0.
        StreamInfo info = lookUp(serveStatusPage("<HTML><body>0,0,7,32,9,0,</body></HTML>"));
        assertEquals(1, heard.size());
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals("", info.getDescription());
    }

    @Test
    public void pageThatIsNoStatusPageIsReportedWithTheStreamUrlAndCodeMinus3() throws Exception {
        String url = serveStatusPage("<html><body><h1>Welcome</h1></body></html>");
        // The default error path hands the ResolverException's stream info on: empty here.
        assertSame(StreamInfo.empty(), lookUp(url));
        assertEquals(url, heard.get(0));
        assertEquals(-3, heard.get(1));
        // Stopped here because the next serveStatusPage overwrites the server field, which the
        // @After hook alone would then miss.
        stopServer();
        heard.clear();
        // A page cut short keeps what was read before the fault.
        StreamInfo partial = lookUp(serveStatusPage("<body>6,1,8</body>"));
        assertEquals(-3, heard.get(1));
        assertEquals(6, partial.currentListeners);
        assertEquals(8, partial.peakListeners);
        assertEquals(0, partial.maxListeners);
    }

    @Test
    public void failedRequestIsReportedWithCodeMinus1ThenEmptyInfo() throws Exception {
        String url = serveStatusPage(404, "not found", new CountDownLatch(0));
        assertSame(StreamInfo.empty(), lookUp(url));
        assertEquals(url, heard.get(0));
        assertEquals(-1, heard.get(1));
        // Three entries: the URL, -1, then the empty StreamInfo from onTrackLoaded.
        assertEquals(3, heard.size());
    }

    @Test
    public void cancelledLookupOnlyReportsTheCancel() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        StreamInfoTask task = new StreamInfoTask(streamListener);
        // The held answer keeps the worker waiting so cancel(true) lands before any result;
        // countDown then releases the server thread.
        task.execute(serveStatusPage(200, "1,1,1,32,1,128,x", hold));
        task.cancel(true);
        hold.countDown();
        finish(task);
        // Only onCancel is heard, with no error and no info, even though a valid page arrives
        // after the cancel.
        assertEquals(1, heard.size());
        assertEquals("cancelled", heard.get(0));
    }

    @Test
    public void assetTagsAreReadFromTheDescriptorWhichIsClosed() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 256 bytes give the descriptor a real region for offset 16 and length 200.
            out.write(new byte[256]);
        }
        final boolean[] closed = {false};
        // Closing is recorded, not done: a real close needs java.io opened to Robolectric on Java 17.
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 200) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The shadow keys metadata by data source, so this key must match the file descriptor,
        // offset and length the task passes to setDataSource.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 200);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(afd);
        finish(task);
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Asset Song", info.title);
        assertEquals("Asset Artist", info.artist);
        assertEquals("Asset Album", info.album);
        assertEquals("1999", info.year);
        // The task must close the descriptor it was handed.
        assertTrue(closed[0]);
    }

    @Test
    public void remoteTagsAreReadFromTheUrl_aFailedReadGivesNull() throws Exception {
        String url = "http://localhost/remote.mp3";
        // The key is the URL with an empty header map, as RemoteInfoTask must pass it; only the
        // artist is registered, so the title comes back null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        RemoteInfoTask task = new RemoteInfoTask(tagListener);
        task.execute(url);
        finish(task);
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Remote Artist", info.artist);
        assertNull(info.title);

        String bad = "http://localhost/broken.mp3";
        // addException makes setDataSource throw for this source, which the task reports as a null
        // TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        task = new RemoteInfoTask(tagListener);
        task.execute(bad);
        finish(task);
        // Two entries: the first result, then null for the broken URL.
        assertEquals(2, heard.size());
        assertNull(heard.get(1));
    }
}
