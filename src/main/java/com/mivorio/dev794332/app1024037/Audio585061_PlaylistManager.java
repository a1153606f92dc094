/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each result as a local broadcast. Progress is kept in the status
 * field and is also written to SharedPreferences, so other components can read it through
 * readStatus and the isXxx helpers. The static currentPlaylist is replaced on a successful load or
 * expand, and the expand and save actions read it. A cancel intent is handled on the main thread
 * in onStartCommand. It flags the storage and builder objects that the worker is using, and the
 * worker checks those flags after each step.
 */
package com.mivorio.dev794332.app1024037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app1024037.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app1024037.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585061_PlaylistManager extends IntentService {
	/**
	 * Static, so one value is shared by every instance and by callers of the static accessors. It
	 * is replaced just before a loaded or expanded broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy and in the broadcast helpers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, and builder by each expand, so a cancel only reaches the
	 * object for the operation in progress.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistBuilder  builder;
	/**
	 * Set only in onStartCommand. Once true it stays true for this instance, so any load or expand
	 * still queued in the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio585061_PlaylistManager() {
		super("Audio585061_PlaylistManager");
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * An in-flight save is left running so the file write is not cut off, while a pending or
	 * running load or build is cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = PlaylistStorage.State.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach an operation
	 * the worker is busy with. The cancel intent is still passed to super and later arrives in
	 * onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (SERVICE_CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistStorage.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (SERVICE_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename       = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms default (24 hours) applies only when the extra is absent.
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				long maxAgeMilliSeconds     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); //default 24 hours old 
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Cancellation is checked after loadPlaylist returns, because a cancelled load
					// also returns null. If the load was not cancelled, broadcastLoaded handles
					// both a playlist and null.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						broadcastLoaded(playlist, filename);
					}
				}
			} else if (SERVICE_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the currentPlaylist seen when the intent starts.
				Playlist playlistUnExpanded = currentPlaylist;
				Playlist playlistExpanded   = null; 
				
				if (playlistUnExpanded != null) {
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId        = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					final String filename       = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUnExpanded.id);
						return;
					} else {
						Resources resources = getResources();
						
						// Stored in the field before building so that onStartCommand or onDestroy
						// can cancel it while addTracks runs.
						builder = new PlaylistBuilder(playlistUnExpanded.id, playlistUnExpanded.title);
						String[] aFiles       = resources.getStringArray(filesResId);
						String[] aTitles      = resources.getStringArray(titlesResId);
						String[] aDescs       = resources.getStringArray(descriptionsResId);
						String[] aTypes       = resources.getStringArray(typesResId);
						
						// Copy the properties already known from the unexpanded playlist
						builder.artist= playlistUnExpanded.artist;
						builder .album  = playlistUnExpanded.album; 
						builder .artwork  = playlistUnExpanded.artwork; 
						builder .genre  = playlistUnExpanded.genre; 
						playlistExpanded= builder.addTracks(aFiles, aTitles, aDescs, aTypes).build();
					}
					// A cancelled builder takes precedence over any playlist it returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUnExpanded.id);
					} else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist before the expanded one is
						// broadcast, and the save, when requested, comes after both.
						AudioService.onPlaylistExpanded(playlistUnExpanded);
						broadcastExpanded(playlistExpanded);
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistUnExpanded.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SERVICE_SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename
				// produces an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (SERVICE_CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	/**
	 * Returns a playlist only when the status ends as FRESH. Otherwise it returns null, and the
	 * status records why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING unchanged when cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		storage = new PlaylistStorage();
		try {
			// The time is taken before loading, so the time spent reading the file does not add to
			// the age.
			long timeNow = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long ageInMillis = timeNow-storage.timestamp; 
				// Example: with a max of 86,400,000 and a timestamp 90,000,000 ms old, the age
				// exceeds the max and the playlist is STALE. A negative age, meaning a timestamp
				// in the future, is also stale.
				if (maxAgeMilliSeconds > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMilliSeconds)) { 
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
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
	 * Sends exactly one broadcast, either saved or error. Status is SAVING during the write, which
	 * is what makes onDestroy leave this storage alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null &&  filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStorage(playlist);
			try {
				storage.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Every change is persisted immediately, so readStatus from another component sees the latest
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_PLAYLIST_STATUS, this.status);
	}
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefName, status.name());
		// commit writes synchronously on this worker thread, so the value is stored before the
		// next step or broadcast.
		editor.commit();
	}
	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A max age of 0 makes loadPlaylist accept the stored file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(SERVICE_LOAD_ACTION, null, context, Audio585061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent =  new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		} else {
			Intent intent =  new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and LOADING
			// apart.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent =  new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastSaved(final String filename) {
		Intent intent =  new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Carries the current status, plus the filename and playlist id only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent =  new Intent();
		intent.setAction(BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		  intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		  intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.";
	}
	/**
	 * getActionPrefix is a static method, so these initializers do not depend on where it is
	 * declared.
	 */
	public static final String SERVICE_LOAD_ACTION   = getActionPrefix()+"action.LOAD";
	public static final String SERVICE_EXPAND_ACTION = getActionPrefix()+"action.EXPAND";
	public static final String SERVICE_SAVE_ACTION   = getActionPrefix()+"action.SAVE";
	public static final String SERVICE_CANCEL_ACTION = getActionPrefix()+"action.CANCEL";

	public static final String BROADCAST_ERROR_ACTION               = getActionPrefix()+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION  = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION    = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION= getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION     = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME                   = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TYPES_RES_ID        = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                     = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file holding the single STATUS key, whose value is a PlaylistStatus name.
	 */
	private static final String PREFS_NAME                  = "com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS        = "STATUS";
}
