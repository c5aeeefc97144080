/*
 * An activity screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService. On start it binds that service and registers three local broadcast receivers, for
 * player state, ringtone results and playlist manager results, and onStop undoes all of them. A
 * plain playlist is built directly from resource arrays. An expandable one is loaded or expanded
 * by Audio583194_PlaylistManager, started as a service, whose broadcasts replace currentPlaylist
 * and hand it to the audio service. Transport buttons, the options menu and a per-track context
 * menu turn into intents for the audio or cache service, and shuffle and repeat choices persist in
 * shared preferences. Track details are fetched by async tasks behind a progress dialog and shown
 * in a dialog whose fields survive recreation through the saved-instance bundle.
 */
package com.solmetix.nofinasia.offline2019;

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
 * Acts as its own click listener for the transport buttons and as the adapter's item-select and
 * context-menu callback, so PlaylistAdapter reports taps and long presses back here by row
 * position.
 */
public class Audio583194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuCreator {
   private static boolean enabled = true;
   /**
    * Set only in audioConnection.onServiceConnected and cleared in onDestroy;
    * onServiceDisconnected leaves it as it is. Most actions check it for null and do nothing until
    * the service is bound.
    */
   private AudioService audioService;
   /**
    * Set by cacheConnection when it connects. While it is null, the download and delete actions
    * start AudioCacheService with an intent instead, and cancel-download and CacheSyncTask do
    * nothing.
    */
   private AudioCacheService cacheService;
   /**
    * The playlist shown in the list. Playlist manager broadcasts replace it wholesale, and
    * onServiceConnected swaps in the service's own instance when both describe the same playlist,
    * so that both sides then share one object.
    */
   private Playlist currentPlaylist;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Looked up again by every refreshPlayerState and nulled in onStop. progressUpdater only
    * reposts itself while this is non-null, so nulling it ends the once-a-second updates while the
    * activity is stopped.
    */
   private SeekBar seekBar;
   /**
    * Cached because setPlayPauseVisible toggles these two buttons later; at any moment one of them
    * is VISIBLE and the other GONE.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * The refresh menu item, held only while needRefresh is true. It is null until
    * onCreateOptionsMenu runs, and in that case startRefresh only records startRefreshWhenReady.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a refresh request made before refreshItem existed; onCreateOptionsMenu starts the
    * refresh view once it sees this flag. It is also carried across recreation in the bundle.
    */
   private boolean startRefreshWhenReady;
   /**
    * Decides whether the refresh menu item is kept. It is set true only for expandable playlists,
    * and on restore it is read from the bundle.
    */
   private boolean needRefresh;
   /**
    * True when Playlist.isExpandable reports that the track arrays need expanding; such a playlist
    * goes through the playlist manager, is reloaded in onRestart and is saved in onStop.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first point at which both a playlist and a bound service exist starts track 0
    * and clears the flag; onCreate resets it to false.
    */
   private boolean playFirstPending;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Created lazily and reused by showToast, so each new message replaces the text of the one
    * toast instead of stacking separate toasts.
    */
   private Toast toast = null;

   /**
    * Toolbar background color from onToolbarSwatchReady; it is also painted behind the music
    * controls.
    */
   private int toolbarColor;

   /**
    * When false, onCreateOptionsMenu removes the share item from the menu.
    */
   private boolean shareMenuEnabled = true;

   /**
    * Static, so a single checker is shared by every instance of this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker, passing this activity and the fixed "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string-array resource rather than from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio583194_activity_title);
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void setContentView() {
      // Installs the layout that holds the recycler view, the ad container and the music-controls
      // stub that onCreate looks up.
      setContentView(R.layout.audio_main);
   }

   /**
    * In-process broadcast manager. All three receivers register and unregister through it, so they
    * only hear broadcasts sent within this app.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Each receiver field is non-null exactly while it is registered: onStart registers only when
    * the field is null and onStop nulls it after unregistering, so repeated starts never register
    * a receiver twice.
    */
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private CacheStatusNotifier cacheNotifier;
   /**
    * Cancelled and dropped in onStop, so a sync that is running stops at its next item.
    */
   private CacheSyncTask cacheSyncTask;

   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Opaque-leaning white (alpha 0xdf, 223 of 255) until applyColors overwrites it from the
    * toolbar theme or the palette swatch.
    */
   private int activeColor = 0xdfffffff;
   /**
    * Used for the shuffle and repeat icons when their mode is off; applyColors derives it from
    * activeColor.
    */
   private int inactiveColor = 0xdfffffff;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Fetched here because onStart, which runs after onCreate, registers the receivers with it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio583194_activity_title);
      // Inflates the music controls in place of the stub. setInflatedId(View.NO_ID) lets the
      // inflated view keep whatever id its own layout gives it instead of taking an id assigned by
      // the stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }
      // Play and pause are kept in fields because setPlayPauseVisible switches them later; the
      // other four buttons only need this activity as click listener.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Tells RecyclerView that adapter content changes do not alter the view's own size, so it
      // can skip relayout of itself on item updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // -1 marks the id as not yet resolved.
      if (this.sourceId == -1) {
         this.sourceId = AppUtils.getSourceId(this);
      }
      // Becomes true when a track-info lookup was pending at save time; it then makes the playlist
      // load below pass a maximum age of 0.
      boolean refresh = false;
      // Restores the dialog and refresh state that onSaveInstanceState wrote under the same keys;
      // renaming a key in one place needs the same change in the other.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            refresh = true;
         trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The saved title text is shown at once, before the service connects and
         // refreshPlayerState can replace it.
         if (statusText != null)
            setTrackTitle(statusText);
         startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      if (intent != null) {
         // -1 when the launching intent has no AutoPlayTrack extra. A value of 0 or more is played
         // once both the playlist and the bound service are available.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      playFirstPending = false;
      // When the playlist manager is already loading or expanding, for example after a rotation,
      // no new load is started and the activity waits for the manager's broadcast instead.
      if (!Audio583194_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio583194_track_types, R.array.Audio583194_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age for the saved playlist
            // file. 0 is passed instead when track info was showing or a lookup was pending.
            loadPlaylist(showingTrackInfo || refresh ? 0L : 24 * 60 * 60 * 1000L);
         } else {
            // Direct path: the four parallel resource arrays become the playlist here.
            // expandPlaylist uses the same name string, so both paths label the playlist alike.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio583194/playlist_1022037_245788_583194";
            builder = builder.addTracks(this, R.array.Audio583194_track_files, R.array.Audio583194_track_titles, R.array.Audio583194_track_descriptions, R.array.Audio583194_track_types);
            builder.sourceType = Playlist.SourceType.AUTOMATIC;
            // Modes come from the player preferences, so the last shuffle and repeat choices carry
            // over to new launches.
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.activityClassName = getClass().getName();
            currentPlaylist = builder.build();
            // audioService is still null at this point because binding starts in onStart, so
            // refreshPlaylistView only sets up the adapter, and any auto-play waits for
            // onServiceConnected.
            refreshPlaylistView();
         }
      } else {
         // Only a fresh launch recomputes these two values; after recreation they were already
         // read from the bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio583194_track_types, R.array.Audio583194_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio583194_PlaylistManager.isExpanding(this)) {
            // Since refreshItem does not exist yet, this only sets startRefreshWhenReady, and the
            // menu starts the refresh view once it is created.
            startRefresh();
         }
      }
      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }
      // -1 applies the theme colors now; onToolbarSwatchReady may call this again later with a
      // palette color.
      applyColors(-1);
   }

   /**
    * -1 means no swatch: activeColor then comes from the toolbar theme's text color when the theme
    * attribute resolves, and otherwise keeps its previous value. Since -1 is also opaque white as
    * an ARGB int, a white swatch takes the theme path too. Icons and text get activeColor; shuffle
    * and repeat start with inactiveColor.
    */
   private void applyColors(int swatchIconColor) {
      if (swatchIconColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
         }
      } else {
         activeColor = swatchIconColor;
      }
      // Without a toolbar theme, inactive stays equal to active, so shuffle and repeat look the
      // same whether on or off.
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);
      }
      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null)
         tv.setTextColor(activeColor);
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null)
         tv.setTextColor(activeColor);
      iv = (ImageView) findViewById(R.id.prev);
      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.next);
      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iv != null)
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null)
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null)
         tv.setTextColor(activeColor);
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarBackgroundColor, int swatchIconColor) {
      // -1 as background means no color is available; the controls then keep their background, but
      // the icon colors are still reapplied.
      if (toolbarBackgroundColor != -1) {
         toolbarColor = toolbarBackgroundColor;
         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsLayout != null)
            musicControlsLayout.setBackgroundColor(toolbarColor);
      }
      applyColors(swatchIconColor);
   }

   private static String eventName() {
      // Lowercasing "Audio" and appending the suffix gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // binding blocks a second bindService while the first connection is still pending;
      // onServiceConnected then sets serviceBound.
      if (!serviceBound && !binding) {
         binding = true;
         Intent audioSvcIntent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.START", null, this, AudioService.class);
         audioSvcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while this
         // binding lasts.
         bindService(audioSvcIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
         // Player broadcasts: state, now-playing text, position, track change and error, all
         // handled by AudioServiceReceiver.
         IntentFilter intentFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.broadcast.ERROR");
         // Intents without categories still match this filter; adding CATEGORY_DEFAULT also admits
         // intents that carry that category.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
      if (playlistReceiver == null) {
         // Results from the playlist manager for load, not-loaded, save, expand and error, handled
         // by PlaylistManagerReceiver.
         IntentFilter intentFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
      // If the service is not bound yet, this shows the idle no-track state until
      // onServiceConnected refreshes it again.
      refreshPlayerState();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Picks up playlist work that finished while the activity was stopped: EXPANDED runs the
      // expansion again, SAVED reloads from file with the one-day limit, and any other status does
      // nothing.
      if (playlistExpandable) {
         AdLoader.onActivityRestart();
         PlaylistStatus playlistStatus = Audio583194_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }


   @Override
   protected void onPause() {
      super.onPause();
      // Stores the list scroll position and the current track each time the activity pauses, so
      // refreshPlaylistView can scroll back to it.
      savePlaylistState();
      configRetained = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Saves an expandable playlist when leaving, but not while the manager is already saving or
      // expanding.
      if (playlistExpandable && !Audio583194_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // A bind still waiting for its connection is undone too.
      if (serviceBound || binding) {
         unbindService(audioConnection);
         serviceBound = false;
         binding = false;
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
      // Nulling these makes the next setTrackTitle and refreshPlayerState look the views up again,
      // and stops progressUpdater from rescheduling.
      trackTitleView = null;
      seekBar = null;
      // Collapses the refresh view and clears any deferred refresh request.
      stopRefresh();
   }

   @Override
   protected void onDestroy() {
      // On a configuration change onSaveInstanceState has already written pendingItem to the
      // bundle, so clearing it here does not lose the lookup; onCreate finds it in the bundle and
      // the progress dialog starts a new task.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   private boolean configRetained;

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written only when a lookup is pending; on restore its presence alone forces the playlist
      // load with a maximum age of 0.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read live from the dialog's scroll view, and only while the info
      // dialog is showing.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitleInfo);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }


   /**
    * Asks the playlist manager service to expand the resource arrays. A playlist without tracks,
    * carrying the name and the modes, is stored with setCurrentPlaylist before the service starts;
    * the arrays go by resource id. SAVE_AFTER_EXPANDING and the file name tell the manager where
    * to save. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void expandPlaylist() {
      Intent i = new Intent("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio583194_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio583194/playlist_1022037_245788_583194";
      builder.sourceType = Playlist.SourceType.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio583194_PlaylistManager.setCurrentPlaylist(builder.build());
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio583194_track_files);
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio583194_track_titles);
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio583194_track_descriptions);
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio583194_track_types);
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583194_playlist.json");
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(i);
      // Shows the refresh view, or defers it until the menu exists; PLAYLIST_EXPANDED and
      // ERROR_EXPANDING collapse it again.
      startRefresh();
   }

   /**
    * Creates the adapter on the first call and later only swaps in currentPlaylist, then scrolls
    * to the saved "listIndex" (0 by default). It then consumes a pending auto-play, but only if
    * the service is stopped or is paused on a different playlist, so playback already running here
    * is never interrupted.
    */
   void refreshPlaylistView() {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio583194);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(currentPlaylist);
      }
      // Per-activity preferences file, written by savePlaylistState.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
      // Without both a playlist and a service, the pending auto-play stays in place for
      // onServiceConnected to handle.
      if (currentPlaylist == null || audioService == null)
         return;
      // Example: autoPlayTrack 3 while the service is paused on this same playlist: track 3 is not
      // started, but autoPlayTrack still drops to -1, so it is never tried again.
      if (autoPlayTrack >= 0) {
         boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
         playFirstPending = false;
      } else if (playFirstPending) {
         boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
            playTrack(0);
         }
         playFirstPending = false;
      }
   }

   @Override
   public final void onTrackSelected(int position) {
      // A negative position such as RecyclerView.NO_POSITION (-1) is ignored.
      if (position < 0)
         return;
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Sets the playlist's index, gives the service this playlist and sends its play action with the
    * index. It needs an adapter item at that position and a service reference; without them only
    * the index changes. If the service is not bound, it also binds, and the connection callback
    * does the refresh.
    */
   private void playTrack(int position) {
      if (currentPlaylist != null)
         currentPlaylist.setCurrentIndex(position);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(currentPlaylist);
         // A play chosen by the user starts with no earlier retries counted and without
         // auto-resume.
         audioService.retryCount = 0;
         audioService.setAutoResume(false);
         Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", position);
         startService(svcIntent);
         // Nulling the view makes refreshPlayerState's trackTitleView == null check true, so the
         // service's now-playing text replaces the old title.
         trackTitleView = null;
         if (!serviceBound) {
            binding = true;
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlayerState();
         }
      }
   }

   private SharedPreferences getPlayerPrefs() {
      // A named preferences file, kept apart from the per-activity file that holds the list
      // position; it stores REPEAT_MODE and PLAYLIST_MODE.
      return getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service, the playlist and the icon, then stores its name. Menu
    * selections pass null and get no toast; the repeat button passes a message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (currentPlaylist != null)
         currentPlaylist.repeatMode = repeatMode;
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so the stored mode is already on disk when the method
            // returns.
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Turning shuffle on reshuffles the activity's playlist. The service's playlist then gets the
    * same mode and is reshuffled only when its order differs from currentPlaylist. When both are
    * the same instance, as after onServiceConnected, it is therefore not shuffled a second time.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            currentPlaylist.shuffle();
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))
               servicePlaylist.shuffle();
      }
      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Reads the stored name, with OFF as default. Enum valueOf throws IllegalArgumentException for
    * a stored name that matches no constant; the fallback chain below runs only when no
    * preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      if (repeatMode == null) {
         if (currentPlaylist != null)
            repeatMode = currentPlaylist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * Same pattern as getRepeatMode, with SEQUENTIAL as default under the PLAYLIST_MODE key.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      if (shuffleMode == null) {
         if (currentPlaylist != null)
            shuffleMode = currentPlaylist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   private void savePlaylistState() {
      if (layoutManager != null) {
         int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example an empty list or one row taller than the
         // screen; it is stored as 0.
         if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleIndex);
               if (currentPlaylist != null) {
                  // The player state name and the current index are stored next to the list
                  // position whenever a playlist exists.
                  editor.putString("playerState", currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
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
      // When sharing is on, the item is always shown as an action with the share icon; otherwise
      // it is removed.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else
         menu.removeItem(R.id.share);
      // The refresh item is kept only for expandable playlists; a refresh requested earlier starts
      // now that the item exists.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startRefreshWhenReady)
            startRefresh();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
         if (shuffleSubMenu != null) {
            // Checks the submenu radio entry for the stored shuffle mode: SEQUENTIAL checks the
            // off entry, anything else the on entry.
            MenuItem currentShuffleMode = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (currentShuffleMode != null)
               currentShuffleMode.setChecked(true);
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if (repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF, and any mode not listed in the switch, keeps the off entry.
            int currentRepeatMode = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ALL_TRACKS:
                  currentRepeatMode = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  currentRepeatMode = R.id.repeat_mode_single;
                  break;
            }
            MenuItem currentRepeatModeItem = repeatSubMenu.findItem(currentRepeatMode);
            if (currentRepeatModeItem != null)
               currentRepeatModeItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         // Always answers with the no-current-track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before expansion, since expansion replaces the list
            // content.
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         // The shuffle cases leave handled false, so after the mode changes the item is also
         // passed on to super.onOptionsItemSelected.
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         // Repeat entries act only when a playlist exists; otherwise they fall through to super.
         case R.id.repeat_mode_off: {
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         // Builds the share text from the service when it has a prepared track: the formatted
         // now-playing text, then the uri when the item is shareable. Example: text "Song" and
         // shareable uri "u" give the listening_to string for "Song", then " u". Otherwise the
         // playlist's current item is used, and as a last resort the app name.
         case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
               String nowPlayingText = audioService.getNowPlayingText();
               if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, nowPlayingText);
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isShareable()) {
                  if (shareText.length() > 0)
                     shareText += " ";
                  shareText += audioItem.uri;
               }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
               shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
            }
            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(svcIntent);
            }
            handled = true;
            break;
         }
      }
      // Unhandled items, and the shuffle items, go on to the base activity.
      return handled || super.onOptionsItemSelected(item);
   }

   private boolean isPlayingCurrentPlaylist() {
      // True only when a service is bound and its playlist is reported as the same playlist as the
      // one shown here.
      return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
      // Each entry carries the track index as its item id and the action as its group id;
      // onContextItemSelected reads them back that way. With no playlist or an invalid index, no
      // entries are added.
      if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
         return;
      AudioItem item = currentPlaylist.getItem(index);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(CONTEXTMENU_INFO_GROUPID, index, 0, R.string.audio_context_menu_track_info);
      } else
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      // The ringtone entry appears only on devices with telephony; setAsSound checks the same
      // thing again.
      if (ringtoneEnabled && isPhoneDevice())
         menu.add(CONTEXTMENU_RINGTONE_GROUPID, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
         menu.add(CONTEXTMENU_NOTIFICATION_SOUND_GROUPID, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
         menu.add(CONTEXTMENU_ALARM_SOUND_GROUPID, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareContextEnabled)
         menu.add(CONTEXTMENU_SHARE_GROUPID, index, 0, R.string.audio_context_menu_share);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track index; -1 is not a track, so the item goes to the base class.
      int index = item.getItemId();
      if (index == -1)
         return super.onContextItemSelected(item);
      switch (item.getGroupId()) {
         // Sound actions first need WRITE_SETTINGS, which is always granted below API level 23. If
         // it is missing, the system settings screen is opened and onActivityResult resumes the
         // request; otherwise the storage-permission step runs at once.
         case CONTEXTMENU_RINGTONE_GROUPID: {
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestSoundSet(SOUND_REQUEST_RINGTONE, index);
               } else {
                  requestWriteSettings(SOUND_REQUEST_RINGTONE, index);
               }
            }
            break;
         }
         case CONTEXTMENU_NOTIFICATION_SOUND_GROUPID: {
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestSoundSet(SOUND_REQUEST_NOTIFICATION, index);
               } else {
                  requestWriteSettings(SOUND_REQUEST_NOTIFICATION, index);
               }
            }
            break;
         }
         case CONTEXTMENU_ALARM_SOUND_GROUPID: {
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestSoundSet(SOUND_REQUEST_ALARM, index);
               } else {
                  requestWriteSettings(SOUND_REQUEST_ALARM, index);
               }
            }
            break;
         }
         // Shares the long now-playing text of the chosen item; a missing playlist or item shows
         // an error toast and sends nothing.
         case CONTEXTMENU_SHARE_GROUPID: {
            if (shareContextEnabled) {
               Intent shareIntent = null;
               if (currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(index);
                  if (audioItem != null) {
                     String msg = getNowPlayingText(audioItem);
                     if (msg.length() == 0)
                        msg = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         }
         case CONTEXTMENU_INFO_GROUPID: {
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(index);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  // Storing the item and showing the progress dialog is what starts the lookup:
                  // onPrepareDialog reads pendingItem and starts the matching task.
                  pendingItem = audioItem;
                  showDialog(DIALOG_PROGRESS);
               }
            }
            break;
         }
         // Only downloadable items that are not live streams. A play intent for AudioService
         // carrying index, playlist id, manager prefix and title, plus a PendingIntent that
         // reloads the playlist file, is wrapped in a PendingIntent for the cache service to fire
         // after the download. Each PendingIntent gets a fresh IdGenerator request code, so
         // neither replaces the other.
         case CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUPID: {
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  int pendingId = IdGenerator.nextId();
                  Playlist playlist = currentPlaylist;
                  String title = audioItem.title;
                  Intent svcIntent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.PLAY", null, this, AudioService.class);
                  svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", index);
                  svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                     svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_ID", playlist.id);
                  svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_MANAGER_PREFIX", Audio583194_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                     svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TITLE", title);
                  Intent loadIntent = Audio583194_PlaylistManager.createLoadIntent(this, "Audio583194_playlist.json");
                  svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                  PendingIntent pi = PendingIntent.getService(this, pendingId, svcIntent, 0);
                  if (pi != null) {
                     // A bound cache service gets the download queued directly; otherwise an
                     // intent carries AUTOPLAY and the pending play intent.
                     if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri, false, true, pi);
                     } else {
                        Intent cacheIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY_INTENT", pi);
                        startService(cacheIntent);
                     }
                     eventName();
                     getActivityTitleForAnalytics();
                  } else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         }
         // Download without playing; live streams and items that cannot be downloaded are skipped.
         case CONTEXTMENU_DOWNLOAD_GROUPID: {
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.download(audioItem.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         }
         case CONTEXTMENU_CANCEL_DOWNLOAD_GROUPID: {
            // Cancelling needs a bound cache service; there is no intent fallback.
            if (currentPlaylist != null && cacheService != null) {
               AudioItem audioItem = currentPlaylist.getItem(index);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         case CONTEXTMENU_PLAY_GROUPID:
         case CONTEXTMENU_RESUME_GROUPID: {
            // Play and resume both start the track from the activity's side through playTrack.
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
            break;
         }
         case CONTEXTMENU_PAUSE_GROUPID: {
            if (audioService != null && currentPlaylist != null) {
               // Pause and stop act only when this row is the current track of the playlist the
               // service is playing.
               boolean playingThisItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
               if (playingThisItem) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(svcIntent);
               }
            }
            break;
         }
         case CONTEXTMENU_STOP_GROUPID: {
            if (audioService != null && currentPlaylist != null) {
               boolean playingThisItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
               if (playingThisItem) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(svcIntent);
               }
            }
            break;
         }
         case CONTEXTMENU_RESET_POSITION_GROUPID: {
            if (audioService != null && currentPlaylist != null) {
               boolean playingThisItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
               // For the playing item, playback seeks to 0 and the stored progress is cleared; for
               // any other item only the stored progress is cleared, which needs a bound cache
               // service. The list is redrawn only when something was reset.
               boolean positionReset = false;
               if (playingThisItem) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                     cacheService.setProgress(currentPlaylist.getUri(index), 0);
                  positionReset = true;
               } else {
                  if (cacheService != null) {
                     cacheService.setProgress(currentPlaylist.getUri(index), 0);
                     positionReset = true;
                  }
               }
               if (positionReset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         }
         case CONTEXTMENU_DELETE_GROUPID: {
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(index);
               if (audioItem != null) {
                  // A bound cache service deletes the cached file directly; otherwise a DELETE
                  // intent goes to AudioCacheService.
                  if (cacheService != null) {
                     cacheService.deleteCached(audioItem.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }
      // Every matched group reports the item as handled, even when its checks led to no action.
      return true;
   }

   /**
    * The sound request waiting on a permission step: pendingType is one of SOUND_REQUEST_* and
    * pendingIndex the track. Both are -1 when nothing is pending, and every outcome path resets
    * them to -1.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;

   /**
    * Second permission step, for WRITE_EXTERNAL_STORAGE. If it is missing and the system advises a
    * rationale, a confirm dialog comes first; OK requests the permission using pendingType as the
    * request code. The request code is how onRequestPermissionsResult maps the answer back to a
    * sound type. If the permission is already held, the sound is set at once.
    */
   private void requestSoundSet(final int type, final int index) {
      pendingType = type;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio583194.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          pendingType = -1;
                          pendingIndex = -1;
                       }
                    }
            );
         } else {
            // The sound type (1, 2 or 3) doubles as the permission request code.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         // Maps the request to a RingtoneManager type; a type outside the three constants sets
         // nothing but still clears the pending pair.
         switch (type) {
            case SOUND_REQUEST_RINGTONE:
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case SOUND_REQUEST_NOTIFICATION:
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case SOUND_REQUEST_ALARM:
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves both buttons and tells them apart by the which argument; back or
      // a tap outside goes to the cancel listener.
      AlertDialog alert = new AlertDialog.Builder(this)
              .setMessage(text)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create();
      alert.show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 come from requestSoundSet. The sound is set only if the first result is a
      // grant, using the pendingIndex saved earlier; an empty result array, which is returned when
      // the request is interrupted, counts as a denial.
      switch (requestCode) {
         case SOUND_REQUEST_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case SOUND_REQUEST_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case SOUND_REQUEST_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      // Cleared on every outcome, grant or not, and also for codes that go to the base class.
      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * First permission step on API level 23 and up: WRITE_SETTINGS cannot be requested with the
    * runtime dialog, so OK opens the system screen for this package, and onActivityResult
    * continues once it is granted.
    */
   private void requestWriteSettings(final int type, final int index) {
      pendingType = type;
      pendingIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                       case DialogInterface.BUTTON_POSITIVE: {
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.solmetix.nofinasia.offline2019"));
                          startActivityForResult(intent, ANDROID_WRITESETTINGS_PERMISSION_REQUEST_ID);
                          break;
                       }
                       case DialogInterface.BUTTON_NEGATIVE:
                       default: {
                          pendingType = -1;
                          pendingIndex = -1;
                       }
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                 }
              }
      );
   }

   private boolean canWriteSettings() {
      // Before API level 23 (M) this permission is granted at install time, so the check returns
      // true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Track-info dialog state: onPrepareDialog renders these fields, and onSaveInstanceState and
    * onCreate carry them across recreation.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info lookup is pending or running; a non-null value makes the progress dialog
    * start a lookup when it is prepared.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task; it is cancelled on destroy or when the progress dialog is cancelled.
    */
   TrackInfoTask infoTask;
   /**
    * A uri equal to this value skips the live-stream network lookup in onPrepareDialog. volatile,
    * so a value written on another thread is visible to the UI thread.
    */
   volatile String lastBadHtml;
   private View trackInfoView;
   int trackInfoScrollY;

   String trackTitleInfo;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;

   /**
    * Receives a lookup result and posts the dialog work to the main-thread handler, so it does not
    * matter which thread calls it. infoTask and pendingItem are cleared before the post, so a
    * recreation in between does not restart the lookup.
    */
   void showTrackInfo(AudioItem audioItem, AudioItemResult audioItemResult) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         final AudioItemResult result = audioItemResult;
         final AudioItem item = audioItem;
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_PROGRESS);
               // AudioItemResult.empty() is compared by reference. Only that shared instance counts
               // as no result.
               if (result != null && result != AudioItemResult.empty()) {
                  String newline = System.getProperty("line.separator");
                  // Example: item title "Radio" and song title "Tune" give "Radio", two line
                  // separators, then "Tune".
                  if (result.getSongTitle().length() > 0)
                     trackTitleInfo = item.title + newline + newline + result.getSongTitle();
                  else
                     trackTitleInfo = item.title;
                  // Five lines joined by the line separator: online or offline (a nonzero status
                  // means online), current and unique listeners, peak, maximum and bitrate.
                  trackShoutcast =
                          getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                  getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                  getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                  getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                  getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  trackTitleInfo = item.title;
                  trackShoutcast = "";
               }
               // This path never fills artist, album or year, so the dialog hides those sections.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               // New content starts at the top of the scroll view.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   private boolean isNewHtml(String html) {
      // null gives false. Example: lastBadHtml "x" and html "x" give false; "y" gives true.
      return html != null && !html.equals(lastBadHtml);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs are created once per id and reused, and onPrepareDialog fills them on each
      // showDialog. The progress dialog is removed after each lookup, so it is created again every
      // time.
      switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
            // views.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog trackListenerAlert = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int whichButton) {
                          // OK or cancel clears showingTrackInfo, so the dialog is not reopened
                          // after the next recreation.
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                               }
                            }
                    )
                    .create();
            return trackListenerAlert;
         }
         case DIALOG_PROGRESS: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Cancelling does anything only while a task runs: it stops the task, drops the
                  // pending item and removes the dialog.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            return progress;
         }
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Each section is a heading, a line and a text view; all three are shown with the text
            // when the value is non-empty and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               // An empty or null title shows the track_has_no_title string.
               if (textView != null)
                  if (trackTitleInfo != null && trackTitleInfo.length() > 0)
                     textView.setText(trackTitleInfo);
                  else
                     textView.setText(getString(R.string.track_has_no_title));
               View headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackArtist != null && trackArtist.length() > 0) {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null) {
                     textView.setText(trackArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0) {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null) {
                     textView.setText(trackAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0) {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null) {
                     textView.setText(trackYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null) {
                     textView.setText(trackShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackDescription != null && trackDescription.length() > 0) {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null) {
                     textView.setText(trackDescription);
                     textView.setVisibility(View.VISIBLE);
                     // Posting the scroll to the view runs it after layout, when the content
                     // height lets the saved offset be reached. Only the description section
                     // restores the offset.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_PROGRESS:
            // Runs each time the progress dialog is shown, including after recreation when
            // pendingItem came from the bundle. A null pendingItem posts the error runnable
            // instead of starting a task.
            final AudioItem item = pendingItem;
            if (item != null) {
               // Live streams are fetched from their uri with ItemLoader, unless the uri equals
               // lastBadHtml; then the info dialog opens with only the basic fields.
               if (item.type.isLiveStream()) {
                  if (isNewHtml(item.uri)) {
                     pendingItem = item;
                     AudioLoadCallback194 callback = new AudioLoadCallback194(this, item);
                     ItemLoader task = new ItemLoader(callback);
                     infoTask = task;
                     task.execute(new String[]{item.uri});
                  } else {
                     // The shared empty result is compared by reference in showTrackInfo, so it
                     // shows the title and description only.
                     showTrackInfo(item, AudioItemResult.empty());
                  }
               } else {
                  pendingItem = item;
                  TrackInfoCallback194 callback = new TrackInfoCallback194(this, item);
                  // Bundled asset files are read through AssetInfoTask with a file descriptor;
                  // everything else goes through MetadataTask with the uri.
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(callback);
                     infoTask = task;
                     try {
                        String filepath = item.uri;
                        // Asset paths are relative to the playlist folder when it has one. For
                        // example, folder "a" and uri "b.mp3" open "a/b.mp3". After recreation the
                        // playlist may still be loading; the uri is then opened as is.
                        String filesDir = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (filesDir != null && !"".equals(filesDir))
                           filepath = filesDir + "/" + filepath;
                        // openFd throws for a missing asset and also for one stored compressed in
                        // the package.
                        AssetFileDescriptor fd = getAssets().openFd(filepath);
                        task.execute(new AssetFileDescriptor[]{fd});
                     } catch (IOException e) {
                        // On failure the pending state is cleared and a fallback runnable is
                        // posted to the handler.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new TrackInfoFallback194(this, item));
                        }
                     }
                  } else {
                     MetadataTask task = new MetadataTask(callback);
                     infoTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            } else {
               if (handler != null) {
                  handler.post(new TrackInfoErrorRunnable194(this));
               }
            }
            break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The result code from the settings screen is not consulted; canWriteSettings is checked
      // directly. A grant continues with the storage step for the saved request, and a refusal
      // clears it.
      if (requestCode == ANDROID_WRITESETTINGS_PERMISSION_REQUEST_ID) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingIndex != -1) {
               requestSoundSet(pendingType, pendingIndex);
            }
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean isPhoneDevice() {
      // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as not
      // a phone.
      boolean isPhone = true;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            isPhone = false;
      }
      return isPhone;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid index with an item, not a live
    * stream, and a phone device for ringtones only; each failure shows its own toast. On success
    * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
    * reports back by local broadcast.
    */
   private void setAsSound(int index, int soundType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (currentPlaylist != null) {
            AudioItem audioItem = null;
            if (currentPlaylist.isValidIndex(index))
               audioItem = currentPlaylist.getItem(index);
            if (audioItem != null) {
               if (!audioItem.type.isLiveStream()) {
                  if (isPhoneDevice() || soundType != RingtoneManager.TYPE_RINGTONE) {
                     Intent svcIntent = new Intent(this, SetRingtoneService.class);
                     svcIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                     svcIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                     svcIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(svcIntent);
                  } else
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   private String getRingtoneTypeName(int soundType) {
      // Any type besides the three RingtoneManager constants throws IllegalArgumentException; the
      // callers here pass only those three.
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
   }

   /**
    * Builds "title (album, artist, year)" from whichever parts are non-empty. Example: title "T",
    * album "A", year "Y", no artist gives "T (A, Y)"; artist "B" alone gives "T (B)". A shareable
    * item adds a space and its uri, but only when it has a title. Without a title, the uri alone
    * is used.
    */
   private String getNowPlayingText(AudioItem audioItem) {
      String nowPlaying = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0 ? true : false;
            boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
            boolean hasYear = year != null && year.length() > 0 ? true : false;
            if (hasAlbum || hasArtist || hasYear) {
               nowPlaying = title + " (";
               if (hasAlbum) {
                  nowPlaying += album;
                  if (hasArtist) {
                     nowPlaying += ", ";
                     nowPlaying += artist;
                  }
                  if (hasYear) {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               } else if (hasArtist) {
                  nowPlaying += artist;
                  if (hasYear) {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               } else if (hasYear) {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            } else {
               nowPlaying = title;
            }
            if (audioItem.isShareable()) {
               if (nowPlaying.length() > 0)
                  nowPlaying += " ";
               nowPlaying += audioItem.uri;
            }
         } else {
            String filename = audioItem.uri;
            if (filename != null && filename.length() > 0)
               nowPlaying = audioItem.uri;
         }
      }
      // The result always goes through the listening_to format string, also when nowPlaying is
      // still empty.
      nowPlaying = getString(R.string.listening_to, nowPlaying);
      return nowPlaying;
   }

   @Override
   public void onClick(View v) {
      if (v == null)
         return;
      int id = v.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // Play resends this playlist to the service and resumes at its current index, or at 0
            // when there is no playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
            svcIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
            startService(svcIntent);
            eventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(svcIntent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(svcIntent);
         }
      } else if (id == R.id.prev) {
         // When the service is playing this playlist, prev and next go to the service. Otherwise
         // only the playlist's selection moves and the list redraws, without starting playback.
         if (isPlayingCurrentPlaylist()) {
            Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(svcIntent);
         } else if (currentPlaylist != null) {
            currentPlaylist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(svcIntent);
         } else if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between its two modes and shows a toast for the new state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode repeatMode = getRepeatMode();
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
         // toast.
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
         }
      }
   }


   void startRefresh() {
      // Expands the refresh item's action view when the item exists; otherwise it records the
      // request for onCreateOptionsMenu.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startRefreshWhenReady = false;
      } else {
         startRefreshWhenReady = true;
      }
   }

   private void stopRefresh() {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      startRefreshWhenReady = false;
   }

   private int autoPlayTrack = -1;

   /**
    * On connect: refreshes the controls, restarts blinking if the service is paused on this
    * playlist, then reconciles the playlists. A non-empty service playlist that is the same as
    * ours replaces ours; an empty or missing one is replaced by ours; a different one is left
    * alone. A pending auto-play then starts without the stopped-or-paused check that
    * refreshPlaylistView applies.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The service instance is taken from the binder's serviceRef.
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
         serviceBound = true;
         refreshPlayerState();
         if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
               AudioService.State state = audioService.getState();
               if (state == AudioService.State.Paused) {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
         }
         if (currentPlaylist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                  // From here on the activity and the service share one playlist object, so index
                  // and mode changes made on either side are seen by both.
                  currentPlaylist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(currentPlaylist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
            } else if (playFirstPending) {
               playTrack(0);
               playFirstPending = false;
            }
         }
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // Fills cacheService, which the download, delete, reset-position and sync code uses when
         // it is non-null; the shared cache file is selected before the screen-specific file is
         // passed to mergeAndDelete.
         cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
         cacheBound = true;
         cacheService.switchToFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio583194_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         cacheNotifier = null;
      }
   };

   /**
    * serviceBound is true from onServiceConnected until onStop or a disconnect; binding is true
    * from bindService until onStop.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean binding = false;
   private boolean blinkVisible = false;

   /**
    * Each feature flag is checked both when the context menu is built and again when its entry is
    * handled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareContextEnabled = true;
   /**
    * Created when the activity is constructed, on the main thread, so runnables posted to it run
    * on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Each tick flips the current-time view between visible and invisible while playback is paused;
    * stopBlink stops the timer and leaves the view visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reposts itself every 1000 ms on the seek bar while the service reports playing. It stops when
    * playback stops, the service reference is null or seekBar is nulled in onStop. A position of
    * -1 shows as 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getCurrentPosition();
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormat.format(progress));
               } else {
                  seekBar.setProgress(progress);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   // Brings the cache states of the playlist's items in line with the files on disk and the service's playback.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, because doInBackground dereferences it without a check.
       */
      Audio583194 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean doNotify = false;
         Playlist currentPlaylist = activity.currentPlaylist;
         if (currentPlaylist != null && activity.cacheService != null) {
            boolean keepCached = NetworkPrefs.isKeepCachedEnabled();
            boolean autoDownload = NetworkPrefs.isQueueDownloadEnabled();
            if (activity.audioService != null) {
               boolean isCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, isCurrent is false, so no row receives a
               // playback state below.
               AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int numItems = currentPlaylist.size();
               for (int index = 0; index < numItems; ++index) {
                  // Cancellation is checked once per item, so onStop's cancel ends the loop at the
                  // next item.
                  if (isCancelled())
                     break;
                  AudioItem item = currentPlaylist.getItem(index);
                  if (item != null) {
                     String url = item.uri;
                     boolean currentItem = item.matches(audioItem);
                     if (activity.cacheService.isDownloaded(url)) {
                        CacheItem cachedItem = activity.cacheService.getItem(url);
                        if (cachedItem.retained) {
                           boolean needsRemoving = true;
                           // needsRemoving turns false only when keepCached is on and the cached
                           // file exists. With keepCached off, every downloaded flag is cleared.
                           if (keepCached) {
                              if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                 String filepath = activity.cacheService.getPath(cachedItem.fileName);
                                 File audioFile = new File(filepath);
                                 if (audioFile.exists())
                                    needsRemoving = false;
                              }
                           }
                           if (needsRemoving) {
                              activity.cacheService.setRetained(url, false);
                              doNotify = true;
                           }
                        } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean needsRemoving = true;
                           if (keepCached) {
                              if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                 String filepath = activity.cacheService.getPath(cachedItem.fileName);
                                 File audioFile = new File(filepath);
                                 if (audioFile.exists())
                                    needsRemoving = false;
                              }
                           }
                           if (!needsRemoving) {
                              activity.cacheService.setRetained(url, true);
                           } else {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           doNotify = true;
                        }
                        CacheItem.CacheState cacheState = cachedItem.state;
                        // With auto-download on, queued items that can be downloaded start
                        // downloading. PLAYING or STREAMING marks on any row that is not the
                        // service's current item become STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.download(item.uri);
                           }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           if (!isCurrent || !currentItem) {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                              doNotify = true;
                           }
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while playing, PAUSED
                     // while paused, and keeps its state otherwise.
                     if (isCurrent && currentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming())
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           else
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           doNotify = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           doNotify = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound audio service, only the retained and downloaded cleanup runs;
               // playback states are left as they are.
               int numItems = currentPlaylist.size();
               for (int index = 0; index < numItems; ++index) {
                  if (isCancelled())
                     break;
                  AudioItem item = currentPlaylist.getItem(index);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.cacheService.isDownloaded(url)) {
                        CacheItem cachedItem = activity.cacheService.getItem(url);
                        if (cachedItem.retained) {
                           boolean needsRemoving = true;
                           if (keepCached) {
                              if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                 String filepath = activity.cacheService.getPath(cachedItem.fileName);
                                 File audioFile = new File(filepath);
                                 if (audioFile.exists())
                                    needsRemoving = false;
                              }
                           }
                           if (needsRemoving) {
                              activity.cacheService.setRetained(url, false);
                              doNotify = true;
                           }
                        } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean needsRemoving = true;
                           if (keepCached) {
                              if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                 String filepath = activity.cacheService.getPath(cachedItem.fileName);
                                 File audioFile = new File(filepath);
                                 if (audioFile.exists())
                                    needsRemoving = false;
                              }
                           }
                           if (!needsRemoving) {
                              activity.cacheService.setRetained(url, true);
                           } else {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           doNotify = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.currentPlaylist != null) {
            AudioCacheService svc = activity.cacheService;
         }
         return doNotify;
      }

      @Override
      protected void onPostExecute(Object arg) {
         Boolean doNotify = (Boolean) arg;
         // The list redraws only if the task was not cancelled and at least one state changed.
         if (!isCancelled() && doNotify && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /**
    * Asks the manager to read the playlist file, passing the maximum age. The answer is
    * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which leads to expandPlaylist, or ERROR.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent i = new Intent("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.action.LOAD", null, this, Audio583194_PlaylistManager.class);
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583194_playlist.json");
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(i);
   }

   private void savePlaylist() {
      Intent i = new Intent("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.action.SAVE", null, this, Audio583194_PlaylistManager.class);
      i.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583194_playlist.json");
      // The playlist is stored with setCurrentPlaylist before the save service starts.
      Audio583194_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(i);
   }

   /**
    * Redraws the transport area. With a bound service playing this playlist, it enables the seek
    * bar, sets max, progress and times, starts progressUpdater while playing and installs a seek
    * listener. Otherwise it resets to the idle no-track state, stops blinking and redraws the
    * list. Without the seekbar view it does nothing.
    */
   private void refreshPlayerState() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               int max = audioService.getDuration();
               seekBar.setMax(max);
               // The title is replaced only when its view was reset, no status exists or the
               // status is the placeholder, so an error message set from an ERROR broadcast stays
               // visible.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());
               int progress = audioService.getCurrentPosition();
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormat.format(progress));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1)
                  setTotalTime(TimeFormat.format(duration));
               else
                  setTotalTime("0:00");
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            } else {
               // A track that is not prepared yet shows zero progress, and the times and title
               // keep their earlier values.
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Programmatic setProgress calls also fire this callback with fromUser false, so
                  // only drags seek, and only while the service plays this playlist.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            setPlayPauseVisible(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   private void setPlayPauseVisible(boolean playing) {
      boolean showPause = false;
      // Pause is shown only while playing and only when the service is on this playlist; in every
      // other case play is shown.
      if (playing && isPlayingCurrentPlaylist())
         showPause = true;
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            // SHUFFLE keeps whatever drawable is set and only switches to activeColor.
            case SHUFFLE:
               shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
         switch (repeatMode) {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            // Uses the same drawable as OFF; of the two filters set here, the later SRC_IN one in
            // activeColor is the one that stays.
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
   }


   private void showToast(String text) {
      // Null or empty text shows nothing.
      if (text != null && text.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   /**
    * The last title text shown; it is saved in the bundle and compared with the no_track
    * placeholder in several places.
    */
   private String statusText;

   private void setTrackTitle(String statusText) {
      this.statusText = statusText;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(statusText);
   }

   void stopBlink() {
      // Needs currentTimeView to exist; before that view is first looked up, the timer is not
      // stopped.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private int rotation = -1;

   @Override
   protected void onUserLeaveHint() {

   }

   /**
    * -1 until onCreate resolves it through AppUtils; used for the app name in share text.
    */
   int sourceId = -1;

   // Hands the playlist to the service, keeping the service's current track when it plays the same playlist.
   private void syncServicePlaylist(Playlist playlist) {
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validate();
            // When the service's playlist is not identical to ours, it must be the same playlist
            // as the new one, or the method returns without touching the service. The service's
            // current track is then carried over. Example: service index 2 no longer holds its
            // current item; indexOf finds that item at 5, so the new playlist moves to 5, falling
            // back to a uri search.
            if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
               if (!servicePlaylist.isSamePlaylist(playlist))
                  return;
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = playlist.indexOf(currentItem);
                     if (index == -1)
                        index = playlist.indexOfUri(currentItem.uri);
                  } else
                     index = -1;
               }
               // An index not found (-1) is not applied, so the new playlist keeps its own current
               // index.
               if (playlist.isValidIndex(index))
                  playlist.setCurrentIndex(index);
            }
            // Copies the service's state, so the list can show whether the current row is playing.
            playlist.playerState = audioService.getState();
         }
         // With no service playlist, the service simply gets the new one.
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the bound service is playing this playlist.
         if (!isPlayingCurrentPlaylist())
            return;
         if ("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.STATE");
            intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
            // valueOf throws when the STATE extra is missing or names no constant.
            AudioService.State state = AudioService.State.valueOf(stateName);
            switch (state) {
               case Playing:
                  refreshPlayerState();
                  setPlayPauseVisible(true);
                  stopBlink();
                  break;
               case Paused:
                  setPlayPauseVisible(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  setPlayPauseVisible(false);
                  stopBlink();
                  // On stop, the title is cleared unless it already shows the placeholder.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  setPlayPauseVisible(true);
                  stopBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } else if ("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int progress = intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.SEEK_POSITION", 0);
               seekBar.setProgress(progress);
               setCurrentTime(TimeFormat.format(progress));
            }
         } else if ("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String msg = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder. While the service is stopped, non-empty text is
            // blanked unless the title already shows the placeholder.
            if (msg == null || msg.length() == 0)
               msg = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  msg = "";
            }
            setTrackTitle(msg);
         } else if ("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.solmetix.nofinasia.offline2019.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.ERROR_MESSAGE");
            // The error text replaces the title; refreshPlayerState then keeps it until the title
            // is reset.
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync the
         // service, and redraw the list and icons. LOADED also saves the playlist and refreshes
         // the player; EXPANDED collapses the refresh view. NOT_LOADED starts an expansion, and
         // ERROR_EXPANDING collapses the refresh view.
         if ("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before currentPlaylist is replaced, against the old playlist: the service
            // also gets the new playlist when it had none, or when it held the same playlist as
            // before.
            boolean setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio583194_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(currentPlaylist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The loaded playlist is written back at once, carrying the modes taken from
               // preferences.
               savePlaylist();
               if (setService) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.retryCount = 0;
               }
               refreshPlayerState();
               if (audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                     AudioService.State state = audioService.getState();
                     if (state == AudioService.State.Paused) {
                        if (blinkTimer != null)
                           blinkTimer.start();
                     }
                  }
               }
            }
         } else if ("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio583194_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(currentPlaylist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (setService) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.retryCount = 0;
               }
            }
            stopRefresh();
         } else if ("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // valueOf throws for a status name that matches no PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefresh();
                     break;
                  case ERROR_SAVING:
                     break;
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

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_PROGRESS = 3;

   /**
    * Request code for the write-settings screen, matched in onActivityResult.
    */
   private static final int ANDROID_WRITESETTINGS_PERMISSION_REQUEST_ID = 50;

   /**
    * These sound types also serve as the permission request codes from requestSoundSet.
    */
   private static final int SOUND_REQUEST_RINGTONE = 1;
   private static final int SOUND_REQUEST_NOTIFICATION = 2;
   private static final int SOUND_REQUEST_ALARM = 3;

   /**
    * Group ids pick the context menu action, while each entry's item id holds the track index.
    */
   private static final int CONTEXTMENU_INFO_GROUPID = 6;
   private static final int CONTEXTMENU_RINGTONE_GROUPID = 1;
   private static final int CONTEXTMENU_NOTIFICATION_SOUND_GROUPID = 2;
   private static final int CONTEXTMENU_ALARM_SOUND_GROUPID = 3;
   private static final int CONTEXTMENU_SHARE_GROUPID = 4;

   private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUPID = 11;
   private static final int CONTEXTMENU_DOWNLOAD_GROUPID = 12;
   private static final int CONTEXTMENU_CANCEL_DOWNLOAD_GROUPID = 13;
   private static final int CONTEXTMENU_PLAY_GROUPID = 14;
   private static final int CONTEXTMENU_RESUME_GROUPID = 15;
   private static final int CONTEXTMENU_PAUSE_GROUPID = 16;
   private static final int CONTEXTMENU_STOP_GROUPID = 17;
   private static final int CONTEXTMENU_RESET_POSITION_GROUPID = 18;
   private static final int CONTEXTMENU_DELETE_GROUPID = 19;
}
