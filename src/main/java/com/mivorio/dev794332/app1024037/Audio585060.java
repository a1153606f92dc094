/*
 * Runs the audio list screen. It shows a playlist in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls, and drives playback through AudioService and downloads
 * through AudioCacheService; both are bound in onStart and unbound in onStop. The playlist is
 * built at once from resource arrays, or, when Playlist.isExpandable says so, requested from
 * Audio585060_PlaylistManager, whose loaded or expanded result comes back as a local broadcast and
 * is read from its static current playlist. The playlist field is the shared hub: the service
 * connection, the receivers, the menus and the background CacheSyncTask all read it, and
 * isPlayingThisPlaylist decides whether service events and controls apply to it. Shuffle and
 * repeat modes persist in a private preferences file, and the list scroll position in the
 * activity's own preferences.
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
import android.graphics.Color;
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
 * Acts as the click listener for its own control buttons and as the list's item-click and
 * context-menu listener. refreshPlaylistView passes this activity to AudioListAdapter three times,
 * so row taps reach onTrackSelected and long presses reach populateContextMenu, whose choices come
 * back through onContextItemSelected.
 */
public class Audio585060 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean firstRun = true;
	
	/**
	 * Delegates to the static reachabilityChecker, passing this activity and the fixed key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Analytics title and type, the toolbar flag, the detail flag and the window-colour flag are
	 * fixed constants for this screen.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio585060_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	
	/**
	 * Overridden with an empty body and no super call, so the superclass's handling of a
	 * user-initiated leave does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Sets up views, restores saved state, then decides how to get the playlist: wait for a busy
	 * playlist manager, ask it to load or expand, or build the playlist directly. Binding and
	 * receivers wait for onStart, so audioService is still null on this new instance and
	 * refreshPlaylistView's autoplay branch is left to onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained first because onStart registers, and onStop unregisters, all three local
		// receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio585060_activity_title);
		
		// Inflate ViewStub for music controls
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		// The null check covers layouts without the stub. NO_ID as the inflated id lets the
		// inflated root keep the id given in its own layout instead of taking one from the stub.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Get views for play and pause buttons
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		// Buttons are cached in fields and looked up only while unset; updatePlayPauseButtons uses
		// the same lazy pattern, so whichever runs first fills the field.
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		
		// One local is reused for the four remaining buttons; an absent button is skipped, and
		// every click lands in onClick, which switches on the view id.
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		// Initialize list view
		this.recyclerView = findViewById(R.id.recycler);
		// The recycler view is not null-checked, so the layout must contain R.id.recycler. The
		// layout manager is kept in a field because saveListState and restoreListScroll use it.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the accent colour as not yet resolved; once set from AppUtils.getNameId it is
		// passed to AppUtils.getAppName for the share fallback text.
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getNameId(this);
		}
		
		// True while track info is shown or still being fetched
		boolean trackInfoActive;
		// Each key read here is written under the same name by onSaveInstanceState. Missing keys
		// read as null, false or the given default 0.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup interrupted by recreation counts as active track info, so the playlist load
			// below is requested with a zero max age.
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Goes through setTrackTitle so the title view shows the restored text at once, before
			// the service is bound.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}
		
		// AutoPlayTrack names a row to start once both playlist and service exist; the default -1
		// means none. refreshPlaylistView or onServiceConnected consumes it and sets it back to
		// -1.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.playPending = false;
		
		// A busy manager will broadcast its result to PlaylistManagerReceiver, so no new load or
		// expand is requested and the playlist stays null until that broadcast.
		if (Audio585060_PlaylistManager.isBusy(this)) {
			// The playlist manager is already working; its result arrives by broadcast
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed; after recreation the values restored
				// from the bundle are kept.
				this.playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Audio585060_track_types,
						R.array.Audio585060_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			// Spins the refresh action while an expansion runs; if the menu does not exist yet,
			// startRefreshSpin only records the request.
			if (Audio585060_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		else {
			// Load or create playlist
			this.playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio585060_track_types,
					R.array.Audio585060_track_files);
			// An expandable playlist arrives asynchronously from the manager, so the refresh menu
			// action is enabled for it.
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				
				// Request loading playlist from saved file/start expanding if it can't be loaded
				long maxAgeMillis = (this.showingTrackInfo || trackInfoActive) ? 0 : LOAD_PLAYLIST_COOLDOWN_MS;
				// The max age is 0 while the info dialog is showing or a lookup is pending,
				// LOAD_PLAYLIST_COOLDOWN_MS otherwise. It travels as the MAX_AGE_MILLISECS extra,
				// and the receiver handles both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
				requestPlaylistLoad(maxAgeMillis);
			}
			else {
				// Get playlist
				Playlist.PlaylistBuilder nameBuilder = new Playlist.PlaylistBuilder(this);
				// Builds the playlist synchronously from the four parallel resource arrays. Its
				// name, load mode and id match those set in expandPlaylist.
				nameBuilder.name = "Audio585060/playlist_2";
				Playlist.PlaylistBuilder playlistBuilder =
						nameBuilder.withResources(this,
								R.array.Audio585060_track_files,
								R.array.Audio585060_track_titles,
								R.array.Audio585060_track_descriptions,
								R.array.Audio585060_track_types);
				
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				
				// Modes come from saved preferences first (see getEffectiveShuffleMode), since
				// this.playlist is still null here.
				playlistBuilder.shuffleMode = getEffectiveShuffleMode();
				playlistBuilder.repeatMode = getEffectiveRepeatMode();
				
				// Uses the activity's class name as the playlist id, the same value expandPlaylist
				// sets.
				playlistBuilder.playlistId = getClass().getName();
				
				this.playlist = playlistBuilder.build();
				
				// Installs the adapter now, since no manager broadcast follows for a playlist
				// built directly.
				refreshPlaylistView();
			}
		}
		
		// Makes the hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		
		// -1 equals Color.WHITE as an int, so applyColors takes its themed branch and reads the
		// active colour from the toolbar theme's text colour.
		applyColors(-1);
	}
	
	/**
	 * Each receiver field is non-null exactly while registered: created and registered in onStart,
	 * unregistered and nulled in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * startCacheSync starts a new pass only when this is null or finished; onStop cancels it and
	 * drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheOwner cacheSession;
	
	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG; later used to fill the dialog and to save
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog: saved only while the dialog is showing, reset to 0 for
	 * new info, and applied after layout in updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog, filled by fillTrackInfo or cleared by clearTrackInfo, and
	 * carried through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is pending; onPrepareDialog reads it, and showTrackInfo, a cancel or
	 * a failed asset open set it back to null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against an item url by isNewStatus and saved across recreation; volatile keeps
	 * reads and writes from different threads consistent.
	 */
	volatile String lastBadHtml;
	
	/**
	 * 86,400,000 ms is 24 hours.
	 */
	private static final long LOAD_PLAYLIST_COOLDOWN_MS = 86400000L;
	
	/**
	 * Whether the playlist comes through the manager; gates saving in onStop and the status check
	 * in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks for playback from row 0 once both playlist and service exist; cleared when acted on.
	 */
	private boolean playPending;
	private boolean configRetained;
	/**
	 * Last non-white swatch colour, used as the music controls' background.
	 */
	private int swatchColor;
	
	int accentColor = -1;
	
	/**
	 * Feature switches for the context menu: each gates adding its entry and acting on it in
	 * onContextItemSelected. shareMenuEnabled gates the toolbar share item instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	
	/**
	 * Picks an active colour and an inactive one, then tints the controls: main buttons, title and
	 * times get the active colour, the shuffle and repeat indicators the inactive one until
	 * updateShuffleIndicator and updateRepeatIndicator retint them per mode. For WHITE the active
	 * colour comes from the toolbar theme's text colour, and stays at its previous value when the
	 * theme attribute resolves to 0.
	 */
	private void applyColors(int toolbarColor) {
		if (toolbarColor == Color.WHITE) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				Context themedCtx = ThemeUtils.getTheme(this, themeRes);
				activeColor = ThemeUtils.getTextColor(themedCtx);
			}
		}
		else {
			activeColor = toolbarColor;
		}
		
		// The inactive colour falls back to the active one when the theme attribute resolves to 0.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			Context themedCtx = ThemeUtils.getTheme(this, themeRes);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedCtx, activeColor);
		}
		
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView smallView = findViewById(R.id.indicator_shuffle);
		if (smallView != null) {
			smallView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		smallView = findViewById(R.id.indicator_repeat);
		if (smallView != null) {
			smallView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}
	
	/**
	 * A WHITE swatch leaves the controls background as it was; the toolbar colour goes to
	 * applyColors in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != Color.WHITE) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyColors(toolbarColor);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Binds the audio service once per start, binds the cache service, registers the three local
	 * receivers and redraws the playback area. The cache service is bound without a guard, and
	 * onStop unbinds it without one, so those two calls must stay paired one to one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Connect to audio service
		if (!this.serviceBound && !this.serviceBindPending) {
			// serviceBindPending stays true after the connection arrives and is cleared only in
			// onStop, so this block runs once per start even before onServiceConnected fires.
			this.serviceBindPending = true;
			// Action START with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service for this
			// binding when it is not already running.
			Intent audioIntent = new Intent("com.mivorio.dev794332.app1024037.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Connect to audio cache service
		bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Initialize playback state receiver
		if (this.audioServiceReceiver == null) {
			// Five actions are delivered: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
			// POSITION_CHANGED, TRACK_CHANGED and ERROR. AudioServiceReceiver compares against the
			// same strings, so adding an action means changing both places.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1024037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		
		// Register set ringtone receiver
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}
		
		// Register playlist manager receiver
		if (this.playlistManagerReceiver == null) {
			// Five manager actions; PlaylistManagerReceiver compares against the same five
			// strings.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}
		
		// With no service yet, or a service on another playlist, this shows the disabled no-track
		// state until onServiceConnected redraws.
		refreshPlaybackUi();
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed according to the manager's
	 * last recorded status: EXPANDED expands again, SAVED reloads with LOAD_PLAYLIST_COOLDOWN_MS
	 * as the max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (this.playlistIsExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio585060_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(LOAD_PLAYLIST_COOLDOWN_MS);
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

	/**
	 * Writes the first fully visible row and the playlist position before the activity can be
	 * stopped, then clears configRetained, which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Save position in list
		saveListState();
		
		this.configRetained = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist, then tears down in the reverse of onStart: sync task, cache
	 * binding, audio binding, receivers, cached views and spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager reports it is already saving; savePlaylist hands this.playlist
		// to the manager before starting the save.
		if (this.playlistIsExpandable && !Audio585060_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		// Cancel sync task
		if (this.cacheSyncTask != null) {
			// Cancelled before the cache service is dropped below, since its background loop reads
			// activity.audioCacheService.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbind from audio cache service
		unbindService(this.cacheServiceConnection);
		// audioCacheService is nulled so the context menu falls back to sending intents to
		// AudioCacheService.
		this.cacheBound = false;
		this.audioCacheService = null;
		
		// Unbind from audio service, also while the bind is pending or the service disconnected
		if (this.serviceBound || this.serviceBindPending) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		
		// Unregister audio receiver
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		// Unregister set ringtone receiver
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		// Unregister playlist manager receiver
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Clear view cache
		this.trackTitleView = null;
		// Together with trackTitleView above, clearing cached views makes refreshPlaybackUi and
		// setTrackTitle look them up again on the next start; a null seekBar also stops
		// progressUpdater from rescheduling itself.
		this.seekBar = null;
		
		// Also clears a pending spin, so the next menu creation does not start one.
		stopRefreshSpin();
	}

	/**
	 * Cancels a running info lookup and drops the pending item and service reference before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		this.blinker.stop();
		
		super.onDestroy();
	}
	
	/**
	 * Marks configRetained before delegating; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value that onCreate restores. The scroll offset is written only while the info
	 * dialog is showing and its view exists, so otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private Toast statusToast = null;

	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart;
	 * neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound has been set
			}
			else if ("com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}
	
	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the effective shuffle and repeat modes, sync it to the service and redraw;
	 * NOT_LOADED falls back to expanding the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before this.playlist is replaced: true when the service has no playlist,
				// or has one matching the old activity playlist. Only then is the new playlist
				// pushed again and the resume position reset below, and it can be true only while
				// audioService is non-null.
				boolean isStreamingNow = false;
				if (Audio585060.this.audioService != null) {
					Playlist prevPlaylist = Audio585060.this.audioService.getPlaylist();
					isStreamingNow = (prevPlaylist == null ||
						  prevPlaylist.isSameAs(Audio585060.this.playlist));
				}
				
				// Set shuffle and repeat mode immediately, dont wait for list to repopulate
				Playlist.RepeatMode repeatMode = Audio585060.this.getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio585060.this.getEffectiveShuffleMode();
				
				// The manager keeps its result in a static field; null leaves the current playlist
				// and the screen untouched.
				Playlist newPlaylist = Audio585060_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio585060.this.playlist = newPlaylist;
					
					// The modes were read before the swap, from preferences or the old playlist,
					// so any modes carried by the loaded playlist are overwritten.
					Audio585060.this.playlist.repeatMode = repeatMode;
					Audio585060.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio585060.this.playlist);
					
					// Now present list view
					refreshPlaylistView();
					
					updateShuffleIndicator(Audio585060.this.getEffectiveShuffleMode());
					updateRepeatIndicator(Audio585060.this.getEffectiveRepeatMode());
					
					// Writes the freshly loaded playlist back through the manager; onStop checks
					// isSaving before saving again.
					savePlaylist();
					
					if (isStreamingNow) {
						Audio585060.this.audioService.setPlaylist(Audio585060.this.playlist);
						Audio585060.this.audioService.resumePosition = 0;
					}
					
					refreshPlaybackUi();
					
					// A paused service on this playlist makes the current time blink, as
					// onServiceConnected also does.
					if (Audio585060.this.audioService != null && isPlayingThisPlaylist()
							&& Audio585060.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist to load, expand it instead
				expandPlaylist();
			}
			else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// spinner stops even when no playlist came back.
				boolean isStreamingNow = false;
				if (Audio585060.this.audioService != null) {
					Playlist prevPlaylist = Audio585060.this.audioService.getPlaylist();
					isStreamingNow = (prevPlaylist == null ||
							prevPlaylist.isSameAs(Audio585060.this.playlist));
				}
				
				// Set shuffle and repeat mode immediately, dont wait for list to repopulate
				Playlist.RepeatMode repeatMode = Audio585060.this.getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio585060.this.getEffectiveShuffleMode();
				
				Playlist newPlaylist = Audio585060_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio585060.this.playlist = newPlaylist;
					
					Audio585060.this.playlist.repeatMode = repeatMode;
					Audio585060.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio585060.this.playlist);
					
					// Now present list view
					refreshPlaylistView();
					
					updateShuffleIndicator(Audio585060.this.getEffectiveShuffleMode());
					updateRepeatIndicator(Audio585060.this.getEffectiveRepeatMode());
					
					if (isStreamingNow) {
						Audio585060.this.audioService.setPlaylist(Audio585060.this.playlist);
						Audio585060.this.audioService.resumePosition = 0;
					}
				}
				
				stopRefreshSpin();
			}
			else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving
			}
			else if ("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException when the extra names no PlaylistStatus
				// constant.
				String statusStr = intent.getStringExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					// Only an expansion error changes the UI here: it stops the refresh spinner.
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
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist currentPlaylist) {
		// Trace: if the service already holds a playlist matching this.playlist, only its playback
		// state is copied over. If it holds one matching neither this.playlist nor
		// currentPlaylist, the method returns without touching the service. Otherwise the
		// service's current item is located in currentPlaylist and made current there. With no
		// service playlist the new one is handed over directly, and every hand-over resets
		// resumePosition to 0.
		if (this.audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSameAs((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(currentPlaylist)) {
						return;
					}
					// Set index so playback can resume where left off
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when it is set and still points at the
					// item the service reports as current; otherwise that item is searched for in
					// currentPlaylist, first as an item and then by url, and no current item gives
					// -1.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = currentPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = currentPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					
					// An index that isValidIndex rejects, such as -1 after a failed search, leaves
					// currentPlaylist's current index unchanged.
					if (currentPlaylist.isValidIndex(currentIndex)) {
						currentPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the state keeps playerState set, which saveListState needs for its
				// name() call.
				currentPlaylist.playerState = this.audioService.getPlaybackState();
			}
			
			this.audioService.setPlaylist(currentPlaylist);
			this.audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * True while the info dialog is open; cleared by its OK button or by cancelling, and saved and
	 * restored with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Completes a lookup: clears the task and the pending item at once, then posts the dialog swap
	 * to handler, which was created with the activity and so runs the work on that thread's
	 * looper.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// builds it fresh through onCreateDialog.
					removeDialog(GET_TRACK_INFO_DIALOG);
					
					fillTrackInfo(item, result);
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which fills the views from the fields set
					// just above.
					showDialog(TRACK_INFO_DIALOG);
					
					isNewStatus(item.url);
				}
			});
		}
	}
	
	/**
	 * Example: item "Song" with server description "Jazz" gives the title "Song", two platform
	 * line separators, then "Jazz"; an empty description gives just "Song". The server section
	 * lists online status (online meaning any non-zero value), listeners, peak, maximum and
	 * bitrate. A null result, or the StreamInfo.empty() value compared by reference, keeps the
	 * plain title and blanks the server text, which hides that section.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo result) {
		if (result != null && result != StreamInfo.empty()) {
			// Title, a blank line, then the description reported by the server
			String lineSeparator = System.getProperty("line.separator");
			if (result.getDescription().length() > 0) {
				trackInfoTitle = item.title +
					lineSeparator +
					lineSeparator +
					result.getDescription();
			}
			else {
				trackInfoTitle = item.title;
			}

			// Server status, listeners, peak, maximum and bitrate, one per line
			trackInfoShoutcast =
				getString(result.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineSeparator +

				getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners) + lineSeparator + 
					
				getString(R.string.metadata_peak_listeners,
					result.peakListeners) + lineSeparator + 
				
				getString(R.string.metadata_max_listeners,
						result.maxListeners) + lineSeparator + 
				
				getString(R.string.metadata_bitrate,
					result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always blanked here, so updateTrackInfoViews hides those
		// three sections; the description is the item's own.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True when html is non-null and differs from lastBadHtml. Example: with lastBadHtml null, any
	 * non-null url is new; a url equal to lastBadHtml is not, and onPrepareDialog then shows empty
	 * stream info without starting a lookup.
	 */
	private boolean isNewStatus(String html) {
		boolean changed = (html != null && !html.equals(this.lastBadHtml));
		return changed;
	}

    /**
     * Called once per id until removeDialog; the dialog is cached and reused by later showDialog
     * calls, and onPrepareDialog runs before every showing.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Kept in a field because updateTrackInfoViews and onSaveInstanceState work on this
			// view after creation.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
		case GET_TRACK_INFO_DIALOG:
			// Indeterminate spinner while a lookup runs; cancelling it cancels the task and
			// removes the dialog so a later request rebuilds it.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// When the task has already finished there is nothing to cancel, and removing
					// the dialog is left to showTrackInfo.
					if (Audio585060.this.trackInfoTask != null) {
						Audio585060.this.trackInfoTask.cancel(true);
						Audio585060.this.trackInfoTask = null;
						Audio585060.this.pendingTrackItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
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
    
    /**
     * For the progress dialog this is where the lookup starts, so every
     * showDialog(GET_TRACK_INFO_DIALOG) begins a new lookup for pendingTrackItem. Live items query
     * stream info, asset items are read from the app's assets, and the rest are fetched by url.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			prepareTrackInfoDialog();
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem item = this.pendingTrackItem;
			
			if (item != null) {
				// For a live source only a url that isNewStatus accepts goes to StreamInfoTask;
				// any other gets StreamInfo.empty() at once, leaving only the title and
				// description.
				if (item.source.isLive()) {
					if (this.isNewStatus(item.url)) {
						this.pendingTrackItem = item;
	
						StreamInfoTask.TrackLoadListener listener = new Audio585060TrackLoadCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					this.pendingTrackItem = item;

					InfoCallback listener = new Audio585060TrackInfoCallback(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetInfoTask;
						try {
							// Example: playlist folder "music" and url "a.mp3" give "music/a.mp3";
							// a null or empty folder leaves the url unchanged.
							String path = item.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							e.printStackTrace();
							
							// If the asset can't be opened, the lookup state is cleared and
							// Audio585060ShowTrackInfoTask is posted with the item instead of a
							// task result.
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							
							if (this.handler != null) {
								this.handler.post(new Audio585060ShowTrackInfoTask(this, item));
							}
						}
					}
					else {
						// Non-live items that are not assets are looked up by their url.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.url});
					}
				}
			}
			else {
				// With no pending item, Audio585060TrackInfoErrorTask is posted instead.
				if (this.handler != null) {
					this.handler.post(new Audio585060TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Clears the lookup state and the track info fields before they are refilled.
	 */
	void clearTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
		this.trackInfoScrollY = 0;
	}
	
	/**
	 * Refreshes the info dialog from the trackInfo* fields while track info is showing.
	 */
	void prepareTrackInfoDialog() {
		if (this.showingTrackInfo && this.trackInfoView != null) {
			updateTrackInfoViews();
		}
	}
	
	/**
	 * Puts the trackInfo* fields into the info dialog's views.
	 */
	void updateTrackInfoViews() {
		if (this.trackInfoView == null) {
			return;
		}
		// The title always shows, using track_has_no_title for null or empty text. Each other
		// section is a heading, a divider line and a text, all three visible only when its field
		// is non-empty; views missing from the layout are skipped.
		TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
				titleTextView.setText(this.trackInfoTitle);
			}
			else {
				titleTextView.setText(getString(R.string.track_has_no_title));
			}
		}
		
		View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
		if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(this.trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
		if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				albumText.setText(this.trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}
		
		View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
		if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				yearText.setText(this.trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}
		
		View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
		if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null) {
				shoutcastText.setText(this.trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (shoutcastText != null) {
				shoutcastText.setVisibility(View.GONE);
			}
		}
		
		View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
		if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(this.trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				
				// Scroll to saved position
				final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				// Posted so the scroll is applied after the new text is laid out. Only the
				// description branch restores the offset, so without a description the saved
				// offset is not applied.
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
		else {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
		}
	}
    
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

	/**
	 * Resumes the set-as-sound flow after the write-settings screen: when writing is now allowed
	 * and both pending values are set, the storage permission step follows; otherwise the pending
	 * request is dropped. pendingRingtoneType holds the list row here, as
	 * requestSettingsPermission stored it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingRingtoneType != -1) {
					requestStoragePermission(this.pendingPermissionCode, this.pendingRingtoneType);
				}
			}
			else {
				this.pendingPermissionCode = -1;
				this.pendingRingtoneType = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing telephony service counts as capable; only PHONE_TYPE_NONE, a device with no phone
	 * radio, returns false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and for ringtones a phone-capable device; each failure shows a long toast and stops. Only
	 * then is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				
				if (this.playlist.isValidIndex(position)) {
					selectedItem = this.playlist.getItem(position);
				}
				
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						Toast.makeText(Audio585060.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio585060.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent ringtoneIntent = new Intent(Audio585060.this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(Audio585060.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio585060.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio585060.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by setAsSound have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return name;
	}

	/**
	 * Read-only mounted storage fails this check, since that state differs from MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The URL is
	 * appended after a space when isShareable() is true. With no title, the URL alone is used. A
	 * non-empty result is wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem selectedItem) {
		String message = "";
		
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.year;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				// Example: only album "B" and year "1999" give "Song (B, 1999)"; with none of the
				// three the title stays bare.
				if (haveArtist || haveAlbum || haveYear) {
					String description = title + " (";
					
					if (haveArtist) {
						description += artist;
						
						if (haveAlbum) {
							description += ", " + album;
						}
						
						if (haveYear) {
							description += ", " + year;
						}
					}
					else if (haveAlbum) {
						description += album;
						
						if (haveYear) {
							description += ", " + year;
						}
					}
					else if (haveYear) {
						description += year;
					}
					
					description += ")";
					
					title = description;
				}
				
				message = title;
				
				if (selectedItem.isShareable()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += selectedItem.url;
				}
			}
			else {
				// Untitled items use the url whether or not isShareable is true; a null or empty
				// url leaves the message empty.
				String url = selectedItem.url;
				if (url != null && url.length() > 0) {
					message = selectedItem.url;
				}
			}
		}
		
		// An empty message stays empty so callers can fall back to the app-name text.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Play always hands this.playlist to the service and starts at its current index; previous and
	 * next go to the service only when it plays this playlist, and otherwise just move the
	 * selection locally.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (this.audioService != null) {
					// Replaces the service's playlist even if it was playing another one, and
					// resets the resume position; without a playlist the track index sent is 0.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					
					// Start playing
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					// Record analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					// Pause and stop are sent as service start intents using the action strings
					// the service reports.
					AudioService localService = this.audioService;
					Intent pauseIntent = new Intent(localService.getPauseAction(), null, this, localService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					AudioService localService = this.audioService;
					Intent stopIntent = new Intent(localService.getStopAction(), null, this, localService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (this.playlist != null) {
						// Move to previous item
						this.playlist.previous();
						// The whole list is redrawn so rows reflect the new current index.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio585060.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (this.playlist != null) {
						// Move to next item
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio585060.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes
				// SEQUENTIAL, each with a confirming toast.
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting and toasting each
				// step.
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				switch (mode) {
				case OFF: {
					saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					saveRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * Set when a spin was requested before the refresh item existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the menu keeps its refresh item; true for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	
	/* Activity options menu methods */
	
	private void startRefreshSpin() {
		// Shows the spinner as the refresh item's action view, or records the request when the
		// menu is not built yet.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressPending = false;
		}
		else {
			this.startProgressPending = true;
		}
	}

	private void stopRefreshSpin() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressPending = false;
	}
	
	/**
	 * Share is shown as an always-visible action when enabled and removed otherwise; the refresh
	 * item is kept only when needRefreshAction holds, and a pending spin starts as soon as the
	 * item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// Start progress if spin is pending
			if (this.startProgressPending) {
				startRefreshSpin();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries matching the effective modes; any repeat mode other than
	 * ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int shuffleModeId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(shuffleModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK: {
					repeatModeId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					repeatModeId = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				MenuItem modeItem = submenu.findItem(repeatModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistView scrolls the rebuilt
				// list back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat items count as handled only when a playlist exists; without one they fall
			// through to the superclass.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					saveRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: { setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break; }
			case R.id.shuffle_mode_on: { setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break; }
			case R.id.share: {
				// Share text in order of preference: the service's now-playing text plus the url
				// of a shareable current item when the service has a track; else a description of
				// the playlist's current row; else listening_to with the app name.
				String shareText = "";
				
				if (this.audioService != null && this.audioService.hasTrack()) {
					String titleStr = this.audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (titleStr != null && titleStr.length() > 0 &&
							!titleStr.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleStr);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.url;
						}
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = describeNowPlaying(this.playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			// Only reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(Audio585060.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				AudioService localService = this.audioService;
				if (localService != null) {
					Intent stopIntent = new Intent(localService.getStopAction(), null, this, localService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			default: {
				break;
			}
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Applies the mode to the activity playlist, then to the service's playlist, persists it and
	 * toasts the confirmation. In SHUFFLE the activity playlist is always reshuffled, while the
	 * service playlist is reshuffled only when there is no activity playlist or its order differs,
	 * so one that already shares the activity's order is left as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		
		if (confirmation != null && confirmation.length() > 0) {
			showToast(confirmation);
		}
	}
	
	/**
	 * The saved preference wins. Because getSavedRepeatMode defaults to OFF whenever preferences
	 * exist, the playlist and service fallbacks run only when getActivityPreferences yields null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same order as getEffectiveRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Modes are stored by enum name; valueOf throws IllegalArgumentException for a stored name
	 * that is no RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	
	/**
	 * Service first, then playlist, indicator and preference, so playback and UI agree before the
	 * toast; a null confirmation, as from the options menu, shows no toast.
	 */
	private void saveRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (confirmation != null && confirmation.length() > 0) {
			showToast(confirmation);
		}
	}
	
	/**
	 * One private file holds REPEAT_MODE and PLAYLIST_MODE; list scroll state lives separately in
	 * getPreferences.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.mivorio.dev794332.app1024037.AudioActivity", MODE_PRIVATE);
	}
	
	private int lastRotation = -1;

	private AudioService audioService;
	/**
	 * On connect it takes the service from the binder's reference, redraws, reconciles the two
	 * playlists and then consumes any pending autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceReference.get() can yield null, which is why audioService is null-checked below
			// even after a successful connection.
			Audio585060.this.audioService = (AudioService) binder.serviceReference.get();
			
			// serviceBindPending is left set; onStop clears both flags together.
			Audio585060.this.serviceBound = true;
			refreshPlaybackUi();
			
			if (Audio585060.this.audioService != null && isPlayingThisPlaylist()
					&& Audio585060.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			
			if (Audio585060.this.playlist != null && Audio585060.this.audioService != null) {
				Playlist servicePlaylist = Audio585060.this.audioService.getPlaylist();
				// A non-empty matching service playlist is adopted, so activity, adapter and
				// service share one object; a non-empty playlist that does not match is left alone
				// and the activity keeps its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio585060.this.playlist.isSameAs(servicePlaylist)) {
						// Service already plays this playlist - use its copy
						Audio585060.this.playlist = servicePlaylist;
						Audio585060.this.audioService.resumePosition = 0;
						Audio585060.this.audioService.setResumePending(false);
						AudioListAdapter listAdapter = (AudioListAdapter) Audio585060.this.recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service has no playlist yet, give it the activity's
					Audio585060.this.audioService.setPlaylist(Audio585060.this.playlist);
					Audio585060.this.audioService.resumePosition = 0;
					Audio585060.this.audioService.setResumePending(false);
				}
				
				// An explicit track from the launching intent takes priority over a pending play
				// request, which always starts at track 0. As in refreshPlaylistView, it starts
				// only a stopped service, or one paused on another playlist.
				if (Audio585060.this.autoPlayTrack >= 0) {
					if (Audio585060.this.audioService.isStopped() || (Audio585060.this.audioService.isPaused()
							&& !Audio585060.this.playlist.isSameAs(Audio585060.this.audioService.getPlaylist()))) {
						playTrackAt(Audio585060.this.autoPlayTrack);
					}
					Audio585060.this.autoPlayTrack = -1;
					Audio585060.this.playPending = false;
				}
				else if (Audio585060.this.playPending) {
					// A plain pending play starts from row 0, without the state checks applied to
					// autoPlayTrack.
					playTrackAt(0);
					Audio585060.this.playPending = false;
				}
			}
			
			// The indicators refresh from the effective modes even when there is no playlist.
			updateShuffleIndicator(Audio585060.this.getEffectiveShuffleMode());
			updateRepeatIndicator(Audio585060.this.getEffectiveRepeatMode());
		}

		// Only the bound flag drops; audioService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			Audio585060.this.serviceBound = false;
		}
	};

	/**
	 * Sets the playlist index first, even when nothing can be played; playback starts only when
	 * the adapter has an item at index and the service is bound. Example: index 3 with
	 * audioService null just moves the selection to row 3.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		
		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
		
		if (selectedItem != null && Audio585060.this.audioService != null) {
			Audio585060.this.audioService.setPlaylist(Audio585060.this.playlist);
			Audio585060.this.audioService.resumePosition = 0;
			
			Audio585060.this.audioService.setResumePending(false);
			
			// Start playing
			Intent playIntent = new Intent(Audio585060.this.audioService.getPlayAction(), null, Audio585060.this, Audio585060.this.audioService.getClass());
			playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", index);
			Audio585060.this.startService(playIntent);
			
			// Forces setTrackTitle to look the title view up again.
			Audio585060.this.trackTitleView = null;
			// When not bound yet, the play intent itself is used to bind and onServiceConnected
			// redraws later; otherwise the UI redraws now.
			if (!Audio585060.this.serviceBound) {
				Audio585060.this.serviceBindPending = true;
				Audio585060.this.bindService(playIntent, Audio585060.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Stores a playlist built from name, load mode, modes and id, without withResources, as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save it to Audio585060_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR,
	 * and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.EXPAND", null, Audio585060.this.getApplicationContext(), Audio585060_PlaylistManager.class);
		
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio585060/playlist_2";
		
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		
		playlistBuilder.shuffleMode = Audio585060.this.getEffectiveShuffleMode();
		playlistBuilder.repeatMode = Audio585060.this.getEffectiveRepeatMode();
		
		playlistBuilder.playlistId = Audio585060.this.getClass().getName();
		
		Audio585060_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		expanderIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio585060_track_files);
		expanderIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio585060_track_titles);
		expanderIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio585060_track_descriptions);
		
		expanderIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio585060_track_types);
		
		expanderIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585060_playlist.json");
		
		// Automatically save new playlist
		expanderIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expanderIntent);
		
		startRefreshSpin();
	}
	
	/* List view methods */
	
	private void refreshPlaylistView() {
		// Installs or updates the adapter, restores the scroll, starts a cache sync and, once a
		// service is bound, consumes autoPlayTrack or playPending.
		if (this.recyclerView == null) {
			return;
		}
		
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio585060));
		}
		else {
			AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(this.playlist);
			}
		}
		
		restoreListScroll();
		
		startCacheSync();
		
		if (this.playlist != null && this.audioService != null) {
			// Start playback if needed
			if (this.autoPlayTrack >= 0) {
				// Example: a service paused on this same playlist keeps its pause and nothing
				// restarts; a stopped service, or one paused on another playlist, starts at the
				// requested row; a playing service is not interrupted. autoPlayTrack is reset in
				// every case.
				boolean streamReplaced = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !streamReplaced)) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.playPending) {
				boolean streamReplaced = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !streamReplaced)) {
					playTrackAt(0);
				}
			}
			// Cleared only when both playlist and service exist; otherwise the request waits for
			// onServiceConnected.
			this.playPending = false;
		}
	}
	
	/**
	 * Pending is set from the start of binding until onStop; bound only between onServiceConnected
	 * and a disconnect or onStop.
	 */
	private boolean serviceBindPending = false;
	private boolean serviceBound = false;
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	
	/**
	 * Scrolls to the row saved by saveListState, or row 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and with a playlist
	 * its player state and current index, all in the activity's own preferences file.
	 */
	private void saveListState() {
		// Save first fully visible position
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					
					if (this.playlist != null) {
						// playlist.playerState must be non-null here, or name() throws.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Called when an item in the list is selected; plays the selected track.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry encodes the row as its item id and the action as its group id (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 info, 11 to 19 download and playback), which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Info is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs a phone-capable device; setAsSound checks this again
		// before acting.
		if (this.ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (this.notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (this.alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (this.shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		
		// Download groups follow the row's cache state: cancel (13) while it is queued or
		// downloading, delete (19) once its file is cached, else download and play (11) and
		// download (12). Live streams and rows that are not downloadable get none.
		if (item != null && item.isDownloadable() && !item.source.isLive()) {
			// With no bound cache service, CacheItem.empty() is checked instead of the row's cache
			// entry.
			CacheItem cacheItem = this.audioCacheService != null
					? this.audioCacheService.getItem(item.url) : CacheItem.empty();
			if (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheItem.cached) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Playback groups follow the row's state in the service: pause (16) or resume (15), and
		// stop (17), on the service's current row; play (14) on any other. Restart (18) acts on
		// the current row, and on others while the cache service is bound.
		boolean currentRow = isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
		if (currentRow && this.audioService.isPlaying()) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		else if (currentRow && this.audioService.isPaused()) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		}
		else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (currentRow && !this.audioService.isStopped()) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (currentRow || (this.audioService != null && this.audioCacheService != null)) {
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}
	
	/**
	 * The item id is the row and the group id the action; id -1 and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selectedPosition = menuItem.getItemId();
		if (selectedPosition != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 first need permission to write system settings, then storage
				// permission; each request records the action and row so the flow can continue
				// after a system screen or permission prompt.
				case 1: {
					// Set as ringtone
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, selectedPosition);
						}
						else {
							requestSettingsPermission(1, selectedPosition);
						}
					}
					break;
				}
				case 2: {
					// Set as notification sound
					if (this.notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, selectedPosition);
						}
						else {
							requestSettingsPermission(2, selectedPosition);
						}
					}
					break;
				}
				case 3: {
					// Set as alarm sound
					if (this.alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, selectedPosition);
						}
						else {
							requestSettingsPermission(3, selectedPosition);
						}
					}
					break;
				}
				case 4: {
					// Share
					if (this.shareEnabled) {
						// Uses describeNowPlaying for the chosen row, with the same app-name
						// fallback as the toolbar share.
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem selectedItem = this.playlist.getItem(selectedPosition);
							if (selectedItem != null) {
								String shareText = describeNowPlaying(selectedItem);
								
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(Audio585060.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio585060.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				
				case 6: {
					// Track info
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(selectedPosition);
						if (selectedItem != null) {
							// Set before showDialog because onPrepareDialog reads it to start the
							// lookup.
							this.pendingTrackItem = selectedItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				
				case 11: {
					// Download to cache and play when ready
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(selectedPosition);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							// The play intent is wrapped in a PendingIntent and handed to the
							// cache service as the autoplay intent; each PendingIntent here takes
							// its own IdGenerator.next() request code.
							int playRequestId = IdGenerator.next();
	
							Playlist currentPlaylist = this.playlist;
							String resumeTitle = selectedItem.title;
							
							// Start service
							Intent playIntent = new Intent("com.mivorio.dev794332.app1024037.audio.action.PLAY", null, this, AudioService.class);
							// Besides row and player type, the play intent carries the playlist
							// id, the manager's action prefix, the title when non-empty, and a
							// PendingIntent that reloads Audio585060_playlist.json through the
							// manager.
							playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TRACK_INDEX", selectedPosition);
							playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
	
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							
							playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_MANAGER_PREFIX", Audio585060_PlaylistManager.getActionPrefix());
	
							if (resumeTitle != null && !resumeTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.TITLE", resumeTitle);
							}
							
							Intent loadPlaylistIntent = Audio585060_PlaylistManager.createLoadIntent(this, "Audio585060_playlist.json");
							
							playIntent.putExtra("com.mivorio.dev794332.app1024037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this, IdGenerator.next(), loadPlaylistIntent, 0));
	
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
							
							if (autoPlayPendingIntent != null) {
								// A bound cache service takes the request directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY extras starts the service.
								if (this.audioCacheService != null) {
									this.audioCacheService.queueDownload(selectedItem.url, false, true, autoPlayPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", selectedItem.url);
									downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									
									startService(downloadIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(Audio585060.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				
				case 12: {
					// Download to cache in the background
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(selectedPosition);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							// Same fallback as group 11, with AUTOPLAY false and no play intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(selectedItem.url);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.mivorio.dev794332.app1024037.extra.AUTOPLAY", false);
								
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				
				case 13: {
					// Abort download
					if (this.playlist != null && this.audioCacheService != null) {
						// Cancelling needs the bound cache service; there is no intent fallback.
						AudioItem selectedItem = this.playlist.getItem(selectedPosition);
						if (selectedItem != null) {
							this.audioCacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				}
				
				// Play and resume both go through playTrackAt, which sends the play action for the
				// row.
				case 14:
				case 15: {
					// Make the tapped item active and play
					playTrackAt(selectedPosition);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				// Pause and stop act only on the row the service is playing from this playlist,
				// and clear any pending resume first.
				case 16: {
					// Pause
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition)) {
						this.audioService.resumePosition = 0;
						this.audioService.setResumePending(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				case 17: {
					// Stop
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition)) {
						this.audioService.resumePosition = 0;
						this.audioService.setResumePending(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				
				// Example: on the service's current row, playback seeks to 0 and the url's stored
				// value is reset when the cache service is bound; on another row only the stored
				// value is reset, and without a cache service nothing changes and the list is not
				// redrawn.
				case 18: {
					// Reset resume position
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition)) {
							this.audioService.resumePosition = 0;
							this.audioService.setResumePending(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemValue(this.playlist.getUrl(selectedPosition), 0);
							}
							changed = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setItemValue(this.playlist.getUrl(selectedPosition), 0);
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
				}
				
				// Deletes through the bound service, otherwise with a DELETE intent to
				// AudioCacheService.
				case 19: {
					// Delete cached file
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(selectedPosition);
						if (selectedItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(selectedItem.url);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev794332.app1024037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev794332.app1024037.extra.FROM_URI", selectedItem.url);
								
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Records action and row. Without the permission it shows a rationale dialog when the system
	 * asks for one, or requests directly, finishing in onRequestPermissionsResult; with it,
	 * setAsSound runs at once and the pending values are cleared.
	 */
	private void requestStoragePermission(int contextMenuId, int selectedPosition) {
		this.pendingPermissionCode = contextMenuId;
		this.pendingRingtoneType = selectedPosition;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is the action 1 to 3, which
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Audio585060.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingPermissionCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
				return;
			}
			
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					contextMenuId);
			// The pending values stay set so onRequestPermissionsResult can read the row.
			return;
		}
		
		// Permission is already available
		switch (contextMenuId) {
			case 1: {
				setAsSound(selectedPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(selectedPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}

		this.pendingPermissionCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * -1 means no pending request; pendingPermissionCode holds the action 1 to 3 and
	 * pendingRingtoneType the list row.
	 */
	private int pendingPermissionCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Request codes 1 to 3 match the actions; an empty grant array, as on a cancelled request,
	 * does nothing. The pending values are cleared after every request code, including ones passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingPermissionCode = -1;
		this.pendingRingtoneType = -1;
	}
	
	/**
	 * Asks first, then opens the system write-settings screen for this app with
	 * REQUEST_ACTION_WRITE_SETTINGS; onActivityResult continues the flow. Declining or cancelling
	 * clears the pending values.
	 */
	private void requestSettingsPermission(int contextMenuId, int selectedPosition) {
		this.pendingPermissionCode = contextMenuId;
		this.pendingRingtoneType = selectedPosition;
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open for this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024037"));
						startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		};
		
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			clickListener, cancelListener);
	}

	/**
	 * Before Android M there is no separate write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * View references cached by the lazy finders below; trackTitleView and seekBar are cleared in
	 * onStop.
	 */
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	
	/**
	 * Refresh UI components that reflect the current playback state: seek position, play/pause state,
	 * and the track title.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up fresh on every call; without it nothing at all is updated.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise the bar is
			// disabled, times read 0:00 and the title shows no_track.
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is overwritten only when no view is cached, no status is set, or
					// the status is the no_track text, so a title or error message set by a
					// broadcast stays when a view is cached.
					if (this.trackTitleView == null ||
							this.statusText == null ||
							this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					int position = this.audioService.getPosition();
					// A position of -1 from the service shows as 0:00; any other value is
					// formatted by TimeFormatter.
					if (position != -1) {
						this.seekBar.setProgress(position);
						String timeStr = TimeFormatter.format(position);
						setCurrentTime(timeStr);
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						String timeStr = TimeFormatter.format(duration);
						setTotalTime(timeStr);
					}
					else {
						setTotalTime("0:00");
					}
					
					// Start automatic progress updating
					if (this.audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop, which reposts itself while
						// playback continues.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				
				// Replaced on every refresh. Only user drags seek, and only if this playlist is
				// still the service's at that moment; the time label follows the drag either way
				// while a service exists.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio585060.this.audioService != null) {
								if (isPlayingThisPlaylist()) {
									Audio585060.this.audioService.seekTo(progress);
								}
								String timeStr = TimeFormatter.format(progress);
								setCurrentTime(timeStr);
							}
						}
					}
				});
				
				// Update buttons here
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				
				// Update buttons here
				updatePlayPauseButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The max age travels as MAX_AGE_MILLISECS with the file name; the answer arrives as a
	 * PlaylistManagerReceiver broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.LOAD", null, this, Audio585060_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585060_playlist.json");
		loadIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * The intent carries only the file name; the playlist itself goes to the manager as its static
	 * current playlist, set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev794332.app1024037.Audio585060.PlaylistManager.action.SAVE", null, this, Audio585060_PlaylistManager.class);
		
		saveIntent.putExtra("com.mivorio.dev794332.app1024037.PlaylistManager.extra.FILENAME", "Audio585060_playlist.json");
		
		Audio585060_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		startService(saveIntent);
	}
	
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	private Playlist playlist;
	
	/**
	 * True only with service and playlist both present and the service's playlist matching this
	 * one; the service receiver, previous and next, the seek bar and several context entries
	 * depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
	}
	
	/**
	 * Example: isPlaying true while the service plays another playlist still shows the play
	 * button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingThisPlaylist());
		
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE only retints the current image with the active colour; every other mode resets the
	 * image and uses the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one image in the active colour, ALL_TRACKS ends with the
	 * normal image in the active colour, and OFF and anything else use it in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (repeatMode) {
			case OFF: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	/**
	 * A single Toast is reused, so rapid toggles replace its text rather than queuing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}
	}
	
	/* Seek bar and blinker methods */
	
	private void setTotalTime(String timeStr) {
		if (this.timeTotalView == null) {
			this.timeTotalView = findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(timeStr);
		}
	}
	
	private void setCurrentTime(String timeStr) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeStr);
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so it is still saved and compared
	 * against no_track later.
	 */
	private void setTrackTitle(String titleStr) {
		this.statusText = titleStr;
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(titleStr);
		}
	}
	
	/**
	 * Needs the time view already found; the view is made visible as the blink starts.
	 */
	private void startBlink() {
		if (this.blinker != null && this.timeCurrentView != null) {
			this.blinker.start();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Leaves the time view visible whatever phase the blink stopped in.
	 */
	private void stopBlink() {
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * False without a bound cache service or with a null or empty path; otherwise the path is
	 * mapped by the cache service and checked on disk.
	 */
	private boolean fileExists(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Last text given to setTrackTitle; compared against no_track to decide when a title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Blink phase: the next tick shows the time when true and hides it when false, then flips.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run updates the bar and time, then reposts itself after 1000 ms while the service
	 * plays; a paused service, a null service or a null seekBar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio585060.this.audioService != null) {
				if (Audio585060.this.seekBar != null) {
					int position = Audio585060.this.audioService.getPosition();
					if (position != -1) {
						Audio585060.this.seekBar.setProgress(position);
						String timeStr = TimeFormatter.format(position);
						setCurrentTime(timeStr);
					}
					else {
						Audio585060.this.seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					// Keep updating while playing
					if (Audio585060.this.audioService.isPlaying()) {
						Audio585060.this.seekBar.postDelayed(Audio585060.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * On connect it selects the cache file audio_cache.dat, starts merging from
	 * Audio585060_cache.dat, then syncs row states now that the cache service is available.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio585060.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();

			Audio585060.this.cacheBound = true;
			
			Audio585060.this.audioCacheService.selectCache("audio_cache.dat");
			
			Audio585060.this.audioCacheService.startMergeAndDelete("Audio585060_cache.dat");
			
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			// Drops the bound flag and cacheSession; audioCacheService itself is nulled only in
			// onStop.
			Audio585060.this.cacheBound = false;
			Audio585060.this.cacheSession = null;
		}
	};
	
	/**
	 * Brings the rows' cache states up to date once both the cache service and a playlist are
	 * there. A pass still running is not started again.
	 */
	private void startCacheSync() {
		if (this.audioCacheService != null && this.playlist != null
				&& (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			// The activity is attached before execute because doInBackground reads its fields.
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist, so events for another
	 * playlist never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				// Ignore events that aren't for the current playlist
				return;
			}
			
			if ("com.mivorio.dev794332.app1024037.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.PLAYER_TYPE", 0);
				
				// valueOf throws for a null or unknown state extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				
				switch (state) {
					// Preparing shows the new title and the pause button, with the time reset to
					// 0:00.
					case Preparing: {
						if (Audio585060.this.audioService != null) {
							setTrackTitle(Audio585060.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						Audio585060.this.stopBlink();
						if (Audio585060.this.seekBar != null) {
							Audio585060.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Playing runs a full refresh, which also restarts progress updates.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						Audio585060.this.stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					// Stopped resets bar and times; a real title is blanked to "", while no_track
					// is left as it is.
					case Stopped: {
						if (Audio585060.this.seekBar == null) {
							Audio585060.this.seekBar = findViewById(R.id.seekbar);
						}
						if (Audio585060.this.seekBar != null) {
							Audio585060.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						Audio585060.this.stopBlink();
						if (Audio585060.this.statusText != null && !Audio585060.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				
				// Rows are redrawn after every state change, including unlisted states.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev794332.app1024037.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio585060.this.seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev794332.app1024037.extra.SEEK_POSITION", 0);
					Audio585060.this.seekBar.setProgress(position);
					String timeStr = TimeFormatter.format(position);
					setCurrentTime(timeStr);
				}
			}
			else if ("com.mivorio.dev794332.app1024037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track; a new title arriving while the service is stopped and
				// a real title is shown blanks the title instead.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (Audio585060.this.audioService != null) {
						if (Audio585060.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio585060.this.statusText != null && !Audio585060.this.statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev794332.app1024037.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.mivorio.dev794332.app1024037.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a null message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Each tick toggles the current-time view; started for a paused service and stopped on
	 * preparing, playing, stop and destroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio585060.this.timeCurrentView != null) {
				if (Audio585060.this.blinkVisible) {
					Audio585060.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					Audio585060.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio585060.this.blinkVisible = !Audio585060.this.blinkVisible;
			}
		}
	});

	/**
	 * Default until onStart reads the preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Brings the cache state of every playlist item in line with the files on disk and the current playback.
	 * Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute and read from the background thread.
		 */
		Audio585060 activity;

		/**
		 * AsyncTask skips onPostExecute after a cancel, and the isCancelled check guards as well;
		 * the list is redrawn only when something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs off the main thread and reads activity fields directly. With a service bound it
		 * also marks the playing row; without one it only reconciles cache flags with the files on
		 * disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isAllowed();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist AudioItem.empty() is compared instead of the service's
					// item.
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.url;
							boolean isPlayingItem = track.isSameTrack(playingItem);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Example: a row flagged cached whose file is gone, or whose
								// storage is not allowed, loses the flag.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.fileExists(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.fileExists(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// cacheItem was read before the updates above, so this is the
								// state as found.
								CacheItem.CacheState status = cacheItem.state;
								// Queued rows start downloading only when auto-download is allowed
								// and the track is downloadable and not live; this alone does not
								// request a redraw.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isLive()) {
										activity.audioCacheService.startDownload(track.url);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isPlayingItem)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist becomes STOPPED.
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current row gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state it is skipped unchanged.
							if (playingThisPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only rows the cache knows are checked: cached rows whose
					// file exists and rows not DOWNLOADED are skipped, and every other known row
					// counts as a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.url;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.fileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.fileExists(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// false when there is no playlist or no cache service.
			return changed;
		}

		/**
		 * Nothing to undo on cancel.
		 */
		@Override
		protected final void onCancelled() {}
	}
}
