/*
 * Background service that loads a stored playlist, expands the last playlist with tracks from
 * string-array resources, and saves playlists, reporting each outcome through local broadcasts.
 * Requests run one at a time on the IntentService worker thread in onHandleIntent. A cancel intent
 * is caught earlier, in onStartCommand on the main thread, where it sets the shared volatile flag
 * and cancels the current loader and expander. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can poll it through readStatus and its helpers. A
 * successful load or expand is kept in the static lastPlaylist, which the expand and save steps
 * later read.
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

public class Audio585050_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = getActionPrefix();
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED   = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED    = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR             = ACTION_BASE + "broadcast.ERROR";

	private static final String PLAYLIST_MANAGER_PREFS 		= "com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager";
	private static final String STATUS_PREF     = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read by onStartCommand
	 * and onDestroy on the main thread, so volatile keeps each side's writes visible to the other.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it is shared by every instance and survives the service being destroyed; a
	 * successful load or expand sets it, and expand and save read it.
	 */
	private static Playlist lastPlaylist;

	public Audio585050_PlaylistManager() {
		super("Audio585050_PlaylistManager");
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// interrupt any asynch tasks that are running
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStorage.State.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel can reach work already running in
		// onHandleIntent. The intent is still passed to super and later arrives there as a no-op.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// interrupt any asynch tasks that are running
			if (loader != null) {
				loader.state = Playlist.PlaylistStorage.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day, 86,400,000 ms.
				// createLoadIntent passes 0, which turns the staleness check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && !"".equals(filename)) {
    				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// The result is dropped if a cancel arrived during loading. A cancelled loader
    				// returns null and leaves the status at LOADING, so this check is what sets
    				// CANCELLED_LOADING.
    				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
    					if (playlist != null) {
    						final Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Stored before the broadcast is sent, so receivers that call
    						// getLastPlaylist get this playlist.
    						lastPlaylist = playlist;
    						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
    					} else {
    						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING. The
    						// status extra carries which one.
    						final Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    						broadcastManager.sendBroadcast(broadcastIntent);
    					}
    				} else {
    					// setStatus has to run before sendErrorBroadcast, because that method
    					// copies the current status into the broadcast.
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					sendErrorBroadcast(filename, null);
    				}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist != null) {

    				final String oldPlaylistId = oldPlaylist.id;
    				// All four resource ids must be supplied. A missing extra defaults to 0, which
    				// is not a valid resource id, so getStringArray would throw.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this check; savePlaylist then rejects it and reports
    				// ERROR_SAVING.
    				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    				final Playlist playlist;
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					sendErrorBroadcast(null, oldPlaylist.id);
    					return;
    				} else {
           				final Resources resources = getResources();
           				// The new playlist keeps the old id and title, and the lines below copy
           				// artist, album, artwork and genre, so only the tracks come from the
           				// resources.
           				expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
           				final String[] files = resources.getStringArray(filesResId);
           				final String[] titles = resources.getStringArray(titlesResId);
           				final String[] descriptions = resources.getStringArray(descriptionsResId);
           				final String[] trackTypes = resources.getStringArray(trackTypesResId);

           				final Playlist.PlaylistBuilder builder = expander;
           				builder.artist = oldPlaylist.artist;
           				builder.album = oldPlaylist.album;
           				builder.artwork = oldPlaylist.artwork;
           				builder.genre = oldPlaylist.genre;
           				playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}

    				// cancel from onStartCommand or onDestroy can land while addTracks or build is
    				// running. Checking here means a cancelled build is reported as an error
    				// instead of being published.
    				if ((expander != null) && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					sendErrorBroadcast(null, oldPlaylistId);
    				} else {
    					if (playlist != null) {
    						setStatus(PlaylistStatus.EXPANDED);
    						
    						AudioService.onPlaylistExpanded(oldPlaylist);
    	
    						final Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						lastPlaylist = playlist;
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
    	
    						// if saving the new playlist is requested then do it
    						if (saveAfterExpanding) {
    							// This runs only after the expanded broadcast, so listeners learn
    							// of the new playlist before the save starts; the save result is
    							// broadcast separately.
    							savePlaylist(playlist, filename);
    						}
    					} else {
    						setStatus(PlaylistStatus.ERROR_EXPANDING);
    						sendErrorBroadcast(null, oldPlaylistId);
    					}
    				}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds; a null playlist, or a missing or empty
				// filename, ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStorage();
		try {
			// The time is taken before the load, so the time spent loading is not counted in the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: with a maximum age of 3,600,000 ms, a timestamp 5,000,000 ms old gives
				// STALE. A timestamp later than now gives a negative age and is also STALE. A
				// maximum age of 0 or less skips this test.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
                    playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Set again because the expand path calls here while the status is EXPANDED; onDestroy
			// checks for SAVING to leave this write running.
			setStatus(PlaylistStatus.SAVING);

			// The loader field now points at this storage, which is the object onStartCommand and
			// onDestroy act on.
			loader = new Playlist.PlaylistStorage(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here skips the error path below, which is reached by invalid arguments
				// or a failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(name, status.name());
		prefsEditor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored name must match a PlaylistStatus
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * This helper and the two below read the persisted status, so they reflect the last setStatus
	 * call even from outside the service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds a load intent with a maximum age of 0, so a stored playlist is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio585050_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is taken from the current field value, so callers set the status first; the
	 * filename and id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Supplies the prefix for ACTION_BASE, and through it for every action and broadcast name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.";
	}
}
