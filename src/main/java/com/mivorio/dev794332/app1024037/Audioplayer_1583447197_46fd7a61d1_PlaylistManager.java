/*
 * Runs playlist loading, saving and expansion from resource string arrays as queued work on an
 * IntentService worker thread, and keeps one process-wide current playlist in a static field. Each
 * request writes its progress as a PlaylistStatus name into private shared preferences, which
 * other components poll through getStatus and the isXxx helpers. The outcome is also sent as a
 * local broadcast carrying the filename, playlist id or status. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the service, marks any live storage or builder
 * cancelled and stops the service, and the worker checks those flags after loading or expanding. A
 * successful load or expand replaces the current playlist inside the broadcast sender, before
 * receivers run.
 */
package com.mivorio.dev794332.app1024037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * In a background thread, (1) load a playlist from storage, (2) save a
 * playlist to storage, and (3) expand a playlist from resource arrays.
 * 
 * To monitor the progress of these tasks, other components can poll for the
 * status, which is kept in the shared preferences. When the task is in a
 * terminal status (e.g., Fresh, Stale, Saved, etc.) then the task is done.
 * 
 */
public class Audioplayer_1583447197_46fd7a61d1_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, and exposed through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.";

    /**
     * Package-visible so other classes can match it; createLoadIntent builds intents with this
     * action.
     */
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Acted on in onStartCommand, so it can take effect while the worker thread is still busy with
     * an earlier request.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // at most one playlist is held at any given moment
    private static Playlist currentPlaylist;

    /**
     * Also called from broadcastLoaded and broadcastExpanded on the worker thread, so a successful
     * load or expand replaces whatever was set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Note that all actions passed to the Intent Service are serialized
    public Audioplayer_1583447197_46fd7a61d1_PlaylistManager() {
        // The base class gives this name to its worker thread.
        super("Audioplayer_1583447197_46fd7a61d1_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Written only through setStatus, and read by broadcastNotLoaded and broadcastError to fill
     * EXTRA_STATUS, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and never reset in this instance, so any later
     * LOAD is reported as cancelled and any later EXPAND stops before building.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so it always refers to the most recent storage
     * operation that was started.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Assigned only during EXPAND and kept afterwards, so the cancellation check after a later
     * LOAD also looks at it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast sender can rely on
        // it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read that is pending or running is marked cancelled, but storage is left alone while
        // status is SAVING so a save in progress can finish.
        if (status != PlaylistStatus.SAVING &&
                playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel is not stuck behind the
        // work it is meant to stop. The intent still goes to super, which queues it, and
        // onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks for the whole service to stop, not just this start id, and onDestroy then
                // cancels whatever is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the given intent on the IntentService thread.
     *
     * @param intent the Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;  // don't know what to do
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so that pollers see LOADING for the whole read.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra(
                    Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_FILENAME);
            // default maximum age is one day
            final long maxAgeMillisecs = intent.getLongExtra(
                    Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty name fails before storage is touched. The error broadcast has no
            // filename extra when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // may need to load the playlist
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the read returns and wins over any result. A
                // playlist that loadPlaylist already marked FRESH is then not made current, and
                // the status becomes CANCELLED_LOADING.
                if (cancelled ||
                        (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcastLoaded also makes this playlist the current one.
                    broadcastLoaded(filename, playlist);
                } else {
                    // Covers outcomes such as STALE, NOT_FOUND and ERROR_LOADING, which receivers
                    // can tell apart by EXTRA_STATUS.
                    broadcastNotLoaded(filename);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = null;
            Playlist expandedPlaylist = null;
            boolean saveAfterExpanding = false;
            String filename = null;
            // Expansion works on the current playlist, so a load or setCurrentPlaylist must come
            // first.
            if ((originalPlaylist = currentPlaylist) == null) {
                // nothing to do
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // expand the playlist
                String errorPlaylistId = originalPlaylist.id;
                Resources res = null;
                // Each id defaults to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve.
                int files_resid = intent.getIntExtra(
                        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titles_resid = intent.getIntExtra(
                        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptions_resid = intent.getIntExtra(
                        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_resid = intent.getIntExtra(
                        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(
                        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // This check runs before any resources are read, so a cancel that arrived earlier
                // skips the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    res = getResources();
                    // Kept in the field so onStartCommand or onDestroy can cancel it while
                    // addTracks runs.
                    playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                    String[] files = res.getStringArray(files_resid);
                    String[] titles = res.getStringArray(titles_resid);
                    String[] descriptions = res.getStringArray(descriptions_resid);
                    String[] track_types = res.getStringArray(track_types_resid);
                    Playlist.PlaylistBuilder builder = playlistExpander;
                    // Only the tracks come from the resource arrays; the metadata is copied from
                    // the original playlist.
                    builder.artist = originalPlaylist.artist;
                    builder.album = originalPlaylist.album;
                    builder.artwork = originalPlaylist.artwork;
                    builder.genre = originalPlaylist.genre;
                    expandedPlaylist = builder
                            .addTracks(files, titles, descriptions, track_types)
                            .build();
                }
                // The builder's own cancel flag is checked after build, and the error carries the
                // original id captured beforehand.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                } else if (expandedPlaylist != null) {
                    // Order matters. Status moves to EXPANDED, AudioService is told about the
                    // original playlist, the broadcast makes the expanded one current, and an
                    // optional save then moves status through SAVING to SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastExpanded(originalPlaylist.id, expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when build returned null without a cancel.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever is current when the worker reaches this request, not when the intent
            // was sent.
            setStatus(PlaylistStatus.SAVING);
            Playlist pl = currentPlaylist;
            String filename = intent.getStringExtra(
                    Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(pl, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // actually handled in onStartCommand()
        }
    }

    /**
     * A fresh storage object for each read lets a cancel reach this read. Age is now minus the
     * stored timestamp. For example, with the one-day default of 86400000 and a timestamp two
     * hours old, 7200000 is within the limit and the playlist is FRESH. A timestamp in the future
     * gives a negative age and counts as STALE, unless maxAgeMillisecs is 0 or less, which turns
     * the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistStorage();
        try {
            // Taken before the read, so time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // A cancelled read sets no status here; the caller reports it as cancelled.
            if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                long ageMillisecs = now - playlistStorage.timestamp;
                if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                    // Only a fresh playlist is converted and returned, so a stale one comes back
                    // as null.
                    playlist = playlistStorage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStorage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for NOT_FOUND to be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in new storage, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistStorage(pl);
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preference together, so broadcasts and pollers report the same
     * status.
     */
    private void setStatus(PlaylistStatus statusVal) {
        status = statusVal;
        saveStatus(PREF_STATUS, statusVal);
    }

    private void saveStatus(String preferenceName, PlaylistStatus statusVal) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(preferenceName, statusVal.name());
        // commit writes before returning, so the worker thread blocks until other components can
        // read the new status.
        prefsEditor.commit();
    }

    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // default "return value" for this operation
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences.contains(PREF_STATUS)) {
            statusVal = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusVal;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the preferences again, so only in-progress states count, and terminal
     * states such as FRESH or SAVED give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The ids of four string arrays read during EXPAND and passed to addTracks as files, titles,
     * descriptions and track types.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the filename extra is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the storage file for LOAD, SAVE and EXPAND, and is echoed back in the broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds a PlaylistStatus name as text, which PlaylistStatus.valueOf turns back into the enum.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev794332.app1024037.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Passing 0 takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so any stored playlist that
     * loads without error counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1583447197_46fd7a61d1_PlaylistManager.class);
        intent.putExtra(
                Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(
                Audioplayer_1583447197_46fd7a61d1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                // no age limit
                0L);
        return intent;
    }

    // PRIVATE EVENT BROADCAST SENDERS get called from a worker thread but send
    // messages which should be received on the UI thread
    private void broadcastLoaded(String filename, Playlist playlist) {
        // The current playlist is set before sending, and LocalBroadcastManager delivers on the
        // main thread later, so receivers can read it through getCurrentPlaylist.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Reports the status that loadPlaylist left in the field.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the expanded playlist's id, and the expanded playlist becomes current
     * before it is sent.
     */
    private void broadcastExpanded(String playlistId, Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status always comes from the field, and a null filename or playlist id is left out
     * rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other classes build actions or filters that match the ones used here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
