package com.mivorio.dev794332.app1024037;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the music bar and as the row and context-menu listener for
 * AudioListAdapter, so row taps arrive in onTrackSelected and long-press menus are built in
 * populateContextMenu and handled in onContextItemSelected.
 */
public class Audioplayer_1583447197_46fd7a61d1 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static final String EVENT_ACTIVITY = "Audio";
    /**
     * Two cache file names go to the cache service when it connects: AUDIO_CACHE_FILE is selected
     * as the active cache and CACHE_FILE is passed to startMergeAndDelete, in that order.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE = "Audioplayer_1583447197_46fd7a61d1_cache.dat";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Preferences file for the shuffle and repeat modes only; the list scroll position, player
     * state and current track go to the activity's own getPreferences(0) store instead, so reads
     * must use the matching store.
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app1024037.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Name of the saved playlist file, passed to the PlaylistManager on load, save and expand, and
     * to createLoadIntent for the download-and-play chain.
     */
    private static final String FILENAME = "Audioplayer_1583447197_46fd7a61d1_playlist.json";
    /**
     * 24 × 60 × 60 × 1000, so a saved playlist up to one day old is accepted by the loads in
     * onCreate and onRestart; onCreate passes 0 instead while track info is shown or being
     * restored.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000;

    // Audio service actions, broadcasts and extras
    private static final String ACTION_START = "com.mivorio.dev794332.app1024037.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev794332.app1024037.audio.action.PLAY";
    /**
     * These broadcast names and extras must match what the audio service sends, because onStart
     * registers AudioServiceReceiver for exactly these five actions through the local broadcast
     * manager.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app1024037.broadcast.ERROR";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev794332.app1024037.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1024037.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev794332.app1024037.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev794332.app1024037.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev794332.app1024037.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev794332.app1024037.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev794332.app1024037.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev794332.app1024037.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE";

    // Audio cache service actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev794332.app1024037.AudioCache.action.DELETE";
    /**
     * The cache intents are used only when audioCacheService is not bound; FROM_URI carries the
     * item url, and the two autoplay extras are added only by the download-and-play entry.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app1024037.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev794332.app1024037.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT";

    // Ringtone service actions and extras
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR";
    /**
     * Extras for SetRingtoneService, filled by setAsSound with the selected AudioItem, the
     * playlist folder and a RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE";

    // Playlist manager actions, broadcasts and extras
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.action.SAVE";
    /**
     * Replies from the PlaylistManager service, handled by PlaylistManagerReceiver; with ERROR the
     * EXTRA_STATUS extra holds a PlaylistStatus name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev794332.app1024037.Audioplayer_1583447197_46fd7a61d1.PlaylistManager.broadcast.ERROR";
    /**
     * Resource array ids sent with an expand request, so the manager builds the playlist from the
     * same four arrays onCreate uses when the playlist is not expandable.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS";

    /**
     * Bundle keys for the track info dialog texts, written in onSaveInstanceState and read back in
     * onCreate so the dialog can be shown again with the same content after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Managed dialog ids: DIALOG_GETTING_TRACK_INFO shows a spinner while a lookup task runs and
     * DIALOG_TRACK_INFO shows its result; both are created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * START_PROGRESS_WHEN_READY keeps a spinner request made before the options menu existed, and
     * the next two keys decide whether the refresh item is kept after recreation.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Together with showShareMenuItem this decides whether the share item is shown as an action in
     * onCreateOptionsMenu or removed from the menu.
     */
    private static boolean isMaterialUi = true;
    /**
     * -1 marks the resource as not yet looked up; onCreate fills it, and the share paths use it to
     * get the app name when no track text is available.
     */
    int appIconRes = -1;
    private int toolbarColor;
    /**
     * Set in onCreate, before onStart registers the three receivers through it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Permission request codes
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Hold the pending request code and row while a permission dialog or the write-settings screen
     * is open; -1 in both means nothing is pending. They carry the choice into
     * onRequestPermissionsResult and onActivityResult, and each refusal or cancel path resets them
     * to -1.
     */
    private int pendingStorageRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so shared by all instances of the screen; used here only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ACTIVITY;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583447197_46fd7a61d1_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Wires the music bar and the list, restores track info and refresh state from the bundle,
     * then picks one of three ways to get a playlist: with the PlaylistManager idle and expandable
     * track arrays, a load is requested and the result arrives later as a broadcast; with the
     * manager idle and plain arrays, the playlist is built right away; with the manager still
     * busy, its pending reply is awaited and only the refresh state and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583447197_46fd7a61d1_activity_title);

        // Inflates the music controls into the stub; with NO_ID as the inflated id the inflated
        // root keeps the id from its own layout, and a null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible swaps their visibility
        // later; the other controls only need onClick as their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this list: recyclerView is dereferenced here and in later
        // methods such as playTrackAt and the broadcast receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AppUtils.getNameId(this);
        }

        // True when a track info lookup was still running at save time; like an open track info
        // dialog, it makes the playlist load ignore the saved file's age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restored through setTrackTitle so statusText and the title view agree again.
            String title = savedInstanceState.getString(STATUS_TEXT);
            if (title != null) {
                setTrackTitle(title);
            }

            // These three flags let a recreated screen restore the refresh item and its spinner
            // without asking the manager again.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track; a value of 0 or more is consumed once,
            // by onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist
            // and a service.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // While the manager is loading or expanding, no new request is sent; its reply will arrive
        // through PlaylistManagerReceiver once onStart registers it.
        if (!Audioplayer_1583447197_46fd7a61d1_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audioplayer_1583447197_46fd7a61d1.this,
                    R.array.Audioplayer_1583447197_46fd7a61d1_track_types,
                    R.array.Audioplayer_1583447197_46fd7a61d1_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DEFAULT_MAX_AGE_MILLISECONDS;
                if (showingTrackInfo || restoringTrackInfo) {
                    // Load regardless of the saved playlist's age
                    maxAge = 0;
                }
                // The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
                // leads to expandPlaylist.
                scheduleLoadPlaylist(maxAge);
            } else {
                // Builds the playlist directly from the four resource arrays. The name, load mode
                // and id match those set in expandPlaylist, and the modes come from getShuffleMode
                // and getRepeatMode, which read the saved preferences first.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1583447197_46fd7a61d1.this);
                builder.name = "Audioplayer_1583447197_46fd7a61d1/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(Audioplayer_1583447197_46fd7a61d1.this,
                        R.array.Audioplayer_1583447197_46fd7a61d1_track_files,
                        R.array.Audioplayer_1583447197_46fd7a61d1_track_titles,
                        R.array.Audioplayer_1583447197_46fd7a61d1_track_descriptions,
                        R.array.Audioplayer_1583447197_46fd7a61d1_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // audioService is still null in onCreate, since binding starts in onStart, so the
                // autoplay part of refreshPlaylistAdapter is skipped here and autoplay waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the bundle values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audioplayer_1583447197_46fd7a61d1.this,
                        R.array.Audioplayer_1583447197_46fd7a61d1_track_types,
                        R.array.Audioplayer_1583447197_46fd7a61d1_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; startRefreshSpinner only records the
            // request when the menu item does not exist yet.
            if (Audioplayer_1583447197_46fd7a61d1_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Starting value of both control colors until applyToolbarColor sets them.
     */
    private static final int NO_COLOR = -536870913;

    private int primaryColor = NO_COLOR;
    private int secondaryColor = NO_COLOR;

    /**
     * Colors the music bar: play, pause, prev, next, the title and both time labels get
     * primaryColor, and the shuffle and repeat indicators get secondaryColor. A toolbarColor of -1
     * takes primaryColor from the text color of the toolbar theme, so -1 cannot be passed as an
     * actual color; any other value is used as is. With no toolbar theme (attribute 0) the -1 path
     * leaves primaryColor as it was.
     */
    private void applyToolbarColor(int toolbarColor) {
        // Set overall color for toolbar style
        if (toolbarColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarStyleId));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Secondary starts equal to primary, so without a toolbar theme the indicators match the
        // other controls; with a theme it is derived from the theme and primaryColor.
        secondaryColor = primaryColor;
        int toolbarStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, toolbarStyleId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Mode indicators use the secondary color
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * darkColor, unless -1, becomes the controls' background; toolbarColor is passed on, where -1
     * again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int toolbarColor) {
        if (darkColor != -1) {
            LinearLayout layout;
            this.toolbarColor = darkColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return EVENT_ACTIVITY.toLowerCase() + "_event";
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts the pause blink,
     * reconciles playlists with the service and runs any pending autoplay, then redraws the mode
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's reference; audioService is null-checked
            // below before the service is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            refreshPlaybackUi();

            // A paused service playing this playlist restarts the blinking time label, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this screen's playlist
                // with its resume position and pending flag cleared.
                if (current == null || current.size() == 0) {
                    // The service has no playlist yet, hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance, so the current index and player state shown are the ones
                    // playing, and the adapter is pointed at it.
                    if (playlist.isSameAs(current)) {
                        // Update this activity to use the current playlist
                        playlist = current;

                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // An explicit track index from the launching intent (EXTRA_AUTOPLAY_TRACK) wins
                // over autoPlayPending. Both are cleared, so autoplay fires at most once per
                // launch; as in refreshPlaylistAdapter, it starts only a stopped service, or one
                // paused on a different playlist.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn once the service is known, so the indicators show the saved modes or,
            // without saved preferences, the service's or playlist's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService field keeps its reference until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: selects the cache file, starts merging CACHE_FILE, and then
     * runs a cache sync, which needs both the service and a playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(AUDIO_CACHE_FILE);
            audioCacheService.startMergeAndDelete(CACHE_FILE);
            // startCacheSync is also called from refreshPlaylistAdapter, so the sync runs as soon
            // as the later of the service and the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingWorker = null;
        }
    };

    /**
     * Each tick flips the current time label: with titleVisible false it hides the label and sets
     * the flag, and the next tick shows it again, so a paused player blinks its time. Started on
     * Paused; stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * seekBar is cleared in onStop and looked up again by refreshPlaybackUi, so code reached
     * through receivers re-fetches it or skips it when null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Setting trackTitleView to null makes the next refreshPlaybackUi rewrite the title from the
     * service and makes setTrackTitle look the view up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested; onStart binds only while both this and audioServiceBound are
     * false, and onStop clears both after unbinding.
     */
    private boolean bindingInProgress = false;
    /**
     * These switches gate the context menu entries and their handlers; in this code all of them
     * are true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from track info callbacks
     * run on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; it is replaced by the one the PlaylistManager returns, or by
     * the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK or cancel clears it, and it is saved so the
     * dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    private int autoPlayTrackIndex = -1;

    /**
     * Updates the music bar from the audio service's local broadcasts; registered only between
     * onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback of another playlist does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The extra must be an exact PlaybackState name; valueOf throws on a missing or
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, shows play and stops the blink; a title
                    // other than no_track is cleared, while the no_track text itself stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button at once, with
                    // progress back at 0:00 until playback reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing reloads duration, position and title through refreshPlaybackUi,
                    // which also starts the one-second progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change broadcast redraws the rows so they can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty text becomes no_track. While stopped, a real text becomes "" unless the
                // title already shows no_track: status "Song A" with new text "Song B" gives "",
                // but status no_track with "Song B" shows "Song B".
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves the title as
                // is.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Polls the service once a second while it plays: it copies the position into the bar and time
     * label, showing 0:00 when the position is -1, and reposts itself on the seek bar. The chain
     * ends once the service is not playing, or when the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the PlaylistManager to build the playlist from the resource arrays. An empty playlist
     * carrying the name, load mode, modes and id is handed over through setCurrentPlaylist, and
     * the array ids and FILENAME go in the intent; SAVE_AFTER_EXPANDING asks the manager to save
     * the result. The result comes back as PLAYLIST_EXPANDED, which stops the spinner started
     * here, as does an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND,
                null, this.getApplicationContext(), Audioplayer_1583447197_46fd7a61d1_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1583447197_46fd7a61d1/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1583447197_46fd7a61d1_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1583447197_46fd7a61d1_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1583447197_46fd7a61d1_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1583447197_46fd7a61d1_track_types);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, then restores the
     * saved scroll position and starts a cache sync. With both a service and a playlist it also
     * runs the pending autoplay, where an explicit track index wins over autoPlayPending.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the list keeps its
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1583447197_46fd7a61d1));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            int index = -1;
            boolean playPending = false;
            if (autoPlayTrackIndex >= 0) {
                index = autoPlayTrackIndex;
                autoPlayTrackIndex = -1;
                playPending = true;
            } else if (autoPlayPending) {
                index = 0;
                playPending = true;
            }
            if (playPending) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                // A service paused on this same playlist is left alone, so a relaunch does not
                // restart a track paused here.
                if (audioService.isStopped() || (!playlistsEqual && audioService.isPaused())) {
                    playTrackAt(index);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A negative index means no row and is ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one row. The index is set on this playlist first so the service receives
     * the right current track, then the item is looked up through the adapter; without an adapter
     * item or a service no intent is sent, though the index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        // The service gets this playlist with its resume position and pending flag cleared, and
        // the play intent carries the row index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Force a new title to be set
            trackTitleView = null;

            // With the bound flag down, the same play intent is used to bind again, and the
            // controls are refreshed later in onServiceConnected.
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Preferences for the shuffle and repeat modes, read and written by the mode methods below.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when there is none (-1, as on an empty list),
     * plus the playlist's player state and current index; commit writes synchronously, so the
     * values are stored before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saved preference first, then this playlist, then the service, then OFF. loadSavedRepeatMode
     * returns OFF when nothing is stored, so the later fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name; a stored string that is not a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return null;
    }

    /**
     * Same as loadSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return null;
    }

    /**
     * Binds the audio service unless a bind is already up or pending, binds the cache service, and
     * registers the three local receivers; onStop undoes each step. refreshPlaybackUi then draws
     * the controls with whatever service reference exists, and onServiceConnected redraws them
     * once the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The ACTION_START intent with player type 0 is the bind request; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(ACTION_START,
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, for the download entries and
        // the cache sync.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        // onStop unregisters and nulls each receiver, so each start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Runs only when returning from a stop. For an expandable playlist the manager's last status
     * decides: EXPANDED triggers a new expansion, SAVED a load with the one-day age limit, and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = DEFAULT_MAX_AGE_MILLISECONDS;
                scheduleLoadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on each pause, so restoreListPosition
        // finds them on return.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reverses onStart: the playlist is saved first unless the manager is already saving or
     * expanding, then the cache sync is cancelled, both services are unbound, the receivers
     * unregistered, and cached views cleared so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1583447197_46fd7a61d1_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is unbound too, since bindService has already registered
        // the connection.
        if (audioServiceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        // Unbound without a flag check because onStart binds the cache service on each start.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views makes refreshPlaybackUi and setTrackTitle look them up again after
        // the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running track info lookup and stops the blink timer, so no callback or tick
     * touches the views after destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkHelper.stop();

        super.onDestroy();
    }

    private int lastRotation = -1;
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title. The dialog's scroll
     * offset is stored only while the dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup still in flight saves its item, so after recreation the item is back for the
        // progress dialog and onCreate loads the playlist regardless of age.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's
     * current track when it plays an older version of the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only with both a service and a playlist; without them the service is left
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist is not this screen's but matches the new one, the
                // service's current track is carried over into the new playlist; a service
                // playlist matching neither returns here and the service keeps its own.
                if (!audioServicePlaylist.isSameAs((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item is the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by url. For example, if index 3 no longer holds the playing
                    // item and that item sits at 5 in the new playlist, the new playlist's current
                    // index becomes 5.
                    int oldIndex = audioServicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows it as
                // playing or paused like the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the PlaylistManager replies: loaded and expanded both take the manager's current
     * playlist, apply the saved modes and pass it to the service; not loaded starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one; the new playlist is pushed to the service when the service had
                // none or held this screen's playlist.
                boolean setPlaylistOnService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the swap and set on the loaded copy, so the saved
                // preferences win over what the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back at once, with the manager's current
                    // playlist set to it.
                    savePlaylistState();
                    if (setPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No playlist was loaded, so it is rebuilt from the resource arrays, and the
                // expansion saves its result.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean setPlaylistOnService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    // The status extra must be an exact PlaylistStatus name; only an expansion
                    // error stops the spinner, while load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an action item only in the material UI, and keeps
     * the refresh item only when needRefreshAction is set; a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (isMaterialUi && showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes: SEQUENTIAL checks shuffle off and
     * any other mode checks shuffle on, and an unexpected repeat mode is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Entries that set handled return true; the shuffle entries leave
     * handled false, so after the mode changes the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the playlist is rebuilt, so restoreListPosition
            // can return to it when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                // Repeat all on
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat single on
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share option
                String sharedText = "";

                // Text comes from the service when it has a track: for the title "Song" and a
                // shareable item it is listening_to("Song") followed by a space and the item's
                // url. Otherwise the current item of this playlist goes through describeItem, and
                // with neither the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    // We're playing a track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem sourceItem = audioService.getCurrentItem();
                    if (sourceItem != null) {
                        if (sourceItem.isShareable()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += sourceItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem sourceItem = playlist.getCurrentItem();
                    sharedText = describeItem(sourceItem);
                }

                if (sharedText.length() == 0) {
                    String siteName = AppUtils.getAppName(this, appIconRes);
                    sharedText = getString(R.string.listening_to, siteName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends the service's stop action; without a service nothing is sent, though the entry
            // still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when both exist and the service's playlist is the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return (playlist.isSameAs(audioService.getPlaylist()));
        } else {
            return false;
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and
     * its action as the group id, which onContextItemSelected decodes; an invalid index or a
     * missing playlist gives an empty menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; the notification and alarm entries do not.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(NOTIFICATION_SOUND_MENU, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(ALARM_SOUND_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(SHARE_MENU, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries follow the row's cache state: cancel while it is queued or
            // downloading, delete once its file is cached, else download and play, and download.
            // Live streams and rows that are not downloadable get none.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                // Without a bound cache service the row is treated as an empty cache entry, which
                // offers download and play plus download.
                CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getItem(item.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CANCEL_DOWNLOAD_MENU, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(DELETE_MENU, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(DOWNLOAD_AND_PLAY_MENU, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_MENU, index, 0, R.string.audio_context_menu_download);
                }
            }
            // Playback entries follow the row's state in the service: pause or resume, and stop,
            // on the service's current row; play on any other. Restart acts on the current row,
            // and on others while the cache service is bound.
            boolean currentRow = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
            // currentRow being true implies isPlayingThisPlaylist, so audioService is non-null
            // wherever these checks call it.
            if (currentRow && audioService.isPlaying()) {
                menu.add(PAUSE_MENU, index, 0, R.string.audio_context_menu_pause);
            } else if (currentRow && audioService.isPaused()) {
                menu.add(RESUME_MENU, index, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(PLAY_MENU, index, 0, R.string.audio_context_menu_play);
            }
            if (currentRow && !audioService.isStopped()) {
                menu.add(STOP_MENU, index, 0, R.string.audio_context_menu_stop);
            }
            if (currentRow || (audioService != null && audioCacheService != null)) {
                menu.add(RESTART_MENU, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Group ids of the context menu entries; onContextItemSelected tells the actions apart by
     * them, so each value must be distinct.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_SOUND_MENU = 2;
    private static final int ALARM_SOUND_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;

    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int RESUME_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESTART_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * Decodes a context menu choice: the item id is the row index and the group id the action.
     * Track info is handled first, the rest goes through the switch, and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // trackInfoItem must be set before showDialog, because onPrepareDialog for
        // DIALOG_GETTING_TRACK_INFO reads it to start the lookup.
        if (groupId == TRACK_INFO_MENU) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The sound entries first need permission to write system settings; if it is missing
            // the settings screen is offered, and onActivityResult continues into the storage
            // permission check.
            case RINGTONE_MENU:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_RINGTONE, index);
                    } else {
                        requestSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case ALARM_SOUND_MENU:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_ALARM, index);
                    } else {
                        requestSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM, index);
                    }
                }
                break;
            // Shares the row's describeItem text, or the app name when the row has no usable text;
            // a missing item or playlist shows an error instead.
            case SHARE_MENU:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String sharedText = describeItem(item);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download that starts playback when done: a PendingIntent to the audio
            // service carries the row index, playlist id, manager prefix, title and a nested
            // PendingIntent that loads the saved playlist.
            case DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Fresh request codes keep the two PendingIntents apart, because
                        // PendingIntents whose intents differ only in extras and share a request
                        // code are treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audioplayer_1583447197_46fd7a61d1_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audioplayer_1583447197_46fd7a61d1_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service queues the download directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the url and the
                            // play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.url);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.url);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case CANCEL_DOWNLOAD_MENU:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Play and resume both go through playTrackAt, which sends the play action with this
            // row's index.
            case PLAY_MENU:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case RESUME_MENU:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The row is checked again against the service's playlist and current index, since
            // playback may have moved on after the menu was built.
            case PAUSE_MENU:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_MENU:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The playing row is seeked to 0 and its cache value reset to 0; another row only has
            // its cache value reset, which needs the bound cache service. The list is redrawn only
            // when something changed.
            case RESTART_MENU:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case DELETE_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent deleteIntent = new Intent(ACTION_CACHE_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending request and row, then asks for write storage permission: when a
     * rationale is due a dialog asks first, otherwise the system request starts; with the
     * permission already granted the sound is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingStorageRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingStorageRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            // Uses the recorded pendingStorageRequest as the request code, so
                            // onRequestPermissionsResult maps it to the same sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1583447197_46fd7a61d1.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingStorageRequest);
                                break;
                            default:
                                pendingStorageRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingStorageRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingStorageRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button value; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener ok,
                                         DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Finishes a storage permission request: on a grant the sound type for the request code is
     * applied to pendingTrackIndex, recorded before asking. The pending pair is cleared after any
     * result, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingStorageRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why settings access is needed; the positive button opens the system write-settings
     * screen for this package with request code 50, which onActivityResult checks before
     * continuing.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingStorageRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingStorageRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen at this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024037"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingStorageRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingStorageRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Before Android M writing settings was an install-time permission, so older versions count as
     * writable.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * State of the track info lookup: the running task, the texts shown in the dialog and its
     * scroll offset; the texts and offset are saved with the instance state.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from one thread is seen by reads on another; isNewStatus compares urls
     * against it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * A null value is never new. Anything else is new unless it equals lastBadHtml.
     */
    private boolean isNewStatus(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Finishes a lookup: the task fields are cleared at once, and the dialog swap is posted to the
     * handler so it runs on the main thread. Stream info fills the title with the stream
     * description and a status block; without it the title is the item title and the status block
     * is empty.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {

        // Task complete
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamInfo.empty() counts as no stream info, like null, so a skipped live
                    // lookup shows only the title.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A description adds a blank line after the title: the title, two line
                        // separators, then the description.
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the tags of a file lookup. A stream lookup
                    // has none, so onPrepareDialog hides those rows.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The scroll offset resets to 0 for a new result, and showingTrackInfo is set
                    // before showDialog so onPrepareDialog fills the view.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.url);
                }
            });
        }
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it each time it is shown, and other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing with OK or cancel clears showingTrackInfo, so the dialog is
                            // not shown again after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Audioplayer_1583447197_46fd7a61d1.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and removes the dialog, so the
                // next showDialog creates a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills a dialog just before it is shown. In the result dialog each section has a heading, a
     * line and a text, shown only when its string is non-empty; for the spinner dialog, the lookup
     * for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill unless the result is meant to be showing and its view was
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // With no item to look up, the spinner is removed again; the removal is posted so
                // it runs after the current show call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams are queried only when the url differs from lastBadHtml. Otherwise
                // the dialog opens at once with empty stream info.
                if (item.source.isLive()) {
                    if (isNewStatus(item.url)) {
                        trackInfoItem = item;

                        // Stream results reach showTrackInfo with the stream info and no tags.
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            public void onTrackLoaded(StreamInfo result) {
                                showTrackInfo(item, result, null);
                            }
                            public void onTrackError(String html, int code) {
                                // Only error codes -3 and -1 keep the url as lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                            public void onCancel() {
                            }
                        });
                        // The task is stored so cancelling the spinner or onDestroy can stop it.
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // A url already recorded as bad skips the query and shows the dialog with
                        // empty stream info.
                        showTrackInfo(item, StreamInfo.empty(), null);
                    }
                } else {
                    // File lookups report tags only, so showTrackInfo gets no stream info and the
                    // status block stays empty.
                    trackInfoItem = item;

                    InfoCallback listener = new InfoCallback() {
                        public void onInfoLoaded(TrackInfo result) {
                            showTrackInfo(item, null, result);
                        }
                        public void onCancel() {
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        AssetFileDescriptor fd = null;
                        try {
                            String path = item.url;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their url by
                        // RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
                break;
        }
    }

    /**
     * Continues after the write-settings screen (request code 50): if settings are now writable
     * and a request is still pending, the storage permission step runs for it; otherwise the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingStorageRequest, pendingTrackIndex);
                }
            } else {
                pendingStorageRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing telephony service counts as telephony present; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets a row as ringtone, notification or alarm sound through SetRingtoneService. Checks run
     * in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is ringtone; the first failing check shows its message and nothing
     * is started.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * setAsSound receives only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return soundType;
    }

    /**
     * Only fully mounted storage counts; read-only media reports a different state and fails this
     * check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shareable text is built from whatever metadata exists. For example, title "Intro", album
     * "Live" and artist "Band" give "Intro (Live, Band)". A shareable item appends " " and its
     * url, and a non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String shared = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Metadata goes in parentheses in the order album, artist, year, separated by
                // commas: artist "Band" and year "1999" without an album give "Intro (Band,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    shared = title + " (";
                    if (hasAlbum) {
                        shared += album;
                        if (hasArtist) {
                            shared += ", " + artist;
                        }
                        if (hasYear) {
                            shared += ", " + year;
                        }
                    } else if (hasArtist) {
                        shared += artist;
                        if (hasYear) {
                            shared += ", " + year;
                        }
                    } else if (hasYear) {
                        shared += year;
                    }
                    shared += ")";
                } else {
                    shared = title;
                }
                if (item.isShareable()) {
                    if (shared.length() > 0) {
                        shared += " ";
                    }
                    shared += item.url;
                }

            } else {
                // Without a title the url alone is used, and no second url is appended.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    shared = item.url;
                }
            }
        }

        // An empty result stays empty, so callers can substitute the app name.
        shared = shared.length() > 0 ? getString(R.string.listening_to, shared) : shared;

        return shared;
    }

    /**
     * Dispatches the music bar buttons. Play, pause and stop go to the service as intents; prev
     * and next go to the service only when it plays this playlist, else they move the selection in
     * this playlist alone; the indicators cycle the modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        // Play hands this playlist to the service with its resume position cleared and plays its
        // current index, or index 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // Start playing
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Stop
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Only move the selection in this playlist
                if (playlist != null) {
                    // Moving the local selection starts no playback; the redraw shows the new
                    // current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Next
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Only move the selection in this playlist
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own message.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the spinner on the refresh item or, when the menu has not been created yet, records
     * the request in startProgressWhenReady for onCreateOptionsMenu; the flag is also saved across
     * recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * At most one sync runs at a time; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the rows' cache states up to date once both the cache service and a playlist are
     * there. A pass still running is not started again.
     */
    private void startCacheSync() {
        // Called when the cache service connects and whenever the adapter is refreshed, so the
        // sync runs once both are present; a pass still running is not duplicated.
        if (audioCacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's entries with the files on storage and, when the audio service
     * is known, with what is playing. It reads the activity's fields from the background thread
     * and returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1583447197_46fd7a61d1 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return changed;
            }

            // With caching not allowed the file checks are skipped and fileExists stays false, so
            // cached entries lose their flag and DOWNLOADED entries go back to NONE.
            boolean cacheActive = CachePolicy.isAllowed();
            // When this flag is set, QUEUED entries for downloadable non-live rows are started
            // below.
            boolean abortDownloads = CachePolicy.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // An empty item when the service plays another playlist; each later use of
                // isCurrentItem is paired with isCurrentPlaylist.
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                // isCancelled is checked on each row so a cancel from onStop ends the pass early.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem info = activity.playlist.getItem(i);
                    if (info == null) {
                        continue;
                    }
                    String itemUrl = info.url;
                    boolean isCurrentItem = info.isSameTrack(currentItem);
                    if (activity.audioCacheService.containsItem(itemUrl)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                        // An entry flagged as cached whose file is missing loses the flag.
                        if (cacheItem.cached) {
                            boolean fileExists = false;
                            if (cacheActive) {
                                // Make sure file still exists
                                fileExists = (activity.audioCacheService != null && cacheItem.path != null &&
                                        cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists());
                            }
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(itemUrl, false);
                                changed = true;
                            }
                        } else {
                            // A DOWNLOADED entry not yet flagged gets the flag if its file exists,
                            // else goes back to NONE; either way it counts as a change.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheActive) {
                                    // Make sure file still exists
                                    fileExists = (activity.audioCacheService != null && cacheItem.path != null &&
                                            cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists());
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (abortDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                            if (info.isDownloadable() && !info.source.isLive()) {
                                activity.audioCacheService.startDownload(info.url);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !isCurrentItem) {
                                // Playing flag is set but the item is not actually playing, so reset it
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's status is set from the service even without an existing
                    // cache entry: STREAMING or PLAYING while playing, PAUSED while paused; a
                    // stopped service leaves it unchanged.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {

                // Without the audio service only the file checks run, and playing states stay as
                // stored.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem info = activity.playlist.getItem(i);
                    if (info == null) {
                        continue;
                    }
                    String itemUrl = info.url;
                    if (activity.audioCacheService.containsItem(itemUrl)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                        if (cacheItem.cached) {
                            boolean fileExists = false;
                            if (cacheActive) {
                                // Make sure file still exists
                                fileExists = (activity.audioCacheService != null && cacheItem.path != null &&
                                        cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists());
                            }
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(itemUrl, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheActive) {
                                    // Make sure file still exists
                                    fileExists = (activity.audioCacheService != null && cacheItem.path != null &&
                                            cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists());
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean refreshNeeded) {
            // Redraws only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheOwner pendingWorker;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Redraws the music bar from the service. Without a service, or when the service plays another
     * playlist, everything returns to the idle no_track state; otherwise the bar gets the duration
     * and position, the title is refreshed when needed, the progress poll starts if playing, and a
     * seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view was reset (by playTrackAt
                // or onStop), no title was set, or the title shows no_track; other text set by a
                // broadcast, such as an error, stays.
                if ((trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                // -1 from getPosition or getDuration is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the thumb either way.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // Pause shows while playing and play otherwise, subject to setPlayPauseVisible's own
            // playlist check.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Requests a load of FILENAME with the given age limit; the reply arrives in
     * PlaylistManagerReceiver as loaded or not loaded.
     */
    private void scheduleLoadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD,
            null, this, Audioplayer_1583447197_46fd7a61d1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * The playlist is not placed in the intent; it is handed over through setCurrentPlaylist
     * before the SAVE intent starts the manager.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE,
                null, this, Audioplayer_1583447197_46fd7a61d1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        Audioplayer_1583447197_46fd7a61d1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * true shows pause and hides play, false the reverse; a true request is honoured only when the
     * service plays this playlist, so playback of another playlist leaves play visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (visible == true) {
            if (isPlayingThisPlaylist()) {
                visible = true;
            } else {
                visible = false;
            }
        } else {
            visible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, resets the shuffle icon and dims it with
     * secondaryColor; SHUFFLE only recolors it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ALL_TRACKS the same icon in primaryColor,
     * ONE_TRACK the repeat-one icon in primaryColor; the last color filter set is the one that
     * applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid taps on the indicators replace its text instead of queuing
     * several messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Applies a repeat mode to the service, this playlist and the indicator, then stores it with
     * commit so getRepeatMode reads it next; a null or empty message, as from the options menu,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on this playlist, shuffling it when the mode is SHUFFLE, then on the
     * service's playlist, then stores it like setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is shuffled only when it lacks this playlist's order or there is
        // no local playlist, so a service playlist already in the same order is not shuffled
        // again.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                        ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Looked up once and cached; onStop does not clear it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * currentTimeView is also the label the blink timer toggles, so stopTitleBlink acts only once
     * it has been looked up here.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Last text given to setTrackTitle, even when no view was found; it is saved with the instance
     * state and compared with no_track to decide whether titles may be replaced.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once the time label is known, and forces it visible so a blink stopped mid-cycle
     * does not leave the time hidden.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloaded from preferences on each onStart; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
