/*
 * Robolectric tests that start Audio585050 with stub servers running and wait until the expanded
 * playlist shows five rows. They then drive the screen by clicks, menu items and context-menu
 * entries, and check the resulting toasts, stored modes, service state and dialogs. Background
 * work is pumped by waitFor, which runs ServiceHost in 100 ms steps until a condition holds.
 * Context-menu entries are picked by group id rather than by position, since the entries shown
 * differ by row and state.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev794332.app1024037.stubs.StubServers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio585050's jobs, run through the screen as its launcher entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio585050Test {
    /**
     * The remote row's url on the stub web server; tests use it as the expected current item and
     * as the cache key.
     */
    private static final String REMOTE = "http://127.0.0.1:8080/track2.wav";

    /**
     * Started in setUp and stopped in tearDown for every test.
     */
    private StubServers servers;
    private ActivityController<Audio585050> controller;
    private Audio585050 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The cache service parks its maps in a static slot, which the tests before this one filled.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Mounted storage is the default here; a test that needs other states sets them itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source the player opens reports a 10-second duration and no preparation
        // delay, so playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        servers = StubServers.start();
        // setup moves the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio585050.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The playlist is expandable: loaded, found missing, then expanded from the feed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Tries up to 100 times, running ServiceHost for 100 ms between tries, and fails the test if
     * the condition still does not hold.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ServiceHost.run(100);
        }
        assertTrue(condition.call());
    }

    private View row(int position) {
        // Only rows that are laid out have a view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and returns its context menu, shown as a dialog. */
    private AlertDialog contextMenu(int position) {
        row(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the group ids in menu order, so indexOf maps an action to its position in the shown
     * menu, or -1 when it is absent.
     */
    private static List<Integer> groups(AlertDialog menu) {
        final List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            groups.add(((MenuItem)menu.getListView().getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    /**
     * Picks the entry by group id. In the tests below, 1 sets a ringtone, 3 an alarm, 4 shares, 6
     * shows track info, 12 downloads, 13 cancels a download and 19 offers deletion.
     */
    private void choose(int position, int group) {
        final AlertDialog menu = contextMenu(position);
        shadowOf(menu).clickOnItem(groups(menu).indexOf(group));
    }

    private SharedPreferences modes() {
        // The activity keeps its shuffle and repeat modes in this preferences file, under
        // PLAYLIST_MODE and REPEAT_MODE.
        return activity.getSharedPreferences("com.mivorio.dev794332.app1024037.AudioActivity", 0);
    }

    @Test
    public void opensWithItsTitleControlsAndTheExpandedPlaylist() {
        // Row 0 is the asset track and item 3 comes from the feed expansion; item 3 is read from
        // the adapter rather than from a row view.
        assertEquals("Audio 585050", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Asset track", text(row(0), R.id.row_title));
        assertEquals("A short track bundled with the app.", text(row(0), R.id.row_description));
        assertEquals("Feed track", ((AudioItem)((AudioListAdapter)list.getAdapter()).getItem(3)).title);
    }

    @Test
    public void tappingARowPlaysItInTheServiceAndMarksTheRow() throws Exception {
        // Row 1 is the remote track served at REMOTE.
        row(1).performClick();
        final AudioService service = ServiceHost.service(AudioService.class);
        waitFor(service::isPlaying);
        assertEquals(REMOTE, service.getCurrentItem().url);
        // One more step lets the screen show the playing state before the row's activated flag is
        // checked.
        ServiceHost.run(100);
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theTrackNamedInTheLaunchIntentPlaysOnce() throws Exception {
        // The first activity is torn down so that the launch intent reaches a fresh one.
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 names the same remote row that the tap test plays.
        final Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio585050.class)
                .putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Audio585050.class, launch).setup();
        final AudioService service = ServiceHost.service(AudioService.class);
        waitFor(service::isPlaying);
        assertEquals(REMOTE, service.getCurrentItem().url);
    }

    @Test
    public void shuffleButtonTurnsShuffleOnWithAToastAndRemembersIt() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracksOff() {
        final View button = activity.findViewById(R.id.indicator_repeat);
        // The button steps through the three modes in this order, giving one toast and one stored
        // value per click and ending back at OFF.
        final String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        final String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void repeatMenuSetsTheServiceModeAndIsRemembered() {
        // Choosing from the menu must update the running service as well as the stored mode.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ServiceHost.service(AudioService.class).getRepeatMode());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleMenuSetsTheServicePlaylistModeAndIsRemembered() throws Exception {
        // A track is played first, so the service has a playlist whose shuffle mode can be read.
        row(1).performClick();
        final AudioService service = ServiceHost.service(AudioService.class);
        waitFor(service::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareWithNothingPlayingNamesTheApp() {
        // With no current item, the shared text names the app rather than a track.
        shadowOf(activity).clickMenuItem(R.id.share);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Audio Player", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedRowTextNamesTitleAlbumArtistAndYearThenTheUrl() {
        final AudioItem item = (AudioItem)((AudioListAdapter)list.getAdapter()).getItem(1);
        // Each case sets album, artist and year on the live item. It expects them in parentheses
        // in that order, comma separated, with null parts left out and no parentheses when all are
        // null.
        final String[][] cases = {
                {null, null, null, "Remote track"},
                {"Live", null, "1999", "Remote track (Live, 1999)"},
                {null, "Band", null, "Remote track (Band)"},
                {"Live", "Band", "1999", "Remote track (Live, Band, 1999)"}};
        for (String[] c : cases) {
            item.album = c[0];
            item.artist = c[1];
            item.year = c[2];
            choose(1, 4);
            assertEquals("Listening to " + c[3] + " " + REMOTE,
                    shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * The lookup behind the info dialog runs on a worker thread, so this waits until the
     * support-library dialog appears.
     */
    private View trackInfo(int position) throws Exception {
        choose(position, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleAndDescription() throws Exception {
        final View info = trackInfo(0);
        assertEquals("Asset track", text(info, R.id.title_text));
        assertEquals("A short track bundled with the app.", text(info, R.id.description_text));
        // An asset item shows neither the artist heading nor the stream status section.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTags() throws Exception {
        // The shadow retriever matches metadata by data source, so the key must be the same url
        // and empty header map that RemoteInfoTask passes.
        final DataSource source = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final View info = trackInfo(1);
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Live", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void setAsAlarmGoesThroughBothPermissionsToSetRingtoneService() throws Exception {
        // Write access to system settings is denied first, so setting the alarm must ask for it.
        final AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        choose(0, 3);
        // Without write access to the system settings, the screen asks for it first.
        final Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog)ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click send the settings request.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, as the user would do on the settings
        // screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then for the storage permission, which the user grants.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Success shows as SetRingtoneService having set the alarm default.
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void ringtoneIsRefusedWithoutExternalStorageOrWithoutAPhone() {
        // The storage permission is granted up front, so only the unmounted storage causes the
        // first refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 1);
        assertEquals("No external storage, so the ringtone can't be set", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu offers a ringtone only with a phone, which goes away while the menu is open.
        final AlertDialog menu = contextMenu(0);
        // The phone type changes after the menu is built, so the check must run again when the
        // entry is chosen.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(menu).clickOnItem(groups(menu).indexOf(1));
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDownloadFromTheContextMenuStopsTheRunningDownload() throws Exception {
        // The remote file is served by a server that holds the rest of its response.
        servers.stop();
        final CountDownLatch release = new CountDownLatch(1);
        // Takes the web stub's port, so the remote url now reaches this server.
        final HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServers.WEB_PORT), 0);
        slow.createContext("/", exchange -> {
            // Announces 2 MiB but sends only 1 MiB, then blocks until released, so the download
            // stays in progress.
            exchange.sendResponseHeaders(200, 2 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                // Waits at most 10 s, so the handler ends even if the test never releases it.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        slow.start();
        try {
            choose(1, 12);
            final AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
            waitFor(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING);
            choose(1, 13);
            waitFor(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        } finally {
            // Released and stopped in finally, so a failing assertion leaves neither the handler
            // blocked nor the port taken.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void downloadFromTheContextMenuReachesTheCacheService() throws Exception {
        // Row 2 offers no download entry.
        assertTrue(groups(contextMenu(2)).indexOf(12) < 0);
        choose(1, 12);
        final AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        waitFor(() -> cache.getItem(REMOTE).cached);
        // Once the file is cached, the row offers to delete it instead.
        final List<Integer> groups = groups(contextMenu(1));
        assertTrue(groups.contains(19));
        assertTrue(groups.indexOf(12) < 0);
    }

    @Test
    public void syncOnReturnDropsTheFlagOfACachedFileThatIsGone() throws Exception {
        choose(1, 12);
        waitFor(() -> ServiceHost.service(AudioCacheService.class).getItem(REMOTE).cached);
        final AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // Deletes the cached file without going through the cache service.
        assertTrue(new File(cache.getItemPath(cache.getItem(REMOTE).path)).delete());
        // Restarting the activity runs the check that clears the cached flag.
        controller.stop().restart().start();
        waitFor(() -> !ServiceHost.service(AudioCacheService.class).getItem(REMOTE).cached);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
        // Kept so a replaced playlist can be detected by object identity.
        final Object before = ((AudioListAdapter)list.getAdapter()).getItem(0);
        final MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the expansion runs, the refresh item carries an action view, the spinner.
        assertNotNull(refresh.getActionView());
        waitFor(() -> refresh.getActionView() == null);
        // A new playlist came from the expansion, which the manager then saved.
        assertNotSame(before, ((AudioListAdapter)list.getAdapter()).getItem(0));
        assertEquals(5, list.getAdapter().getItemCount());
        // The manager's stored status after the refresh ends as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio585050_PlaylistManager.readStatus(activity));
    }
}
