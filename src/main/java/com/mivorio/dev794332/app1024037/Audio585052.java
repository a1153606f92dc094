/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound AudioService,
 * while AudioCacheService tracks downloads per row. onCreate builds the playlist from resource
 * arrays, or asks Audio585052_PlaylistManager to load or expand a saved JSON playlist whose
 * outcome arrives as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, onStop releases them, and the audio connection callback aligns this
 * playlist with the service's and consumes any autoplay request. Row context menus set system
 * sounds after permission steps, share, download and control playback; background lookups fill a
 * track info dialog, and CacheSyncTask reconciles cache states.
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
import android.graphics.drawable.Drawable;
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

public class Audio585052 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Context menu group ids. onContextItemSelected dispatches on the group while the item id
     * carries the row position. The ringtone, notification and alarm ids 1, 2 and 3 also serve as
     * permission request codes in ensureStoragePermission and onRequestPermissionsResult. Changing
     * them changes which result branch runs, and they must not clash with request codes that the
     * superclass handles.
     */
    private static final int MENU_RINGTONEPLAY_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_INFO_GROUP = 6;
    private static final int MENU_CACHE_AND_START_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_RESUME_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_REPLAY_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getNameId, and both share paths
     * pass it to AppUtils.getAppName when they fall back to the app name.
     */
    int themeColor = -1;
    /**
     * Remember which sound group (1 to 3) and which row are waiting on WRITE_SETTINGS or storage
     * permission while dialogs or system screens are up. pendingRingtoneType holds the row
     * position that setAsSound later receives. -1 in either means nothing is pending, and every
     * accept, decline, cancel and result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    protected RecyclerView recyclerView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, reapplied in onCreate, and compared with the no_track string to decide whether a
     * stop or a stopped-state text should blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the player bar, replaced by applyToolbarColors. primaryColor colours play, pause,
     * previous, next, title, times and an active shuffle or repeat indicator; secondaryColor
     * colours the indicators when inactive.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The activity's playlist. onServiceConnected swaps in the service's own instance when both
     * are the same playlist, so index and state changes are shared. PlaylistManagerReceiver
     * replaces it with the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. bindPending is set when bindService is called, so
     * onStart does not bind a second time before the connection arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindPending = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareOption = true;
    /**
     * When true and no AutoPlayTrack index is set, the first track plays once the service and the
     * playlist are both present. onCreate clears it, and so does every autoplay attempt.
     */
    private boolean pendingAutoPlay;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Blink phase for the current time view: the blinker's runnable shows that view when this is
     * true and hides it when false, then flips the flag.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Started when the service is paused on this playlist, so the elapsed time flashes.
     * resetTimeBlink stops it and forces the view visible. onDestroy stops it so the runnable no
     * longer touches views.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
        
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Connection to AudioService. On connect it aligns the service with this screen's playlist,
     * then consumes any pending autoplay, then refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's reference, which may yield null, hence the null
            // checks that follow. updateSeekBar runs at once so the bar shows the service's track
            // and time.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
    
            // The service is already paused on this playlist at bind time, for example on
            // returning to the screen, so the time starts blinking straight away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
        
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist with
                // its resume position and resume flag cleared.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist))
                {
                    // When both hold the same playlist, the service's instance is adopted and
                    // pushed into the adapter. Index and player-state changes made by the service
                    // then show in the list without any copying.
                    playlist = audioServicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                
                // The AutoPlayTrack extra is honoured once per bind, then reset, so a later rebind
                // does not restart the track. As in refreshPlaylistAdapter, it starts only a
                // stopped service, or one paused on another playlist. pendingAutoPlay falls back
                // to the first track.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
    
            // Indicators are refreshed after binding because getShuffleMode and getRepeatMode may
            // fall back to the service's modes. The stored preference still wins whenever
            // preferences are available.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy, so
            // code that checks audioService != null still reaches it, and playTrack uses
            // !serviceBound to bind again.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file is selected before startMergeAndDelete receives the screen-specific
            // file name. startCacheSync runs last because it needs cacheService set, and it may
            // have been skipped earlier while cacheService was null.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio585052_cache.dat");
            startCacheSync();
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheLoader is dropped together with the bound flag; cacheService itself is cleared
            // only in onStop.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    /**
     * At most one CacheSyncTask runs at a time. startCacheSync starts a new one only when this is
     * null or finished, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private CacheOwner cacheLoader;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. The playlist
     * then comes from the saved JSON file, the refresh action is kept, and onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Text for the track info dialog (id 2), filled by applyTrackInfo or the lookup callbacks. It
     * is saved in the bundle so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is showing. Its OK and cancel handlers clear it, and
     * onCreate passes a playlist max age of 0 when it was set before recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description. It is saved in onSaveInstanceState and
     * reapplied by updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * Row to play from the AutoPlayTrack intent extra, or -1 for none. It is read in onCreate and
     * consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first sees both
     * service and playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * cleared when a lookup ends, and saved as a parcelable so a recreated screen still knows
     * which item was being looked up.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and every completion path clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL compared by isNewStatus: a live stream whose URL equals it skips the network lookup and
     * goes straight to ShowTrackInfoTask. It is kept in the bundle, and volatile makes a write
     * from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgressIndicator runs before the refresh menu item exists.
     * onCreateOptionsMenu then starts the spinner, and the flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * Polls the service once a second and writes the position into the seek bar and the current
     * time. It reposts itself only while the service plays, so pausing or stopping ends the
     * polling. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null)
            {
                final int seekPosition = audioService.getPosition();
                if(seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
    
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player bar, restores saved state, reads the autoplay extra, then decides how the
     * playlist is obtained. Either it is built directly from resources, or it comes through the
     * playlist manager when the tracks need expanding. In the manager case the playlist arrives
     * later through PlaylistManagerReceiver, so until then no adapter is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585052_activity_title);
        
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) lets the inflated controls keep the id set in their own layout, not
            // one given by the stub.
            musicControls.setInflatedId(-1);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while still null, the same lazy lookup that
        // updatePlayPauseButtons uses, and gets this activity as click listener; onClick
        // dispatches on the view id.
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null){
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null){
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null){
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null){
            repeatButton.setOnClickListener(this);
        }
        // There is no null check, so the layout must contain the recycler view. A fixed size tells
        // RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
    
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    
        if (themeColor == -1)
        {
            themeColor = AppUtils.getNameId(this);
        }

        // true when track info was showing or being fetched before the restart
        boolean silly;
        // Restores dialog, title and menu state. pendingTrack counts as track info being active,
        // which is why silly is set when it is present.
        if (savedInstanceState != null)
        {
            silly = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = silly;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                silly = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is applied straight away, not left until the service binds.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            silly = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // Read on every creation, including recreation after a configuration change. The track
            // is played again only if the service is then stopped, or paused on another playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // one answers through PlaylistManagerReceiver.
        if (!Audio585052_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Example: with no track info involved, the saved file is requested with a max age of
            // 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. If track info was showing or
            // being fetched before recreation, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585052_track_types, R.array.Audio585052_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long duration;
                if (showingTrackInfo || silly)
                {
                    duration = 0L;
                }
                else
                {
                    duration = 86400000L;
                }
                loadPlaylistFile(duration);
            }
            else
            {
                // Tracks that need no expansion are built directly from the resource arrays and
                // shown at once. They carry the stored shuffle and repeat modes and the class name
                // as id, the same fields that expandPlaylist seeds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio585052/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio585052_track_files,
                        R.array.Audio585052_track_titles, R.array.Audio585052_track_descriptions,
                        R.array.Audio585052_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A fresh start derives both flags from the resources; a recreated screen keeps the
            // values restored from the bundle.
            if (savedInstanceState == null)
            {
                boolean temp = Playlist.isExpandable(this, R.array.Audio585052_track_types, R.array.Audio585052_track_files);
                playlistExpandable = temp;
                needRefreshAction = temp;
            }
            // Only an expansion shows the spinner; PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
            if (Audio585052_PlaylistManager.isExpanding(this))
            {
                startProgressIndicator();
            }
        }
        setVolumeControlStream(3);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a text colour.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the primary colour becomes the toolbar theme's text colour, and stays unchanged if
     * the theme attribute is missing; any other value is used directly. The secondary colour
     * starts equal to the primary and is replaced by the theme's secondary text colour when the
     * attribute exists. Primary then tints play, pause, previous, next, title and both times;
     * secondary tints shuffle and repeat until their update methods retint them by mode.
     */
    private void applyToolbarColors(int extractedFromAdapter)
    {
        if (extractedFromAdapter == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = extractedFromAdapter;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
        {
            timeText.setTextColor(primaryColor);
        }

        ImageView rewindIcon = (ImageView)findViewById(R.id.prev);
        if(rewindIcon != null)
        {
            rewindIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView fastForwardIcon = (ImageView)findViewById(R.id.next);
        if(fastForwardIcon != null)
        {
            fastForwardIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if(totalText != null)
        {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * primaryColor here is the swatch's background colour and shadows the field; -1 leaves the
     * controls' background alone. textColor goes to applyToolbarColors, so a text colour of -1
     * means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if(primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if(view != null)
            {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Gives "audio_event", built from the lowercased activity type.
     */
    private static String eventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Binds AudioService at most once per start, guarded by bindPending. AudioCacheService is
     * bound on every start because onStop always unbinds it. Each receiver is registered only when
     * its field is null, and onStop unregisters and nulls them, so starts and stops stay paired.
     * updateSeekBar at the end shows the no-track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
    
        if (!serviceBound)
        {
            if (!bindPending)
            {
                bindPending = true;
                // The START action and player type 0 travel with the bind intent. BIND_AUTO_CREATE
                // creates the service if it is not already running.
                Intent intent = new Intent("com.mivorio.dev794332.app1024037.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.broadcast.ERROR");
    
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
		
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
		
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updateSeekBar();
    }

    /**
     * Acts only for expandable playlists. A stored EXPANDED status triggers a fresh expansion,
     * SAVED reloads the file with a one-day max age, and any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
    
            PlaylistStatus plst = Audio585052_PlaylistManager.getStoredStatus(this);
            if (plst == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (plst == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * List position and player state are written on every pause, so restoreListPosition finds them
     * the next time the adapter is set up.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        saveListState();
        retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is busy saving or expanding, stops the cache pass, and
     * releases both services and all receivers. trackTitleView and seekBar are nulled so the next
     * setTrackTitle and updateSeekBar look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio585052_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }
		
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbound without a check, matching the unconditional bind in onStart. cacheService is
        // dropped, so later menu actions fall back to sending intents.
        unbindService(cacheConnection);
        cacheService = null;

        // A bind still pending, or one whose service disconnected, is released too, and bindPending
        // is reset so onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
		 
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        
        seekBar = null;
        stopProgressIndicator();
    }
    
    /**
     * Cancels the info lookup and stops the blinker before the activity goes, so no callback keeps
     * touching this screen's views; audioService is dropped as well.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }
    
    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys must match those read in onCreate. pendingTrack is written only while a lookup is
     * pending. The scroll position is read from the dialog only while it is showing; otherwise no
     * key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager receives a playlist seeded with name, load mode, modes and id through
     * setCurrentPlaylist. The resource array ids, file name and save-after-expanding flag go
     * through the intent. Its answer is the PLAYLIST_EXPANDED broadcast, where
     * PlaylistManagerReceiver reads the filled playlist back with getCurrentPlaylist;
     * ERROR_EXPANDING stops the spinner instead.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585052_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio585052/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio585052_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585052_track_files);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585052_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585052_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585052_track_types);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585052_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position, starts a cache pass and tries any pending autoplay. It returns without
     * doing anything when called before the recycler view exists.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585052);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null)
        {
            // Example: AutoPlayTrack 2 plays row 2 when the service is stopped, and also when it
            // is paused on another playlist. While the service is playing, or paused on this same
            // playlist, nothing starts.
            if (autoPlayTrack >= 0)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(audioServicePlaylist);
                // Autoplay only starts when the service is stopped, or when it is paused on a
                // different playlist. It is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative indexes are ignored before anything changes.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on this playlist first, then looks the row up in the adapter; with no adapter
     * or no item it returns with the index already changed. Otherwise the service gets this
     * playlist with its resume state cleared and a play action carrying the index. The action is
     * sent with startService so playback outlives the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if (selectedItem == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling trackTitleView makes updateSeekBar rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;
            
            // A service reference without a binding, which remains after a disconnect, is bound
            // again with the same play intent. updateSeekBar then waits for onServiceConnected.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Private preferences holding the stored REPEAT_MODE and PLAYLIST_MODE names, separate from
     * getPreferences(0), which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev794332.app1024037.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, this playlist and the indicator, then stores its name with
     * commit, which writes synchronously. Menu callers pass null feedback and stay silent; the
     * repeat button passes text and gets a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles this playlist every time; choosing SEQUENTIAL only changes the
     * mode and keeps the current order. The service's playlist gets the same mode. It is
     * reshuffled only when there is no playlist here, or when hasSameOrder reports that its order
     * differs from this one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
            {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    /**
     * The stored preference wins. Since getString falls back to "OFF", loadRepeatMode returns null
     * only when getPrefs gives null. Only in that case are the playlist, then the service, then
     * OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatModeOption = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException when the stored string is not the name of a
            // RepeatMode constant; loadShuffleMode behaves the same way.
            repeatModeOption = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatModeOption;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleModeOption = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleModeOption = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleModeOption;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if(layoutManager != null)
        {
            // -1 (RecyclerView.NO_POSITION) comes back when no row is completely visible, for
            // example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);
                    // Player state and current index are stored only when a playlist exists; the
                    // list index is stored regardless.
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then either shows share as an always-visible action or removes
     * it, and keeps the refresh item only when needRefreshAction is set. The kept item is stored
     * in refreshMenuItem so the start and stop progress methods can swap its action view. A
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startProgressIndicator();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem =
                        shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(repeatModeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled case sets handled, so super is skipped. The repeat entries do nothing without a
     * playlist and go on to super. The shuffle entries change the mode but leave handled false, so
     * super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Reports that there is no current track, whatever the service is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first because expansion replaces the adapter's
                // playlist, and refreshPlaylistAdapter then scrolls back to the saved row.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String shareText = "";
                boolean prepared = true;
                // Example: a service playing "Song" with a shareable URL U gives listening_to
                // formatted with "Song", then a space and U outside it; a title equal to no_track
                // is left out. Without a service track, the playlist's current item goes through
                // buildListeningText instead. When both paths give nothing, the app name is used.
                if (audioService == null || !audioService.hasTrack())
                {
                    prepared = false;
                }
                if (prepared)
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = buildListeningText(selectedItem);
                    }
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Sends the stop action whether or not a row is current; without a service the entry
            // still counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and a playlist both exist and isSameAs matches them. The controls
     * use it to choose between commanding the service and moving only the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(audioServicePlaylist);
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back; an
     * invalid position produces no entries. The header shows the item's title, and track info is
     * offered only for a real item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(MENU_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Offered only when isGsmPhone finds a phone radio; setAsSound repeats that check before
        // acting.
        if (allowRingtone && isGsmPhone())
        {
            menu.add(MENU_RINGTONEPLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound)
        {
            menu.add(MENU_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound)
        {
            menu.add(MENU_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare)
        {
            menu.add(MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Download entries follow the row's cache state: cancel while it is queued or
        // downloading, delete once its file is cached, else download and play, and download.
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
        {
            // Without a bound cache service CacheItem.empty() is consulted instead, so the entries
            // then depend on that object's state and cached flag.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(selectedItem.url) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(MENU_CANCEL_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.cached)
            {
                menu.add(MENU_DELETE_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add(MENU_CACHE_AND_START_GROUP, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        // Playback entries follow the row's state in the service: pause or resume, and stop, on
        // the service's current row; play on any other. Restart acts on the current row, and on
        // others while the cache service is bound.
        boolean currentRow = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        // currentRow is false whenever audioService is null, because isPlayingThisPlaylist checks
        // for that. The audioService calls guarded by currentRow therefore never run on a null
        // reference.
        if (currentRow && audioService.isPlaying())
        {
            menu.add(MENU_PAUSE_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        else if (currentRow && audioService.isPaused())
        {
            menu.add(MENU_RESUME_GROUP, position, Menu.NONE, R.string.audio_context_menu_resume);
        }
        else
        {
            menu.add(MENU_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (currentRow && !audioService.isStopped())
        {
            menu.add(MENU_STOP_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (currentRow || (audioService != null && cacheService != null))
        {
            menu.add(MENU_REPLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Reads the row position back from the item id; -1 goes to super. The sound entries first ask
     * for WRITE_SETTINGS where needed, then storage permission, then call setAsSound. Play and
     * resume restart the row through playTrack. Every listed group returns true, even when a guard
     * stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem = null;

        switch (item.getGroupId())
        {
            case MENU_INFO_GROUP:
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        pendingTrack = selectedItem;
                        // onPrepareDialog for the progress dialog starts the lookup for
                        // pendingTrack, so the field must be set before showDialog.
                        showDialog(3);
                    }
                }
                break;
            }
            case MENU_RINGTONEPLAY_GROUP:
            {
                if (allowRingtone)
                {
                    // Example: on a device where settings may not be written, the ringtone entry
                    // for row 5 stores group 1 and row 5 and opens the settings screen.
                    // onActivityResult then continues with ensureStoragePermission(1, 5).
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(MENU_RINGTONEPLAY_GROUP, position);
                    }
                    else
                    {
                        requestWriteSettings(MENU_RINGTONEPLAY_GROUP, position);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION_GROUP:
            {
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(MENU_NOTIFICATION_GROUP, position);
                    }
                    else
                    {
                        requestWriteSettings(MENU_NOTIFICATION_GROUP, position);
                    }
                }
                break;
            }
            case MENU_ALARM_GROUP:
            {
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(MENU_ALARM_GROUP, position);
                    }
                    else
                    {
                        requestWriteSettings(MENU_ALARM_GROUP, position);
                    }
                }
                break;
            }
            case MENU_SHARE_GROUP:
            {
                Intent intent = null;
                if (allowShare)
                {
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String shareText = buildListeningText(selectedItem);
                            // An item that yields no text falls back to listening_to with the app
                            // name, as the options menu share does.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_CACHE_AND_START_GROUP:
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Otherwise
                        // it would match an earlier one built from an equal intent and keep that
                        // one's extras, because PendingIntent matching ignores extras.
                        int pollerId = IdGenerator.next();
                        Playlist intentPlaylist = playlist;
                        String name = selectedItem.title;
                        // The PLAY intent carries the row, player type, playlist id, manager
                        // action prefix and an optional title. It also carries a nested
                        // PendingIntent that loads the saved playlist file. It is then wrapped in
                        // a PendingIntent that goes with the download request.
                        Intent intent = new Intent("com.mivorio.dev794332.app1024037.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_MANAGER_PREFIX", Audio585052_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev794332.app1024037.extra.TITLE", name);
                        }
                        Intent autoSaveIntent = Audio585052_PlaylistManager.createLoadIntent(this, "Audio585052_playlist.json");
                        PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.next(), autoSaveIntent, 0);
                        intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                        PendingIntent startIntent = PendingIntent.getService(this, pollerId, intent, 0);
                        if (startIntent != null)
                        {
                            // A bound cache service takes the request directly through
                            // queueDownload. Otherwise the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY set and the start PendingIntent attached.
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(selectedItem.url, false, true, startIntent);
                            }
                            else
                            {
                                Intent dlIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", selectedItem.url);
                                dlIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT", startIntent);
                                startService(dlIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_GROUP:
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                    {
                        // A plain download goes straight to a bound service, or else as a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(selectedItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD_GROUP:
            {
                // Cancelling needs the bound service; unlike download and delete, there is no
                // intent fallback.
                if (playlist != null && cacheService != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            case MENU_PLAY_GROUP:
            {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Resume goes through playTrack just like play, so it sends the play action for the
            // row with the resume state cleared.
            case MENU_RESUME_GROUP:
            {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_PAUSE_GROUP:
            {
                // Only the service's current row of this playlist can be paused. The guard repeats
                // the check from populateContextMenu because the state may change while the menu
                // is open; stop uses the same guard.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_STOP_GROUP:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_REPLAY_GROUP:
            {
                // Example: on the current row the service seeks to 0, and when the cache is bound
                // the row's stored value is set to 0. On any other row only that stored value is
                // reset, and only with a bound cache. reason becomes 1 in both cases, which
                // triggers a redraw of the list.
                if (audioService != null && playlist != null)
                {
                    int reason = 0;
                    boolean playing = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (playing)
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemValue(playlist.getUrl(position), 0);
                        }
                        reason = 1;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemValue(playlist.getUrl(position), 0);
                        reason = 1;
                    }
                    if (reason == 1)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_DELETE_GROUP:
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Records the group and row, then checks storage permission. If it is missing, a rationale
     * dialog or the system request follows, and the answer arrives in onRequestPermissionsResult
     * with the group id as request code. If it is granted, the group maps at once to a
     * RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and the pending values are
     * cleared.
     */
    private void ensureStoragePermission(int groupId, int position)
    {
        this.pendingRequestCode = groupId;
        this.pendingRingtoneType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK button requests with pendingRequestCode, which holds
            // groupId at this point, so both request paths use the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio585052.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, buttonListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        }
        else
        {
            switch (groupId)
            {
                case MENU_RINGTONEPLAY_GROUP:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_NOTIFICATION_GROUP:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ALARM_GROUP:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; backing out of
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults array, as from an interrupted request, counts as denied. The pending
     * values are cleared after every result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_RINGTONEPLAY_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Records the group and row, then explains why the system's write-settings screen is needed.
     * OK opens that screen for this package with request code 50, which onActivityResult matches;
     * declining or cancelling clears the pending values.
     */
    private void requestWriteSettings(int groupId, int position)
    {
        pendingRequestCode = groupId;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024037"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }
    
    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * May be called from lookup callbacks off the main thread, so only the bookkeeping happens
     * here. Dismissing the progress dialog, filling the fields and showing the info dialog are
     * posted to the main handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        metadataTask = null;
        pendingTrack = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.url);
                }
            });
        }
    }

    private boolean isNewStatus(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is a spinner shown while that info is fetched.
     * Managed dialogs are kept after creation, so trackInfoView is inflated only when dialog 2 is
     * created. removeDialog(3) discards the spinner so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                AlertDialog.Builder b;
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                b = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return b.create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
    
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        // Cancelling the spinner stops the lookup, forgets the item and removes
                        // the dialog, but only while a lookup is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is refilled from the fields, and dialog 3
     * starts the lookup for pendingTrack. Live streams use StreamInfoTask unless their URL equals
     * lastBadHtml, assets use AssetInfoTask on a file descriptor, and other items use
     * RemoteInfoTask. Without a pending item, the empty spinner is removed in a posted runnable
     * instead of during preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            prepareTrackInfoDialog();
            return;
        }
        else if(id == 3)
        {
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    boolean newLastHtml = isNewStatus(item.url);
                    if (newLastHtml)
                    {
                        pendingTrack = item;
                        // Load and error results go to TrackLoadCallback with the item. A timeout
                        // only removes the spinner, with no message. An error still shows the info
                        // dialog when its ResolverException carries stream info, and otherwise
                        // shows a toast.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public final void onTrackLoaded(StreamInfo result)
                            {
                                new TrackLoadCallback(Audio585052.this, item).onTrackLoaded(result);
                            }
                            @Override
                            public final void onTrackError(String html, int code)
                            {
                                new TrackLoadCallback(Audio585052.this, item).onTrackError(html, code);
                            }
                            @Override
                            public final void timedOut(String html)
                            {
                                metadataTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                            @Override
                            public final void error(PendingResolutionError error)
                            {
                                metadataTask = null;
                                pendingTrack = null;
                                final StreamInfo streamInfo;
                                Exception e = error.getError();
                                if (e instanceof ResolverException)
                                {
                                    streamInfo = ((ResolverException)e).getStreamInfo();
                                }
                                else
                                {
                                    streamInfo = null;
                                }
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            // StreamInfo.empty() is compared by identity, so only
                                            // that exact object counts as having no information.
                                            if (streamInfo != null && streamInfo != StreamInfo.empty())
                                            {
                                                applyTrackInfo(item, streamInfo);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                            else
                                            {
                                                Toast.makeText(Audio585052.this, getString(R.string.unable_to_resolve_live_stream, item.title), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
            
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        // A URL equal to lastBadHtml skips the network and posts ShowTrackInfoTask
                        // for the item.
                        handler.post(new ShowTrackInfoTask(this, item));
                    }
                }
                else
                {
                    pendingTrack = item;
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public final void onInfoLoaded(TrackInfo result)
                        {
                            new TrackInfoCallback(Audio585052.this, item).onInfoLoaded(result);
                        }

                        @Override
                        public final void timedOut(String html)
                        {
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorTask(Audio585052.this));
                            }
                        }
                        @Override
                        public final void error(PendingResolutionError error)
                        {
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorTask(Audio585052.this));
                            }
                        }
                    };
                    // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3" from the assets;
                    // a null or empty folder opens the URL as it is.
                    if (item.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        metadataTask = infoTask;
                        try
                        {
                            String infoName = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                infoName = folder + "/" + infoName;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, and the catch turns that into the same error task a
                            // timeout posts.
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(infoName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorTask(Audio585052.this));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        metadataTask = infoTask;
                        // RemoteInfoTask receives the item's URL; its timeout and error both post
                        // TrackInfoErrorTask.
                        infoTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                final int dialogId = id;
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(dialogId);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state and the trackInfo fields before they are filled for dialog 2.
     */
    void clearTrackInfo()
    {
        metadataTask = null;
        pendingTrack = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes dialog 2 when it exists and track info is showing.
     */
    void prepareTrackInfoDialog()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            updateTrackInfoViews();
        }
    }

    /**
     * Pushes the trackInfo fields into the views of dialog 2.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView == null)
        {
            return;
        }
        // Artist, album, year, stream status and description each show their heading, divider and
        // text only when the text is non-empty; otherwise all three are GONE. An empty title shows
        // track_has_no_title instead.
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
                titleText.setText(trackInfoTitle);
            }
            else
            {
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }
        View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
        View line = (View) trackInfoView.findViewById(R.id.artist_line);
        TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if(heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if(contentText != null)
            {
                contentText.setText(trackInfoArtist);
                contentText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if(line != null)
            {
                line.setVisibility(View.GONE);
            }
            if(contentText != null)
            {
                contentText.setVisibility(View.GONE);
            }
        }
        heading = (View) trackInfoView.findViewById(R.id.album_heading);
        line = (View) trackInfoView.findViewById(R.id.album_line);
        contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if(heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if(contentText != null)
            {
                contentText.setText(trackInfoAlbum);
                contentText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if(line != null)
            {
                line.setVisibility(View.GONE);
            }
            if(contentText != null)
            {
                contentText.setVisibility(View.GONE);
            }
        }
        heading = (View) trackInfoView.findViewById(R.id.year_heading);
        line = (View) trackInfoView.findViewById(R.id.year_line);
        contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if(heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if(contentText != null)
            {
                contentText.setText(trackInfoYear);
                contentText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if(line != null)
            {
                line.setVisibility(View.GONE);
            }
            if(contentText != null)
            {
                contentText.setVisibility(View.GONE);
            }
        }
        heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
        line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
        contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if(heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if(contentText != null)
            {
                contentText.setText(trackInfoShoutcast);
                contentText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if(line != null)
            {
                line.setVisibility(View.GONE);
            }
            if(contentText != null)
            {
                contentText.setVisibility(View.GONE);
            }
        }
        heading = (View) trackInfoView.findViewById(R.id.description_heading);
        line = (View) trackInfoView.findViewById(R.id.description_line);
        contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if(heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if(contentText != null)
            {
                contentText.setText(trackInfoDescription);
                contentText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The scroll is posted so it runs after the new text is laid out, because
                    // scrollTo clamps to the content's current height. The position is restored
                    // only when a description is shown.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if(heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if(line != null)
            {
                line.setVisibility(View.GONE);
            }
            if(contentText != null)
            {
                contentText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data)
    {
        // 50 is the code used by requestWriteSettings. When settings can be written, the
        // remembered group and row continue to the storage step; otherwise the pending request is
        // dropped.
        if (requestcode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestcode, resultcode, data);
    }

    private boolean isGsmPhone()
    {
        boolean gsm;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE yields false; GSM, CDMA and SIP radios, and a TelephonyManager that
        // is unavailable, all yield true.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            gsm = true;
        }
        else
        {
            gsm = false;
        }

        return gsm;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a ringtone has a phone radio; each failure shows its own
     * toast. SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type. It answers with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names only the three RingtoneManager types the callers pass; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text. Example: title "T", artist "A", no album, year "Y", url "U"
     * gives "T (A, Y) U". With no title only the URL is used, and a null item gives an empty
     * string, which is not wrapped.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: album "B" and year "Y" with no artist give "T (B, Y)", and a year alone
                // gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A non-shareable item leaves the URL out, so only the formatted title remains.
                if (item.isShareable())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        // Empty text is not wrapped, so the callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Dispatches on the view id. Play sends the play action with this playlist's current index, or
     * 0 without a playlist. Previous and next command the service when it plays this playlist;
     * otherwise they only move this playlist's current index and redraw the rows, and nothing
     * starts. Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
     * Looks the seek bar up on every call, since onStop nulls it. When the service plays this
     * playlist, the bar is enabled and set from the service's duration and position, the title is
     * refreshed where needed, and one-second polling starts while playing. Otherwise the bar is
     * disabled and zeroed, both times show "0:00", the title shows no_track, blinking stops and
     * the rows are redrawn.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view was dropped, nothing was shown yet, or
                // it still reads no_track. An error text set by the receiver therefore stays while
                // the view is held.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and shows "0:00".
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while this playlist is still the
                    // service's; the time label follows the thumb either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
	
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
	
    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes and update the service, adapter and indicators; LOADED also saves the
     * file and refreshes the player bar. NOT_LOADED falls back to a full expansion, and ERROR
     * stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares against the old playlist.
                // No service gives false; a service without a playlist, or with the same one,
                // gives true; a service on another playlist gives false and that playback is left
                // alone.
                boolean playlistChanged = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playlistChanged = false;
                }
                // Modes are read before the swap, so the values in force carry over to the new
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Audio585052_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null)
                {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
        
                    applyPlaylistChange(playlist);
        
                    refreshPlaylistAdapter();
        
                    Playlist.ShuffleMode shuffleModeOption = getShuffleMode();
                    updateShuffleIndicator(shuffleModeOption);
                    Playlist.RepeatMode repeatModeOption = getRepeatMode();
                    updateRepeatIndicator(repeatModeOption);
        
                    // A loaded playlist is saved again here; the expanded branch does not save,
                    // since expandPlaylist already asks for saving after expanding.
                    savePlaylistFile();
                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
        
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistChanged = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playlistChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Audio585052_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null)
                {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
        
                    applyPlaylistChange(playlist);
        
                    refreshPlaylistAdapter();
        
                    Playlist.ShuffleMode shuffleModeOption = getShuffleMode();
                    updateShuffleIndicator(shuffleModeOption);
                    Playlist.RepeatMode repeatModeOption = getRepeatMode();
                    updateRepeatIndicator(repeatModeOption);

                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopProgressIndicator();
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopProgressIndicator();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
	
    /**
     * Updates the player bar from the service's broadcasts, but only while the service plays this
     * playlist, so playback of another playlist leaves this bar unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
			
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown. Preparing shows the
                // pause button and zero time, Stopped resets the bar and blanks a real title,
                // Playing reruns updateSeekBar to restart polling, and Paused starts blinking.
                // Afterwards the rows are redrawn so they show the new state.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
        
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A non-empty text while the service is
                // stopped becomes "" if the title currently shows anything other than no_track,
                // and is otherwise shown as sent.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1024037.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; updateSeekBar does not overwrite
                // it while the title view stays referenced.
                String errorText = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.action.LOAD", null, this, Audio585052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585052_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes through setCurrentPlaylist; the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1024037.Audio585052.PlaylistManager.action.SAVE", null, this, Audio585052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585052_playlist.json");
        Audio585052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible, and pause only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before the menu exists, the request is remembered in startProgressWhenReady;
     * onCreateOptionsMenu acts on it and onSaveInstanceState keeps it.
     */
    private void startProgressIndicator()
    {
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu built later shows no spinner.
     */
    private void stopProgressIndicator()
    {
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle icon with the secondary tint. SHUFFLE keeps
     * the current icon and switches to the primary tint, so only the colour shows the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            Drawable drawable = null;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    if (drawable == null)
                    {
                        drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    }
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    if (drawable == null)
                    {
                        drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    }
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon. OFF and ALL_TRACKS share the repeat icon and differ only in
     * tint, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            Drawable drawable = null;
            switch (repeatMode)
            {
                case OFF:
                {
                    if (drawable == null)
                    {
                        drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    }
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    if (drawable == null)
                    {
                        drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    }
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    if (drawable == null)
                    {
                        drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    }
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    if (drawable == null)
                    {
                        drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    }
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick repeated taps update the visible
     * message instead of queueing several.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up on first use and cached. onStop nulls only trackTitleView and seekBar,
     * so the time views keep their references.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup, so saved state and later comparisons see
        // the text even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stopping the blinker can leave the time hidden partway through a cycle, so the view is made
     * visible afterwards. Nothing happens while currentTimeView has not yet been looked up.
     */
    private void resetTimeBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings the rows' cache states up to date once both the cache service and a playlist are
     * there. A pass still running is not started again.
     */
    private void startCacheSync()
    {
        if (cacheService != null && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Brings cache entries in line with files on disk and the service's playback, off the main
     * thread, reading the activity's fields directly. With a service, each row's cached flag and
     * DOWNLOADED state are normalised, and queued rows start downloading when auto-download is on.
     * Stale PLAYING or STREAMING rows become STOPPED, and the service's current row gets
     * STREAMING, PLAYING or PAUSED. Without a service only the flag and DOWNLOADED steps run. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio585052 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            if (activity.playlist == null || activity.cacheService == null)
            {
                return Boolean.valueOf(false);
            }
    
            // keepDownloads decides whether an existing cached file keeps its entry. dropQueued
            // holds the auto-download setting and makes queued rows start downloading.
            boolean keepDownloads = CachePolicy.isAllowed();
            boolean dropQueued = CachePolicy.isAutoDownloadEnabled();
            boolean updated = false;
            
            if (activity.audioService != null)
            {
                boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // With another playlist playing, AudioItem.empty() is compared instead, so no row
                // counts as the current one.
                AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++)
                {
                    // A cancel(true) from onStop is noticed between rows; the pass stops at the
                    // next check.
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.url;
                        boolean matches = item.isSameTrack(audioItem);
                        if (activity.cacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                // Example: a cached entry whose file exists keeps its flag when
                                // keepDownloads is on. With keepDownloads off, or with its file
                                // gone, the flag is cleared.
                                boolean unflag = true;
                                if (keepDownloads && activity.isCachedFile(cacheItem.path))
                                {
                                    unflag = false;
                                }
                                if (unflag)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry becomes NONE unless its file is kept and
                                // present, in which case it is flagged as cached; either way the
                                // row counts as updated.
                                boolean clearDownloaded = true;
                                if (keepDownloads && activity.isCachedFile(cacheItem.path))
                                {
                                    clearDownloaded = false;
                                }
                                if (clearDownloaded)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                updated = true;
                            }
        
                            // status is the state read before the changes above, so an entry just
                            // reset from DOWNLOADED is not treated as queued or playing.
                            CacheItem.CacheState status = cacheItem.state;
                            if (dropQueued && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                {
                                    activity.cacheService.startDownload(item.url);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current item of this playlist is set to STOPPED.
                                if (!playingThisPlaylist || !matches)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
    
                        if (playingThisPlaylist)
                        {
                            if (matches)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.url;
                        if (activity.cacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                boolean unflag = true;
                                if (keepDownloads && activity.isCachedFile(cacheItem.path))
                                {
                                    unflag = false;
                                }
                                if (unflag)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // continue skips updated = true for entries that needed no
                                    // change; every other branch here falls through and marks the
                                    // pass as updated.
                                    continue;
                                }
                            }
                            else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            else
                            {
                                boolean clearDownloaded = true;
                                if (keepDownloads && activity.isCachedFile(cacheItem.path))
                                {
                                    clearDownloaded = false;
                                }
                                if (clearDownloaded)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = (RecyclerView.Adapter)activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFile(String filePath)
    {
        // False without a bound cache service or with an empty path; otherwise the cache service
        // resolves the path and the file's existence decides.
        return cacheService != null && filePath != null && filePath.length() > 0 ? new File(cacheService.getItemPath(filePath)).exists() : false;
    }

    /**
     * For live stream info, the title gets two line separators and the stream's description when
     * it has one. The stream block lists five lines: online or offline (online != 0 means online),
     * current and unique listeners, peak, maximum and bitrate. Without such info only the title is
     * set and the stream block is empty. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            String description = streamInfo.getDescription();
            if (description.length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the bar up again if onStop dropped it, then zeroes it and the time label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands newPlaylist to the service. If the service holds a playlist that is not the activity's
     * but matches newPlaylist, the service's current row is carried over first. When the service
     * holds a playlist, its player state is then copied onto newPlaylist. A service playlist that
     * matches neither makes the method return without handing anything over. A service with no
     * playlist gets newPlaylist directly.
     */
    private void applyPlaylistChange(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.ensureInitialized();
                boolean isCurrent = audioServicePlaylist.isSameAs((Object)playlist);
                if (!isCurrent)
                {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Example: service index 4 that still holds the service's current item keeps
                    // index 4. Otherwise the current item is searched in newPlaylist, first as an
                    // item and then by URL. An index that is not valid, such as -1, leaves the new
                    // playlist's index unchanged.
                    int serviceCurrentIndex = audioServicePlaylist.getCurrentIndex();
                    boolean sameItem = false;
                    if (serviceCurrentIndex != -1)
                    {
                        sameItem = AudioItem.areSame(audioServicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem());
                    }
                    int currentIndex;
                    if (sameItem)
                    {
                        currentIndex = serviceCurrentIndex;
                    }
                    else
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

}
