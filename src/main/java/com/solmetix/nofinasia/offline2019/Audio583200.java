/*
 * Plays a bundled or expandable audio playlist. The screen shows the playlist in a RecyclerView
 * and drives playback through a bound AudioService, which receives the playlist and start, pause,
 * stop and skip requests as Intents. The activity binds and registers its local broadcast
 * receivers in onStart, and undoes all of it in onStop; those receivers keep the seek bar, title,
 * buttons and list in step with the service and the playlist manager. Expandable playlists are
 * loaded, expanded and saved as JSON by a playlist manager service, and the results come back as
 * broadcasts. The `playlist` and `audioService` fields are the shared state that nearly every
 * method reads. Per-track context menus offer track info dialogs, setting a track as a system
 * sound behind a two-step permission flow, sharing, and download or cache actions.
 */
package com.solmetix.nofinasia.offline2019;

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
 * Acts as the click listener for the transport buttons and as the adapter's callback for both
 * track selection and building per-track context menus.
 */
public class Audio583200
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuCreator
{

	/**
	 * A value of -1 means not yet resolved; onCreate fills it from AppUtils, and the share code
	 * passes it to AppUtils.getAppName when no track text is available.
	 */
	int sourceId = -1;
	
	private static boolean enabled = true;
	/**
	 * A value of -1 means no pending request; 1, 2 and 3 are the ringtone, notification and alarm
	 * choices, matching the context-menu group ids. The same number is handed to
	 * requestPermissions, so onRequestPermissionsResult can map the answer back to the sound type.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Every cancel, deny and result path resets this field to -1 together with
	 * permissionRequestCode.
	 */
	private int pendingTrackPosition = -1; // Track position corresponding to permission request code.

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Set only when onToolbarSwatchReady receives a real colour; it is then applied as the
	 * background of the music controls.
	 */
	private int controlsColor;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	/**
	 * This starting tint for the play, pause, prev and next controls and the text views is kept
	 * only until applyThemeColors replaces it from the toolbar theme or swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * True when the track arrays must be expanded by the playlist manager instead of built
	 * directly. It is restored from the saved state, and it decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Always reset to false in onCreate. When true, the first track is started once both the
	 * service and the playlist are available, from onServiceConnected or refreshList, and the flag
	 * is then cleared.
	 */
	private boolean pendingAutoStart;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the toolbar refresh item only while it exists in the inflated menu; when it is null,
	 * showRefreshProgress records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu consumes it. It
	 * also survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private LocalBroadcastManager broadcastManager;
	// Receiver for the AudioService notifications.
	private AudioServiceReceiver audioServiceReceiver;
	// Receiver for the SetRingtoneService notifications.
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected or onStop; the
	 * audioService reference itself is cleared only in onDestroy.
	 */
	private boolean serviceBound = false;
	/**
	 * Together with serviceBound, this guards against binding twice while a connection is still on
	 * its way, and it lets onStop unbind a bind that has not connected yet.
	 */
	private boolean serviceBindPending = false;     // Set this true before a service bind operation.

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility phase of the current-time view while paused; the blinker runnable flips it on
	 * each tick.
	 */
	private boolean blinkOn = false;

	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; nothing else in this class reads it.
	 */
	private int rotation = -1;
	private AudioService audioService;
	/**
	 * Track index from the launch Intent's AutoPlayTrack extra, where -1 means none. It is
	 * consumed once, either when the service connects or by refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs on the main thread once bindService from onStart or playTrack completes. It adopts or
	 * hands over the playlist and may start playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Unwraps the service instance from the binder's serviceRef. The result is still
			// checked for null below before anything uses it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so the seek bar and title
			// reflect whatever the service is doing right now.
			updatePlayerUi();

			// Service is playing this playlist and is currently paused.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A non-empty service playlist is adopted only when it is the same playlist; a
				// different one is left alone, so another screen's queue is not overwritten.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The service has a non-empty playlist.

					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The service is playing this playlist; show the service's copy.

						playlist = servicePlaylist;
						// The retry count and auto-resume are reset whenever this activity adopts
						// or hands over a playlist, the same pair of steps that playTrack
						// performs.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						// The adapter is pointed at the service's copy, so the list highlights the
						// service's current index rather than the activity's stale one.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has an empty playlist, so hand it the current UI playlist.

					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// An explicit launch track takes precedence over pendingAutoStart. For example,
				// AutoPlayTrack=3 plays index 3 and clears both flags, so track 0 is not started
				// afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				}
				else if (pendingAutoStart)
				{
					// Start the first track.
					playTrack(0);
					pendingAutoStart = false;
				}
			}

			// Indicators are redrawn from the stored preferences after any playlist swap above.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connection, this stores the cache service and points it at the shared cache file. It then
	 * folds this screen's own cache file into the shared one.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			
			cacheServiceBound = true;
			
			// The switch happens before the merge, so the merged entries land in the shared file
			// and not in the old one.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio583200_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			
			// Dropping the listener on disconnect means no cache notifications are forwarded to a
			// service that has gone away.
			if (cacheListener != null)
			{
				cacheListener = null;
			}
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheStatusNotifier cacheListener;
	private CacheSyncTask cacheTask;
	private String statusText;
	/**
	 * Each BlinkTimer tick toggles the current-time view. Because blinkOn starts false, the first
	 * tick hides the text, the second shows it, and so on.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the seek bar and the elapsed time once, then reposts itself every 1000 ms while
	 * the service reports playing. The loop stops on its own when playback stops or when onStop
	 * nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position; the text then reads 0:00
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// The update is posted on the seek bar itself, so it runs on the UI
						// thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Static, so a single checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared checker, keyed with the
		// string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio583200_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the music_controls stub, the recycler view and the ad container
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedBundleInstance)
	{
		super.onCreate(savedBundleInstance);

		// Fetched before anything else, because onStart and onStop use it to register and
		// unregister the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio583200_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// Because the inflated id is set to NO_ID, the inflated root keeps the id from its own
			// layout rather than taking one from the stub.
			View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
		}

		// Lookups are cached in fields so that updatePlayPauseButtons can reuse the same buttons
		// later.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is assumed to exist; setAdapter, playTrack and the receivers all
		// dereference it without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = AppUtils.getSourceId(this);

		// True when a track-info lookup was still running before recreation. It then forces a
		// fresh load of the playlist below.
		boolean gettingInfo = false;
		if (savedBundleInstance != null)
		{
			showingTrackInfo = savedBundleInstance.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedBundleInstance.getString("LastBad7Html");
			pendingItem = (AudioItem) savedBundleInstance.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;

			trackInfoTitle = savedBundleInstance.getString("TrackInfoTitle");
			trackInfoAlbum = savedBundleInstance.getString("TrackInfoAlbum");
			trackInfoArtist = savedBundleInstance.getString("TrackInfoArtist");
			trackInfoYear = savedBundleInstance.getString("TrackInfoYear");
			trackInfoShoutcast = savedBundleInstance.getString("TrackInfoShoutcast");
			trackInfoDescription = savedBundleInstance.getString("TrackInfoDescription");
			trackInfoScrollY = savedBundleInstance.getInt("TrackInfoScrollY", 0);

			statusText = savedBundleInstance.getString("StatusText");
			if (statusText != null)
			{
				// Re-displays the last status text, so a rotation does not blank the title while
				// the service reconnects.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedBundleInstance.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedBundleInstance.getBoolean("NeedRefreshAction");
			playlistExpandable = savedBundleInstance.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = this.getIntent();
		if (activityIntent != null)
		{
			// A value of -1 when the extra is absent, which disables auto-play.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoStart = false;

		// When the manager is idle, the playlist is either loaded from its saved JSON or built
		// directly from the resource arrays. While a load or expansion is already running, only
		// the flags are set and its broadcast delivers the playlist.
		if (!Audio583200_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio583200_track_types, R.array.Audio583200_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load saved copy of expanded playlist.
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				if (showingTrackInfo || gettingInfo)
				{
					// A track-info dialog that was being shown or loaded switches the age limit to
					// 0.
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This is the same name string that expandPlaylist gives its builder.
				builder.name = "Audio583200/playlist_1022037_245788_583200";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio583200_track_files, 
						R.array.Audio583200_track_titles, 
						R.array.Audio583200_track_descriptions, 
						R.array.Audio583200_track_types);
				trackBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
				// user's last modes.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				
				// Installs the adapter and may auto-start playback if the service is already
				// connected.
				refreshList();
			}
		}
		else
		{
			// With saved state, the restored playlistExpandable and needRefreshAction are kept;
			// they are recomputed only on a fresh start.
			if (savedBundleInstance == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio583200_track_types, R.array.Audio583200_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio583200_PlaylistManager.isExpanding(this))
			{
				// Shows the spinner at once if the menu exists; otherwise it is deferred to
				// onCreateOptionsMenu through startProgressWhenReady.
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dpy = wm.getDefaultDisplay();
		if (dpy != null)
		{
			rotation = dpy.getRotation();
		}

        // Passing -1 means take the colours from the toolbar theme, since no swatch is known yet.
        applyThemeColors(-1);
	}


    /**
     * Picks the primary tint from the caller or, when given -1, from the toolbar theme's text
     * colour, and derives the secondary tint from it. Primary tints the transport buttons and time
     * texts; secondary tints the inactive shuffle and repeat indicators. An opaque white int
     * equals -1 and so is read as "no colour".
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }
        // The secondary colour falls back to the primary one when the theme attribute resolves to
        // 0.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeResId), primaryColor);
        }

        // Each view is looked up and tinted only if it exists, so a layout without some of these
        // controls still works.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView imageViewPrev = (ImageView) findViewById(R.id.prev);
        if (imageViewPrev != null)
            imageViewPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView imageViewNext = (ImageView) findViewById(R.id.next);
        if (imageViewNext != null)
            imageViewNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }


    /**
     * A darkVibrantColor of -1 leaves the controls' background unchanged; the toolbarColor is
     * passed through, with -1 again meaning theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int toolbarColor)
    {
        if (darkVibrantColor != -1)
        {
            controlsColor = darkVibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(toolbarColor);
    }


    private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


    @Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when already bound or when a bind is still pending. This avoids a
        // second connection each time onStart runs.
        if (!serviceBound && ! serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent here; the play button and the download PendingIntent send the
            // same value.
            intent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Register to receive notifications from AudioService.
		if (audioServiceReceiver == null)
		{
			// These five actions cover service state, now-playing text, position, track and error
			// notices; AudioServiceReceiver handles them.
			IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED");
			filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Register to receive notifications from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Register to receive notifications from PlaylistManager.
			IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the connection completes. On a first start audioService is null, so the idle
		// state is shown; on later starts the old reference may still be set.
		updatePlayerUi();
	}


    @Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists need reloading on restart; a resource-built list is already
		// complete.
		if (playlistExpandable)
		{
			// Reload the playlist depending on the playlist manager's status.
			AdLoader.onActivityRestart();

			// EXPANDED means an expansion finished while the screen was stopped, so the list is
			// expanded again. SAVED reloads the stored JSON with a one-day limit. Any other status
			// leaves things as they are.
			PlaylistStatus status = Audio583200_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
                // 86400000L is the same one-day limit that onCreate computes as 24*60*60*1000.
                loadPlaylist(86400000L);
            }
		}
	}

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to this activity's private preferences. refreshList later reads listIndex back to scroll.
     */
    private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With nothing fully visible, NO_POSITION is stored as 0 so that refreshList scrolls
			// to the top.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						int currentPosition = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentPosition);
					}

					// commit() writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}


    @Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, so the scroll position survives leaving the screen as well as a
		// configuration change.
		savePlaylistState();

		// configChanging is set by onRetainCustomNonConfigurationInstance and cleared here.
		this.configChanging = false;
	}

    @Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager reports otherwise.
		if (playlistExpandable)
		{
			// The save is skipped while the manager is already saving or expanding, so two writes
			// to the same JSON file do not overlap.
			if ( ! Audio583200_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			// Cancels the cache sync so that it does not touch the list once the screen is
			// stopped.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection is undone too.
		if (serviceBound || serviceBindPending)
		{
			// A bind that has not yet connected is undone too, so its connection can never arrive
			// later.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// Unregister from receiving notices from AudioService.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from receiving notices from SetRingtoneService.
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister from receiving notices from PlaylistManager.
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped, so updatePlayerUi and setTrackTitle look them up again. A null
		// seekBar also makes a pending progressUpdater run do nothing and not repost itself.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed; a later expansion shows it again through showRefreshProgress.
		hideRefreshProgress();
	}

	private boolean configChanging;

    /**
     * Cancels a running track-info lookup before the activity goes away, and drops the item and
     * service references.
     */
    @Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item under lookup is saved only when present; onCreate's getParcelable then returns
		// null, and gettingInfo stays false.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown; otherwise the earlier
		// value of trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager service to read the saved JSON, passing an age limit. The answer
	 * arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Ask the playlist manager service to load the playlist from storage.
		Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.LOAD", null, this, Audio583200_PlaylistManager.class);

		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583200_playlist.json");
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.SAVE", null, this, Audio583200_PlaylistManager.class);
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583200_playlist.json");

		// The playlist is handed over through the manager's static slot before the service starts,
		// so the SAVE action has something to write.
		Audio583200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Requests a fresh expansion of the track resource arrays. The manager gets a settings-only
	 * playlist through its static slot and the four array ids on the Intent, and saves the result
	 * to the same JSON file. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		// The application context is used for this request rather than the activity.
		Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio583200_PlaylistManager.class);

		// The track resources are passed on the Intent; the source playlist carries only the settings.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio583200/playlist_1022037_245788_583200";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio583200_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio583200_track_files);
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio583200_track_titles);
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio583200_track_descriptions);
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio583200_track_types);
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583200_playlist.json");
		intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll row, and performs a
	 * pending auto-play if the service is connected. It does nothing without a recycler view.
	 */
	void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as all three callbacks; later calls
			// only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio583200));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll the saved item into view.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A launch track is played only when the service is stopped, or paused on some other
		// playlist; a service that is playing, or paused on this list, is left untouched.
		// autoPlayTrack is cleared either way, so the request fires at most once.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A track was requested through the launch Intent.
				boolean serviceIsPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! serviceIsPlayingList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a launch track, nothing starts unless pendingAutoStart was set.
				if (!pendingAutoStart)
				{
					return;
				}

				boolean serviceIsPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! serviceIsPlayingList))
				{
					playTrack(0);
				}
			}
			pendingAutoStart = false;
		}
	}


    @Override
	public final void onTrackSelected(int trackPosition)
	{
		// Negative positions, such as a click with no bound row, are ignored.
		if (trackPosition < 0)
		{
			return;
		}

		// Tell the audio service to start playing the selected track from the beginning.
		playTrack(trackPosition);

		getEventName();
		this.getActivityTitleForAnalytics();
	}




    /**
     * Sets the playlist's current index, hands the playlist to the service, and sends the
     * service's own play action with the track index. If the adapter has no item at that position,
     * or the service is not connected, only the index changes.
     */
    private void playTrack(int trackPosition)
	{
		if (playlist != null)
		{
			// Make sure the service will start playing at the requested track when it starts.
			playlist.setCurrentIndex(trackPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(trackPosition);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);		// Hand the service the updated play queue.
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				// The action and target class are taken from the service instance, so the Intent
				// reaches the same service class that is bound.
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", trackPosition);
				startService(startIntent);

                trackTitleView = null; // Looked up again in updatePlayerUi().
				
				// When no connection exists, a new bind is made with the same Intent; otherwise
				// the UI is refreshed at once.
				if ( ! serviceBound)
				{
                    serviceBindPending = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * These preferences, stored under a fixed file name, hold the shuffle and repeat modes. They
	 * are separate from getPreferences, which stores the per-activity scroll and track state.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the stored
	 * preferences, then shows the toast if its text is non-empty. Menu callers pass null, so they
	 * show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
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

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Stores the shuffle mode on both playlists and shuffles them when SHUFFLE is chosen. If the
	 * service holds the very same playlist object, it was already shuffled above; hasSameOrder
	 * then holds, so it is not shuffled a second time. A different service copy is reshuffled only
	 * when its order differs from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null)
				{
					servicePlaylist.shuffle();
				}
				else if ( ! servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. The playlist, service or OFF fallback is used
	 * only when the preferences object is null. valueOf requires the stored text to be an exact
	 * constant name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default, using the same fallback chain and the
	 * same exact-name rule as getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. If progress was requested before
		// the menu existed, it is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's overload receives the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks "off",
		// and any other mode checks "on".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeItem = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem repeatModeItem = null;
				// Starts at "off" and is switched for ONE_TRACK or ALL_TRACKS, so an unknown mode
				// checks "off".
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				repeatModeItem = repeatSubMenu.findItem(itemId);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int menuId = menuItem.getItemId();
		switch (menuId)
		{
			// Stop is sent through the service's own stop action; with no service the item is
			// still reported as handled.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				// This item always shows the no-current-track toast, whatever the playback state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The shuffle items set the mode but leave handled false, so the base class also sees
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can return to the
				// same row afterwards.
				savePlaylistState();
				expandPlaylist();
				
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
			{
				String stringToShare = "";

				// Share the service's current track if the service has one.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						stringToShare = getString(R.string.listening_to, title);
					}

					// Add the URI if it appears to be shareable.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (stringToShare.length() > 0)
						{
							stringToShare = stringToShare + " ";
						}
						stringToShare = stringToShare + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Otherwise share the playlist's current track.
					stringToShare = getListeningText(playlist.getCurrentItem());
				}

				// Share at least this information even if no track info is available.
				if (stringToShare.length() == 0)
				{
					stringToShare = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			default:
				break;
		}

		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

    /**
     * True only when the service is connected and holds the same playlist as this screen; many UI
     * updates depend on this check.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track position, and its group id
     * selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes both numbers.
     */
    @Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackPosition)
	{
		if (playlist != null)
		{
			// Don't create an empty context menu for an invalid position.
			if (playlist.isValidIndex(trackPosition))
			{
				AudioItem item = playlist.getItem(trackPosition);
				if (item != null)
				{
					String title = item.title;
					menu.setHeaderTitle(title);
					
					// The info entry is added only when the item exists; without an item the menu
					// still gets a generic title and the sound and share entries.
					menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only on devices that report a phone type.
				if (ringtoneMenuEnabled && isCellularPhone())
				{
					menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationMenuEnabled)
				{
					menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmMenuEnabled)
				{
					menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareMenuEnabled)
				{
					menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position that onCreateTrackContextMenu stored.
		int trackPosition = item.getItemId();

		// An id of -1 does not name a track, so such items go straight to the base class.
		if (trackPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean handled = true;
		switch (item.getGroupId())
		{
			case 6:	// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Remembers the item and opens the progress dialog; onPrepareDialog for id
						// 3 then starts the actual lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
				
			case 1:	// Choose as ringtone
				if (ringtoneMenuEnabled)
				{
					// With settings access the storage permission step follows at once; otherwise
					// the user is sent to the system settings screen first. In both paths the
					// group number becomes the request code.
					if (canWriteSettings())
					{
						// Already have Write Settings permission on API 23+. Just proceed.
						requestRingtonePermission(1, trackPosition);
					}
					else
					{
						// Need to request Write Settings permission on API 23+.
						requestWriteSettingsPermission(1, trackPosition);
					}
				}
				break;

			case 2:	// Choose as notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						// Already have Write Settings permission on API 23+. Just proceed.
						requestRingtonePermission(2, trackPosition);
					}
					else
					{
						// Need to request Write Settings permission on API 23+.
						requestWriteSettingsPermission(2, trackPosition);
					}
				}
				break;

			case 3:	// Choose as alarm sound.
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						// Already have Write Settings permission on API 23+. Just proceed.
						requestRingtonePermission(3, trackPosition);
					}
					else
					{
						// Need to request Write Settings permission on API 23+.
						requestWriteSettingsPermission(3, trackPosition);
					}
				}
				break;

			case 4:	// Share
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							// The share text comes from getListeningText, with the app name as a
							// fallback when that text is empty.
							String stringToShare = getListeningText(audioItem);

							if (stringToShare.length() == 0)
							{
								stringToShare = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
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
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;

			// Starts a download whose completion should play the track. Live streams and items
			// that are not downloadable are skipped without any message.
			case 11:	// Start download and play the downloaded file when it is available
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null && audioItem.isDownloadable())
					{
						boolean okToDownload = ! audioItem.type.isLiveStream();
						boolean cacheServiceExists = audioCacheService != null;

						if (okToDownload)
						{
							// Separate ids from IdGenerator keep this PendingIntent and the reload
							// PendingIntent below from being matched as one by the system.
							int requestCode = IdGenerator.nextId();

							// PendingIntent that starts AudioService on the requested track.
							Playlist sourcePlaylist = playlist;
							String requestedTrackTitle = audioItem.title;

							Intent sendToService = new Intent("com.solmetix.nofinasia.offline2019.audio.action.PLAY", null, this, AudioService.class);
							sendToService.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", trackPosition);
							sendToService.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
							if (sourcePlaylist != null)
							{
								sendToService.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_ID", sourcePlaylist.id);
							}
							// The playlist id, manager prefix, title and reload PendingIntent let
							// the service rebuild this playlist from the saved JSON when the play
							// request fires.
							sendToService.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_MANAGER_PREFIX", Audio583200_PlaylistManager.getActionPrefix());
							if (requestedTrackTitle != null && ! requestedTrackTitle.isEmpty())
							{
								sendToService.putExtra("com.solmetix.nofinasia.offline2019.extra.TITLE", requestedTrackTitle);
							}

							// Add an Intent to tell the service how to reload the saved Playlist.
							Intent loadIntent = Audio583200_PlaylistManager.createLoadIntent(this, "Audio583200_playlist.json");
							int loadRequestCode = IdGenerator.nextId();
							PendingIntent reloadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

							sendToService.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, sendToService, 0);

							if (pendingIntent != null)
							{
								// A connected cache service queues the download directly;
								// otherwise the request goes to AudioCacheService as a DOWNLOAD
								// Intent carrying the autoplay PendingIntent.
								if (cacheServiceExists)
								{
									audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent sendIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									sendIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", audioItem.uri);
									sendIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", true);
									sendIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(sendIntent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Same download path as above, but with autoplay off and no PendingIntent.
			case 12:	// Start download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null && audioItem.isDownloadable())
					{
						boolean okToDownload = ! audioItem.type.isLiveStream();
						boolean cacheServiceExists = audioCacheService != null;

						if (okToDownload)
						{
							if (cacheServiceExists)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the connected cache service; without it this does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both start the track, the same way as a normal selection.
			case 14:	// Play
			{
				playTrack(trackPosition);

				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}

			case 15:	// Play
			{
				playTrack(trackPosition);

				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}

			case 16:	// Pause
			{
				// Pause is sent only when the service is on this playlist and its current index is
				// this row; any other row is ignored.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean listIsAlreadyLoadedInService = playlist.isSamePlaylist(servicePlaylist);
					boolean alreadyPlayingThisTrackInList = listIsAlreadyLoadedInService && playlist.isCurrentIndex(trackPosition);

					if (alreadyPlayingThisTrackInList)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17:	// Stop
			{
				// Stop follows the same rule as pause: only the row the service is currently on
				// reacts.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean listIsAlreadyLoadedInService = playlist.isSamePlaylist(servicePlaylist);
					boolean alreadyPlayingThisTrackInList = listIsAlreadyLoadedInService && playlist.isCurrentIndex(trackPosition);

					if (alreadyPlayingThisTrackInList)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Rewinds the current track with seekTo(0); for any track it also resets the cached
			// progress to 0 when the cache service is connected. The list is redrawn only when
			// something actually changed.
			case 18:	// Reset to 0
			{
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean listIsAlreadyLoadedInService = playlist.isSamePlaylist(servicePlaylist);
					boolean alreadyPlayingThisTrackInList = listIsAlreadyLoadedInService && playlist.isCurrentIndex(trackPosition);

					boolean listNeedsRedisplay = false;
					if (alreadyPlayingThisTrackInList)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);     	// Play from the beginning.

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
						}
						listNeedsRedisplay = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
							listNeedsRedisplay = true;
						}
					}
					if (listNeedsRedisplay)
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

			case 19:	// Delete the download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null)
					{
						// A connected cache service deletes the file directly; otherwise a DELETE
						// Intent is sent with the item's URI.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before setAsSound. The request is stored first, so the system's
	 * answer can finish it. If the permission is already held, the sound is set at once and the
	 * pending state is cleared. Code 1 is ringtone, 2 notification, 3 alarm; any other code does
	 * nothing.
	 */
	private void requestRingtonePermission(int permissionRequestCode, int position)
	{
		// Remember the request in case the permission has to be asked for first.
		this.permissionRequestCode = permissionRequestCode;
		pendingTrackPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission to write to external storage has not yet been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking for it.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int clickId)
					{
						switch (clickId)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								ActivityCompat.requestPermissions(Audio583200.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio583200.this.permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								Audio583200.this.permissionRequestCode = -1;
								Audio583200.this.pendingTrackPosition = -1;
								break;

							default:
								Audio583200.this.permissionRequestCode = -1;
								Audio583200.this.pendingTrackPosition = - 1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio583200.this.permissionRequestCode = -1;
						Audio583200.this.pendingTrackPosition = -1;
					}
				};

				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// Simply show the permission request dialog.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (permissionRequestCode)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			this.permissionRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	private void showPermissionDialog(String explanationMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by clickId; cancelling clears
		// the pending request through the cancel listener.
		android.support.v7.app.AlertDialog dialog = builder.setMessage(explanationMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	/**
	 * Completes a pending sound request when the first result is a grant. Empty result arrays,
	 * from an interrupted request, do nothing. The pending code and position are always cleared
	 * afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Asks the user to grant the permission to modify system settings, via the system settings screen.
	 * @param permissionRequestCode the sound type requested from the context menu.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, int position)
	{
		// Remember the request so it can be resumed when the user returns from Settings.
		this.permissionRequestCode = permissionRequestCode;
		// The request code 50 used below brings the user's return from the settings screen back to
		// onActivityResult.
		pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int clickId)
            {
                switch (clickId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.solmetix.nofinasia.offline2019"));
                        Audio583200.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio583200.this.permissionRequestCode = -1;
                        Audio583200.this.pendingTrackPosition = -1;
                        break;

                    default:
                        Audio583200.this.permissionRequestCode = -1;
                        Audio583200.this.pendingTrackPosition = - 1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio583200.this.permissionRequestCode = -1;
                Audio583200.this.pendingTrackPosition = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

	/**
	 * Use this method to determine if the user has granted the app permission to modify system settings such as ringtone.
	 * @return true if the current OS version is below 23 or if the user has granted the setting.
	 */
	private boolean canWriteSettings()
	{
		// Below API 23 (M) no such permission exists, so the answer is always true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  Settings.System.canWrite(this) : true;
	}

	/**
	 * Receives the result of a track-info lookup and shows the info dialog. The work is posted to
	 * the handler created with the activity, so it runs on the activity's thread whichever thread
	 * calls it.
	 */
	void showTrackInfo(final AudioItem item, final AudioItemResult itemResult)
	{
		loadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// The empty result is matched by reference, so only the shared
					// AudioItemResult.empty() instance counts as "no data".
					if (itemResult != null && itemResult != AudioItemResult.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (itemResult.getSongTitle().length() > 0)
						{
							// The song title is added below the track title, separated by a blank
							// line; for example "Radio X", a blank line, then "Song Y".
							trackInfoTitle = item.title + lineSeparator + lineSeparator +  itemResult.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline and anything else as online. The listener
						// counts and bitrate follow, each on its own line.
						trackInfoShoutcast = getString(itemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator + getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners) +
								lineSeparator + getString(R.string.metadata_peak_listeners, itemResult.peakListeners) +
								lineSeparator + getString(R.string.metadata_max_listeners, itemResult.maxListeners) +
								lineSeparator + getString(R.string.metadata_bitrate, itemResult.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is created once by onCreateDialog; onPrepareDialog fills it in from
					// the fields set above.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from the last one recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && ! uri.equals(lastBadHtml);
	}

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	boolean showingTrackInfo;
	AudioItem pendingItem;
	/**
	 * Marked volatile, so a write made on another thread is visible to the main thread's
	 * comparison in isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup task; it is cleared when the lookup finishes or is cancelled, or when the
	 * activity is destroyed.
	 */
	TrackInfoTask loadTask;

	/**
	 * Id 2 is the track-info dialog and id 3 is the "getting info" progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						// Closing the dialog clears showingTrackInfo, so a recreation does not
						// reopen it.
						showingTrackInfo = false;

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
				
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and forgets the item;
						// without a running task, nothing is cleared.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Show info about the track that the user requested.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(this.getString(R.string.track_has_no_title));
				}

				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeaderView != null)
						artistHeaderView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeaderView != null)
						artistHeaderView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeaderView != null)
						albumHeaderView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeaderView != null)
					{
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				final View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeaderView != null)
						descriptionHeaderView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The restore is posted because the scroll view has no layout yet; an
						// immediate scrollTo would be lost.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeaderView != null)
						descriptionHeaderView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Starts the lookup for the pending item. A live stream uses ItemLoader unless its URI
			// matches lastBadHtml, in which case an empty result is shown at once. A bundled asset
			// is read through AssetInfoTask, and anything else goes to MetadataTask. Without a
			// pending item, the error runnable is posted.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// Reload the stream's page only if it differs from the last bad one.
					if (isNewHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						AudioLoadCallback200 callback = new AudioLoadCallback200(this, audioItem);

						ItemLoader itemLoader = new ItemLoader(callback);
						loadTask = itemLoader;
						itemLoader.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, AudioItemResult.empty());
					return;
				}

				pendingItem = audioItem;
				TrackInfoCallback200 callback = new TrackInfoCallback200(this, audioItem);

				if (audioItem.isAsset())
				{
					// Retrieve information about a track that is part of the app's bundle.
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					loadTask = assetInfoTask;

					try
					{
						String trackFile = audioItem.uri;
						String baseFolder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when non-empty; for example folder
						// "audio" and file "a.mp3" give "audio/a.mp3", while a null or empty
						// folder uses "a.mp3" alone.
						String filePath = baseFolder != null && ! "".equals(baseFolder) ? baseFolder + "/" + trackFile : trackFile;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						
						// If the asset cannot be opened, the task and item are cleared and the
						// fallback runnable shows what is known.
						loadTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new TrackInfoFallback200(this, audioItem));
						}
					}
					return;
				}

				MetadataTask metadataTask = new MetadataTask(callback);
				loadTask = metadataTask;
				metadataTask.execute(new String[]{audioItem.uri});
				return;
			}

			if (handler != null)
			{
				handler.post(new TrackInfoErrorRunnable200(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the settings-screen return started by requestWriteSettingsPermission. If
		// access is now granted, the stored request moves on to the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Write Settings permission just granted on API 23+. Proceed with the sound the user chose in the context menu.
				if (permissionRequestCode != -1 && pendingTrackPosition != -1)
				{
					requestRingtonePermission(permissionRequestCode, pendingTrackPosition);
				}
			}
			else
			{
				// Permission still not granted. Clear all variables so the user must redo the context menu item.
				permissionRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when the device reports any phone type other than NONE. If no TelephonyManager is
	 * available, it also returns true.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Hands a track to SetRingtoneService with its folder and sound type, after checking that
	 * external storage is mounted, the index is valid and the item exists. Live streams are
	 * refused for every type; ringtones are refused on devices without a phone. Each refusal shows
	 * a toast.
	 */
	private void setAsSound(int whichPosition, int whichType)
	{
		// Requires the WRITE_EXTERNAL_STORAGE permission.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(whichPosition))
				{
					item = playlist.getItem(whichPosition);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream cannot be used as a ringtone or alarm.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichType)), Toast.LENGTH_LONG).show();
					}
					else if (! isCellularPhone() && whichType == RingtoneManager.TYPE_RINGTONE)
					{
						// A device without a phone cannot have a ringtone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Let the service set the track as the sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_TYPE", whichType);
						startService(intent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Builds "listening to ..." text. With a title, non-empty composer, artist and album are
	 * appended in brackets, for example "Song (Artist, Album)", and the URI follows when the item
	 * is shareable. Without a title the URI alone is used. The result is always passed through the
	 * listening_to format, even when it is empty.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String stringToShare = "";

		if (audioItem != null)
		{
			String titleString = audioItem.title;
			if (titleString != null && titleString.length() > 0)
			{
				// Append the track's information as a parenthetical.
				String composerString = audioItem.composer;
				String artistString = audioItem.artist;
				String albumString = audioItem.album;

				boolean composer = composerString != null && composerString.length() > 0;
				boolean artist = artistString != null && artistString.length() > 0;
				boolean album = albumString != null && albumString.length() > 0;

				if (composer || artist || album)
				{
					// Build text of form "Title (Composer, Artist, Album)".
					titleString += " (";
					if (composer)
					{
						titleString += composerString;
						if (artist)
						{
							titleString += ", " + artistString;
						}
						if (album)
						{
							titleString += ", " + albumString;
						}
					}
					else if (artist)
					{
						titleString += artistString;
						if (album)
						{
							titleString += ", " + albumString;
						}
					}
					else if (album)
					{
						titleString += albumString;
					}
					titleString += ")";
				}

				if (audioItem.isShareable())
				{
					// Source is a file that can be shared.
					if (titleString.length() > 0)
					{
						titleString += " ";
					}
					titleString += audioItem.uri;
				}
				stringToShare = titleString;
			}
			else
			{
				String uriString = audioItem.uri;
				if (uriString != null && uriString.length() > 0)
				{
					stringToShare = audioItem.uri;
				}
			}
		}

		stringToShare = getString(R.string.listening_to, stringToShare);

		return stringToShare;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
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
				// When the service holds this list, previous and next go through the service.
				// Otherwise only the local playlist's index moves and the list is redrawn; nothing
				// starts playing.
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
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
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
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
				// Toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new state.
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
				// Cycle through off, one track and all tracks.
				switch (getRepeatMode())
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
	}

	/**
	 * Expands the refresh action view when the item exists. Otherwise it records the request, and
	 * onCreateOptionsMenu shows the progress once the menu is built.
	 */
	void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		// The menu is not ready yet; show the progress once it is created.
		startProgressWhenReady = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred request is cleared as well, so a menu built later does not show the
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist, so notices
	 * about another playlist never change this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isServicePlayingPlaylist())
			{
				if ("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED".equals(action))
				{
					String receivedTextString = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.STATE");

					intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of an AudioService.State constant
					// for valueOf to resolve it.
					AudioService.State stateValue = AudioService.State.valueOf(receivedTextString);
					switch (stateValue)
					{
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							stopTimeBlink();

							// The title is blanked on stop unless it already shows the no-track
							// text.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");
							break;

						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;

						default:
							break;
					}

					// The list is redrawn after every state change, so row highlights follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED".equals(action))
				{
					// Playback position has changed.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Track's title (or status) has changed.
					String textString = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While the service is stopped, other
					// text is shown as blank unless the current status already shows the no-track
					// string.
					if (textString == null || textString.length() == 0)
					{
						textString = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							textString = "";
					}
					setTrackTitle(textString);
				}
				else if ("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED".equals(action))
				{
					// Ignore. Relying on the STATE_CHANGED message for track changes.
				}
				else if ("com.solmetix.nofinasia.offline2019.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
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
			// Nothing to do.
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// No feedback is shown.
			}
			else if ("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR".equals(action))
			{
				// No feedback is shown.
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, takes the stored modes, and is synced to the service and the list. A missing saved copy
	 * triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean handOverPlaylist = true;
			if ("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service only if the service has no other playlist.
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist))
				{
					handOverPlaylist = false;
				}
				// The stored modes override whatever the loaded JSON carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio583200_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded playlist is written back at once, with its updated modes.
					savePlaylist();
					if (handOverPlaylist)
					{
						// audioService is non-null here, because handOverPlaylist stays true only
						// when a service exists.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist))
				{
					handOverPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio583200_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (handOverPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ( ! "com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	
	/**
	 * AsyncTask that brings the cache entry states in line with the playlist and the player.
	 * Returns true if it changed the status of any of the entries.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(), because doInBackground dereferences it without a check.
		 */
		Audio583200 activity;

		@Override
		protected final void onPostExecute(Object result) 
		{
            Boolean status = (Boolean) result;
			// doInBackground always returns a Boolean, so the cast and the unboxing hold; a
			// cancelled task leaves the list alone.
			if ( ! isCancelled() && status && activity.recyclerView != null)
			{
				// At least one cache item has changed status.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] data)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepCached = NetworkPrefs.isKeepCachedEnabled();
				boolean downloadQueued = NetworkPrefs.isQueueDownloadEnabled();

				if (activity.audioService != null)
				{
					// Only the service's own playlist has a current track.
					boolean serviceIsPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (serviceIsPlayingThisPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int n = activity.playlist.size();
					for (int i = 0; i < n && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String id = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (activity.audioCacheService.isDownloaded(id))
							{
								CacheItem ci = activity.audioCacheService.getItem(id);
								// A retained entry loses retention when keep-cached is off or its
								// file no longer exists.
								if (ci.retained)
								{
									if ( ! (keepCached && activity.cachedFileExists(ci.fileName)))
									{
										// Reset to normal download state. Not retained.
										activity.audioCacheService.setRetained(id, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCached && activity.cachedFileExists(ci.fileName))
									{
										// Set as "retained"
										activity.audioCacheService.setRetained(id, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = ci.state;

								// With queued downloading enabled, QUEUED entries are started,
								// except live streams and items that cannot be downloaded.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& ( ! serviceIsPlayingThisPlaylist || ! isCurrentTrack))
								{
									// State is "playing" or "streaming" but that is not possible.
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING while audio runs, or
							// PAUSED while paused; a stopped service leaves its mark alone.
							if (serviceIsPlayingThisPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a connected player, only the retention rules are applied.
					int n = activity.playlist.size();
					for (int i = 0; i < n && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String id = item.uri;
							if (activity.audioCacheService.isDownloaded(id))
							{
								CacheItem ci = activity.audioCacheService.getItem(id);
								if (ci.retained)
								{
									if ( ! (keepCached && activity.cachedFileExists(ci.fileName)))
									{
										// Reset to normal download state. Not retained.
										activity.audioCacheService.setRetained(id, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCached && activity.cachedFileExists(ci.fileName))
									{
										// Set as "retained"
										activity.audioCacheService.setRetained(id, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return changed;
		}


		@Override
		protected final void onCancelled()
		{
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False for a missing service or an empty name; otherwise it checks whether the file at
		// the cache service's path exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	// Brings the service's playlist and current track in line with the given playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// The comparison is with the playlist field; callers pass that same field, so it
				// equals newPlaylist.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is missing or no longer points at its current item,
					// the item is searched for in the new list, first by item and then by URI. For
					// example, a current "b.mp3" found at index 1 sets index 1; if it is not
					// found, the index stays -1 and is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state, so the saved playlist records whether it was playing
				// or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Rebuilds the player area from the service when it holds this playlist: seek range, title,
	 * elapsed and total time, and the 1-second progress loop. Otherwise everything is reset to the
	 * idle state. Nothing is done when the layout has no seek bar.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service when no title view is cached yet, or
					// when the status is empty or shows the no-track text.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						String titleString = audioService.getNowPlayingText();
						setTrackTitle(titleString);
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// The progress loop is started only while playing; a paused track keeps a
					// static position.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh. User drags seek the service only when it
				// holds this list, and the time text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isServicePlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Play counts as active only when the service is also on this playlist; exactly one of the
		// two buttons is then visible.
		boolean playing = isPlaying && isServicePlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// SHUFFLE only re-tints with the primary colour and keeps the current drawable; the
			// other modes reset to the shuffle icon with the secondary tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the same plain repeat
				// icon as OFF and is told apart by the primary tint.
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace the message instead of queuing several toasts.
	 */
	private void showToast(String toastString)
	{
		if (toastString != null && toastString.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; when the layout lacks it, the text is dropped.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	
	private void setTrackTitle(String textString)
	{
		// statusText is recorded even when no view exists; the receivers, updatePlayerUi and the
		// saved state all read it.
		statusText = textString;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(textString);
	}

	/**
	 * Called when the service is paused on this playlist; stopTimeBlink ends the blinking.
	 */
	private void startTimeBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	void stopTimeBlink()
	{
		if (blinker != null)
		{
			// Stopping also forces the time text visible, since the blinker may have left it
			// hidden. When the time view was never looked up, the blinker is not stopped here.
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
