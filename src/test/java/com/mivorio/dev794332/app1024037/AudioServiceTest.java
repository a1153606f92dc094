/*
 * Drives AudioService under Robolectric through its start intents and binder, and checks the
 * result through the local broadcasts it sends and through ShadowMediaPlayer. setUp installs a
 * media-info provider that records every data source the player opens and reports a 60-second
 * track, keeps the newest shadow player so tests can fire its completion and error callbacks, and
 * registers a receiver that flattens each broadcast into a string. It then binds the service and
 * lets ServiceHost run until the binder hands it over. Each test sets a playlist, sends actions
 * through send, and lets ServiceHost run so queued work and broadcasts land before the assertions.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name the service uses, so
     * "broadcast.ERROR" becomes P + "broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev794332.app1024037.";
    /**
     * The shadow player answers for these URLs from the provider installed in setUp, so the tests
     * never read from them.
     */
    private static final String A = "http://127.0.0.1:1/a.mp3";
    private static final String B = "http://127.0.0.1:1/b.mp3";
    private static final String C = "http://127.0.0.1:1/c.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION" or "STATE_CHANGED:State". */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Data sources in the order the player opened them; index 0 is the first play of a test, index
     * 1 the second.
     */
    private final List<DataSource> played = new ArrayList<DataSource>();
    /**
     * Replaced on every MediaPlayer creation, so after a track change it is the new track's
     * player, not the one that finished.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source gets MediaInfo(60000, 0): a 60000 ms duration with no preparation delay,
        // which getDuration later reports.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                played.add(dataSource);
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });
        // Broadcasts with any other action under the prefix are not caught, so the expected lists
        // hold only these five kinds.
        final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix, so the stored form reads "STATE_CHANGED" rather than the full
                // action.
                final String action = intent.getAction().substring((P + "broadcast.").length());
                // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR get their
                // extra after a colon, e.g. "POSITION_CHANGED:30000"; a missing position extra
                // shows as -1 and TRACK_CHANGED stands bare.
                broadcasts.add(action.equals("STATE_CHANGED") ? action + ":" + intent.getStringExtra(P + "extra.STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? action + ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.equals("POSITION_CHANGED") ? action + ":" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action.equals("ERROR") ? action + ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE")
                        : action);
            }
        }, filter);

        // Bound as the screens bind it; the binder's weak reference leads to the service.
        context.bindService(new Intent(P + "audio.action.START", null, context, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder holds the service only through a weak reference; if get
                        // returns null the assertNotNull below fails setUp.
                        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so the service field stays null until ServiceHost has
        // run.
        ServiceHost.run(30);
        assertNotNull(service);
    }

    /**
     * Builds a playlist whose titles follow the index: i = 0 gives "Track A", i = 1 "Track B".
     * Every track is typed "remote", and the same title array is passed for both text arrays.
     */
    private static Playlist playlist(String id, String... urls) {
        final String[] titles = new String[urls.length];
        final String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + (char) ('A' + i);
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(id, "folder").addTracks(urls, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        final Intent intent = new Intent(action, null, context, AudioService.class);
        // Integer.MIN_VALUE means no TRACK_INDEX extra, so pause, next, previous and stop act on
        // the current track.
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        context.startService(intent);
        // The service handles the intent asynchronously; ServiceHost must run before its state and
        // broadcasts can be checked.
        ServiceHost.run(50);
    }

    @Test
    public void controlsPlaylistThroughItsIntents() {
        final Playlist playlist = playlist("list", A, B);
        service.setPlaylist(playlist);
        // Cleared so the first play has no saved position to resume from and starts at zero.
        service.resumePosition = 0;
        service.setResumePending(false);

        send(service.getPlayAction(), 0);
        // The exact order matters: the track change and its now-playing text come before the
        // player prepares and then plays.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:Track A, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]",
                broadcasts.toString());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(A), played.get(0));
        assertEquals(60000, service.getDuration());
        // The service copies its state into the playlist, so screens reading the playlist see
        // Playing as well.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        service.seekTo(30000);
        ServiceHost.run(30);
        // Seeks are reported in milliseconds through POSITION_CHANGED.
        assertTrue(broadcasts.contains("POSITION_CHANGED:30000"));

        broadcasts.clear();
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        // Play on the paused track resumes it rather than starting it again.
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED:Paused, STATE_CHANGED:Playing]", broadcasts.toString());
        // At least 30000 rather than equal, because playback may move past the seek point while
        // ServiceHost runs.
        assertTrue(service.getPosition() >= 30000);

        // Next moves from A (index 0) to B (index 1) and keeps playing.
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(B, service.getCurrentItem().url);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // No wrap past the last track without repeat.
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(B, service.getCurrentItem().url);

        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals(A, service.getCurrentItem().url);

        broadcasts.clear();
        send(service.getStopAction(), Integer.MIN_VALUE);
        assertEquals("[STATE_CHANGED:Stopped]", broadcasts.toString());
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void advancesAtTrackEndByRepeatMode() {
        final Playlist playlist = playlist("list", A, B, C);
        service.setPlaylist(playlist);

        // Starts on B (index 1), so one completion lands on C, the last track.
        send(service.getPlayAction(), 1);
        lastPlayer.invokeCompletionListener();
        ServiceHost.run(30);
        assertEquals(C, service.getCurrentItem().url);
        // OFF: the last track's end stops playback.
        lastPlayer.invokeCompletionListener();
        ServiceHost.run(30);
        assertTrue(service.isStopped());

        // The playlist's repeatMode follows the service's setting.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        send(service.getPlayAction(), 2);
        final ShadowMediaPlayer first = lastPlayer;
        first.invokeCompletionListener();
        ServiceHost.run(30);
        assertEquals(C, service.getCurrentItem().url);
        // Repeating one track creates a fresh player for the same URL, so lastPlayer no longer
        // refers to the one that completed.
        assertTrue(lastPlayer != first);
        assertTrue(service.isPlaying());

        // With all tracks repeating, C's completion wraps to A, index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        lastPlayer.invokeCompletionListener();
        ServiceHost.run(30);
        assertEquals(A, service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // Under shuffle the next track is the one after the current in the playlist's play order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Computes the expected next track with a manual advance on the shuffled order, then sets
        // the index back to 0 so the completion advance starts from the same place.
        playlist.shuffle();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        final String next = playlist.getCurrentItem().url;
        playlist.setCurrentIndex(0);
        lastPlayer.invokeCompletionListener();
        ServiceHost.run(30);
        assertEquals(next, service.getCurrentItem().url);
    }

    @Test
    public void reportsPlayerErrorAndStops() {
        service.setPlaylist(playlist("list", A, B));
        send(service.getPlayAction(), 0);
        broadcasts.clear();
        // Error code 1 with extra 0; the service is expected to stop first and then broadcast the
        // message with the current track's title.
        lastPlayer.invokeErrorListener(1, 0);
        ServiceHost.run(30);
        assertEquals("[STATE_CHANGED:Stopped, ERROR:Unable to play Track A]", broadcasts.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void playsAssetAndCachedItemsFromTheirFiles() throws Exception {
        // One asset track read from the "Audio585050/playlist_0" folder; playing it must not count
        // as streaming.
        final Playlist assets = new Playlist.PlaylistBuilder("assets", "Audio585050/playlist_0")
                .addTracks(new String[]{"track1.wav"}, new String[]{"Track 1"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(assets);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // An empty file serves as the cached copy of B: the map gives B this path and sets its
        // flag, and registering it under "audio_cache.dat" puts it where the service looks for
        // cached copies.
        final File file = new File(context.getCacheDir(), "b.mp3");
        new FileOutputStream(file).close();
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(B, file.getAbsolutePath());
        cache.setFlag(B, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist("list", A, B));
            send(service.getPlayAction(), 1);
            // The second opened source is the local file path, not B's URL, which is why
            // isStreaming is false.
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), played.get(1));
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            // Cleared in finally so later tests never play B from this file, even if an assertion
            // here fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void loadsPlaylistThroughLoadIntentAndPlaysTrack() throws Exception {
        // Saved to storage while the service holds a different playlist, so only the load intent
        // can bring these three tracks in.
        final Playlist saved = playlist("com.mivorio.dev794332.app1024037.Audio585050", A, B, C);
        new Playlist.PlaylistStorage(saved).save(context, "test_playlist.json");
        service.setPlaylist(playlist("other", A));

        final Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio585050_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Track C");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio585050_PlaylistManager.createLoadIntent(context, "test_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Sent as a PendingIntent, as a notification or another screen sends it, with the load
        // intent nested in an extra.
        PendingIntent.getService(context, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        // Loading the file and preparing the track take several rounds, so ServiceHost runs up to
        // 100 times until playback starts.
        for (int i = 0; i < 100 && !service.isPlaying(); i++) {
            ServiceHost.run(20);
        }
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(C, service.getCurrentItem().url);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
