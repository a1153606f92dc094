/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloads, keeping both in step with the list. The playlist is
 * either built right away from resource arrays or, when Playlist.isExpandable says so, requested
 * from Audio585061_PlaylistManager by intent; the manager answers with local broadcasts handled by
 * PlaylistManagerReceiver. Playback state reaches the screen through AudioServiceReceiver, the
 * service connection callbacks and updatePlayerUi, which drive the seek bar, time texts, title and
 * play/pause buttons. onStart binds the two services and registers three receivers, and onStop
 * saves the playlist, cancels the cache sync and undoes those binds and registrations, so the two
 * must stay paired. Each row's context menu offers tone, share, download, playback and track info
 * actions; track info runs a lookup task behind a progress dialog and fills a second managed
 * dialog.
 */
package com.mivorio.dev794332.app1024037;

import android.Manifest;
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
 * The list adapter calls back into this activity three ways: row clicks arrive at onTrackSelected,
 * long presses ask populateContextMenu to fill the menu, and the music control buttons share the
 * single onClick handler.
 */
public class Audio585061 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so all instances of this activity share one helper; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Option flags
    private static boolean enabledFlag = true;

    /**
     * Set to true while the activity hands over its non-configuration instance and set back to
     * false on every onPause.
     */
    private boolean configChanging;

    /**
     * Looked up once in onCreate; many methods call recyclerView.getAdapter() without a null
     * check, so the layout must contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while no menu exists or when needRefresh removed it;
     * startRefreshSpin and stopRefreshSpin only touch it when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the item is there; it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists,
     * even when their load fails, so the user can retry.
     */
    private boolean needRefresh;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * onRestart and onStop only talk to the manager when it is set.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own copy in onServiceConnected when both describe the
     * same playlist.
     */
    private Playlist playlist;

    /**
     * At most one cache sync runs at a time; startCacheSync only starts a new one when this is
     * null or finished, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The running track info lookup, or null; cleared when its result is shown, when the progress
     * dialog is cancelled, on asset open failure and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The trackInfo fields hold the text for the track info dialog; they are written to the bundle
     * in onSaveInstanceState and read back in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 marks "not yet resolved"; onCreate fills it from AppUtils.getNameId, and the value is
     * then passed to AppUtils.getAppName for fallback share text.
     */
    int defaultColor = -1;

    /**
     * One Toast object is reused by showToast, so a new message replaces the text of the current
     * one instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * These start values are overwritten by applyColors, which onCreate calls before the user sees
     * the controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Only set by onToolbarSwatchReady, and only when it is given a colour other than -1.
     */
    private int swatchColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created during construction on the main thread, so every Runnable posted to it runs on the
     * main thread's looper, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private CacheOwner cacheListener;
    /**
     * Mirrors the cache service binding; it takes bindService's result in onStart and is cleared
     * on unbind or disconnect.
     */
    private boolean cacheBound;
    /**
     * Non-null only between the cache connection's onServiceConnected and onStop; each caller
     * checks it and sends an intent to AudioCacheService instead when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the two values must differ.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it and onStop
        // unregisters through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585061_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
        // from the stub; onToolbarSwatchReady later looks up R.id.music_controls as a
        // LinearLayout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields are declared at the bottom of the class and start as null; they are
        // first filled here and looked up again in updatePlayButtons if still null.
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
        // Prev, next, shuffle and repeat are not kept in fields; applyColors and the update
        // methods find them by id each time.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so adapter updates skip a full relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Guarded so the value is only resolved the first time.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getNameId(this);
        }

        // Set when the track info dialog is showing or still being prepared
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; the keys must match that method exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a lookup was still running when the activity went away, so
            // track info counts as pending even if the dialog was not yet showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status is pushed into the title view at once so the title is right
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check the intent
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, which means no request; a value of 0 or more is consumed
        // once by refreshAdapter or onServiceConnected and then reset to -1.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist loader task is running, attach to the task
        if (Audio585061_PlaylistManager.isLoadingOrExpanding(this)) {
            // When restoring, needRefresh and playlistExpandable already came from the bundle, so
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                // Both needRefresh and playlistExpandable take the result of isExpandable.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio585061_track_types, R.array.Audio585061_track_files);
            }
            // The refresh spinner is shown for an expansion but not for a plain load.
            if (Audio585061_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }

        } else {
            // Load the initial playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585061_track_types, R.array.Audio585061_track_files);
            // isExpandable's result decides between a manager-loaded playlist and a static list
            // built right here.
            if (playlistExpandable) {
                // Expandable playlist.  Always set the reload option even if the playlist
                //    load fails since the user can retry the load via the options menu.
                this.needRefresh = true;
                // No age limit while track info is showing or being prepared
                long delay = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED, whose receiver installs the list, or
                // PLAYLIST_NOT_LOADED, whose receiver falls back to expandPlaylist. Example: with
                // no track info pending the maximum age is 86400000 ms, that is 24 hours.
                requestPlaylistLoad(delay);

            } else {
                // Static list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name, modes and playlistId match the builder in expandPlaylist, so both
                // paths describe the same playlist.
                builder.name = "Audio585061/playlist_3";
                // withResources returns the builder, so the result is assigned back before the
                // modes and id are set on it.
                builder = builder.withResources(this,
                        R.array.Audio585061_track_files, R.array.Audio585061_track_titles,
                        R.array.Audio585061_track_descriptions, R.array.Audio585061_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // The static list is built at once, so refreshAdapter can show it without waiting
                // for any broadcast.
                playlist = builder.build();

                // Attaches the adapter and starts the cache sync now; the auto-play part waits
                // there until the service is bound.
                refreshAdapter();
            }
        }

        // Make the hardware volume controls use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is only read when the default display is available; otherwise it keeps its
        // start value of -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means "take the colours from the toolbar theme"; a real swatch colour arrives later
        // through onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * Tints every music control. color -1 takes the primary colour from the toolbar theme's text
     * colour, keeping the old value if the theme attribute resolves to 0; any other value is used
     * as is. The secondary colour starts equal to the primary one and is then derived from the
     * theme, and only the shuffle and repeat indicators use it.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // Set a default of the same color as primary
        secondaryColor = primaryColor;

        // The theme attribute is resolved again here because the first branch may have skipped it
        // when an explicit colour was given.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, toolbarTheme), primaryColor);
        }

        // This local shadows the playButton field; each control is found by id, and a missing view
        // is skipped rather than failing.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(textColor);
    }

    private static String eventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service isn't bound, rebind it
        if (!serviceBound && !bindPending) {
            // Set before bindService so another onStart arriving before onServiceConnected does
            // not bind again; onStop also unbinds while a bind is still pending.
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1024037.audio.action.START", null, this, AudioService.class);
            // Binding carries a start action and player type 0 in the intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service; its connection selects the cache files and starts the sync.
        if (!cacheBound) {
            // Storing bindService's return means a failed bind leaves cacheBound false, so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver
        if (audioReceiver == null) {
            // Playback broadcasts from AudioService arrive through the LocalBroadcastManager;
            // AudioServiceReceiver ignores them unless the service is playing this activity's
            // playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register a ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService, which setTrackAsSound starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register a playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // One filter covers every playlist manager outcome: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the disabled "no track"
        // state; onServiceConnected calls it again with the live service.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio585061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; expandPlaylist asks the
        // manager to save after expanding anyway.
        if (playlistExpandable && !Audio585061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the background sync; its loop also checks isCancelled before
        // each row, and onPostExecute is not called for a cancelled task.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too. bindPending is
        // reset as well so the next onStart binds again.
        if (serviceBound || bindPending) {
            // A bind made by playTrack is released by this same call, since both use
            // serviceConnection.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again by updatePlayerUi and setTitleText after the next
        // onStart.
        titleView = null;

        seekBar = null;

        // Stop progress bar
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Only the reference is dropped here; the binding itself was already released in onStop.
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the dialog is showing, otherwise the last
        // stored trackInfoScrollY is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", refreshPending);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Build the playlist intent
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585061_PlaylistManager.class);

        // Hand the current playlist settings to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio585061/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // Only the name, modes and id are set on this builder; the track data reaches the manager
        // as resource ids in the intent extras below.
        Audio585061_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585061_track_files);
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585061_track_titles);
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585061_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585061_track_types);

        // The same file name is used for loading and saving, so an expanded list saved here is
        // what a later requestPlaylistLoad reads.
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585061_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpin();
    }

    /**
     * Attaches or refreshes the list for the current playlist, then restores the scroll position,
     * starts a cache sync and consumes any pending auto-play request. Every path that installs a
     * new playlist calls it.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once; this activity is passed as its context and as both
            // listener types.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585061));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Both steps run on every refresh, so a list loaded late still gets its saved position and
        // a cache check.
        restoreListPosition();
        startCacheSync();

        // Check if there was a track selected but we're not yet playing
        if (playlist != null && audioService != null) {
            // A pending auto-play plays only when the service is stopped, or is paused on a
            // different playlist. The request is consumed either way. Without a playlist or
            // service it stays pending for onServiceConnected.
            if (autoPlayIndex >= 0) {
                Playlist servicelist = audioService.getPlaylist();
                // Example: the intent asked for track 3 and the service is paused on this same
                // playlist; nothing is played, yet autoPlayIndex is reset to -1, so the paused
                // track is not replaced.
                boolean samePlaylist = playlist.isSameAs(servicelist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicelist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicelist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int idx) {
        // Get the position
        if (idx < 0) {
            return;
        }

        playTrack(idx);

        // Track the click
        eventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    private void playTrack(int idx) {
        // Starts track idx in the service. The playlist's current index moves even when no service
        // is bound, but playback only starts when the adapter has an item at idx and audioService
        // is set. The resume position is cleared so the track starts from the beginning.
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(idx) : null;
        if (item != null && audioService != null) {
            // The service always receives this activity's playlist first, so the index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);

            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", idx);
            startService(serviceIntent);

            // Forget the title view so it will be looked up again
            titleView = null;

            // Connect to the service if necessary
            if (!serviceBound) {
                // The play intent is reused for the bind; bindPending makes onStop release the
                // bind.
                bindPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Immediately update the UI without waiting for an event
                updatePlayerUi();
            }
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the repeat mode to the service, the local playlist, the button and the stored
        // preference, then shows message when it is non-empty; menu callers pass null and get no
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, because loadRepeatMode rebuilds it with
                // RepeatMode.valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is shuffled first. The service's list is then shuffled only when its
        // order differs from the local one, so when the two references point at the same list it
        // is not shuffled a second time.
        Playlist servicelist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicelist = audioService.getPlaylist();
        }
        if (servicelist != null) {
            servicelist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicelist.hasSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicelist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAppPrefs() {
        // Holds the repeat and shuffle modes in one named preferences file, separate from
        // getPreferences, which saveListState uses for the list position.
        return getSharedPreferences("com.mivorio.dev794332.app1024037.AudioActivity", MODE_PRIVATE);
    }


    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. loadShuffleMode returns the stored default SEQUENTIAL when
        // nothing is saved, so the playlist and service fallbacks below only apply when the
        // preferences object is null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored preference, then the playlist, then the
        // service, then OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // valueOf needs the stored text to be a RepeatMode constant name; applyRepeatMode is the
        // writer and stores mode.name().
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same pattern for the shuffle mode under "PLAYLIST_MODE", with SEQUENTIAL as the stored
        // default.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // Reads the row index saved by saveListState, 0 when none was saved, and scrolls it into
        // view.
        int idx = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, using 0 when none is fully visible (the call returns
        // -1 then). The playlist's player state and current index are saved in the same commit.
        if (layoutManager != null) {
            // Get the first visible item
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is only kept when the refresh action is wanted; otherwise both the field and
        // the menu entry are dropped so the spin methods do nothing.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows the "no current track" message.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
            }
            break;

            // The shuffle entries set no handled flag, so after applying the mode the item is also
            // passed to the base activity.
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat entries only act when a playlist exists; without one handled stays false
            // and the base activity gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop: {
                // Without a bound service the stop entry still counts as handled, but does
                // nothing.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            }
            break;

            case R.id.share: {
                // Share text is built from the service when it has a track, otherwise from the
                // playlist's current item through describeTrack. Now-playing text equal to the "no
                // track" string is skipped, and a shareable item's URL is appended after a space.
                // If nothing is found, the text names the app instead.
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.url;
                    }
                } else {
                    // Not playing.  Get the current track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        s = describeTrack(track);
                    }
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.refresh:
                // Save the list position
                saveListState();
                expandPlaylist();

                // Analytics call
                eventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this activity has a playlist and the service's
        // playlist is the same one; playback controls and broadcasts use it to tell this list from
        // another.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int idx) {
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem item = playlist.getItem(idx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ACTION_TRACK_INFO_GROUP, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which canSetRingtone checks.
            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(RINGTONE_GROUP, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_GROUP, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_GROUP, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, idx, 0, R.string.audio_context_menu_share);
            }

            // Download entries follow the row's cache state. Only downloadable rows that are not
            // live streams get them.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                // CacheItem.empty() stands in when no cache service is bound, so the state checks
                // below still run.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(STOP_DOWNLOAD, idx, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(REMOVE_FROM_CACHE, idx, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(DOWNLOAD_GROUP, idx, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(ENQUEUE_DOWNLOAD_GROUP, idx, 0, R.string.audio_context_menu_download);
                }
            }
            // Playback entries follow the row's state in the service: pause or resume, and stop, on
            // the service's current row; play on any other. Restart acts on the current row, and
            // on others while the cache service is bound.
            boolean currentRow = isPlayingThisPlaylist() && playlist.isCurrentIndex(idx);
            if (currentRow && audioService.isPlaying()) {
                menu.add(PAUSE_PLAYBACK_GROUP, idx, 0, R.string.audio_context_menu_pause);
            } else if (currentRow && audioService.isPaused()) {
                menu.add(RESUME_PLAYBACK_GROUP, idx, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(START_PLAYBACK_GROUP, idx, 0, R.string.audio_context_menu_play);
            }
            if (currentRow && !audioService.isStopped()) {
                menu.add(STOP_PLAYBACK_GROUP, idx, 0, R.string.audio_context_menu_stop);
            }
            if (currentRow || (audioService != null && cacheService != null)) {
                menu.add(RESET_POSITION_GROUP, idx, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * The item id is the track index from populateContextMenu; -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index given by populateContextMenu.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        // Devices that need the write-settings grant first get a confirmation
                        // dialog and the system settings screen; onActivityResult then resumes at
                        // requestRingtoneAccess with the stored pendingType and pendingTrackIndex.
                        if (canWriteSettings()) {
                            requestRingtoneAccess(RINGTONE_GROUP, id);
                        } else {
                            requestWriteSettings(RINGTONE_GROUP, id);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(NOTIFICATION_SOUND_GROUP, id);
                        } else {
                            requestWriteSettings(NOTIFICATION_SOUND_GROUP, id);
                        }
                    }
                    break;

                case ALARM_SOUND_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(ALARM_SOUND_GROUP, id);
                        } else {
                            requestWriteSettings(ALARM_SOUND_GROUP, id);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // Share text comes from describeTrack; when it is empty the app name
                            // is shared instead, and errors are shown as toasts with no share
                            // started.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String s = describeTrack(audioItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case DOWNLOAD_GROUP:
                    // Download and play: the download is queued with a PendingIntent that later
                    // starts playback of this row. Fresh request codes from IdGenerator keep each
                    // PendingIntent separate, because PendingIntents that match in intent and
                    // request code are reused and keep the old extras.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Post a message to start playing once it's downloaded
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app1024037.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_MANAGER_PREFIX", Audio585061_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio585061_PlaylistManager.createLoadIntent(this, "Audio585061_playlist.json");
                            // The play intent carries a second PendingIntent that reloads the
                            // saved playlist file through the playlist manager, along with the
                            // playlist id and manager prefix.
                            playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // If the cache service is hooked, send the message, otherwise send an
                                // intent
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.url, false, true, pendingPlayIntent);
                                } else {
                                    // Otherwise send the message to the service
                                    Intent serviceIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(serviceIntent);
                                }

                                // Analytics event
                                eventName();
                                String activityTitle = getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case ENQUEUE_DOWNLOAD_GROUP:
                    // Download only: the same checks as above but with no play intent, and
                    // autoplay set to false on the intent path.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // If the cache service is hooked, send the message, otherwise send an
                            // intent
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url);
                            } else {
                                // Otherwise send the message to the service
                                Intent serviceIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case STOP_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback for this
                    // action.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case REMOVE_FROM_CACHE:
                    // Deleting works bound or unbound, through a DELETE intent when no service is
                    // bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // Otherwise send the message to the service
                                Intent serviceIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case START_PLAYBACK_GROUP:
                    // Both play and resume go through playTrack, which hands the playlist to the
                    // service and sends the play action for this row.
                    playTrack(id);

                    // Track this with analytics
                    eventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;

                case RESUME_PLAYBACK_GROUP:
                    playTrack(id);

                    // Track this with analytics
                    eventName();
                    activityTitle = getActivityTitleForAnalytics();
                    break;

                case PAUSE_PLAYBACK_GROUP:
                    // Pause and stop only act when the row is the current track of the service's
                    // playlist and that playlist is this one; the saved resume position is cleared
                    // first.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case STOP_PLAYBACK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case RESET_POSITION_GROUP:
                    // Reset the playback position of the track to the start
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String audioUrl = playlist.getUrl(id);
                                cacheService.setItemValue(audioUrl, 0);
                            }
                            handled = true;
                        } else {
                            if (cacheService != null) {
                                String audioUrl = playlist.getUrl(id);
                                cacheService.setItemValue(audioUrl, 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ACTION_TRACK_INFO_GROUP:
                    // Storing pendingItem before showDialog matters, because onPrepareDialog for
                    // the progress dialog reads it to start the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;

                            // Show the progress dialog.  The progress dialog will start the task to get
                            // the track info.
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                default:
                    // Groups not listed above go to the base activity; every listed group returns
                    // true, even when its conditions stopped it from acting.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * -1 in either field means no request is pending. The request methods fill them, and they are
     * cleared on denial, cancel, completion and after every permission result.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Checks the storage permission before writing a tone. The sound type doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound was asked for
     * and reads the row from pendingTrackIndex. With permission already granted the tone is set at
     * once.
     */
    private void requestRingtoneAccess(int type, int id) {
        pendingType = type;
        pendingTrackIndex = id;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show a permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The rationale dialog's OK button asks the system for the
                                    // permission, again with the sound type as request code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(
                                                Audio585061.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, dismissal and any other button all drop the
                                        // pending request.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, just show the system permission dialog
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission
            switch (type) {
                case RINGTONE_GROUP:
                    setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_GROUP:
                    setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set; the fields are only needed while waiting for a dialog or
            // permission result.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which value,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound group given in requestRingtoneAccess, and it picks the
        // tone type. The empty-array check covers a cancelled request.
        switch (requestCode) {
            case RINGTONE_GROUP: {
                // Note that grantResults may be empty if the request was cancelled
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, create the ringtone
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_GROUP: {
                // Note that grantResults may be empty if the request was cancelled
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, create the notification sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_GROUP: {
                // Note that grantResults may be empty if the request was cancelled
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, create the alarm sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every outcome, including codes handled by the base activity.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int type, int id) {
        // Opens the system write-settings screen for this app after confirmation; the result
        // arrives in onActivityResult under ACTION_REQ_WRITE_SETTINGS, which continues with
        // requestRingtoneAccess.
        pendingType = type;
        pendingTrackIndex = id;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the "write settings" dialog
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024037"));
                                startActivityForResult(intent, ACTION_REQ_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // The write-settings grant exists from API 23 (M); before that it is treated as always
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void showTrackInfo(
            final AudioItem finalItem,
            final StreamInfo result) {
        // Forget the task
        infoTask = null;
        pendingItem = null;

        // Show the track info dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the "getting track info" dialog
                    //    and display the track info
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(finalItem, result);
                    // A new result starts at the top of the scroll view, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Re-show the dialog
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStatus(finalItem.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo result) {
        // Only the shared StreamInfo.empty() instance counts as empty, because it is compared by
        // identity. A result with an empty name still fills the station block.
        if (result != null && result != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Read from the saved bundle; a live item whose URL equals it skips the stream lookup in
     * onPrepareDialog and shows the fields already held.
     */
    volatile String lastBadHtml;

    private boolean isNewStatus(String finalUrl) {
        // A null URL never counts as new.
        return finalUrl != null && !finalUrl.equals(lastBadHtml);
    }

    /**
     * True from when a result is shown until the info dialog is confirmed or cancelled; saved
     * across recreation and checked by prepareTrackInfoDialog.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog only acts while a task exists; it stops the
                // lookup and removes the dialog so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
            }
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
        if (id == TRACK_INFO_DIALOG) {
            prepareTrackInfoDialog();
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            if (pendingItem != null) {
                // Start the task that gets the track info
                final AudioItem item = pendingItem;
                // Live streams use a StreamInfoTask whose callback fills the station block; a URL
                // matching lastBadHtml goes straight to showing the fields already held.
                if (item.source.isLive()) {
                    if (isNewStatus(item.url)) {
                        pendingItem = item;
                        StreamInfoTask.TrackLoadListener listener = new Audio585061TrackLoadCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        handler.post(new Audio585061ShowTrackInfoTask(this, item));
                    }
                } else {
                    pendingItem = item;
                    InfoCallback listener = new Audio585061TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Asset path example: folder "audio" and url "a.mp3" give "audio/a.mp3";
                        // with a null or empty folder the url is opened as it stands.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        String audioFile;
                        try {
                            String string = item.url;
                            String mediaPath = playlist.folder;
                            if (mediaPath != null
                                    && !"".equals(mediaPath)) {
                                string = mediaPath + "/" + string;
                            }
                            audioFile = string;
                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On an open failure the task is dropped and an error task is posted
                            // to the handler.
                            e.printStackTrace();
                            // If the asset cannot be opened, the task is discarded and a toast says
                            // that no track info could be had.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio585061TrackInfoErrorTask(this));
                            }
                        }

                    } else {
                        // Any other item is looked up remotely by its URL.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state and the track info fields before they are refilled.
     */
    void clearTrackInfo() {
        // Resets the lookup state and empties every field; the scroll offset goes back to the top
        // as well.
        infoTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes dialog 2 from the track info fields, but only while it is showing.
     */
    void prepareTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            // Guarded so preparing a dialog that is not marked as showing leaves its views alone.
            updateTrackInfoViews();
        }
    }

    /**
     * Pushes the track info fields into the views of dialog 2.
     */
    void updateTrackInfoViews() {
        // Each section of the info dialog (artist, album, year, station, description) shows its
        // heading, divider and text only when its field is non-empty, and hides all three with
        // GONE otherwise; the title instead falls back to a "no title" string.
        if (trackInfoView == null) {
            return;
        }
        TextView textView = null;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                textView.setText(trackInfoTitle);
            } else {
                textView.setText(getString(R.string.track_has_no_title));
            }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a post to the scroll view, so it runs
                // after the new text has been laid out and the offset can be reached.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_REQ_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneAccess(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtone() {
        // A missing telephony service counts as able; only PHONE_TYPE_NONE blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAsSound(int id, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, then not a live stream.
        // Ringtones also need telephony, while notification and alarm sounds do not. The work
        // itself is done by SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Call the tone creation service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by setTrackAsSound are named; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text in the "listening to" format. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)", and a remote item adds " " plus its URL. With an empty
     * title only the URL is used, and an empty result is returned without the prefix.
     */
    private String describeTrack(AudioItem item) {
        String s;
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Artist, album and year join with ", " inside parentheses, skipping missing
                // parts, e.g. only album "B" and year "2001" give "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    s += " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveAlbum) {
                        s += album;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                }

                if (item.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                // An item without a title falls back to its URL alone, or to the empty string,
                // which skips the prefix below.
                s = item.url;
                if (s == null || s.length() == 0) {
                    s = "";
                } else {
                    s = item.url;
                }
            }
        } else {
            s = "";
        }

        // Add the prefix
        s = s.length() > 0 ? getString(R.string.listening_to, s) : s;

        return s;
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and a file existing at the path
        // the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void syncServicePlaylist(Playlist newlist) {
        // Hands a freshly loaded list to the service while keeping its place. If the service's
        // list is neither the old nor the new one, the service is left untouched. Otherwise the
        // new list takes the service's current track and playback state. Example: the service is
        // on row 4, but row 4 of its list no longer matches its current item; the item is then
        // found in the new list, by item and then by URL, and that index becomes current.
        if (audioService != null && newlist != null) {
            Playlist servicelist = audioService.getPlaylist();
            if (servicelist != null) {
                Playlist.ensureInitialized();
                if (!servicelist.isSameAs((Object) playlist)) {
                    if (!servicelist.isSameAs(newlist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicelist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing.
                    if (index == -1 || !AudioItem.areSame(servicelist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newlist.indexOf(current);
                            if (index == -1) {
                                index = newlist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search fails isValidIndex, so the new list's
                    // current index stays as loaded.
                    if (newlist.isValidIndex(index)) {
                        newlist.setCurrentIndex(index);
                    }
                }
                newlist.playerState = audioService.getPlaybackState();
            }
            // Reached whenever the service is bound, even when its playlist is null, so the
            // service then simply receives the new list.
            audioService.setPlaylist(newlist);
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No action is taken for either broadcast
            if ("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's answers. Loaded and expanded lists replace the current one,
     * keep the stored repeat and shuffle modes, and are synced to the service; a list that could
     * not be loaded triggers an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list; a service with no playlist counts as a match.
                final boolean samePlaylist =
                        audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist)));

                // Get the current repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through its static current playlist, which is
                // also how expandPlaylist and savePlaylist give it input.
                Playlist newlist = Audio585061_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so refreshAdapter's
                    // auto-play check sees the service on the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A loaded list is saved right away; after an expansion the save was already
                    // requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Update the service if necessary
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // Restores the paused-state blink of the time text when the service is paused
                    // on this list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }


            } else if ("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays.
                expandPlaylist();


            } else if ("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist =
                        audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist)));

                // Get the current repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newlist = Audio585061_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Update the service if necessary
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpin();

            } else if ("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, because it ends the spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns AudioService broadcasts into UI updates. Every broadcast is dropped unless the
         * service is playing this activity's playlist, so another playlist's state never reaches
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new track's text and the pause button and puts the
                        // time back to zero.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped: {
                        // The seek bar is looked up again because onStop drops the field. A title
                        // that shows real text is cleared, while a "no track" or null status is
                        // left alone.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopBlinking();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing:
                        // Playing refreshes the whole player UI, which also restarts the
                        // once-a-second progress updates.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time text blinking until
                        // stopBlinking.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list rows, which can show the playback state per
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlayerUi has hooked the seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev794332.app1024037.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. A stopped service with real status
                // text gets an empty title, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState serviceState = audioService.getPlaybackState();
                    if (serviceState == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app1024037.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE");
                // Errors from the service replace the title text; a missing message leaves the
                // title as it was.
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindPending covers the time between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected keeps the
     * reference.
     */
    private AudioService audioService;


    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect the UI is refreshed, the paused blink is restored, and the playlists are
        // reconciled. An empty service gets this activity's list; a matching one replaces it, so
        // both sides share one object. Any pending auto-play is then handled and the mode buttons
        // are set.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // Start blinking if needed
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicelist = audioService.getPlaylist();
                // A null or empty service list is replaced by this activity's list with a fresh
                // start position.
                if (servicelist == null || servicelist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSameAs(servicelist)) {
                    // We have a match.  Use the service's copy of the playlist
                    playlist = servicelist;
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);

                    // Rebind the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(servicelist);
                    }
                }

                // Check if there was a track selected but we're not yet playing
                if (autoPlayIndex >= 0) {
                    // As in refreshAdapter, a pending auto-play request plays only when the
                    // service is stopped or is paused on another list. The request is cleared
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // The auto-play request for the first track plays without the stopped or
                    // paused check used above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the service selects "audio_cache.dat", starts merging and deleting
        // "Audio585061_cache.dat", and a cache sync begins; refreshAdapter may also start one, but
        // startCacheSync will not start a second while one runs.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio585061_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and listener are cleared; cacheService keeps its reference until
            // onStop nulls it.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Starts the cache sync once the cache service is bound and a playlist is there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Needs both the bound cache service and a playlist; a sync that is still pending or
        // running blocks a new one.
        if (cacheService != null && playlist != null
                && (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * autoPlayIndex of -1 means no request; autoPlayPending asks for the first track.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;
    private int rotation = -1;

    /**
     * The time views are looked up lazily by the setters and then cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;


    /**
     * Mirrors the title text set through setTitleText and is saved across recreation; the state
     * handlers compare it with the "no track" string.
     */
    private String statusText;

    /**
     * The item whose track info is being fetched or about to be; read by onPrepareDialog and saved
     * across recreation.
     */
    AudioItem pendingItem;


    /**
     * Background pass over the playlist that makes the cache service's records agree with the
     * files on disk and with the service's playback. It returns whether any record changed, and
     * onPostExecute redraws the list only then. It reads activity fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio585061 activity;

        @Override
        protected final Object doInBackground(Object[] rawArgs) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // With caching not allowed, every cached flag counts as stale and is cleared
                // below.
                boolean cacheEnabled = CachePolicy.isAllowed();
                boolean stopQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(current);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem info = activity.cacheService.getItem(url);
                                // Example: a row flagged cached whose file is gone loses the flag;
                                // a DOWNLOADED row whose file exists gains the flag, otherwise it
                                // goes back to NONE.
                                if (info.cached) {
                                    // Clear the cached flag when the cached file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(info.path))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(info.path)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Fix any queued downloads left over if stopable or left
                                //    over streaming/playing tracks
                                CacheItem.CacheState cacheState = info.state;
                                // With auto-download enabled, queued rows are started again;
                                // otherwise rows left PLAYING or STREAMING that are not the
                                // service's current track become STOPPED.
                                if (stopQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.startDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Fix any paused/playing tracks
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flag and file checks run; no
                    // playback status is touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem info = activity.cacheService.getItem(url);
                                if (info.cached) {
                                    // Clear the cached flag when the cached file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(info.path))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(info.path)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Notify the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Copies the service position to the seek bar and time text, then reschedules itself every
     * 1000 ms on the seek bar while the service is playing; once playback stops the chain ends. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; stopBlinking stops it and
     * leaves the text visible.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });


    /**
     * Cached by setTitleText and dropped in onStop and playTrack, so the next title update finds
     * the current view.
     */
    private TextView titleView;

    // Configuration flags
    private boolean ringtoneAllowed = true;
    /**
     * Configuration flags that populateContextMenu and onContextItemSelected check before offering
     * or running each action.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOptionAllowed = true;

    /**
     * Request code for the write-settings screen; it must differ from the sound group codes, which
     * are also used as permission request codes.
     */
    private static final int ACTION_REQ_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; 1 to 3 double as permission request codes in requestRingtoneAccess
     * and onRequestPermissionsResult.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    private static final int DOWNLOAD_GROUP = 11;
    private static final int ENQUEUE_DOWNLOAD_GROUP = 12;
    private static final int STOP_DOWNLOAD = 13;
    private static final int START_PLAYBACK_GROUP = 14;
    private static final int RESUME_PLAYBACK_GROUP = 15;
    private static final int PAUSE_PLAYBACK_GROUP = 16;
    private static final int STOP_PLAYBACK_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int REMOVE_FROM_CACHE = 19;

    /**
     * Group for the track info entry.
     */
    private static final int ACTION_TRACK_INFO_GROUP = 6;

    private void setCurrentTimeText(String text) {
        // Looks the view up on first use and does nothing when it is missing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is stored even when no title view exists, so the saved state and later
        // comparisons still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Acts only once the time view has been found; the text is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshSpin() {
        // Without a menu item the request is kept in refreshPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpin() {
        // Clears the pending flag too, so a spin asked for earlier does not start when the menu
        // appears later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist and starts at its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent serviceIntent =
                            new Intent(audioService.getPlayAction(), null, Audio585061.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    // Analytics call
                    eventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio585061.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio585061.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getPreviousAction(), null, Audio585061.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Not playing this list: only the highlighted row moves, and no playback
                    // starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio585061.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(), null, Audio585061.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio585061.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void updatePlayerUi() {
        // Hook the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Reset the player UI
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same units that seekTo takes.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text only replaces the title when there is no real status yet.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only touch changes seek, and only while
                // this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so no row still shows an old playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // Request a playlist load
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.action.LOAD",
                null, this, Audio585061_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585061_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        // The list goes to the manager through its static current playlist, so it must be set
        // before the SAVE intent is started.
        Intent playlistIntent = new Intent(
                "com.mivorio.dev794332.app1024037.Audio585061.PlaylistManager.action.SAVE",
                null, this, Audio585061_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585061_playlist.json");
        Audio585061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when playing is true and the
        // service is on this playlist.
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // SEQUENTIAL, and any mode not listed, shows the shuffle icon in the secondary colour;
        // SHUFFLE keeps the current icon and switches it to the primary colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        // OFF uses the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
        // primary colour, and ALL_TRACKS the repeat icon in the primary colour, since the last
        // colour filter set is the one shown.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                default:
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text is ignored; the single cached toast shows the new text with short
        // duration.
        if (text != null && text.length() > 0) {
            // Show a toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup as setCurrentTimeText, for the total time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Found in onCreate and again in updatePlayButtons when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

}
