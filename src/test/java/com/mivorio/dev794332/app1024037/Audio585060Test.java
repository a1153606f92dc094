/*
 * Exercises Audio585060 through Robolectric, with StubServers answering the playlist's remote
 * file, feed and stream requests and ServiceHost running the services for fixed spans of
 * milliseconds. Each test opens the screen and waits 1500 ms so the playlist can be expanded from
 * the feed and saved. It then acts through rows, buttons and menus and checks AudioService,
 * AudioCacheService, dialogs, toasts and started intents. setUp clears the cache service's static
 * map, starts the servers and makes every media file sixty seconds long. tearDown destroys the
 * activity through controller and stops the servers, so every test must call open before it ends.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/**
 * Audio585060's own jobs, run as its user runs them: the screen with the stand-in web and stream
 * servers its playlist points at, and ServiceHost in the system's place for its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585060Test {
    /**
     * Row positions used with getChildAt, which counts laid-out child views. They match adapter
     * positions only while the list sits at its top, where these three rows come before the feed's
     * tracks.
     */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2;

    /**
     * Replaced whenever a test stops and restarts the servers, so tearDown always stops the
     * running instance.
     */
    private StubServers servers;
    private ActivityController<Audio585060> controller;
    private Audio585060 activity;

    @Before
    public void setUp() throws Exception {
        // The cache service parks its maps in a static slot, which the tests before this one filled.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Fresh servers for each test, stopped again in tearDown.
        servers = StubServers.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The sixty-second duration is why the total time label reads "1:00" and a seek to 30000
        // shows "0:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        servers.stop();
    }

    private Audio585060 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio585060.class, intent).setup();
        activity = controller.get();
        // 1500 ms covers expanding the feed and saving the playlist, so the list already holds its
        // five rows when a test starts.
        ServiceHost.run(1500);
        return activity;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // row is a child index, which gives the same items as a long press on that row.
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Returns null when the menu has no item in the group, which tests use to assert an entry
        // is absent.
        return null;
    }

    /** Taps the row menu's item of the given group and lets the work it starts finish. */
    private void select(ContextMenuBuilder menu, int group) {
        // The handled flag is not checked here. The 1500 ms run lets downloads, lookups and
        // service calls started by the item finish.
        activity.onContextItemSelected(item(menu, group));
        ServiceHost.run(1500);
    }

    private String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithThePlaylistExpandedFromTheFeedAndSaved() {
        open(null);
        assertEquals("Audio 585060", activity.getTitle().toString());
        // Asset, remote file, live stream, and the feed's two tracks in place of the feed.
        assertEquals(5, list().getAdapter().getItemCount());
        // readStatus reads the status the playlist manager saved once expansion finished.
        assertEquals(PlaylistStatus.SAVED, Audio585060_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aTappedRowPlaysSeeksMovesOnPausesAndStopsInTheService() {
        open(null);
        list().getChildAt(ASSET).performClick();
        ServiceHost.run(500);
        AudioService service = ServiceHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Asset track", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The current time label changes as soon as the progress changes, before the service has
        // finished seeking.
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        ServiceHost.run(100);
        assertTrue(service.getPosition() >= 30000);

        activity.findViewById(R.id.next).performClick();
        ServiceHost.run(500);
        assertEquals("Remote track", service.getCurrentItem().title);

        activity.findViewById(R.id.pause).performClick();
        ServiceHost.run(500);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The stop item is taken from the options menu and passed straight to the activity's
        // handler.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        ServiceHost.run(500);
        assertTrue(service.isStopped());
    }

    /** Whether the time label goes invisible within the next one and a half seconds. */
    private boolean blinks(View time) {
        boolean hidden = false;
        // Fifteen samples 100 ms apart, joined with |=, so a single invisible sample is enough to
        // count as blinking.
        for (int i = 0; i < 15; i++) {
            ServiceHost.run(100);
            hidden |= time.getVisibility() == View.INVISIBLE;
        }
        return hidden;
    }

    @Test
    public void theTimeBlinksWhilePausedOnly() {
        open(null);
        list().getChildAt(ASSET).performClick();
        View time = activity.findViewById(R.id.time_current);
        // While playing, the label never hides. After play resumes it stops blinking and is left
        // visible.
        assertFalse("steady while playing", blinks(time));
        activity.findViewById(R.id.pause).performClick();
        assertTrue("blinks while paused", blinks(time));
        activity.findViewById(R.id.play).performClick();
        assertFalse(blinks(time));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndAreRememberedInTheMenuOnTheNextStart() {
        open(null);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        open(null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so the checked states are refreshed from the saved modes before they are
        // read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Choosing repeat-all in the menu passes ALL_TRACKS on to the service.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ServiceHost.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void theOptionsMenuSharesTheAppNameAndTheRowMenuTheTrackWithItsUrl() {
        open(null);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        assertEquals("Listening to Audio Player",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 has the value Audio585052Test names SHARE; the row's share text is the title
        // followed by the track's url.
        select(contextMenu(REMOTE), 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track http://127.0.0.1:8080/track2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTagsThroughTheJoinedHelper() {
        // Registered before open so the retriever given the remote track's url finds it; with only
        // the artist set, the album field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8080/track2.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        open(null);
        select(contextMenu(REMOTE), 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A track downloaded from the server.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        open(null);
        select(contextMenu(STREAM), 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is checked only by its start, and the status field is visible once the
        // stream's status page has answered.
        assertTrue(text(dialog, R.id.title_text).startsWith("Live stream"));
        assertNotNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // The status page fails once: its stream URL is kept, and it is not asked for again.
        servers.stop();
        select(contextMenu(STREAM), 6);
        assertEquals("http://127.0.0.1:8000/", activity.lastBadHtml);
        servers = StubServers.start();
        select(contextMenu(STREAM), 6);
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsTitleAndDescription() {
        open(null);
        // Pointing the playlist at a folder that holds no assets makes the asset unopenable, yet
        // the dialog still shows title and description.
        ServiceHost.service(AudioService.class).getPlaylist().folder = "missing";
        select(contextMenu(ASSET), 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Asset track", text(dialog, R.id.title_text));
        assertEquals("A short track bundled with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void theProgressDialogWithoutATrackToastsAndCancellingItCancelsTheLookup() {
        open(null);
        // Showing dialog id 3 with no track chosen ends in the "Unable to get the track info"
        // toast.
        activity.showDialog(3);
        ServiceHost.run(300);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        activity.onContextItemSelected(item(contextMenu(REMOTE), 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The cancel listener is called directly. After the 1000 ms run the latest dialog is still
        // the progress dialog and trackInfoTask is cleared, so no info dialog followed the
        // cancelled lookup.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        ServiceHost.run(1000);
        assertTrue("no info dialog follows", ShadowDialog.getLatestDialog() == progress);
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void aNotificationSoundIsSetThroughThePermissionsAndALiveStreamIsRefused() {
        open(null);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 asks for a notification sound; a live stream row is refused with a toast.
        select(contextMenu(STREAM), 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        activity.onContextItemSelected(item(contextMenu(ASSET), 2));
        // peek leaves the intent queued. It must target SetRingtoneService with the notification
        // type, and the run that follows lets that service set the default notification sound.
        Intent ringtone = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra(
                "com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE", -1));
        ServiceHost.run(1500);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRefreshMenuExpandsThePlaylistAgain() {
        open(null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while the playlist is expanded again and loses it
        // when expansion ends.
        assertNotNull("spinning", refresh.getActionView());
        ServiceHost.run(1500);
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio585060_PlaylistManager.readStatus(activity));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void aRemoteRowIsDownloadedThenDeletedFromTheRowMenu() {
        open(null);
        ContextMenuBuilder menu = contextMenu(REMOTE);
        // Group 11 is offered for the remote row. Group 12 downloads the file from the server
        // within the 1500 ms run, and group 19 removes it and clears cached.
        assertNotNull(item(menu, 11));
        select(menu, 12);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        assertTrue(cache.getItem("http://127.0.0.1:8080/track2.wav").cached);

        menu = contextMenu(REMOTE);
        select(menu, 19);
        assertFalse(cache.getItem("http://127.0.0.1:8080/track2.wav").cached);
        assertNull("a live stream is not downloaded", item(contextMenu(STREAM), 11));
    }

    @Test
    public void theCacheSyncDropsTheFlagOfADownloadGoneFromDiskOnTheNextStart() {
        open(null);
        select(contextMenu(REMOTE), 12);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // Deleting the downloaded file behind the cache's back lets the sync on the next start
        // drop the cached flag and offer download again.
        assertTrue(new File(cache.getItem("http://127.0.0.1:8080/track2.wav").path).delete());

        controller.pause().stop();
        controller.restart().resume();
        ServiceHost.run(1500);
        assertFalse(cache.getItem("http://127.0.0.1:8080/track2.wav").cached);
        assertNotNull(item(contextMenu(REMOTE), 12));
    }

    @Test
    public void theRowMenuOfThePlayingRowPausesResumesRestartsAndStops() {
        open(null);
        list().getChildAt(ASSET).performClick();
        ServiceHost.run(500);
        AudioService service = ServiceHost.service(AudioService.class);
        // With playback at 20000 ms, groups 16 and 15 pause and resume, 18 moves back before 20000
        // and 17 stops. Once stopped, the row no longer offers 17.
        service.seekTo(20000);
        select(contextMenu(ASSET), 16);
        assertTrue(service.isPaused());
        select(contextMenu(ASSET), 15);
        assertTrue(service.isPlaying());
        select(contextMenu(ASSET), 18);
        assertTrue(service.getPosition() < 20000);
        select(contextMenu(ASSET), 17);
        assertTrue(service.isStopped());
        assertNull(item(contextMenu(ASSET), 17));
    }

    @Test
    public void theLaunchIntentsTrackPlaysAtOnceAndATrackInfoLookupSurvivesRotation() {
        // Passing REMOTE as AutoPlayTrack makes the remote row play during open's 1500 ms run.
        open(new Intent().putExtra("AutoPlayTrack", REMOTE));
        assertEquals("Remote track", ServiceHost.service(AudioService.class).getCurrentItem().title);

        // Turned while the lookup runs: the framework shows the saved progress dialog again at
        // once, before the playlist is loaded; the host's activity shadow keeps no managed
        // dialogs, so the test asks for it as the framework would.
        activity.onContextItemSelected(item(contextMenu(ASSET), 6));
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        // The lookup started before recreation finishes in this time, and its info dialog for the
        // asset is shown by the new activity.
        ServiceHost.run(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Asset track", text(dialog, R.id.title_text));
    }
}
