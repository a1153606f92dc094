/*
 * Keeps the app's audio download cache: one current AudioCacheMap of source URIs, their file paths
 * and states, tied to a named cache file, plus a static registry of maps by filename through which
 * maps pass to the saver and come back from the loader. Requests arrive as start intents or as
 * calls on the bound service. Downloads go to FileDownloader, saves to AudioCacheSaver and loads
 * to AudioCacheLoader, and each reports back by local broadcast to one of four receivers
 * registered in onCreate. The receivers update item states, rebroadcast AudioCache events to the
 * app, and count active downloads so that the foreground notification is dropped and changes are
 * saved once the last download ends. Unsaved changes are detected by comparing lastChangeTime with
 * lastSaveTime, and a save or load is not started again for a filename already in flight.
 */
package com.mivorio.dev794332.app1024037;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheOwner {
	/**
	 * SharedPreferences file that holds the "notfound_" markers written by markNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Name of the cache file the current map belongs to, or "" when none has been selected. It is
	 * sent with each download so that results can be matched to the file that queued them.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the save in flight ends; the saver receiver loads it after SAVED,
	 * CANCELLED or ERROR.
	 */
	private String pendingFilename = "";
	/**
	 * Set by each item status change and by each completed load; isModified is true while it is
	 * later than lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Downloads counted since the service went to the foreground. Each queueDownload adds one,
	 * each counted result takes one away, and reaching zero saves and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Created lazily and set back to null once emptied, so every reader checks for null first.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so that queued and progress notifications keep the same settings and
	 * only text and progress change.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	/**
	 * Filename whose load is in flight, or "" when none. Loader results for other names are
	 * ignored, and a second load of this name is not started.
	 */
	private String loadingFilename;
	/**
	 * Filename whose save is in flight, or "" when none; it works like loadingFilename for saver
	 * results.
	 */
	private String savingFilename;
	private CacheOwner.StatusListener listener;
	/**
	 * Static so that maps outlive one service instance and can be reached by filename from the
	 * saver and loader; it is created on the first putCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 and later need a channel before notifications can post. Its id "audio_cache"
		// must match the id given to the builder in getNotificationBuilder, and it is kept quiet:
		// low importance, hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared AudioCacheMap.EMPTY is replaced with a fresh map of the default
		// size, so that the rest of the service always has its own map to write to.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultSize(), mapListener);
		// cacheListener is declared after cache, so the field initializer builds the first map
		// before the listener exists; the listener is attached here instead.
		cache.statusListener = cacheListener;

		// Each receiver is registered at most once per instance and unregistered in onDestroy. The
		// FileDownloader receiver takes all five download outcomes.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// No save can be in flight for a new receiver, so the guard in startSaver starts from
			// empty.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START only keeps the service started, and SET_ITEM takes no
		// action here.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev794332.app1024037.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.mivorio.dev794332.app1024037.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
			// With no filename extra, SAVE_CACHE and LOAD_CACHE fall back to the current file; if
			// both are empty, startSaver or startLoader ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
			// happened after the last successful save.
			boolean ifModified = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.ONLY_IF_CHANGED", false);
			if (!ifModified || isModified())
				saveCache(filename);
		} else if (action.equals("com.mivorio.dev794332.app1024037.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev794332.app1024037.AudioCache.action.SET_ITEM")) {
			// not handled here
		} else if (action.equals("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT");
			queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev794332.app1024037.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands each client a ServiceBinder that holds this instance, so the client calls the
		// public methods here directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again, rather than
		// onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result is handled while the service is torn
		// down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This runs before cache is cleared, because startSaver needs the map; it saves under
		// currentFilename only when there are unsaved changes.
		saveIfChanged();
		// The map may still sit in the static registry after this instance is gone, so its
		// callbacks are detached to keep it from calling into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private void showDownloadNotification(Notification notification) {
		// Every queued download counts once, and startForeground with the same id replaces the one
		// notification instead of adding another.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveIfChanged() {
		if (isModified()) {
			startSaver(currentFilename, cache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// Skips an empty name, a missing map, or a file whose save is already in flight. The saver
		// intent carries only the filename, so the map is first registered under that name for the
		// saver to find.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, map);
			saverIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILENAME", filename);
			savingFilename = filename;
			// The saver is started as a foreground service, so on Android 8.0 and later it has to
			// call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	final void startLoader(String filename) {
		// Skips an empty name or one already loading, so repeated LOAD_CACHE requests start one
		// loader. Starting the load also clears a matching pendingFilename, so the saver receiver
		// does not load it a second time.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * A null map removes the entry for that filename, and an empty or null filename does nothing.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		else
			return null;
	}

	/**
	 * filename must not be null. A file marked not found, or the current file, is skipped. The
	 * loader runs with MERGE_AND_DELETE set, and AudioCacheLoaderReceiver then merges that file
	 * into the current map and deletes it.
	 */
	public final void startMergeAndDelete(String filename) {
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILENAME", filename);
			loaderIntent.putExtra("com.mivorio.dev794332.app1024037.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	/**
	 * Registers the current map under its filename before saving. It stays there afterwards, so
	 * switchCache can pick it up again if the user returns to that file.
	 */
	private void saveCurrent() {
		putCacheMap(currentFilename, cache);
		saveCache(currentFilename);
	}

	/**
	 * Without a parked map, a new empty map becomes current at once, or with merge set the current
	 * map stays, and the loaded map takes its entries in later. With a parked map, that map is
	 * reused and, when merge is set, the current map's entries are merged into it. currentFilename
	 * is updated in both cases.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			if (!merge || cache == null)
				cache = new AudioCacheMap(getDefaultSize(), mapListener);
			cache.statusListener = cacheListener;
			putCacheMap(filename, cache);
			// Until the load finishes, the new name maps to this map. When LOADED arrives for the
			// current file, switchCache runs again, and if the loader has registered a different
			// map under the name, the entries added meanwhile are merged into it.
			startLoader(filename);
		} else {
			map.deleteCallback = mapListener;
			map.statusListener = cacheListener;
			// When the registry holds the current map itself, merging would copy a map into
			// itself, so it is skipped.
			if (merge && cache != null && map != cache)
				map.merge(cache);
			cache = map;
		}
		currentFilename = filename;
	}

	/**
	 * filename must not be null. Selecting the file that is already current does nothing. A named
	 * current map is saved and parked, and the new file replaces it without a merge. An unnamed
	 * map, filled before any file was chosen, is merged into the new file instead. For example,
	 * with currentFilename "" and two entries, selectCache("a") keeps both entries under "a".
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null && filename.equals(currentFilename)) {
				return;
			}
			if (cache != null) {
				if (currentFilename != null && currentFilename.length() > 0)
					saveCurrent();
				else {
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	private boolean isModified() {
		// Both times use System.currentTimeMillis. A change in the same millisecond as the save's
		// completion counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Covers downloads queued here and downloads that another component started and that
	 * FileDownloader reported as DOWNLOADING.
	 */
	final boolean isDownloadPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	public final boolean startDownload(String fromUri) {
		return queueDownload(fromUri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or newly
	 * queued. It returns false when there is no map, the URI is empty, or CachePolicy refuses.
	 * overwrite only skips the shortcut for files already cached; the downloader is always told
	 * not to overwrite, and it writes to a fresh temp path.
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloadPending(fromUri))
			return true;

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isInCache(fromUri)) {
				String path = cache.getPath(fromUri);
				File file = new File(path);
				// An entry whose file has gone from disk counts as not cached and is downloaded
				// again.
				if (file.exists()) {
					// already cached and not to be overwritten, so just report it
					cache.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (CachePolicy.isAllowed()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showDownloadNotification(notification);
				// The entry is marked QUEUED and given its temp path before the downloader starts,
				// so the paths sent in the intent and stored in the map agree.
				cache.setState(fromUri, CacheItem.CacheState.QUEUED);
				File dir = new File(cache.getDirectory());
				// Creates the cache directory if it is missing; if it already exists, nothing
				// changes.
				dir.mkdirs();
				final String path = cache.createTempPath(fromUri);
				cache.setPath(fromUri, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", cache.getPath(fromUri));
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", autoplay);
				// The download carries the cache file that was current when it was queued. If the
				// user switches files before it ends, FileDownloaderReceiver sends the result to
				// AudioCacheUpdater for that file instead.
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.OVERWRITE", false);
				// The downloader is also told to reject responses whose type is text/html.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev794332.app1024037.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				// The URI is recorded only after the service start, so a second call before
				// completion returns true at the top and does not count the same download twice.
				addPendingUrl(fromUri);
				return true;
			}
		}
		return false;
	}

	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getState(fromUri);
			// Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back later
			// as a CANCELLED broadcast, which updates the state and the download count.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mivorio.dev794332.app1024037.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	public final boolean deleteCachedFile(final String fromUri) {
		// Returns true for any cached entry when the policy allows, even when its path is empty
		// and nothing is done; otherwise it returns false.
		if (cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isAllowed() && cache.isInCache(fromUri)) {
			final String path = cache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback reads the cache field when it runs, so it updates whichever map
					// is current at that time, and none once the service is destroyed.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								setItemFlag(fromUri, false);
								setItemStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					// The file is already gone, so the entry is reset at once without a background
					// task and no DELETED broadcast is sent.
					cache.setFlag(fromUri, false);
					cache.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * After onDestroy these accessors return "", false or CacheItem.empty() and ignore writes,
	 * instead of failing on the null cache.
	 */
	public final String getCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	public final CacheItem getItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		return cache != null && cache.hasItem(key);
	}

	public final boolean isInCache(String key) {
		return cache != null && cache.isInCache(key);
	}

	public final void setItemFlag(String key, boolean flag) {
		if (cache != null)
			cache.setFlag(key, flag);
	}

	public final void setItemValue(String key, int value) {
		if (cache != null)
			cache.setValue(key, value);
	}

	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cache != null)
			cache.setState(key, state);
	}

	public final void setItemStatusAt(String key, int value, CacheItem.CacheState state) {
		if (cache != null)
			cache.setValueState(key, value, state);
	}

	public final String getItemPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	public final String getItemTempPath(String key) {
		return cache != null ? cache.getTempPath(key) : "";
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads finished for a cache file
	 * that was no longer current. Autoplay is fired here, and a download still counted as pending
	 * is retired as it is in FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
					// A cancelled PendingIntent throws CanceledException, which is ignored, so the
					// rest of the result is still handled.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a pending key lowers the count. Other keys are still announced as
					// downloaded but leave activeDownloads as it is.
					if (isDownloadPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// The count is clamped at zero. For example, with two downloads queued,
						// the first result leaves 1 and the notification stays; the second leaves
						// 0, unsaved changes are saved, and stopForeground(true) removes the
						// notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.KEY");
				// A cancel or error for a key that is not pending is ignored, because it was never
				// counted here.
				if (key != null && key.length() > 0 && isDownloadPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.KEY");
				if (key != null && key.length() > 0 && isDownloadPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. isCurrent is true when the download was queued for the
	 * cache file that is still current; a key that the current map also holds is handled the same
	 * way.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
					String path = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH");
					cache.setState(key, CacheItem.CacheState.DOWNLOADING);
					// A download started outside queueDownload becomes pending here, so its later
					// result is still matched. The AudioCache DOWNLOADING rebroadcast lets the app
					// show the target path.
					addPendingUrl(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
					String path = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH");
					// The item is flagged and marked DOWNLOADED before autoplay fires, so a player
					// woken by the intent sees the new state.
					cache.setFlag(key, true);
					cache.setState(key, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// This is read before the key is removed from pendingUrls below; reading it
					// afterwards would miss a download that was only tracked as pending.
					boolean isPending = isCurrent || isDownloadPending(key);
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					// DOWNLOADED is rebroadcast for every matched key, whether or not it was
					// counted.
					broadcastDownloaded(key, path);
					if (isPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Sent only when a cache file name came with the download and it is not the
				// current one. The updater intent copies all download extras, such as the autoplay
				// ones, then sets the file, key and path it needs.
				if (!isCurrent) { // record the download in the cache file it was queued for
					String path = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH");
					if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
						Intent updaterIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.mivorio.dev794332.app1024037.extra.KEY", key);
						updaterIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
					// A missing byte count reads as 0. Both counts are narrowed to int for the
					// notification's progress bar.
					long progress = intent.getLongExtra("com.mivorio.dev794332.app1024037.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app1024037.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH");
					String filenameNoPath = "";
					if (path != null) {
						// Keeps only the last path segment, after a '/' or else a '\'. For example
						// "/cache/a1.tmp" gives "a1.tmp", and a path with neither separator is
						// shown whole.
						int slashPos = path.lastIndexOf('/');
						if (slashPos < 0)
							slashPos = path.lastIndexOf('\\');
						if (slashPos >= 0)
							filenameNoPath = path.substring(slashPos + 1);
						else
							filenameNoPath = path;
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filenameNoPath)
							.setProgress((int)totalBytes, (int)progress, false)
							.build();
					// Uses the foreground notification's id, so progress replaces that
					// notification instead of posting a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
					// The state is set for every matched key, but only a pending or current
					// download lowers the count.
					cache.setState(key, CacheItem.CacheState.CANCELLED);
					boolean isPending = isCurrent || isDownloadPending(key);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
					cache.setState(key, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE");
					// A message from the downloader is sent in the FILE extra of the AudioCache
					// ERROR broadcast. Without one, broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else
						broadcastError();
					boolean isPending = isCurrent || isDownloadPending(key);
					if (isPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}

	/**
	 * Results count only for the file now being saved; a late result for an earlier save is
	 * dropped. Every outcome clears savingFilename, so the file can be saved again, and then
	 * starts a pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The save time is recorded when the saver reports success, not when the save
					// was requested, so changes made while it ran still count as modified if they
					// come later.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Plain loads finish only for the current file. Merge-and-delete loads
	 * fold another file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.MERGE_AND_DELETE", false)) {
						// Merging the current file into itself is skipped. If the loaded map is
						// not registered, nothing changes.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteCallback = mapListener;
								map.statusListener = cacheListener;
								if (map != cache && cache != null)
									map.merge(cache);
								// The loaded map, holding both sets of entries, becomes the
								// current map under the current filename. Its old file is deleted
								// without waiting for the result, and it is marked not found so
								// startMergeAndDelete will not try it again.
								cache = map;
								putCacheMap(currentFilename, cache);
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
									cacheMaps.remove(filename);
								// Marks the merged map as changed, so the next saveIfChanged
								// writes it under the current filename.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else if (filename.equals(currentFilename)) {
						// Adopts the map the loader registered, merging in entries added while it
						// loaded. The load time counts as a change, so the merged result is saved
						// later.
						switchCache(filename, true);
						if (filename.equals(pendingFilename))
							pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// Another file's map is only parked, and that file may be loaded again.
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				// A merge source that no longer exists is marked not found, so it is not tried
				// again. A missing plain load is reported only when it is the file being loaded.
				if (intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev794332.app1024037.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * All AudioCache events go out through LocalBroadcastManager, so only receivers in this
	 * process get them.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent with an empty FILE extra. broadcastErrorMessage puts the key in FILE and the text
		// in ERROR_MESSAGE.
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports file deletions done by the map itself. It is declared before cache, so it is already
	 * set when the initializer below passes it to the first map.
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String fromUri, String path, boolean success) {
			if (success)
				broadcastDeleted(fromUri, path);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created with the service object and replaced in onCreate and switchCache. It is null only
	 * after onDestroy.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultSize(), mapListener);

	private CacheOwner.StatusListener cacheListener = new CacheOwner.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			// Every status change marks the cache as changed, which is what saveIfChanged and
			// ONLY_IF_CHANGED test.
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev794332.app1024037.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);
			// The listener field is read once into a local, so the null check and the call use the
			// same value.
			CacheOwner.StatusListener listener = AudioCacheService.this.listener;
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};

	/**
	 * Writes the marker through apply, which returns at once and writes to disk in the background.
	 * A null or empty filename is ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}

	/**
	 * Returns false for a null or empty name, or for a file never marked.
	 */
	private static boolean isNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * The size given to every AudioCacheMap created in this service.
	 */
	static int getDefaultSize() {
		return 1024;
	}

}
