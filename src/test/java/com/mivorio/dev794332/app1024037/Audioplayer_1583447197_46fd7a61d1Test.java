/*
 * Exercises the Audioplayer_1583447197_46fd7a61d1 screen end to end under Robolectric, through its
 * list rows, buttons, menus and dialogs, and checks what reaches AudioService, AudioCacheService
 * and the started activities and services. setUp mounts external storage, clears the shared cache
 * map, gives every media source 60 seconds, copies track2.wav into a temporary web root, writes a
 * one-entry M3U feed there, and starts StubServers on their fixed ports. open builds the screen
 * and waits until the list has rows and the service is bound. waitFor drives ServiceHost in rounds
 * until a condition holds. Row menus are built through the row view, and their items are chosen by
 * group id.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev794332.app1024037.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the Audioplayer_1583447197_46fd7a61d1 screen, run as its user runs them: its
 * expandable playlist comes from the stand-in web server through its playlist manager, and its
 * services are played by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583447197_46fd7a61d1Test {
    /**
     * Row positions in the expanded list: the tests rely on the asset, remote and live rows
     * sitting first, with the feed's track added at position 3.
     */
    private static final int ASSET = 0, REMOTE = 1, LIVE = 2;
    /**
     * Served by the web server from the copy of track2.wav that setUp puts in webRoot.
     */
    private static final String REMOTE_URL = "http://127.0.0.1:8080/track2.wav";

    private File webRoot;
    private StubServers servers;
    private ActivityController<Audioplayer_1583447197_46fd7a61d1> controller;
    private Audioplayer_1583447197_46fd7a61d1 activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cleared so no download recorded by an earlier test marks a row as cached.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        webRoot = Files.createTempDirectory("www").toFile();
        Files.copy(new File(StubServers.WEB_ROOT, "track2.wav").toPath(), new File(webRoot, "track2.wav").toPath());
        serveFeed("Feed track", REMOTE_URL);
        // The data's URLs name the stand-ins' fixed ports, which another run may hold a while.
        for (int i = 0; servers == null; i++) {
            try {
                servers = StubServers.start(StubServers.STREAM_PORT, StubServers.WEB_PORT, webRoot);
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * The screen and its services are ended, so that their receivers, which the process-wide
     * LocalBroadcastManager keeps, do not act in the next test.
     */
    @After
    public void tearDown() {
        // A null controller means no screen was opened, so there are no services to end either.
        if (controller != null) {
            controller.pause().stop().destroy();
            // onDestroy is called directly on ServiceHost's instances, since destroying the
            // activity alone does not end them.
            ServiceHost.service(AudioService.class).onDestroy();
            ServiceHost.service(AudioCacheService.class).onDestroy();
        }
        if (servers != null) {
            servers.stop();
        }
    }

    /** Writes the feed entry's playlist: each title followed by its URL. */
    private void serveFeed(String... entries) throws Exception {
        // serveFeed("Feed track", url) writes "#EXTM3U", then "#EXTINF:1,Feed track", then the
        // URL; the entries must come in title and URL pairs.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < entries.length; i += 2) {
            m3u.append("#EXTINF:1,").append(entries[i]).append('\n').append(entries[i + 1]).append('\n');
        }
        Files.write(new File(webRoot, "playlist.m3u").toPath(), m3u.toString().getBytes("UTF-8"));
    }

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume before the list and the service
        // binding are ready.
        controller = Robolectric.buildActivity(Audioplayer_1583447197_46fd7a61d1.class, intent).setup();
        activity = controller.get();
        waitFor(() -> rows() > 0 && service() != null);
    }

    private void open() {
        open(new Intent());
    }

    private void waitFor(Callable<Boolean> condition) {
        try {
            // At most 300 rounds of ServiceHost.run(20); the final call asserts the condition. An
            // AssertionError from the condition passes through unwrapped, since it is not an
            // Exception.
            for (int i = 0; i < 300 && !condition.call(); i++) {
                ServiceHost.run(20);
            }
            assertTrue(condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private int rows() {
        // Before the playlist arrives the list has no adapter, which counts as zero rows.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    private AudioService service() {
        // Read by field name; renaming the activity's audioService or playlist fields breaks these
        // helpers.
        return ReflectionHelpers.getField(activity, "audioService");
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** The row's context menu, built through the row view as a long press builds it. */
    private ContextMenu contextMenu(int row) {
        RecyclerView list = list();
        // The row must be laid out first, because findViewHolderForAdapterPosition returns null
        // for rows that have no view.
        list.scrollToPosition(row);
        ServiceHost.run(20);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int row) {
        ContextMenu menu = contextMenu(row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int row, int group) {
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first item in the group is selected, and the activity must report it as
                // handled.
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // The failure message lists the groups that were offered, built from a fresh menu.
        throw new AssertionError("group " + group + " not offered on row " + row + ": " + groups(row));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ServiceHost.run(50);
    }

    private TextView dialogText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void expandsTheMissingPlaylistAndSavesIt_theNextStartLoadsTheSavedOne() {
        open();
        waitFor(() -> Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(4, rows());
        assertEquals("Feed track", playlist().getItem(3).title);
        // Nothing plays yet, so the title view shows the "No track" text.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        controller.pause().stop().destroy();

        servers.stop();
        open();
        assertEquals(4, rows());
        assertEquals("Feed track", playlist().getItem(3).title);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerShowing() throws Exception {
        open();
        // The feed now holds two entries, so a finished refresh grows the list from 4 rows to 5.
        serveFeed("Feed track", REMOTE_URL, "Second feed track", REMOTE_URL);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        // The refresh item shows an action view while the expansion runs and loses it once the
        // list is updated.
        assertNotNull(refresh.getActionView());
        waitFor(() -> rows() == 5);
        assertEquals("Second feed track", playlist().getItem(4).title);
        assertNull(refresh.getActionView());
    }

    @Test
    public void anExpansionFinishedWhileAwayIsLoadedOnReturn() throws Exception {
        open();
        serveFeed("Feed track", REMOTE_URL, "Second feed track", REMOTE_URL);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        controller.pause().stop();
        waitFor(() -> Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getCurrentPlaylist().size() == 5
                && Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(4, rows());

        controller.restart().resume();
        waitFor(() -> rows() == 5);
    }

    @Test
    public void tappedRowPlays_pauseStopAndSeekReachTheService() {
        open();
        list().findViewHolderForAdapterPosition(ASSET).itemView.performClick();
        waitFor(() -> service().isPlaying());
        assertEquals(ASSET, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser set to true, as a drag does; 30000 ms appears as "0:30"
        // in the current-time view.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ServiceHost.run(20);
        assertTrue(service().getPosition() >= 30000);
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        // Pausing swaps the buttons back, so play becomes visible again.
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        ServiceHost.run(50);
        assertTrue(service().isStopped());
    }

    @Test
    public void nextMovesTheServiceOnThisPlaylist_prevOnlyTheSelectionWhileAnotherPlays() {
        open();
        list().findViewHolderForAdapterPosition(ASSET).itemView.performClick();
        waitFor(() -> service().isPlaying());
        click(R.id.next);
        waitFor(() -> REMOTE_URL.equals(service().getCurrentItem().url));

        // The service switches to an empty playlist, so prev moves only the screen's selection
        // back to the asset row while the service stays on the remote track.
        service().setPlaylist(new Playlist.PlaylistBuilder("another", "another").build());
        click(R.id.prev);
        assertEquals(ASSET, playlist().getCurrentIndex());
        assertEquals(REMOTE_URL, service().getCurrentItem().url);
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndAreRememberedForTheNextStart() {
        open();
        click(R.id.indicator_shuffle);
        // Each mode button shows a toast; the modes are stored and must come back on the next
        // start of the screen.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
    }

    @Test
    public void shareSendsWhatPlays_theRowMenuSendsItsRow() {
        open();
        // Group 4 on a row that is not playing is expected to share that row's title; once the
        // remote row plays, the share menu item sends its title followed by its URL.
        choose(ASSET, 4);
        assertEquals("Listening to Asset track", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        list().findViewHolderForAdapterPosition(REMOTE).itemView.performClick();
        waitFor(() -> service().isPlaying());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Remote track " + REMOTE_URL,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamTrackInfoShowsTheProgressThenTheStreamStatus() {
        open();
        // Group 6 is expected to show a ProgressDialog first, then an info dialog whose stream
        // status starts with "Server is online" and whose artist line is hidden.
        choose(LIVE, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        waitFor(() -> dialogText(R.id.shoutcast_text) != null);
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith("Server is online"));
        assertTrue(dialogText(R.id.title_text).getText().toString().startsWith("Live stream"));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());

        // Recreation keeps the dialog with its text.
        controller.recreate();
        activity = controller.get();
        ServiceHost.run(50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(status, dialogText(R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void remoteTrackInfoShowsItsTags() {
        // The artist tag is keyed on the URL with an empty header map; the info dialog must show
        // it and hide the stream-status line.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE_URL, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        open();
        choose(REMOTE, 6);
        waitFor(() -> dialogText(R.id.artist_text) != null);
        assertEquals("Remote Artist", dialogText(R.id.artist_text).getText().toString());
        assertEquals(View.VISIBLE, dialogText(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        open();
        List<Runnable> held = new ArrayList<Runnable>();
        // Background tasks are held instead of run, so the dialog can be cancelled while the
        // lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(LIVE, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ServiceHost.run(20);
        // Cancelling clears the screen's task field; the held lookups are then run late.
        assertNull(ReflectionHelpers.getField(activity, "trackInfoTask"));
        for (Runnable lookup : held) {
            lookup.run();
        }
        ServiceHost.run(200);
        assertFalse(progress.isShowing());
        // The late lookup opens no new dialog: the cancelled progress dialog stays the latest one
        // and is no longer shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /** The system's write-settings grant for this app, as the settings screen sets it. */
    private static void writeSettings(int mode) {
        // Sets the app-op mode for this app's uid and package, which decides whether settings may
        // be written.
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    @Test
    public void notificationSoundGoesThroughTheWriteSettingsGrant_aLiveStreamIsRefused() {
        // Storage is granted but writing settings is refused, so group 2 on the asset row shows an
        // AlertDialog whose positive button opens the write-settings screen for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        choose(ASSET, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.run(20);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the grant now allowed, the returned result is expected to start SetRingtoneService
        // with the notification type and the asset's item.
        shadowOf(activity).receiveResult(settings, 0, null);
        Intent ringtone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(android.media.RingtoneManager.TYPE_NOTIFICATION,
                ringtone.getIntExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("track1.wav", ((AudioItem) ringtone.getParcelableExtra(
                "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM")).url);

        // Group 3 on the live row is refused with a toast instead.
        choose(LIVE, 3);
        assertEquals("A live stream can't be set as " + activity.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadRowsFollowTheCacheState_downloadThenDelete() {
        open();
        // Before any download the remote row offers groups 11 and 12 but not 19, the live row
        // offers none of the three, and the asset row lacks 12.
        assertTrue(groups(REMOTE).contains(11));
        assertTrue(groups(REMOTE).contains(12));
        assertFalse(groups(REMOTE).contains(19));
        assertFalse(groups(LIVE).contains(11) || groups(LIVE).contains(12) || groups(LIVE).contains(19));
        assertFalse(groups(ASSET).contains(12));

        choose(REMOTE, 12);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        waitFor(() -> cache.getItem(REMOTE_URL).cached);
        // The cache item holds a path that getItemPath resolves to the downloaded file on disk.
        File file = new File(cache.getItemPath(cache.getItem(REMOTE_URL).path));
        assertTrue(file.exists());
        // Once cached, the row offers 19 instead of 12; choosing 19 deletes the file and brings 12
        // back.
        assertTrue(groups(REMOTE).contains(19));
        assertFalse(groups(REMOTE).contains(12));

        choose(REMOTE, 19);
        waitFor(() -> !file.exists());
        assertTrue(groups(REMOTE).contains(12));
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceItIsCached() {
        open();
        // Group 11 is expected to download the remote track and then play it, so the item is
        // already cached when playback starts.
        choose(REMOTE, 11);
        waitFor(() -> service().isPlaying());
        assertEquals(REMOTE_URL, service().getCurrentItem().url);
        assertTrue(ServiceHost.service(AudioCacheService.class).getItem(REMOTE_URL).cached);
    }

    @Test
    public void rowPlaybackEntriesFollowThePlayerState() {
        open();
        // Group 14 starts the asset row, group 18 after a seek to 20000 moves the position back
        // below it, group 16 pauses, after which 15 is offered, and group 17 stops, after which 14
        // is offered again.
        choose(ASSET, 14);
        waitFor(() -> service().isPlaying());
        service().seekTo(20000);
        choose(ASSET, 18);
        ServiceHost.run(20);
        assertTrue(service().getPosition() < 20000);
        choose(ASSET, 16);
        waitFor(() -> service().isPaused());
        assertTrue(groups(ASSET).contains(15));
        choose(ASSET, 17);
        waitFor(() -> service().isStopped());
        assertTrue(groups(ASSET).contains(14));
    }

    @Test
    public void cacheSyncDropsTheFlagOfADownloadWhoseFileIsGone() {
        open();
        choose(REMOTE, 12);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        waitFor(() -> cache.getItem(REMOTE_URL).cached);
        // The file is deleted while the cache still flags the item; reopening the screen syncs the
        // cache, clears the flag and offers group 12 again.
        assertTrue(new File(cache.getItemPath(cache.getItem(REMOTE_URL).path)).delete());
        controller.pause().stop().destroy();
        open();
        waitFor(() -> !cache.getItem(REMOTE_URL).cached);
        assertTrue(groups(REMOTE).contains(12));
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlays_goToCurrentTrackToastsAsWritten() {
        // The launch intent's AutoPlayTrack extra names the row to play, here the remote row at
        // index 1.
        open(new Intent().putExtra("AutoPlayTrack", REMOTE));
        waitFor(() -> service().isPlaying());
        assertEquals(REMOTE, service().getPlaylist().getCurrentIndex());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
