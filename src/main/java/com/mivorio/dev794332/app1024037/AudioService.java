/*
 * Runs playback for the screens. Start commands carry the play, pause, stop, previous and next
 * actions. play or skip leads to startTrack, which makes a new MediaPlayer and prepares it
 * asynchronously. onPrepared starts it, onCompletion picks the next track, and onError and fail
 * stop. Every state change goes through setState, which mirrors the state into the playlist and
 * broadcasts it. A playlist not yet held is fetched through a manager's PendingIntent: the static
 * awaitedPlaylistId and loadedPlaylist carry it from the manager's worker thread to a local
 * receiver.
 */
package com.mivorio.dev794332.app1024037;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer. The screens bind it through
 * ServiceBinder and drive it with the actions its getters return; every change goes out as a local
 * broadcast. An asset item is played from the playlist folder, an item the audio cache holds from
 * its cached file, and any other item from its url.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below starts with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app1024037.";
    /**
     * The actions are private; screens get them through the getters.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * -1, or no extra, plays the playlist's current item.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Receivers of STATE_CHANGED read EXTRA_STATE as a PlaybackState name and EXTRA_PLAYER_TYPE as
     * an int.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The cache file every screen selects in the audio cache service. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** Id of the playlist the service has asked a manager to load (PLAYLIST_LOAD_INTENT). */
    static volatile String awaitedPlaylistId;
    /** The playlist loaded for that id, kept until the service takes it up. */
    static volatile Playlist loadedPlaylist;

    /** The position in ms the next prepared track starts at; it is used once. */
    public int resumePosition;
    /** True while a playlist asked for through PLAYLIST_LOAD_INTENT is awaited. */
    private boolean resumePending;
    /**
     * The index play is called with once the awaited playlist arrives; -1 plays its current item.
     */
    private int pendingTrackIndex;
    /**
     * Registered only while a playlist is awaited. setResumePending(false) unregisters it and sets
     * it back to null.
     */
    private BroadcastReceiver loadReceiver;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * Null before the first track and after every release; each track gets a new player.
     */
    private MediaPlayer player;
    /**
     * Changed only through setState, so every change is broadcast and mirrored into the playlist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The item play compares against to decide between resuming and starting over.
     */
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    /** The repeat mode while there is no playlist; otherwise the playlist's own is used. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Sent with every state broadcast. It changes only on a start command that has an action, and
     * otherwise keeps its last value.
     */
    private int playerType;

    /**
     * Called on a manager's worker thread with a fresh playlist. The service keeps it when it is
     * the playlist it waits for.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // A null awaited id matches nothing, because equals(null) is false. A playlist that
        // arrives after the wait is dropped is therefore ignored.
        if (playlist != null && playlist.id != null && playlist.id.equals(awaitedPlaylistId)) {
            loadedPlaylist = playlist;
        }
    }

    /**
     * Called on a manager's worker thread with the playlist that was just expanded. A copy loaded
     * earlier for the same id is out of date, so the service drops it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // The volatile field is read once, so the check and the clear act on the same playlist.
        Playlist loaded = loadedPlaylist;
        if (playlist != null && loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here before any start command can run, because each action broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a service with a null intent, which is then handled as a command
        // with no action.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // A command without the extra keeps the player type from before.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Started by a finished download for a playlist this service does not hold: the
            // playlist is loaded by its manager first, and the track is played once it arrives.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                // play ignores the command while there is no playlist.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(-1);
        } else if (ACTION_NEXT.equals(action)) {
            skip(1);
        }
        // After the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed first, so nothing plays once the service is gone.
        releasePlayer();
        // Stopped is broadcast only if it is not already the state, which avoids a second Stopped
        // broadcast after stop().
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Unregisters any load receiver, so a playlist arriving later does not touch a destroyed
        // service.
        setResumePending(false);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player, so a track already playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the current state, so it reports playback correctly without
            // waiting for the next change.
            playlist.playerState = state;
        }
    }

    /**
     * False drops a playlist still awaited from PLAYLIST_LOAD_INTENT, so a hand-over from a
     * screen wins over it.
     */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
        // Only false does clean-up, and only when a receiver is registered, so the static fields
        // are cleared only for a wait that was really started.
        if (!resumePending && loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            awaitedPlaylistId = null;
            loadedPlaylist = null;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True once a track is prepared, while it plays or is paused. */
    public boolean hasTrack() {
        // Preparing does not count, so position, duration and seek are ignored until onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while the current item is played from its url rather than an asset or cached file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** Milliseconds; -1 while no track is prepared. */
    public int getPosition() {
        // The player exists in both of these states, so it is read only under hasTrack.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds; -1 while no track is prepared or its length is unknown. */
    public int getDuration() {
        // MediaPlayer itself gives -1 when the length is unknown, as for a live stream.
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A playlist's own mode wins over the field, which is used only while there is no
        // playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is also kept in the field, so it still holds if the playlist is later replaced
        // by null.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The shuffle mode lives in the playlist, which keeps the play order. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * -1 plays the playlist's current item, or the first. The item already loaded resumes when
     * paused and goes on when playing or preparing.
     */
    private void play(int index) {
        // There is nothing to play without a playlist, and the command is dropped.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: a playlist with no current index returns -1, so max gives 0 and the first
            // item plays.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Same track as the one loaded: only the index is updated. A paused track resumes, while a
        // playing or preparing track is left to go on.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        // The old player is released before the next is made, so two players never play at once.
        releasePlayer();
        currentItem = item;
        playlist.setCurrentIndex(index);
        // An item with no title shows its url instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        // The change broadcasts go out before preparation starts, so screens show the new track
        // while it loads.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Assets skip the cache lookup, because their urls are relative and are never cache
            // keys.
            final String cachedPath = item.isAsset() ? null : getCachedPath(item.url);
            // Reset for every track; only the url branch sets it to true.
            streaming = false;
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player needs the descriptor only while setDataSource runs, so it is
                    // closed here even if that call throws.
                    fd.close();
                }
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // Preparing is set before prepareAsync, and onPrepared later moves it to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The cached file of a url, when the shared audio cache holds one on disk; else null.
     */
    private static String getCachedPath(String url) {
        // The map is looked up on every call, so a map parked later is seen on the next track.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && url != null && cache.isInCache(url)) {
            final String path = cache.getPath(url);
            // An entry whose file has been removed from disk is treated as not cached, and the url
            // is streamed instead.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pause works only while playing; a track still preparing is not paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is freed before the state changes, so listeners never see Stopped while audio
        // still plays.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Ends the service when nothing else keeps it; bound screens keep it alive.
        stopSelf();
    }

    /**
     * Moves one item back or forward in the playlist's play order. Past either end it wraps only
     * when all tracks repeat.
     */
    private void skip(int step) {
        // When advance or previous returns false, nothing happens and the current track goes on.
        if (playlist != null && (step > 0 ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void requestPlaylist(String playlistId, int index, String managerPrefix, String title,
                                 PendingIntent loadIntent) {
        // Drops any earlier wait and its receiver first. The flag is then set directly, because
        // the setter does nothing more for true.
        setResumePending(false);
        resumePending = true;
        // Set before the load intent is sent, so onPlaylistLoaded accepts the playlist as soon as
        // the manager delivers it.
        awaitedPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (title != null) {
            // The screens get the track's title as the now-playing text while the playlist loads.
            nowPlayingText = title;
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Playlist loaded = loadedPlaylist;
                // The receiver can get PLAYLIST_LOADED broadcasts for other playlists, or after
                // the wait was dropped. Only the awaited id, while still pending, is played.
                if (resumePending && loaded != null && playlistId.equals(loaded.id)) {
                    // The wait is ended before play, so a second broadcast cannot start the track
                    // again.
                    setResumePending(false);
                    setPlaylist(loaded);
                    play(pendingTrackIndex);
                }
            }
        };
        // The action is built from the manager's own prefix, so one receiver listens only to the
        // manager that was asked. CATEGORY_DEFAULT is listed so broadcasts that carry it still
        // match.
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never answer, so the wait and its receiver are dropped.
            setResumePending(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so a resumed track does not play its opening first.
        // Zeroing it keeps the position from being applied to the next track.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the same track repeats under ONE_TRACK; otherwise the next one plays, the
     * first again after the last under ALL_TRACKS, and playback stops after the last under OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // A seek that completes after the track was stopped is not reported.
        if (hasTrack()) {
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }
    }

    private void fail() {
        // The player is freed before Stopped is broadcast, and the error message names the track
        // from the now-playing text.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            // Releasing frees the native player. Setting the field to null lets later checks see
            // that there is no player.
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts every time, even when the state does not change, so callers check first where a
     * repeated broadcast is unwanted.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which setPlaylist also sets when a
            // list is swapped in.
            playlist.playerState = state;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }
}
