/*
 * Drives the Audio585061 screen through Robolectric the way a user would: tapping rows, pressing
 * the transport buttons, dragging the seek bar and picking entries from each row's long-press
 * menu. Results are then checked on the views, on the AudioService reached through ServiceHost,
 * and on the toasts, dialogs and intents the shadows record. Every media source reports a 10000 ms
 * duration. Each action is followed by a ServiceHost run so the services can answer before the
 * assertions. start() replaces the shared controller and activity fields, so helpers always act on
 * the newest screen instance, and tearDown clears the static state that would otherwise reach the
 * next test.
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
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Audio585061's own jobs, run as its user runs them: its rows are an asset track (0), a remote
 * track (1) and a live stream (2).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585061Test {
    /**
     * URL of row 1, the remote track; the cache service's entries for that row are looked up under
     * this key.
     */
    private static final String REMOTE = "http://127.0.0.1:8080/track2.wav";
    /**
     * URL of row 2, the live stream; assigning it to lastBadHtml makes that row's status page
     * count as failed.
     */
    private static final String LIVE = "http://127.0.0.1:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio585061> controller;
    private Audio585061 activity;

    @Before
    public void setUp() {
        // Every test runs with external storage reported as mounted, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source the shadow player opens reports a 10000 ms duration and no preparation
        // delay, which is why a playing track shows a total of "0:10".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // Drops the file-descriptor transform and any metadata that the track-info test registered
        // on DataSource.
        DataSource.reset();
        // The cache service parks its maps in a static slot, which would outlive the test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Audio585061 start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views and the
        // context menu can be used right away.
        controller = Robolectric.buildActivity(Audio585061.class, intent).setup();
        activity = controller.get();
        // Gives the services a ServiceHost run before the caller looks at the screen, so the first
        // assertions see bound and started services.
        ServiceHost.run(300);
        return activity;
    }

    private Audio585061 start() {
        return start(new Intent(app, Audio585061.class));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder menuOf(int row) {
        // A new menu is built on every call, so it reflects the row's state at that moment; the
        // download test depends on this when it compares menus before and after queuing.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the given group, or null when the row offers no such entry; tests
     * use the null to assert that an entry is absent.
     */
    private static MenuItem find(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        MenuItem item = find(menuOf(row), group);
        // Fails with the group and row in the message when the entry is missing, instead of
        // passing null to onContextItemSelected.
        assertNotNull("group " + group + " on row " + row, item);
        activity.onContextItemSelected(item);
        ServiceHost.run(300);
    }

    private AudioService service() {
        return ServiceHost.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a row of the showing track-info dialog, or null when the row is hidden. */
    private static String shown(int id) {
        // The most recently created dialog is taken to be the track-info dialog, so this must run
        // only after that dialog has been opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden rows return null, so tests can assert that a field the track does not have is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleRowsAndIdleControls() {
        start();
        assertEquals("Audio 585061", activity.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        // With nothing played yet, the title and total time show their idle values.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void aTappedRowPlaysNextMovesTheServicePauseAndTheMenuStop() {
        start();
        list().getChildAt(0).performClick();
        ServiceHost.run(300);
        assertTrue(service().isPlaying());
        assertEquals("Asset track", text(R.id.track_title));
        // The total comes from the 10000 ms duration that every source reports, which is 10
        // seconds, or "0:10".
        assertEquals("0:10", text(R.id.time_total));

        // Next moves from row 0 to row 1, so the service should now be playing the remote track.
        activity.findViewById(R.id.next).performClick();
        ServiceHost.run(300);
        assertEquals("Remote track", service().getNowPlayingText());

        activity.findViewById(R.id.pause).performClick();
        ServiceHost.run(300);
        assertTrue(service().isPaused());
        // Once paused, the play button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Stop is taken from the options menu, not from a row.
        shadowOf(activity).clickMenuItem(R.id.stop);
        ServiceHost.run(300);
        assertTrue(service().isStopped());
    }

    @Test
    public void withAnotherListInTheServiceNextAndPreviousMoveOnlyTheSelection() {
        start();
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
        other.playlistId = "another list";
        Playlist otherList = other.build();
        // The service now holds a list other than the screen's, so the transport buttons must not
        // start playback from the screen's rows.
        service().setPlaylist(otherList);
        // All four clicks happen before a single ServiceHost run; the service must stay stopped
        // and keep the other list.
        for (int id : new int[]{R.id.next, R.id.next, R.id.next, R.id.prev}) {
            activity.findViewById(id).performClick();
        }
        ServiceHost.run(100);
        assertTrue(service().isStopped());
        assertEquals(otherList, service().getPlaylist());
        // Play hands the list over from its selection, the second row.
        activity.findViewById(R.id.play).performClick();
        ServiceHost.run(300);
        assertEquals("Remote track", service().getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        start();
        list().getChildAt(0).performClick();
        ServiceHost.run(300);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener treats this as a drag and seeks to 4000 ms, which
        // shows as "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ServiceHost.run(100);
        // At least, because playback may have moved on during the run.
        assertTrue(service().getPosition() >= 4000);
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleButtonsToastAndAreRememberedOnTheNextStart() {
        start();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first instance is taken all the way down, so the second start can only learn the
        // repeat and shuffle modes from what was stored.
        controller.pause().stop().destroy();

        start();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The repeat button shows the repeat-one drawable, and shuffle is stored under the
        // PLAYLIST_MODE key of the named preference file.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev794332.app1024037.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theRowMenuSharesItsTrack() {
        start();
        // Group 4 on row 0 is the share entry; it sends an ACTION_SEND intent whose text names the
        // asset track.
        select(0, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Asset track", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() {
        // Every file descriptor the asset row opens is mapped to the key "asset track", so the
        // metadata registered for that key is what the retriever returns for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        DataSource source = DataSource.toDataSource("asset track");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        // Group 6 opens the track-info dialog for the row.
        select(0, 6);

        assertEquals("Asset track", shown(R.id.title_text));
        assertEquals("Asset Artist", shown(R.id.artist_text));
        assertEquals("Asset Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        // An asset track has no stream status, so that field stays hidden.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short track bundled with the app.", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailedShowsTitleAndDescriptionOnly() {
        start();
        // Set before the lookup so the live row is handled as a stream whose status page could not
        // be read; only the title and description remain.
        activity.lastBadHtml = LIVE;
        select(2, 6);

        assertEquals("Live stream", shown(R.id.title_text));
        assertEquals("A live radio stream.", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        start();
        // The lookup is held back, so the cancel comes while it is still outstanding.
        List<Runnable> held = new ArrayList<>();
        // The background work of any AsyncTask is collected in the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Called directly rather than through select, so no ServiceHost run happens before the
        // cancel.
        activity.onContextItemSelected(find(menuOf(1), 6));
        TrackInfoTask task = activity.infoTask;
        assertNotNull(task);
        // Cancelling the progress dialog must clear infoTask and cancel the task once the main
        // looper has run.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.infoTask);
        assertTrue(task.isCancelled());
        // The held background work is run only after the cancel; the screen must still not show
        // track info.
        held.forEach(Runnable::run);
        ServiceHost.run(100);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aLiveStreamIsRefusedAsASoundAndAnAssetGoesToSetRingtoneService() {
        // The write permission is granted so the alarm entry reaches the point where it starts a
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Group 2 on the live row is refused with a toast.
        select(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Group 3 on the asset row starts SetRingtoneService and passes the row's AudioItem as a
        // parcelable extra.
        MenuItem alarm = find(menuOf(0), 3);
        activity.onContextItemSelected(alarm);
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Asset track", ((AudioItem) intent.getParcelableExtra(
                "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void downloadEntriesFollowTheRowsCacheState() {
        start();
        // Group 12 is offered only on the remote row; the asset and live rows have nothing to
        // download.
        assertNull(find(menuOf(0), 12));
        assertNull(find(menuOf(2), 12));
        assertNotNull(find(menuOf(1), 12));

        MenuItem download = find(menuOf(1), 11);
        // Group 11 on the remote row queues a download in the cache service.
        activity.onContextItemSelected(download);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        // After queuing, a single menu is built so both lookups see the same state: 12 is gone and
        // 13 is offered.
        ContextMenuBuilder menu = menuOf(1);
        assertNull(find(menu, 12));
        assertNotNull(find(menu, 13));
    }

    @Test
    public void theServicesRowOffersPauseStopAndRestart() {
        start();
        list().getChildAt(0).performClick();
        ServiceHost.run(300);
        // Group 14 is not offered on the row that the service is playing.
        assertNull(find(menuOf(0), 14));
        select(0, 16);
        assertTrue(service().isPaused());
        // After a seek to 3000 ms, restart (group 18) sets the position back to 0, and stop (group
        // 17) stops the service.
        service().seekTo(3000);
        select(0, 18);
        assertEquals(0, service().getPosition());
        select(0, 17);
        assertTrue(service().isStopped());
    }

    @Test
    public void theCacheSyncOnReturnDropsTheFlagOfAFileThatIsGone() {
        start();
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // The flag says the remote track is cached, but no file for it exists.
        cache.setItemFlag(REMOTE, true);
        // Pausing, stopping and restarting the activity is the return path that runs the cache
        // sync.
        controller.pause().stop().restart().resume();
        ServiceHost.run(300);
        assertTrue(cache.containsItem(REMOTE));
        // The sync keeps the entry and clears only its cached flag.
        assertFalse(cache.getItem(REMOTE).cached);
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackIsPlayed() {
        // The launch extra selects row 0 to play as soon as the screen starts.
        start(new Intent(app, Audio585061.class).putExtra("AutoPlayTrack", 0));
        assertTrue(service().isPlaying());
        assertEquals("Asset track", service().getNowPlayingText());
        // The recreated screen reads the same launch intent again, but leaves the paused track paused.
        select(0, 16);
        // The recreated screen gets the same launch intent, and the pause set just before must
        // survive it.
        controller.recreate();
        ServiceHost.run(300);
        assertTrue(service().isPaused());
    }

    @Test
    public void aRecreatedScreenShowsTheTrackInfoDialogAgain() {
        start();
        activity.lastBadHtml = LIVE;
        select(2, 6);
        controller.recreate();
        // recreate makes a new instance, so the field is refreshed before later helpers use it.
        activity = controller.get();
        ServiceHost.run(100);
        assertEquals("Live stream", shown(R.id.title_text));
    }
}
