/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by sending intents to AudioService while reading
 * its state through a binding. onCreate either builds the playlist straight from resource arrays
 * or asks Audio585050_PlaylistManager to load or expand it; the manager answers with local
 * broadcasts that replace the playlist and pass it to the service. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop saves, cancels the cache pass,
 * unbinds and unregisters. A row's context menu leads to track info dialogs, download and playback
 * actions, and a permission chain that ends in SetRingtoneService.
 */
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
 * Handles clicks on the control buttons itself, and receives row taps and context menu requests
 * from AudioListAdapter, which refreshAdapter builds with this activity passed as both listeners.
 */
public class Audio585050 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected lowers serviceBound but leaves this reference, so callers test the
     * reference for null rather than the flag.
     */
    private AudioService audioService;
    /**
     * Set in onCreate, before onStart runs, because onStart and onStop register and unregister all
     * three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one pass runs at a time: startCacheSync replaces this only once the previous task
     * has finished, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Non-null only between the cache binding's onServiceConnected and onStop. While it is null,
     * the context menu actions fall back to intents sent to AudioCacheService, or do nothing for
     * cancel.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheOwner cacheListener;

    private static boolean firstLaunch = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Protected and package-visible because CacheSyncTask reaches the adapter through its owner to
     * redraw rows after a pass.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private MenuItem refreshMenuItem;

    /**
     * The list shown on screen and the one handed to AudioService. It comes from the resource
     * arrays in onCreate, from the playlist manager on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or is
     * swapped for the service's own object when both are the same playlist.
     */
    private Playlist playlist;

    private SeekBar seekBar;

    private TextView titleView;

    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view; captured in onSaveInstanceState
     * while the dialog shows, reapplied in onPrepareDialog, and reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;

    /**
     * serviceBound is raised once the audio connection reports in; bindInProgress is raised as
     * soon as bindService is called, so onStart does not bind a second time while a bind is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;
    /**
     * startProgressWhenReady remembers a refresh spinner request made before the options menu
     * existed, and onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh
     * item stays in the menu at all. Both are carried across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * These flags gate the context menu entries and their handlers; shareMenuEnabled decides
     * whether the toolbar share item is kept. All start true and no code in this class sets them
     * false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when Playlist.isExpandable says the track arrays describe a playlist the manager must
     * load, expand and save; false means onCreate builds the playlist directly from the arrays.
     */
    private boolean playlistExpandable;

    /**
     * Visibility the next blink tick gives the current time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Contents of the track info dialog (id 2): filled by showTrackInfo, read by onPrepareDialog,
     * and carried across recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Set before dialog 3 is shown and read by
     * onPrepareDialog(3) to start the lookup; it is saved as GettingTrackInfo so a progress dialog
     * that the framework shows again after recreation can start the lookup anew.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * A url whose stream lookup reported error code -3 or -1. isNewStatus compares against it, so
     * a live item with that url skips the network lookup and is shown with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment info is ready until the info dialog's OK or cancel. onCreate uses it to
     * choose the playlist load age, and onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;

    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * -1 until onCreate asks AppUtils for it; used for the app name that share text falls back to.
     */
    int appNameId = -1;
    /**
     * Which context menu group (1 ringtone, 2 notification, 3 alarm) and which row are waiting on
     * a permission step; -1 in both means none. Each outcome of the dialogs, the permission result
     * and the settings screen resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle. Saved and restored with the instance, and compared with
     * the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * primaryColor tints the main controls and the active shuffle or repeat indicator,
     * secondaryColor the inactive ones; applyThemeColors recomputes both.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;
    /**
     * Display rotation read once in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Row to start once both the playlist and the service exist; -1 means no request. It is
     * consumed by refreshAdapter or onServiceConnected, whichever sees both first.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, track 0 is played under the same rule as autoPlayTrack; onCreate starts it false
     * and both consumers clear it.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key material.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585050_activity_title);
    }

    private static String buildEventName() {
        // Yields audio_event: the literal is lowercased and the suffix appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart, which follows onCreate, registers the receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585050_activity_title);

        // The controls come from a stub. NO_ID leaves the inflated root with the id from the
        // music_controls layout instead of the stub's id, and a null result from inflate hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up once and kept; setPlayPauseVisible uses the
        // same lazy lookup, so either may run first.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        // The remaining controls are only wired to onClick, which tells them apart by view id; a
        // layout lacking one of them is tolerated.
        if ((imageButton = (ImageButton)findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }

        // Unlike the controls, the recycler is used without a null check here and in later
        // methods, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; later share texts reuse the id.
        if (appNameId == -1) {
            appNameId = AppUtils.getNameId(this);
        }

        // True when a track info lookup was still running when the instance was saved; it, like
        // showingTrackInfo, makes the playlist load below pass age 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written to the view before any service is bound; updatePlaybackUi
            // may overwrite it once the service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A track index supplied by the caller is played once the service is connected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // The activity decides how to get a playlist only when the manager is idle for this one.
        // An expandable playlist is loaded from the saved file, accepting a file up to 86,400,000
        // ms (one day) old, or passing 0 when track info was showing or being fetched at save
        // time.
        if (!Audio585050_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585050_track_types,
                    R.array.Audio585050_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                if (!showingTrackInfo && !gettingTrackInfo) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A plain playlist is built synchronously from the four resource arrays with the
                // saved shuffle and repeat modes, and gets the class name as its id, the same id
                // expandPlaylist gives its template, then goes straight to the adapter.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio585050/playlist_0";
                final Playlist.PlaylistBuilder b = builder.withResources(this,
                        R.array.Audio585050_track_files,
                        R.array.Audio585050_track_titles,
                        R.array.Audio585050_track_descriptions,
                        R.array.Audio585050_track_types);
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.playlistId = getClass().getName();
                playlist = b.build();
                refreshAdapter();
            }
        } else {
            // The playlist manager is still working on this playlist.
            if (savedInstanceState == null) {
                // On a fresh start the expandability and refresh action are worked out here, since
                // no saved state supplies them; after recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585050_track_types,
                        R.array.Audio585050_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, the refresh item shows its spinner, or the request is
            // remembered until the menu exists.
            if (Audio585050_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1; opaque white has that same int value, so it takes the theme path too. A
     * theme attribute resolving to 0 keeps the old value. secondaryColor starts equal to
     * primaryColor and is then derived from the theme and primaryColor. Icons are tinted with
     * SRC_IN, which keeps only their shape and fills it with the color.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int textColorId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (textColorId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, textColorId));
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        secondaryColor = primaryColor;
        int textColorId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (textColorId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, textColorId), primaryColor);
        }

        // Play, pause, title, current time, previous, next and total time take the primary color;
        // the shuffle and repeat indicators take the secondary one until updateShuffleIcon or
        // updateRepeatIcon restyles them for the active mode.
        ImageView imageView;
        if ((imageView = (ImageView)findViewById(R.id.play)) != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        if ((textView = (TextView)findViewById(R.id.track_title)) != null) {
            textView.setTextColor(primaryColor);
        }
        if ((textView = (TextView)findViewById(R.id.time_current)) != null) {
            textView.setTextColor(primaryColor);
        }

        if ((imageView = (ImageView)findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)findViewById(R.id.next)) != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)findViewById(R.id.time_total)) != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background as it is; the title color goes on to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        if (background != -1) {
            swatchColor = background;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives the recycler an adapter on the first call and afterwards only swaps its playlist, then
     * restores the scroll position and starts a cache pass. A pending autoPlayTrack or
     * playFirstPending request is acted on only when both the playlist and the service exist;
     * otherwise it stays for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio585050);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();
        if (playlist == null || audioService == null) {
            return;
        }

        // The requested track plays only if the service is stopped, or paused on another playlist,
        // so a service that is playing, or paused on this playlist, is left alone. With
        // AutoPlayTrack 2 and the service paused on this playlist, nothing plays. The request is
        // dropped either way, and both markers end cleared.
        if (autoPlayTrack >= 0) {
            boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches)) {
                playTrack(0);
            }
        } else {
            return;
        }

        playFirstPending = false;
    }

    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if it yields null, the null checks
            // below skip all service work and only the icons are updated.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Refreshed first, so the controls match the service before the playlist is adopted or
            // handed over.
            updatePlaybackUi();

            // A service already paused on this playlist starts the blinking time display at once,
            // as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // A non-empty service playlist that is a different one matches neither branch,
                    // so the service keeps it and the controls stay in their no-track state from
                    // updatePlaybackUi.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Take over the playlist the service is already using.
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist yet, so hand it ours.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                    }
                    // Requests made before the bind finished are served here, under the same rule
                    // as in refreshAdapter. Both markers are cleared so a later refreshAdapter does
                    // not start the same track a second time.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the stored preferences
            // before the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference, and onStop still unbinds
            // because bindInProgress stays raised from when binding began.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Selects audio_cache.dat, then starts startMergeAndDelete on Audio585050_cache.dat,
            // in that order, and tries a cache pass, which runs only if a playlist already exists.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio585050_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache listener is dropped together with the binding.
            cacheListener = null;
        }
    };

    /**
     * Brings the rows' cache states up to date once both the cache service and a playlist are
     * there. A pass still running is not started again.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // The owner is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Runs once a second on the seek bar's queue: copies the service position into the bar and
     * time label, showing 0:00 for a position of -1, and reposts itself only while isPlaying
     * holds, so pausing or stopping ends the loop after one more run.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, which also ends the loop on its next run.
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks the row as current in the local playlist, then, when the adapter has an item at that
     * position and the service exists, gives the service this playlist and starts it with the play
     * action and the row index. Without a service only the local index changes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)((AudioListAdapter)adapter).getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi rewrite the title
            // from the service's now-playing text.
            titleView = null;

            // If the binding was lost, the same intent is bound again and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named private file; the list position and player state
     * use the activity's own preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app1024037.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores it with
     * commit, which writes before returning, so the next getRepeatMode already reads it. A null or
     * empty toast text shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffles the local playlist, then the service's playlist only if its order now differs from
     * the local one. When the service holds the very object the activity adopted, the first
     * shuffle already changed it, hasSameOrder is true, and it is not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference comes first. loadSavedRepeatMode returns OFF when nothing is stored,
     * so the playlist, service and OFF fallbacks are reached only when getPrefs returns null. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = loadSavedRepeatMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, and only
     * without preferences the playlist, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = loadSavedShuffleMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences settings = getPrefs();
        return (settings != null)
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences settings = getPrefs();
        return (settings != null)
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        final RecyclerView.LayoutManager manager = layoutManager;
        if (manager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely when the
        // share menu is off.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        // Ticks the radio item for the current mode: SEQUENTIAL checks off and any other mode
        // checks on. Repeat maps ONE_TRACK to single, ALL_TRACKS to all and anything else to off.
        if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null &&
                (submenu = menuItem.getSubMenu()) != null) {
            if ((menuItem = submenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on)) != null) {
                menuItem.setChecked(true);
            }
        }

        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null &&
                (submenu = menuItem.getSubMenu()) != null) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            if ((menuItem = submenu.findItem(resId)) != null) {
                menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only reports that there is no current track; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so the
                // following refreshAdapter scrolls back to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the item is also passed on to the base
            // class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share text, in order: the service's now-playing text inside listening_to, unless
            // empty or equal to no_track, followed by the current item's url when it is shareable;
            // else the local current item through buildNowPlayingText; else listening_to with the
            // app name. Now-playing text Artist - Song on a shareable item gives
            // listening_to(Artist - Song), a space and the url.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingTextOnly = audioService.getNowPlayingText();
                    if (nowPlayingTextOnly != null &&
                            nowPlayingTextOnly.length() > 0 &&
                            !nowPlayingTextOnly.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingTextOnly);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and a playlist exist and the service's playlist isSameAs
        // this one; previous, next, seek and the row actions check it before acting on the
        // service's current track.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a device with telephony; notification, alarm and share depend only on
            // their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download groups follow the row's cache state: cancel (13) while it is queued or
            // downloading, delete (19) once its file is cached, else download and play (11) and
            // download (12). Live streams and rows that are not downloadable get none.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                // Without a bound cache service the row's state is taken from CacheItem.empty().
                final CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getItem(audioItem.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Playback groups follow the row's state in the service: pause (16) or resume (15),
            // and stop (17), on the service's current row; play (14) on any other. Restart (18)
            // acts on the current row, and on others while the cache service is bound.
            final boolean currentRow = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (currentRow && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (currentRow && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (currentRow && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart on another row needs both services, since there it only resets that row's
            // stored value in the cache.
            if (currentRow || (audioService != null && audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in populateContextMenu; an id of -1 is left to the
        // base class.
        final int position = menuItem.getItemId();
        boolean handled = false;
        if (position != -1) {
            handled = true;

            switch (menuItem.getGroupId()) {
                // Track info: the item is stored first, because onPrepareDialog(3) reads
                // pendingItem to start the lookup.
                case 6: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 4: {
                    // Shares the row's own text from buildNowPlayingText, falling back to the app
                    // name; a null item or playlist shows an error toast instead.
                    if (!shareEnabled) {
                        break;
                    }

                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }

                // Setting a sound needs system settings write access first and storage permission
                // second. The group id is passed on as the request id, which also serves as the
                // permission request code, so onRequestPermissionsResult cases 1 to 3 line up with
                // groups 1 to 3.
                case 3: {
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(menuItem.getGroupId(), position);
                    } else {
                        requestWriteSettings(menuItem.getGroupId(), position);
                    }
                    break;
                }

                case 2: {
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(menuItem.getGroupId(), position);
                    } else {
                        requestWriteSettings(menuItem.getGroupId(), position);
                    }
                    break;
                }

                case 1: {
                    if (!ringtoneEnabled) {
                        break;
                    }
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(menuItem.getGroupId(), position);
                    } else {
                        requestWriteSettings(menuItem.getGroupId(), position);
                    }
                    break;
                }

                // Download and play: builds the play intent the cache service is given for when
                // the file is ready, naming this row, player type 0, this playlist's id, the
                // manager's action prefix and the title when it is non-empty.
                case 11: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one that differs only in extras; with flags 0 a match would
                            // be returned with its old extras.
                            final int actionRequestCode = IdGenerator.next();

                            final Playlist oldPlaylist = playlist;
                            final String itemTitle = item.title;
                            final Intent serviceIntent =
                                    new Intent("com.mivorio.dev794332.app1024037.audio.action.PLAY", null,
                                            Audio585050.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                            if (oldPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_ID", oldPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_MANAGER_PREFIX", Audio585050_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TITLE", itemTitle);
                            }

                            // Lets the service reload the playlist if it was restarted.
                            final Intent loadIntent = Audio585050_PlaylistManager.createLoadIntent(Audio585050.this, "Audio585050_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(Audio585050.this, IdGenerator.next(),
                                    loadIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            // The play intent is wrapped last, so it already carries the load
                            // PendingIntent among its extras.
                            pendingIntent = PendingIntent.getService(
                                    Audio585050.this, actionRequestCode,
                                    serviceIntent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with autoplay on and the play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(
                                            item.url, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same item checks as group 11, with autoplay off and no play
                // intent.
                case 12: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrack, which sends the play action with the
                // row index.
                case 14: {
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop check again that the row is the service's current one, since the
                // service may have moved on after the menu was built.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Restart: the service's current row seeks to 0 and, with the cache bound, has its
                // cache value set to 0; any other row only gets the cache reset, and only when the
                // cache is bound. The list redraws whenever something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUrl(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete uses the bound cache service or, when it is null, a DELETE intent to
                // AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                final Intent deleteIntent =
                                        new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are not handled here and go to the base class.
                default: {
                    handled = false;
                    break;
                }
            }
        }
        return handled ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * Records the group and row, then needs WRITE_EXTERNAL_STORAGE. If granted, the sound is set
     * at once (1 ringtone, 2 notification, 3 alarm, any other id nothing) and the pending pair is
     * cleared. Otherwise the system request is made, after a rationale dialog when Android asks
     * for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int requestId, final int position) {
        pendingRequestCode = requestId;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds requestId here, because
                                        // only the negative, other and cancel outcomes reset it.
                                        ActivityCompat.requestPermissions(Audio585050.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight to the system with requestId as
                // its code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            switch (requestId) {
                case 1:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from the context menu groups. The row is read from
     * pendingItemPosition, stored before the request, and the pending pair is cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Records the group and row, then explains why write settings access is needed. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues from
     * there; cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(final int requestId, final int position) {
        pendingRequestCode = requestId;
        pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev794332.app1024037"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });

    }

    private boolean canWriteSystemSettings() {
        // Below Android M no special permission is needed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called by the lookup callbacks. The pending task and item are cleared first, so a later
     * cancel of the progress dialog does nothing, and the dialog work is posted to uiHandler so it
     * runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
        pendingTask = null;
        pendingItem = null;

        final Handler handler = uiHandler;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always remove the progress dialog.
                removeDialog(3);

                String metadata;
                // StreamInfo.empty() is compared by reference, so the empty info passed for a url
                // equal to lastBadHtml takes the plain branch.
                if (info != null && info != StreamInfo.empty()) {
                    final String NEW_LINE = System.getProperty("line.separator");
                    // The title gets the stream description after a blank line when there is one;
                    // the stream lines read online or offline, then current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (info.getDescription().length() > 0) {
                        metadata = item.title + NEW_LINE + NEW_LINE + info.getDescription();
                    } else {
                        metadata = item.title;
                    }
                    trackInfoShoutcast = getString((info.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + NEW_LINE +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEW_LINE +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    metadata = item.title;
                    trackInfoShoutcast = "";
                }
                // Tag fields become empty strings without tags, which hides their sections in
                // onPrepareDialog; the scroll is reset so new info opens at the top.
                trackInfoTitle = metadata;
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStatus(item.url);
            }
        });
    }

    /**
     * True for a non-null status that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewStatus(final String status) {
        return (status != null && !status.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The info view is inflated afresh for each dialog and kept in trackInfoView,
                // where onPrepareDialog fills it and onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(Audio585050.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio585050.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // An indeterminate progress dialog shown while a lookup runs; preparing it is what
                // starts the lookup.
                ProgressDialog dlg = new ProgressDialog(Audio585050.this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));

                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This acts only while a lookup is outstanding. Once showTrackInfo has
                        // cleared pendingTask, cancelling just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The info dialog is filled only while showingTrackInfo holds. Artist, album,
                // year, stream status and description each show their heading, divider line and
                // text only when the value is non-empty; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after the dialog
                            // has laid out its text, because ScrollView.scrollTo is limited by the
                            // content's height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Starts the lookup for pendingItem. Live items query stream info unless their url
            // equals lastBadHtml, in which case empty info is shown at once; other items read tags
            // from an asset or a remote url.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewStatus(item.url)) {
                            pendingItem = item;
                            final StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onTrackLoaded(StreamInfo info) {
                                    showTrackInfo(item, info, null);
                                }

                                @Override
                                public void onTrackError(String html, int code) {
                                    // Only error codes -3 and -1 keep the url as lastBadHtml.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty(), null);
                        }
                    } else {
                        pendingItem = item;
                        final InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onInfoLoaded(TrackInfo info) {
                                // Tag lookups supply only tags, so the stream section stays empty.
                                showTrackInfo(item, null, info);
                            }
                        };
                        // Assets are opened under the playlist folder when it is set: folder audio
                        // with url a.mp3 opens audio/a.mp3, and a null or empty folder opens the
                        // url as is. If opening fails, the info dialog is shown with the title
                        // alone.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                final String itemPath = item.url;
                                final String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + itemPath
                                        : itemPath;
                                final AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                Handler handler = uiHandler;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is looked up remotely by its url.
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed in a posted runnable, after the current prepare has returned.
                    Handler handler = uiHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. The result code is not read;
        // whether access was granted comes from canWriteSystemSettings, after which the storage
        // permission step runs for the pending row.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and
     * telephony when the type is ringtone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * RINGTONE_SET and ERROR broadcasts are the ones registered in onStart.
     */
    private void setMediaAs(final int itemIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(int typeId) {
        String label = null;
        switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the fully mounted state, not for read-only or other states.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with the START action and player type 0 unless already bound or
        // binding; bindInProgress stays raised until onStop.
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;
            final Intent intent =
                    new Intent("com.mivorio.dev794332.app1024037.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, for the download rows.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none is held, and all three go through
        // LocalBroadcastManager, so they receive only this process's local broadcasts.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls for a service that is already bound; a new binding refreshes them
        // again in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Coming back with an expandable playlist resumes the ad and reads the manager's status:
     * EXPANDED starts another expansion, SAVED reloads the saved file with the one-day age limit,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio585050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The scroll position is stored on every pause, so restoreListPosition finds it when the
        // screen returns or is recreated.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio585050_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling interrupts the running pass; its loop checks isCancelled before each row, and
        // AsyncTask skips onPostExecute for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not end playback that was started with startService. A bind still
        // pending, or one whose service disconnected, is released too.
        if (serviceBound || bindInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindInProgress = false;
        }
        // The cache connection is unbound on every stop, matching the bind made on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the progress loop ends and the next updatePlaybackUi and
        // setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // Cancels any outstanding track info lookup, stops the blink timer and drops the service
        // reference; the binding itself was released in onStop.
        final TrackInfoTask task = pendingTask;
        if (task != null) {
            task.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a lookup is outstanding; its presence on restore
        // tells onCreate that one was.
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View view;
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh state and expandability are saved so that onCreate, when the manager is busy,
        // keeps them instead of recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the playlist to the service and starts its current index, or 0 without a
            // playlist, with player type 0; without a bound service nothing happens.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local current index moves and the list redraws, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts the spinner layout in place of the refresh item's icon; if the menu is not built yet,
     * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call and does nothing without one. When the service plays
     * this playlist, the bar is enabled and set from its duration and position, the title is
     * refreshed if needed, the once-a-second updater is queued while playing, and user drags seek.
     * Otherwise everything resets to zero, the title reads no_track, blinking stops and the list
     * redraws.
     */
    private void updatePlaybackUi() {
        final SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar);
        seekBar = seekbar;
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekbar.setMax(audioService.getDuration());
                // The service text replaces the title only when the title view was dropped, no
                // title is recorded, or it reads no_track, so a title already showing, such as an
                // error message, survives a refresh while its view is cached.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int ms = audioService.getPosition();
                // A position of -1 leaves the bar at 0 and the label at 0:00; a duration of -1
                // shows 0:00 as the total.
                if (ms != -1) {
                    seekbar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                } else {
                    seekbar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Start the time update runner if something is playing.
                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekbar.setProgress(0);
            }

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags act: the service seeks only if it still plays this playlist,
                    // while the label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
            });
            // setPlayPauseVisible checks the playlist again, so the pause button shows only for
            // this playlist.
            setPlayPauseVisible(audioService.isPlaying());
        } else {
            seekbar.setEnabled(false);
            seekbar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the largest file age it should
     * accept in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.action.LOAD",
                null,
                this, Audio585050_PlaylistManager.class);
        // Load, expand and save all use the same file name, Audio585050_playlist.json.
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585050_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager a template playlist with name, load mode, current modes and class-name id,
     * then starts the expansion with the four resource array ids and the file name, asking it to
     * save afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio585050_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio585050/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The template is stored before the service starts, since the intent itself carries only
        // resource ids, the file name and the save flag.
        Audio585050_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585050_track_files);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585050_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585050_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585050_track_types);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585050_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.action.SAVE",
                null,
                this, Audio585050_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585050_playlist.json");
        // The playlist is stored on the manager before the intent goes out, because the SAVE
        // intent carries only the file name.
        Audio585050_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(final boolean playing) {
        // The pause button shows only while playing this playlist, otherwise the play button;
        // whenever both buttons exist, exactly one of them is visible.
        final boolean showingPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and uses the primary color; other modes reset the
            // drawable and use the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            // OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present. Title "Song" with
     * album "Live", no artist and year "1999" gives "Song (Live, 1999)". With no title, only the
     * uri is used. A non-empty result passes through listening_to; an empty one is returned as is,
     * so the callers fall back to the app name.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        final String title = (item != null) ? item.title : null;
        if (title != null && title.length() > 0) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            boolean haveAlbum = false;
            boolean haveArtist = false;
            boolean haveYear = false;
            if (album != null && album.length() > 0) {
                haveAlbum = true;
            }
            if (artist != null && artist.length() > 0) {
                haveArtist = true;
            }
            if (year != null && year.length() > 0) {
                haveYear = true;
            }
            text = title;
            if (haveAlbum || haveArtist || haveYear) {
                text = text + " (";
                if (haveAlbum) {
                    text = text + album;
                    if (haveArtist) {
                        text = text + ", " + artist;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + ", " + year;
                    }
                } else if (haveArtist) {
                    text = text + artist;
                    if (haveYear) {
                        text = text + ", " + year;
                    }
                } else if (haveYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            // A shareable item also gets a space and its url after the parentheses, before the
            // listening_to wrapping.
            if (item.isShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        } else {
            final String sourceUri = (item != null) ? item.url : null;
            if (sourceUri != null && sourceUri.length() > 0) {
                text = item.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is made once with empty text and then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded even when the view cannot be found, so it is still saved and
        // compared.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the label between visible and invisible; stopBlinking leaves it
                // visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up, since blinking only ever changes
        // that cached view.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(final String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service holds the activity's previous playlist, only the player state is
                // copied. A service playlist that is neither the previous nor the new one is left
                // in place and nothing is handed over. When it matches the new one, the service
                // playlist's index is kept if its item is the service's current item; otherwise
                // the current item is searched in the new playlist by item, then by url, and an
                // invalid index is not applied.
                if (!servicePlaylist.isSameAs((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before it replaces the
                // old one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service is not playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so a null or unknown STATE extra throws.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped clears the bar, time and blinking and shows the play button; the
                    // title becomes empty unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's text and the pause button and resets the time;
                    // Paused shows the play button and starts blinking; Playing refreshes all
                    // controls.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A real text is replaced by an empty one when the
                // service is stopped and the title is not no_track, matching what the Stopped
                // state does.
                String text = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app1024037.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through every branch; an ERROR message, when present,
                // replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // holds either no playlist or one that isSameAs the old local playlist. A service
                // playing another playlist gives false, so that playlist is not replaced below.
                final boolean startService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's last playlist replaces the local one with the current modes, is
                // synced with the service, shown, and saved back to the file.
                final Playlist p = Audio585050_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();

                    // A service paused on the new playlist starts the blinking time display, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED without saving or refreshing the controls; the
                // spinner is hidden even when the manager has no playlist.
                final boolean startService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio585050_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshButton();
            } else if (!"com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev794332.app1024037.Audio585050.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A null status skips the switch, and only ERROR_EXPANDING reacts, by hiding the
                // spinner; a status name valueOf does not know throws.
                final String statusString =
                        intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusString != null
                        ? PlaylistStatus.valueOf(statusString)
                        : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields through it.
         */
        Audio585050 owner;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean autoDelete = CachePolicy.isAllowed();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With the service bound, rows also follow the player; servicePlaylistItem is
                    // the service's current item only when it plays this playlist, else
                    // AudioItem.empty().
                    final boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem servicePlaylistItem = playingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    int index;
                    // isCancelled is checked before each row, so onStop's cancel ends the pass
                    // between rows.
                    for (index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem playlistItem = owner.playlist.getItem(index);
                        if (playlistItem != null) {
                            final String sourceUri = playlistItem.url;
                            boolean preferOnDiskItem = playlistItem.isSameTrack(servicePlaylistItem);
                            if (owner.audioCacheService.containsItem(sourceUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    if (!(autoDelete && owner.isCachedFilePresent(cacheItem.path))) {
                                        owner.audioCacheService.setItemFlag(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && owner.isCachedFilePresent(cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // With auto-download on, QUEUED rows that are downloadable and not
                                // live start downloading; rows marked PLAYING or STREAMING that
                                // are not the service's current track on this playlist become
                                // STOPPED.
                                if (autoDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        owner.audioCacheService.startDownload(playlistItem.url);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheState.PLAYING ||
                                        cacheItemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !preferOnDiskItem) {
                                        owner.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row, whether or not the cache contained it
                            // before, takes STREAMING or PLAYING while playing and PAUSED while
                            // paused; any other service state leaves it as it is.
                            if (playingThisPlaylist && preferOnDiskItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached flag is reconciled, by the same rules as
                    // above.
                    final int count = owner.playlist.size();
                    int index;
                    for (index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            final String sourceUri = audioItem.url;
                            if (owner.audioCacheService.containsItem(sourceUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    if (!(autoDelete && owner.isCachedFilePresent(cacheItem.path))) {
                                        owner.audioCacheService.setItemFlag(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && owner.isCachedFilePresent(cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only if the pass changed something and was not cancelled.
            final boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
