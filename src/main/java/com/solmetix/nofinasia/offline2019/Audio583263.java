/*
 * Builds its playlist from resources in onCreate, or asks Audio583263_PlaylistManager for it
 * through intents and a static current-playlist slot. The manager's broadcasts then deliver the
 * playlist, which is synced with AudioService and handed to it. The service is bound in onStart
 * and unbound in onStop. Its local broadcasts update the controls only while it holds a playlist
 * that isSamePlaylist matches with this screen's, and seeking, previous and next reach the service
 * only in that case. Shuffle and repeat live in shared preferences and are copied onto both the
 * local and the service playlist. Track info runs through two managed dialogs: id 3 starts a
 * lookup when prepared, and showTrackInfo swaps it for id 2.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The fifth playlist screen: the playlist of its
 * string-arrays with music controls, shuffle and repeat, share, stop and each row's track info,
 * played by AudioService. A list that names a remote playlist is loaded, expanded and saved by
 * Audio583263_PlaylistManager; any other is built here.
 */
public class Audio583263 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * The one file name that the load, save and expand intents all pass to the manager.
     */
    private static final String PLAYLIST_FILE = "Audio583263_playlist.json";
    /**
     * Prefix of every extra key exchanged with AudioService, such as TRACK_INDEX, PLAYER_TYPE,
     * STATE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.solmetix.nofinasia.offline2019.extra.";

    /**
     * Null until it is built in onCreate or delivered by the manager. It can be swapped for the
     * service's own Playlist object so both advance together.
     */
    private Playlist playlist;
    /**
     * Chooses the manager path (load, save, expand) over building the list here, for the whole
     * life of the screen.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Records a spin request that came before the menu existed; onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The last text given to setTrackTitle. It is compared with the "no track" string to tell a
     * real title or error from the idle text.
     */
    private String statusText;
    /**
     * Created lazily by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * Zero until onToolbarSwatchReady sets it; both indicators read these two colours.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Flipped on each blink, so the current time alternates between shown and hidden.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo relies on this to
     * touch views.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Set only after onServiceConnected; serviceBindPending covers the gap between bindService and
     * the callback.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;

    /**
     * Volatile, so a write from another thread is seen here. It survives recreation through the
     * saved state.
     */
    volatile String lastHtml;
    /**
     * The texts shown in dialog 2, kept in the saved state so a recreated dialog can be filled
     * again.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It gates the filling in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info dialog 3 is fetching. Null means no lookup is wanted.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the screen can stop
     * it.
     */
    private TrackInfoTask loadTask;
    private View trackInfoView;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be AudioService's ServiceBinder. Any other binder would
            // fail this cast.
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Restarts the blink of a paused time for this screen's playlist after a new
            // connection.
            if (isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
                blinker.start();

            // Three cases: an empty service gets this playlist; a service holding the same
            // playlist has its object adopted; a service holding another screen's playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    handOver(playlist);
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The rows must show the Playlist object the service advances.
                    playlist = servicePlaylist;
                    // Resets the service's retry counter here as well, as handOver does.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    refreshList(Audio583263.this);
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each time the BlinkTimer fires, it toggles the current time's visibility.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself once a second only while the service plays, so the updates end when playback
     * stops or pauses.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                // A negative position, as a player may report before it is ready, is shown as
                // 0:00.
                setCurrentTime(TimeFormat.format(Math.max(position, 0)));
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected void setContentView() {
        // Called from AndromoActivity.onCreate, before any findViewById below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout, so the views looked up below already exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio583263_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // Keeps the id of the music_controls layout, where onToolbarSwatchReady looks for it.
        stub.setInflatedId(View.NO_ID);
        // Builds the controls now, so the listeners below find the buttons and the seek bar.
        stub.inflate();
        // Every control sends its clicks to onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setOnClickListener(this);
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user count. The service seeks only when it plays this
                // playlist, but the time label follows the thumb in every case.
                if (fromUser && audioService != null) {
                    if (isServicePlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState; a missing key leaves the field false or null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastHtml");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio583263_track_types, R.array.Audio583263_track_files);
        // The refresh menu item is shown only for a playlist the manager can expand again.
        needRefreshAction = playlistExpandable;
        // While the manager is busy no load is started: its broadcast brings the playlist.
        if (Audio583263_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an expansion spins the refresh action; a load in progress shows nothing.
            if (Audio583263_PlaylistManager.isExpanding(this))
                showRefreshProgress(this);
        } else if (playlistExpandable) {
            // The saved copy of the expanded playlist, at most a day old unless a track's info is open.
            loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 86400000L);
        } else {
            // A list that needs no manager is built straight from the four track arrays and shown
            // at once.
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio583263_track_files, R.array.Audio583263_track_titles,
                    R.array.Audio583263_track_descriptions, R.array.Audio583263_track_types).build();
            refreshList(this);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int toolbarColor) {
        // The base passes colorPrimary first and -1 second. For example, a colorPrimary of
        // 0xFF3F51B5 paints the controls' background, and toolbarColor is -1 here.
        if (darkVibrantColor != -1)
            findViewById(R.id.music_controls).setBackgroundColor(darkVibrantColor);
        // Zero when the theme has no toolbar_theme attribute.
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarColor != -1)
            primaryColor = toolbarColor;
        else if (theme != 0)
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
        // Without a toolbar theme, the off colour equals the on colour.
        secondaryColor = theme != 0 ? ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), primaryColor) : primaryColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
            ((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
            ((TextView) findViewById(id)).setTextColor(primaryColor);
        // The indicators are repainted because they read the colours just set.
        updateModeIndicators();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped while bound or while a bind is waiting, so the connection is never bound twice.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent both on binding and on play.
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // The full names get the broadcast prefix; AudioServiceReceiver reads back only the
            // part after the last dot.
            for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"})
                filter.addAction("com.solmetix.nofinasia.offline2019.broadcast." + name);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Both receivers are registered only if missing, and onStop unregisters them and sets
            // them to null.
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio583263_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio583263_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio583263_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio583263_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio583263_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Uses whatever service reference is held now; onServiceConnected refreshes again once the
        // bind completes.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Re-reads the manager's stored status after the screen was stopped. EXPANDED starts a
            // new expansion, and SAVED loads the saved copy if it is at most a day old.
            PlaylistStatus status = Audio583263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Not while the manager saves already, so two saves of the file do not overlap.
        if (playlistExpandable && !Audio583263_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBindPending) {
            // Undoes a bind that is still pending as well, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Looked up again by the next updatePlayerUi, which then sets the title.
        trackTitleView = null;
        // Cleared so the next updatePlayerUi or Stopped broadcast looks the bar up again.
        seekBar = null;
        // Stops the spinner and drops any pending request for it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Here rather than in onStop, so a lookup outlasts the screen being hidden.
        if (loadTask != null) {
            // The lookup is cancelled with interruption allowed, so its result never reaches a
            // destroyed screen.
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        // This is where the last service reference is dropped; onServiceDisconnected leaves it
        // set.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stored only when a lookup is pending, so getParcelable in onCreate returns null
        // otherwise.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        // The remaining values are always stored, null or not, and onCreate reads each of them
        // back.
        state.putString("LastHtml", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** A builder with this screen's playlist name and the stored shuffle and repeat modes. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A fixed name for this screen's playlist.
        builder.name = "Audio583263/playlist_1022037_245788_583263";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        // The modes come from the preferences, so a rebuilt playlist keeps the user's last choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        return builder;
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The answer arrives as a LOADED broadcast, or NOT_LOADED when no saved copy younger than
        // maxAgeMillisecs is found.
        Intent intent = Audio583263_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio583263_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio583263_PlaylistManager.class);
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager saves the playlist of this static slot.
        Audio583263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context, since the expansion can outlast this screen.
        Intent intent = new Intent(Audio583263_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audio583263_PlaylistManager.class);
        // The tracks travel as resource ids; the playlist handed over carries the settings.
        Audio583263_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio583263_track_files);
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio583263_track_titles);
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio583263_track_descriptions);
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio583263_track_types);
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager saves the file itself after expanding, so the EXPANDED broadcast does not
        // call savePlaylist.
        intent.putExtra(Audio583263_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast, an ERROR_EXPANDING error, or onStop.
        showRefreshProgress(this);
    }

    /** Shows the playlist in the rows. */
    static void refreshList(Audio583263 activity) {
        // The first call creates the adapter with this screen as listener and context-menu
        // creator; later calls only swap the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        if (adapter == null)
            activity.recyclerView.setAdapter(new PlaylistAdapter(activity, activity, activity, activity.playlist, R.layout.audio_list_row_audio583263));
        else
            adapter.setPlaylist(activity.playlist);
    }

    /** Spins the refresh action, or does once the menu is there. */
    static void showRefreshProgress(Audio583263 activity) {
        if (activity.refreshItem != null) {
            // Expanding the refresh action view is what shows the spinner.
            MenuItemCompat.expandActionView(activity.refreshItem);
            activity.startProgressWhenReady = false;
        } else {
            activity.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        // Cleared as well, so a menu created later does not start spinning.
        startProgressWhenReady = false;
    }

    /** Ends the paused time's blinking. */
    static void stopTimeBlink(Audio583263 activity) {
        // Without a time view the blinker is left running.
        if (activity.currentTimeView != null) {
            // Leaves the time visible, whichever blink phase it stopped in.
            activity.blinker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int trackPosition) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (trackPosition >= 0)
            playTrack(trackPosition);
    }

    private void playTrack(int trackPosition) {
        // Set first, so the list marks the row even when no service is known and nothing starts
        // playing.
        playlist.setCurrentIndex(trackPosition);
        if (playlist.getItem(trackPosition) != null && audioService != null) {
            handOver(playlist);
            audioService.setAutoResume(false);
            // Plays the chosen index through the service's own play action, with TRACK_INDEX
            // carrying the row.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(EXTRA + "TRACK_INDEX", trackPosition);
            startService(intent);
            // Cleared so the next updatePlayerUi writes the new title rather than keeping a status
            // text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
            } else {
                serviceBindPending = true;
                // Binding with the play intent, so its connection callback hands over and
                // refreshes the UI.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void handOver(Playlist newPlaylist) {
        // The service's playlist is replaced outright, and its retry counter starts again from
        // zero.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private SharedPreferences getPrefs() {
        // Holds the modes under the keys REPEAT_MODE and PLAYLIST_MODE, which default to OFF and
        // SEQUENTIAL.
        return getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws for a stored name that is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, int toastId) {
        // Applied to the service, the local playlist, the indicator and the preferences. A toastId
        // of 0, as the menu passes, shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // commit writes synchronously, so the next getRepeatMode sees the new value.
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toastId);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, int toastId) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching back to sequential does not reorder the tracks here; only shuffleMode
            // changes.
            if (shuffle)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy of the tracks just shuffled above is not shuffled twice.
            if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(toastId);
    }

    private void showToast(int stringId) {
        // The menu passes 0, so only the indicator taps show a toast.
        if (stringId != 0) {
            // One toast, so repeated taps replace its text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(stringId);
            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar whatever the menu resource says.
        menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Spins now if an expansion started before the menu was created.
            if (startProgressWhenReady)
                showRefreshProgress(this);
        } else {
            refreshItem = null;
            // For a list built from resources, refresh would have nothing to expand, so the item
            // is removed.
            menu.removeItem(R.id.refresh);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // The check marks come from the preferences, not from the playlist. A stored SHUFFLE
        // checks "on".
        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        int repeatId = R.id.repeat_mode_off;
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
            repeatId = R.id.repeat_mode_single;
        else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)
            repeatId = R.id.repeat_mode_all;
        // ALL_TRACKS checks the "all" item; any value other than ONE_TRACK and ALL_TRACKS checks
        // "off".
        menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatId).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                return true;

            case R.id.goto_current_track:
                // Always shows the same message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // Repeat items are taken only with a playlist; shuffle items go on to the superclass too.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist the item is passed on to the superclass.
                if (playlist == null)
                    break;
                int id = menuItem.getItemId();
                setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, 0);
                return true;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 0);
                // After the mode is set, the item also reaches the superclass.
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 0);
                break;

            case R.id.refresh:
                // Runs a fresh expansion, whatever the age of the saved copy.
                expandPlaylist();
                return true;

            case R.id.share: {
                String text = "";
                // For example, a now-playing text of "Song" with a shareable item at uri u gives
                // the listening_to text for "Song", a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    // The service's current track; the "no track" text is no title.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable())
                        text += (text.length() > 0 ? " " : "") + item.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                // An empty text here is replaced by the app's name in share.
                share(text);
                return true;
            }

            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Sends text, or at least "listening to" the app's name. */
    private void share(String text) {
        // For example, when nothing is playing and no row is current, the shared text names the
        // app.
        if (text.length() == 0)
            text = getString(R.string.listening_to, AppUtils.getAppName(this, AppUtils.getSourceId(this)));
        // Sent as an ACTION_SEND of text/plain without a chooser.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /** "Listening to Title (Composer, Artist, Album) uri", leaving out the empty parts; the uri only when it can be shared. */
    private String getListeningText(AudioItem item) {
        String text = "";
        // For example, title "Song", no composer, artist "A" and album "B" give "Song (A, B)",
        // then the uri if it is shareable. An item with no title gives just its uri.
        if (item.title != null && item.title.length() > 0) {
            StringBuilder credits = new StringBuilder();
            for (String part : new String[]{item.composer, item.artist, item.album}) {
                if (part != null && part.length() > 0)
                    credits.append(credits.length() > 0 ? ", " : "").append(part);
            }
            text = item.title + (credits.length() > 0 ? " (" + credits + ")" : "");
            if (item.isShareable())
                text += " " + item.uri;
        } else if (item.uri != null) {
            text = item.uri;
        }
        // Even an empty text is wrapped in listening_to.
        return getString(R.string.listening_to, text);
    }

    private boolean isServicePlayingPlaylist() {
        // Says whether the service holds this screen's playlist, not whether it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {
        // Invalid positions get no menu items at all.
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id carries the row and the group says the action; onContextItemSelected
                // reads both back.
                menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Share is offered even for a missing item; onContextItemSelected then shows an error
            // toast.
            menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row; -1 is no item of this screen.
        int trackPosition = menuItem.getItemId();
        if (trackPosition == -1)
            return super.onContextItemSelected(menuItem);
        // The row may have no item, or no playlist may be loaded yet.
        AudioItem item = playlist != null ? playlist.getItem(trackPosition) : null;
        switch (menuItem.getGroupId()) {
            case 6: // Track info
                if (item != null) {
                    pendingItem = item;
                    // Dialog 3's preparation starts the lookup for pendingItem.
                    showDialog(3);
                }
                return true;

            case 4: // Share
                if (item != null)
                    share(getListeningText(item));
                else
                    Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** Shows the item with the stream's figures, if any. */
    static void showTrackInfo(final Audio583263 activity, final AudioItem item, final AudioItemResult result) {
        // Cleared first, so a late cancel of the progress dialog finds nothing to cancel.
        activity.loadTask = null;
        activity.pendingItem = null;
        // The result may come off the main thread.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the progress dialog, so the next showDialog(3) builds it afresh.
                activity.removeDialog(3);
                String nl = System.getProperty("line.separator");
                activity.trackInfoTitle = item.title;
                // Empty by default, so the stream section stays hidden without figures.
                activity.trackInfoShoutcast = "";
                // Only the one empty result is told apart, by reference.
                if (result != null && result != AudioItemResult.empty()) {
                    // For example, a song title "Live Set" is shown two line breaks below the
                    // item's title.
                    if (result.getSongTitle().length() > 0)
                        activity.trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                    // The status reads online for any nonzero status, followed by listeners, peak,
                    // maximum and bitrate on their own lines.
                    activity.trackInfoShoutcast = activity.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + nl + activity.getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + nl + activity.getString(R.string.metadata_max_listeners, result.maxListeners)
                            + nl + activity.getString(R.string.metadata_bitrate, result.bitrate);
                }
                // On this path artist, album and year are emptied, so their rows are hidden.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.description;
                activity.showingTrackInfo = true;
                // Dialog 2 is shown; onPrepareDialog fills it from the fields set above.
                activity.showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog and id 3 the progress dialog; any other id goes to the
        // superclass.
        if (id == 2) {
            // Created once with the dialog; onPrepareDialog fills it each time it is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since no lookup reports progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running lookup is cancelled, and then nothing is pending.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Left unfilled if the info was already dismissed or the view is not yet inflated.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == 3) {
            // Each showDialog(3) starts its own lookup of the pending item.
            final AudioItem item = pendingItem;
            if (item == null) {
                // Without an item there is nothing to look up, so the error runnable is posted.
                handler.post(new TrackInfoErrorRunnable263(this));
            } else if (item.type.isLiveStream()) {
                // The stream's page is read again only if it is not the one that failed last.
                if (item.uri != null && !item.uri.equals(lastHtml)) {
                    // The stream's page is fetched by ItemLoader; AudioLoadCallback263 receives
                    // the result.
                    ItemLoader itemLoader = new ItemLoader(new AudioLoadCallback263(this, item));
                    loadTask = itemLoader;
                    itemLoader.execute(item.uri);
                } else {
                    // The item is shown without stream figures, through the same path as a
                    // finished lookup.
                    showTrackInfo(this, item, AudioItemResult.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoCallback263(this, item));
                loadTask = assetInfoTask;
                try {
                    // An asset is opened in the playlist's folder.
                    String folder = playlist != null ? playlist.folder : null;
                    // For example, folder "music" and uri "a.mp3" open "music/a.mp3". An empty or
                    // null folder opens the uri as it is.
                    assetInfoTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // A file that cannot be opened clears the lookup and falls back to
                    // TrackInfoFallback263.
                    e.printStackTrace();
                    loadTask = null;
                    pendingItem = null;
                    handler.post(new TrackInfoFallback263(this, item));
                }
            } else {
                // Any other item has its tags read from its uri by MetadataTask.
                MetadataTask metadataTask = new MetadataTask(new TrackInfoCallback263(this, item));
                loadTask = metadataTask;
                metadataTask.execute(item.uri);
            }
        }
    }

    /** Shows a field of the track info with its heading and line, or hides all three when it is empty. */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // A null or empty value counts as empty.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        // The text is set only when shown, so hidden fields keep their old text.
        if (visibility == View.VISIBLE)
            text.setText(value);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes this screen's playlist, replacing any other, and plays the
                // current row or index 0.
                handOver(playlist);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                // An index of -1 for a list with no current row is passed on as it is.
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // Pause is sent whichever playlist the service holds.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.prev || id == R.id.next) {
            // Off this playlist, prev and next only move the list's cursor.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev)
                    playlist.moveToPrevious();
                else
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                // Redraws the rows so the moved cursor shows.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored mode, not from the playlist's.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Off, one track, all tracks, and off again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    /** Brings the service in line with a playlist just loaded or expanded, unless it plays another screen's. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist.
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // The caller has already stored newPlaylist in playlist, so this compares the
            // service's playlist with the new one.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's index counts only while it points at the item the service plays;
                // else the item is looked for in the new playlist, as equal or by uri.
                int index = servicePlaylist.getCurrentIndex();
                AudioItem currentItem = audioService.getCurrentItem();
                // For example, if the service's index is 3 but row 3 no longer holds the playing
                // item, that item is found in the new list by equality, then by uri.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
                    index = currentItem == null ? -1 : newPlaylist.indexOf(currentItem);
                    if (index == -1 && currentItem != null)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                }
                // An item that is not found leaves the new playlist's own index untouched.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Copies the player's state onto the new playlist whenever the service holds any
            // playlist.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached when the service holds no playlist, this one, or the same one, and the new
        // playlist is then handed to it.
        handOver(newPlaylist);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayerUi() {
        // Looked up on every call, since onStop cleared the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar is live only while the service plays this playlist.
        if (isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's range is the track's duration, in the same units that
                // getCurrentPosition reports.
                seekBar.setMax(audioService.getDuration());
                // A status or error text stays until the title view is looked up again.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = Math.max(audioService.getCurrentPosition(), 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
                setTotalTime(TimeFormat.format(Math.max(audioService.getDuration(), 0)));
                // Starts the once-a-second progress updates.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                // Not prepared yet: the bar is enabled but stays at zero.
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Another screen's playlist or no service: the controls show the idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink(this);
            // There is no adapter until a playlist has been shown.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Another playlist playing shows the play button. One of the two is shown.
        boolean playing = isPlaying && isServicePlayingPlaylist();
        // The visibility changes happen here only.
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The on state only changes the colour and keeps the current icon.
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        } else {
            // The plain shuffle icon is set for off, drawn in the secondary colour.
            indicator.setImageResource(R.drawable.ic_shuffle_black_24dp);
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // One track has its own icon; all tracks differs from off by colour alone.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        indicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        indicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTotalTime(String totalTime) {
        ((TextView) findViewById(R.id.time_total)).setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        // The time view is kept after onStop, unlike the seek bar and title view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String text) {
        // Every title shown is kept, to be told apart from "no track".
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setText(text);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service's broadcasts reach every screen; they count only while it plays this playlist.
            if (!isServicePlayingPlaylist())
                return;
            // For example, "com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED" becomes
            // "STATE_CHANGED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (action.equals("STATE_CHANGED")) {
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.State.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Stopped:
                        // Looked up again here if onStop cleared it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink(Audio583263.this);
                        // A title or an error goes; the "no track" text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // The pause button shows while the track prepares, and the time restarts from
                    // zero.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink(Audio583263.this);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Refreshes the duration, time and title, and restarts the once-a-second
                        // updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink(Audio583263.this);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current time blinks until playback resumes or stops.
                        blinker.start();
                        break;
                }
                // The rows redraw so they reflect the new player state.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if (action.equals("POSITION_CHANGED")) {
                if (seekBar != null) {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                // No text shows "no track"; while stopped, other text is blanked unless "no track" shows.
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if (action.equals("ERROR")) {
                // The error stays as the title until updatePlayerUi looks the title view up again.
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio583263_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio583263_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The service gets the playlist unless it holds another screen's.
                boolean handOverPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The manager leaves the result in its static slot; null means no playlist came
                // with the broadcast.
                Playlist newPlaylist = Audio583263_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Repeat and shuffle come from the preferences, whatever the stored playlist says.
                    playlist = newPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    syncServicePlaylist(playlist);
                    // The rows show the new playlist, and the indicators are redrawn from the
                    // preferences.
                    refreshList(Audio583263.this);
                    updateModeIndicators();
                    if (handOverPlaylist)
                        handOver(playlist);
                }
                if (Audio583263_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    // Even without a playlist, so the spinner cannot stay on.
                    hideRefreshProgress();
                } else if (newPlaylist != null) {
                    // A loaded playlist is written back at once; an expanded one the manager saves itself.
                    savePlaylist();
                    // The controls are refreshed only for a loaded playlist.
                    updatePlayerUi();
                    if (isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
                        blinker.start();
                }
            } else if (Audio583263_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved copy: the playlist is built again from the track resources.
                expandPlaylist();
            } else if (Audio583263_PlaylistManager.BROADCAST_ERROR.equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio583263_PlaylistManager.EXTRA_STATUS))) {
                hideRefreshProgress();
            }
        }
    }
}
