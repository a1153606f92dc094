/*
 * Runs playlist load, save and expand jobs as a background IntentService and reports each outcome
 * to in-process receivers through LocalBroadcastManager. The Intent's action picks the job.
 * onHandleIntent runs jobs one at a time on the worker thread, while onStartCommand acts on
 * ACTION_CANCEL on the main thread, so a cancel takes effect before the queue reaches it. The
 * static currentPlaylist passes results between jobs: a successful load or expand stores its
 * result there, and expand and save read from it. Each status change is also written to
 * SharedPreferences, so other components can query progress through the static is… helpers.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio585052_PlaylistManager extends IntentService {
    /**
     * All action, extra and preference names are built from this prefix, so they stay specific to
     * this app's package.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev794332.app1024037.";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "Audio585052.PlaylistManager.";
    // Actions for Intents
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Parameters for Intents
    public static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. Zero or negative disables the age check in loadPlaylist, and when the extra
     * is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource id extras name string arrays read with Resources.getStringArray, and
     * ACTION_EXPAND reads all four.
     */
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also given and is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at send time, on not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
    // Broadcasters
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Status is persisted in this preferences file as an enum name under PREF_STATUS, so it
     * outlives the service instance.
     */
    private static final String PREFS_FILENAME = PACKAGE_NAME + "Audio585052.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast method uses it, so none of them can run before onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save and kept here so a cancel or onDestroy can mark the running
     * job CANCELLED.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by ACTION_CANCEL; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives the service being destroyed and recreated between jobs, and code
     * outside the service can read or set it.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio585052_PlaylistManager () {
        super ("Audio585052_PlaylistManager");
    }

    static void setCurrentPlaylist (Playlist p_playlist) {
        currentPlaylist = p_playlist;
    }

    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so destroying the service does not cut a write
        // short; a pending or running load is only marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the current status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent would only see it
            // after every intent queued before it had finished.
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStorage.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id asks the service to stop regardless of other start
                // requests.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on, and IntentService queues each one for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the intent containing the intent to perform.
     * <p>Possible intents</p>
     * <ul>
     *     <li>ACTION_LOAD (EXTRA_FILENAME must be set)</li>
     *     <li>ACTION_SAVE (EXTRA_FILENAME must be set)</li>
     *     <li>ACTION_EXPAND (EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID must be set; EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME only needed if save after expanding)</li>
     *     <li>ACTION_CANCEL</li>
     * </ul>
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 60 * 60 * 1000 = 86,400,000 ms is one day. The int product fits
                // well under Integer.MAX_VALUE before it widens to long.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                final Playlist playlist;
                if (fileName == null || "".equals (fileName)) { // Must have file name to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // A cancel reported by the flag, the store or the expander wins over any
                    // loaded result. A playlist that finished loading after a cancel is therefore
                    // neither broadcast nor made current.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        // Reached when loadPlaylist left NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals (action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist last made current by a load, an expand or
                // setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                final Playlist playlist;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String sourcePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals (sourcePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once, before any work. A cancel that arrives during the build is
                    // seen below through playlistExpander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        // Assigned to the field before the arrays are read, so a cancel from
                        // onStartCommand or onDestroy can reach this builder.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        // Each id must name a string array resource. getStringArray throws
                        // Resources.NotFoundException otherwise, and nothing in this method
                        // catches it.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Playlist-level metadata is copied from the source, so the expanded
                        // playlist keeps it.
                        playlistExpander.artist = sourcePlaylist.artist;
                        playlistExpander.album = sourcePlaylist.album;
                        playlistExpander.artwork = sourcePlaylist.artwork;
                        playlistExpander.genre = sourcePlaylist.genre;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist before receivers hear of
                        // the expansion; the broadcast then makes the expanded playlist current.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs on this same worker thread, so the expand job ends only
                        // after the write, and status moves on from EXPANDED to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, sourcePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals (action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when this intent is handled, so a SAVE queued after a
                // successful EXPAND writes the expanded playlist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals (action)) {
                // Do nothing - handled via onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only if it loaded and is fresh enough, otherwise null with the
     * status telling why. now is taken before loading, so load time does not count toward the age.
     * Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE
     * and null, while a limit of 0 accepts any age. A timestamp later than now makes age negative,
     * which counts as stale unless the limit is zero or less.
     */
    private Playlist loadPlaylist (String p_fileName, long p_maxAgeMilliSeconds) {
        playlistStore = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        try {
            final long now = System.currentTimeMillis();
            playlistStore.load(this, p_fileName);
            if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
                long age = now - playlistStore.timestamp;
                if (p_maxAgeMilliSeconds <= 0 || (age >= 0 && age <= p_maxAgeMilliSeconds)) {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of a fresh playlist here, before onHandleIntent checks
                    // for a cancel.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * On success it returns early, after SAVED and a saved broadcast. A null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the name, which may be null.
     */
    private void savePlaylist (Playlist p_playlist, String p_fileName) {
        if (p_playlist != null && p_fileName != null && ! "".equals (p_fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so onStartCommand can mark it cancelled; onDestroy leaves it alone
            // while status is SAVING.
            playlistStore = new Playlist.PlaylistStorage(p_playlist);
            try {
                playlistStore.save(this, p_fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(p_fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(p_fileName, null);
    }

    /**
     * Writes both the field, which feeds broadcast extras, and the preference, which other
     * components read. Callers set status before broadcastError so the error carries it.
     */
    private void setStatus (PlaylistStatus p_status) {
        status = p_status;
        saveStatusPref(PREF_STATUS, p_status);
    }

    private void saveStatusPref (String p_prefName, PlaylistStatus p_status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(p_prefName, p_status.name());
        // commit() writes synchronously and returns once the value is stored, so getStoredStatus
        // called right after sees it. It runs on the worker thread, because only onHandleIntent's
        // paths call setStatus.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN when no status was ever written. Otherwise it returns the last status any
     * instance wrote, which stays in place after the service stops until the next setStatus.
     */
    static PlaylistStatus getStoredStatus (ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
            // constant, for example after one is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers check the stored status, not a live instance, so any component holding a
     * ContextWrapper can use them.
     */
    static boolean isExpanding (ContextWrapper c) {
        PlaylistStatus status = getStoredStatus (c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = getStoredStatus (c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = getStoredStatus (c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the freshness check, so a load started this way accepts a stored
     * playlist of any age.
     */
    static Intent createLoadIntent (Context p_context, String p_fileName) {
        Intent i = new Intent(ACTION_LOAD, null, p_context, Audio585052_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, p_fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The loaded playlist becomes current before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist gets it. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded (String p_fileName, Playlist p_playlist) {
        if (p_playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p_playlist);
            intent.putExtra(EXTRA_FILENAME, p_fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, p_playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded (String p_fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, p_fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved (String p_fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, p_fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, it updates currentPlaylist first. Only the id travels in the
     * intent, so receivers fetch the playlist itself with getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded (Playlist p_playlist) {
        if (p_playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p_playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, p_playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sends whichever identifiers are known: load errors pass a file name, expand errors a
     * playlist id, and either may be missing.
     */
    private void broadcastError (String p_fileName, String p_playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (p_fileName != null) {
            intent.putExtra(EXTRA_FILENAME, p_fileName);
        }
        if (p_playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every ACTION_ constant starts with this prefix, so a receiver can use it to recognise this
     * service's actions and broadcasts.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }
}
