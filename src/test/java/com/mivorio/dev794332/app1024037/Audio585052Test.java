/*
 * Drives the Audio585052 screen through Robolectric the way a user would: it taps rows and
 * buttons, builds each row's context menu from the row's own view and picks items by group id,
 * then lets ServiceHost run the services for a set number of milliseconds before checking
 * AudioService, AudioCacheService, dialogs, toasts and started intents. Every test calls start
 * first, which builds the activity and gives the services time to come up. setUp runs before that,
 * clearing the cache service's static map and making every media file ten seconds long. Menus are
 * rebuilt on each lookup, so they reflect any state changed earlier in the same test.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The jobs of the Audio585052 screen, run as its user runs them, with ServiceHost as the system. */
@RunWith(RobolectricTestRunner.class)
public class Audio585052Test {
    /**
     * Group ids carried by the row context menu items. select and menuGroups match items by
     * getGroupId, so each value must equal the group the activity assigns; otherwise select throws
     * its "offers no group" AssertionError.
     */
    private static final int INFO = 6, NOTIFICATION = 2, SHARE = 4, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12,
            CANCEL_DOWNLOAD = 13, PLAY = 14, PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

    /**
     * Kept so tests can drive the lifecycle (pause, stop, destroy, recreate) after start returns.
     */
    private ActivityController<Audio585052> controller;
    /**
     * Reassigned after recreate, because controller.get then returns the new instance and the old
     * one no longer holds the views.
     */
    private Audio585052 activity;

    @Before
    public void setUp() {
        // The cache service parks its maps in a static slot, which the tests before this one filled.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Every data source reports a 10000 ms duration and no preparation delay, so the seek
        // bar's maximum is 10000 and the total time label reads "0:10".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Code that checks Environment's storage state sees MEDIA_MOUNTED in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible in order. The 200 ms run
        // that follows lets the services started by those callbacks do their first work, and tests
        // that wait on playback run the host longer afterwards.
        controller = Robolectric.buildActivity(Audio585052.class, intent).setup();
        activity = controller.get();
        ServiceHost.run(200);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        // Positions follow the adapter, and the tests use them as 0 for the asset track, 1 for the
        // remote track and 2 for the live stream.
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    private AudioService service() {
        return ServiceHost.service(AudioService.class);
    }

    /** The row's context menu as the row's long press builds it. */
    private List<Integer> menuGroups(int position) {
        // Groups are collected in menu order and duplicates are kept, so contains is the only
        // check the tests rely on.
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private ContextMenuBuilder rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // the three visible rows can be used. createContextMenu calls the row's own context menu
        // listener, which gives the same items a long press would.
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private void select(int position, int group) {
        ContextMenuBuilder menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first item of the group is taken, and the activity must report it
                // handled.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        // Reached when the row's menu has no item in that group, which turns a missing entry into
        // a clear test failure.
        throw new AssertionError("row " + position + " offers no group " + group);
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Yields null for an INVISIBLE or GONE view, so assertNull on this checks that a dialog
        // field is hidden, not that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTitleAndTheRowsOfItsArrays() {
        start(null);
        assertEquals(activity.getString(R.string.Audio585052_activity_title), activity.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Remote track", item(1).title);
    }

    @Test
    public void tappedRowPlaysNextPreviousPauseAndStopActOnIt() {
        start(null);
        // A tap on row 0 starts it in the service; 300 ms gives playback time to begin and the
        // pause button time to appear.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        ServiceHost.run(300);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // From row 0, next moves to row 1 and prev moves back to row 0.
        activity.findViewById(R.id.next).performClick();
        ServiceHost.run(300);
        assertEquals("Remote track", service().getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        ServiceHost.run(300);
        assertEquals("Asset track", service().getCurrentItem().title);

        activity.findViewById(R.id.pause).performClick();
        ServiceHost.run(200);
        assertTrue(service().isPaused());

        // clickMenuItem runs the options menu's stop item as a tap on it would.
        shadowOf(activity).clickMenuItem(R.id.stop);
        ServiceHost.run(200);
        assertTrue(service().isStopped());
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() {
        start(null);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        ServiceHost.run(300);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The maximum equals the 10000 ms duration from the media info provider, and the total
        // label shows that duration as minutes and seconds.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // Calls the listener directly with fromUser true, as a drag would. The check uses >=
        // because playback keeps moving during the 100 ms that follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ServiceHost.run(100);
        assertTrue(service().getPosition() >= 4000);

        activity.findViewById(R.id.pause).performClick();
        ServiceHost.run(200);
        // Advances the main looper 500 ms so the posted blink toggle runs while playback is
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndAreRemembered() {
        start(null);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The new screen's options menu shows the modes read back from the preferences.
        controller.pause().stop().destroy();
        start(null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheAppNameWithNothingPlayingAndARowItsTitleAndUrl() {
        start(null);
        // Nothing is playing yet, so the share text is built around the app name.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(1, SHARE);
        // A row's share text is its title, a space, then its url.
        assertEquals(activity.getString(R.string.listening_to, "Remote track " + item(1).url),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTags() {
        start(null);
        // The metadata is keyed on a DataSource built from the same url with empty headers, so a
        // retriever given that url returns these tags.
        DataSource source = DataSource.toDataSource(item(1).url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        select(1, INFO);
        // 500 ms lets the lookup finish and the info dialog show.
        ServiceHost.run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(item(1).description, text(dialog, R.id.description_text));
    }

    @Test
    public void aKnownBadStreamSkipsTheLookupAndRecreationKeepsTheDialog() throws Exception {
        start(null);
        int closedPort;
        // Binding to port 0 and closing the socket leaves a local port with nothing listening, so
        // the lookup's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/";
        item(2).url = url;

        select(2, INFO);
        // After the failed lookup the activity shows the live-stream toast and records the url in
        // lastBadHtml.
        ServiceHost.run(1000);
        assertEquals(activity.getString(R.string.unable_to_resolve_live_stream, "Live stream"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(url, activity.lastBadHtml);

        // Asking again for a url already recorded as bad starts no task, and the dialog opens with
        // only the title; the status and artist fields stay hidden.
        select(2, INFO);
        assertNull(activity.metadataTask);
        ServiceHost.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));

        // The showingTrackInfo flag survives recreation, and the new activity shows the dialog
        // again.
        controller.recreate();
        activity = controller.get();
        ServiceHost.run(100);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Live stream", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        start(null);
        // A stream server that takes the connection and never answers keeps the lookup running.
        try (ServerSocket silent = new ServerSocket(0)) {
            item(2).url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            select(2, INFO);
            TrackInfoTask task = activity.metadataTask;
            assertNotNull(task);
            // cancel fires the progress dialog's cancel listener. Idling the main looper runs it,
            // which cancels the task and clears pendingTrack.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(activity.pendingTrack);
        }
    }

    @Test
    public void notificationSoundAsksForWriteSettingsThenGoesToSetRingtoneService() {
        start(null);
        // MODE_ERRORED denies write settings, so choosing a notification sound first shows the
        // dialog asking for it, and its positive button opens ACTION_MANAGE_WRITE_SETTINGS.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(0, NOTIFICATION);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the activity's result handler directly, as on return from the settings screen,
        // once the app op and storage permission are granted.
        activity.onActivityResult(50, 0, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services started earlier, such as the playback and cache services, are skipped
        // until the SetRingtoneService intent is found.
        while (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("Asset track", ((AudioItem) intent.getParcelableExtra(
                "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM")).title);

        // A live stream row is refused with a toast instead of starting the ringtone service.
        select(2, NOTIFICATION);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings op for this process's uid and the activity's package, which the
        // activity checks before going on.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void downloadRowsFollowTheCacheState() {
        start(null);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        List<Integer> groups = menuGroups(1);
        // A remote row that is not cached offers download-and-play, download and restart, while
        // the live stream row offers no download.
        assertTrue(groups.contains(DOWNLOAD_AND_PLAY) && groups.contains(DOWNLOAD) && groups.contains(RESTART));
        assertFalse(menuGroups(2).contains(DOWNLOAD));

        // A download request queues the url in the cache service, and from then on the row offers
        // cancel in place of download.
        select(1, DOWNLOAD);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(item(1).url).state);
        assertTrue(menuGroups(1).contains(CANCEL_DOWNLOAD));

        // Marking the item downloaded and flagged without a real download is enough for the row to
        // offer delete.
        cache.setItemStatus(item(1).url, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(item(1).url, true);
        assertTrue(menuGroups(1).contains(DELETE));
        // Restart resets the stored value, 5000 here, to 0.
        cache.setItemValue(item(1).url, 5000);
        select(1, RESTART);
        assertEquals(0, cache.getItem(item(1).url).value);
    }

    @Test
    public void playbackRowsFollowThePlayingRow() {
        start(null);
        select(0, PLAY);
        ServiceHost.run(300);
        // The playing row offers pause and stop, while the other rows still offer play.
        List<Integer> groups = menuGroups(0);
        assertTrue(groups.contains(PAUSE) && groups.contains(STOP));
        assertTrue(menuGroups(1).contains(PLAY));
        select(0, STOP);
        ServiceHost.run(200);
        assertTrue(service().isStopped());
    }

    @Test
    public void cacheSyncDropsAFlagWhoseFileIsGone() {
        start(null);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // The item is marked downloaded and flagged with no file on disk, so the cache sync run by
        // the restart-and-resume cycle finds it gone and clears cached.
        cache.setItemStatus(item(1).url, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(item(1).url, true);
        controller.pause().stop();
        controller.restart().start().resume();
        ServiceHost.run(500);
        assertFalse(cache.getItem(item(1).url).cached);
    }

    @Test
    public void gotoCurrentTrackToastsAndTheLaunchExtraPlaysItsTrack() {
        // The AutoPlayTrack extra names row 1, which starts playing at launch without a tap.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        ServiceHost.run(300);
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
