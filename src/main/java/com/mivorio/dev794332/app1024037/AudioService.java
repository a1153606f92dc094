package com.mivorio.dev794332.app1024037;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. For now only what the playlist managers call: the playback
 * states and the two hooks through which a loaded or expanded playlist reaches the service.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Id of the playlist the service has asked a manager to load (PLAYLIST_LOAD_INTENT). */
    static volatile String awaitedPlaylistId;
    /** The playlist loaded for that id, kept until the service takes it up. */
    static volatile Playlist loadedPlaylist;

    /**
     * Called on a manager's worker thread with a fresh playlist. The service keeps it when it is
     * the playlist it waits for.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null && playlist.id.equals(awaitedPlaylistId)) {
            loadedPlaylist = playlist;
        }
    }

    /**
     * Called on a manager's worker thread with the playlist that was just expanded. A copy loaded
     * earlier for the same id is out of date, so the service drops it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (playlist != null && loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
