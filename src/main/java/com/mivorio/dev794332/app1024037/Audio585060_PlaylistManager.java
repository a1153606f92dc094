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

public class Audio585060_PlaylistManager extends IntentService {
	
	/**
	 * IntentService takes this name for its worker thread.
	 */
	public Audio585060_PlaylistManager() {
        super("Audio585060_PlaylistManager");
    }

    /**
     * The four volatile fields are written on the worker thread and read or changed by
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset here, so any LOAD or EXPAND this instance handles afterwards
     * reports cancellation.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives the service instance and the SAVE and EXPAND jobs can work on a
     * playlist loaded by an earlier instance.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the status that setStatus persists, so it still answers after the service has stopped.
     * A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences file name must match the one persistStatus writes to, or every read
    	// falls back to UNKNOWN.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager", MODE_PRIVATE);
    	if(prefs.contains("STATUS")){
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as saving because an EXPAND with SAVE_AFTER_EXPANDING goes on to write the
     * file.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.LOAD", null, context, Audio585060_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the staleness test, whereas an intent lacking
		// this extra gets the 86400000 ms default in onHandleIntent.
		intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /**
     * Action and broadcast names start with this prefix; the extra keys do not, as they lack the
     * Audio585060 segment.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// The broadcast helpers rely on this being set before onHandleIntent runs.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running save is left alone, so stopping the service does not mark the storage object
    	// that is writing the file as cancelled.
    	if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
    			(this.playlistLoader.isPending() || this.playlistLoader.isRunning())){
    		this.playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
    	}
    	if(this.playlistBuilder != null &&
    			(this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())){
    		this.playlistBuilder.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
    	// and builder while a long job is still running on the worker.
    	if(intent != null){
    		String action = intent.getAction();
    		if("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.CANCEL".equals(action)) {
    			this.cancelled = true;
    			if(this.playlistLoader != null){
                	this.playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if(this.playlistBuilder != null){
                	this.playlistBuilder.cancel();
                }
                stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still queued and ends up in the empty CANCEL branch of
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is persisted first so isBusy reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME");
            	long myMaxAge = intent.getLongExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	// A null or empty filename skips loading and reports ERROR_LOADING.
            	if(filename != null && !"".equals(filename)){
                	Playlist myPlaylist = loadPlaylist(filename, myMaxAge);
                	// Cancellation is tested before the null check, so a cancelled load reports
                	// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                	if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                			(this.playlistBuilder != null && this.playlistBuilder.isCancelled())){
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	}
                	else if(myPlaylist == null){
                		Intent notLoadedIntent = new Intent();
                		notLoadedIntent.setAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                		notLoadedIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS", status.name());
                		notLoadedIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", filename);
                		broadcastManager.sendBroadcast(notLoadedIntent);
                	}
                	else {
                		Intent loadedIntent = new Intent();
                    	loadedIntent.setAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The shared playlist is replaced before the broadcast, so a receiver
                    	// calling getCurrentPlaylist sees the new one.
                    	currentPlaylist = myPlaylist;
                    	loadedIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", filename);
                    	loadedIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.PLAYLIST_ID", myPlaylist.id);
                    	broadcastManager.sendBroadcast(loadedIntent);
                	}
                }
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist myCurrentPlaylist = currentPlaylist;
        		String currentPlaylistId = null;
        		// Expanding needs a loaded playlist; without one the error broadcast carries
        		// neither a filename nor an id.
        		if(myCurrentPlaylist != null){
        			currentPlaylistId = myCurrentPlaylist.id;
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
        		}
            	
            	Playlist myPlaylist = null;
            	final int fileResourceId = intent.getIntExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titleResourceId = intent.getIntExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionResourceId = intent.getIntExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int typeResourceId = intent.getIntExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	
            	boolean saveAfter = false;
            	final String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME");
            	// A null filename passes this test, and savePlaylist then turns it into
            	// ERROR_SAVING.
            	if(!"".equals(filename)){
            		saveAfter = intent.getBooleanExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	}
            	
            	if(this.cancelled){
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, currentPlaylistId);
        			return;
            	}
            	else {
            		Resources resources = getResources();
                	// The result keeps the current playlist's id, title, artist, album, artwork
                	// and genre, while the four resource arrays are passed to addTracks.
                	playlistBuilder = new Playlist.PlaylistBuilder(myCurrentPlaylist.id, myCurrentPlaylist.title);
                    String[] files = resources.getStringArray(fileResourceId);
                    String[] titles = resources.getStringArray(titleResourceId);
                    String[] descriptions = resources.getStringArray(descriptionResourceId);
                    String[] types = resources.getStringArray(typeResourceId);
                    playlistBuilder.artist = myCurrentPlaylist.artist;
                    playlistBuilder.album = myCurrentPlaylist.album;
                    playlistBuilder.artwork = myCurrentPlaylist.artwork;
                    playlistBuilder.genre = myCurrentPlaylist.genre;
                    myPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
            	}
            	
            	// A CANCEL that arrives during the build is seen only here, after build has
            	// returned.
            	if(playlistBuilder != null && playlistBuilder.isCancelled()){
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylistId);
            		return;
            	}
            	
            	if(myPlaylist != null){
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService receives the playlist as it was before expansion, since
        			// currentPlaylist is replaced only below.
        			AudioService.onPlaylistExpanded(myCurrentPlaylist);
        			
        			Intent expandedIntent = new Intent();
        			expandedIntent.setAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	currentPlaylist = myPlaylist;
	            	expandedIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.PLAYLIST_ID", myPlaylist.id);
	            	broadcastManager.sendBroadcast(expandedIntent);
        			
        			// Saving comes after the EXPANDED broadcast, so the stored status moves on
        			// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        			if(saveAfter){
        				savePlaylist(myPlaylist, filename);
        			}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, currentPlaylistId);
            	}
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist myPlaylist = currentPlaylist;
            	final String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME");
            	savePlaylist(myPlaylist, filename);
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the status ends as FRESH, and returns null for STALE,
     * NOT_FOUND, ERROR_LOADING or a cancelled load.
     */
    private Playlist loadPlaylist(String filename, long myMaxAge){
    	Playlist playlist = null;	
    	playlistLoader = new Playlist.PlaylistStorage();
    	try {
    		// The clock is read before loading, so time spent reading the file does not count
    		// toward the age.
    		long now = System.currentTimeMillis();
    		playlistLoader.load(this, filename);
    		// A cancelled load that has not failed leaves the status at LOADING and returns null,
    		// and the caller's cancellation check then reports it.
    		if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
    			long age = now - playlistLoader.timestamp;
		        // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
		        // exceeds maxAge and the status is STALE; a timestamp in the future gives a
		        // negative age, which is STALE too.
		        if(myMaxAge > 0 && (age < 0 || age > myMaxAge)){
			        setStatus(PlaylistStatus.STALE);	      
				}
		        else {
			        playlist = playlistLoader.toPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(playlist);
		        }
			}
    		else if(playlistLoader.hasFailed()){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		catch(FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }
    
    private void savePlaylist(Playlist myPlaylist, String filename){
    	if(myPlaylist != null && filename != null && !"".equals(filename)){
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing playlistLoader with the saving storage object is why onDestroy checks for
        	// SAVING before cancelling it.
        	this.playlistLoader = new Playlist.PlaylistStorage(myPlaylist);
        	try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path, so reaching the end means bad input or an
				// IOException.
				return;
			}
			catch(IOException e){
				e.printStackTrace();
			}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field feeds the STATUS extra of the broadcasts, and the preference serves the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, status.name());
        // commit blocks until the value is written; the calls from onHandleIntent make it on the
        // worker thread.
        editor.commit();
	}
    
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The STATUS extra reads the current field, so callers set the status before calling, and
     * filename or id is added only when non-null.
     */
    private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", filename);
		}
		if(id != null){
			intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
    }
}
