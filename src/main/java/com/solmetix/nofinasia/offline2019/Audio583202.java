/*
 * Drives a screen for one audio playlist: a RecyclerView of tracks plus transport, seek, shuffle
 * and repeat controls, all mirroring the bound AudioService. The playlist is either built from
 * resource arrays or loaded and expanded by Audio583202_PlaylistManager, which answers with local
 * broadcasts. The playback service reports state, position, text and errors through other local
 * broadcasts. onStart binds the service and registers every receiver, and onStop undoes both, so
 * broadcast-driven updates only happen in between. Shuffle and repeat choices live in shared
 * preferences and override the modes a loaded playlist carries. A per-track context menu sets
 * sounds through a permission flow, shares, downloads and opens a track info dialog.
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
import android.content.res.Resources;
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

public class Audio583202 extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.ItemSelectListener,
       PlaylistAdapter.ContextMenuCreator
{
    /**
     * Sentinel -1 until onCreate asks AppUtils.getSourceId for a value; the result is handed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int sourceId = -1;

    private static boolean defaultEnabled = true;

    // Helper to figure out if we have a parent activity
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the metadata
     * task; DIALOG_TRACK_INFO then displays the fields that task produced.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Maximum age of a saved playlist before it is reloaded: one day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // action bar home/up affordance
    @Override
    protected boolean isParentReachable()
    {
        // Whether the toolbar shows an up affordance is answered by the shared static checker,
        // which is given this activity and the string "material" as they stand.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources res = getResources();
        // Candidate parent activities come from the activity_000_classes string array, so changing
        // the navigation means changing that resource, not this code.
        return res.getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio583202_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must hold R.id.recycler, because onCreate calls setHasFixedSize on
        // the looked-up view without a null check. The other control ids are looked up with null
        // checks and may be absent.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // We're leaving activity, but audio continues in background.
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

    /**
     * Obtained in onCreate. Every receiver of this activity is registered on it in onStart and
     * unregistered in onStop, so these broadcasts stay inside the app process and reach this
     * screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll position of its scroll view. It stays null until that
     * dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop so that a background reconciliation does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusNotifier cacheListener;

    /**
     * Registered in onStart for the ringtone service's set and error actions, so it receives
     * results from SetRingtoneService only between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts for state, position, now-playing text and
     * errors. TRACK_CHANGED is also in the filter built in onStart but matches none of the
     * branches below, so it causes no update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // if we're not current, leave.
            if (!isPlaylistPlaying()) return;

            // Only broadcasts for this activity's playlist get here, because isPlaylistPlaying
            // compares the service's playlist with the one shown; a screen with another playlist
            // therefore leaves these controls untouched.
            if ("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.STATE");
                intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name the enum lacks and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid state name.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state)
                {
                    // A new track is starting: the title comes from the service, the seek bar and
                    // elapsed time restart at zero, and any blinking left from a pause stops.
                    // setPlayButtonVisible(true) shows pause only while isPlaylistPlaying holds.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        stopTimeBlink();
                        // The title is blanked unless it already reads the no-track string, so a
                        // stopped player leaves either that string or nothing.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls reads duration and position again and schedules
                        // progressUpdater, which keeps the seek bar moving while the track plays.
                        updateControls();
                        setPlayButtonVisible(true);
                        stopTimeBlink();
                        break;

                    // The current time blinks while paused. Every other state calls
                    // stopTimeBlink, which stops the blinking and leaves the time visible.
                    case Paused:
                        // Passing false shows the play button and hides pause.
                        setPlayButtonVisible(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new playing or paused
                // state; recyclerView is assumed non-null here, as onCreate sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent. Nothing is updated once onStop has
                // cleared seekBar.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            }
            else if ("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. While the service is
                // stopped, a real text is replaced by an empty one unless the title currently
                // reads no-track. Example: service stopped, title "Song A", broadcast "Song B"
                // gives an empty title; with the title at no-track, "Song B" is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    // playback has stopped; keep the current text unless it is already valid
                    if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.solmetix.nofinasia.offline2019.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title; otherwise the error text takes the
                // title's place and is also kept in statusText.
                final String msg = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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

    /*
     * Listen for service to indicate that there is a playlist to update
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles results from the playlist manager service. PLAYLIST_SAVED is registered in
         * onStart but has no branch here, so a save result changes nothing on screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This flag has to be computed before the field playlist is replaced below: it is
                // true when the service has no playlist or still holds the same playlist as the
                // old UI copy, meaning the service should be pointed at the newly loaded instance.
                boolean needSyncServiceAndList = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        // if the two playlists are the same, flag it to be updated
                        needSyncServiceAndList = true;
                    }
                }

                // The modes come from preferences, not from the loaded file, so the user's latest
                // shuffle and repeat choice overrides whatever the saved playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the loaded playlist over through its static
                // getCurrentPlaylist, not the intent; null means there is nothing to show and the
                // whole update is skipped.
                final Playlist loadedPlaylist = Audio583202_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state into the new instance
                    // and gives it to the service; syncServicePlaylist leaves a service busy with
                    // another playlist alone.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the just-loaded playlist straight back through the manager's SAVE
                    // action, with the modes from preferences already applied.
                    savePlaylist();

                    // audioService cannot be null here because the flag is only set when it is
                    // non-null. retryCount is reset each time this class hands the service a
                    // playlist.
                    if (needSyncServiceAndList) {
                        // resync service to UI playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // updateControls does not start the blink, so a service paused on this
                    // playlist gets it restarted here to keep the paused display consistent.
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            }
            else if ("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that nothing was loaded, a fresh expansion from the
                // resource arrays is requested instead, and expandPlaylist starts the refresh
                // spinner.
                expandPlaylist();
            }
            else if ("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the PLAYLIST_LOADED branch, except that it does not call savePlaylist,
                // does not call updateControls, and always stops the refresh spinner at the end,
                // even when no playlist came back.
                boolean needSyncServiceAndList = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        // if the two playlists are the same, flag it to be updated
                        needSyncServiceAndList = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio583202_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needSyncServiceAndList) {
                        // resync service to UI playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Without a status extra nothing happens. Only ERROR_EXPANDING has an effect,
                // stopping the spinner; load and save errors leave the screen as it is.
                // PlaylistStatus.valueOf throws on an unknown name.
                final String statusStr = intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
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

    /*
     * Sync the audio service playlist and the UI playlist to one
     * another, trying to keep them pointing at the same file.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens unless the service is bound and a playlist was loaded; a service with no
        // playlist simply receives the loaded one. Both callers assign the field playlist to the
        // argument first, so the comparisons below with playlist and loadedPlaylist see the same
        // object.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A service busy with a different playlist is left untouched: the method
                    // returns before setPlaylist, so loading one screen's list never interrupts
                    // another's playback.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // not the same object, but the same playlist ID
                    int playlistPos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the one actually
                    // playing. Example: service index 4 holds b.mp3 but the service plays c.mp3;
                    // the loaded list is searched for c.mp3, first by item and then by URI, and if
                    // found at 2 the loaded playlist's index becomes 2.
                    if (playlistPos == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(playlistPos), audioService.getCurrentItem()))
                    {
                        // the positions differ, so search for the current item
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPos = loadedPlaylist.indexOf(currentItem);
                            if (playlistPos == -1) {
                                playlistPos = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // Without a playing item there is nothing to follow, so no index is
                            // applied.
                            playlistPos = -1;
                        }
                    }
                    // isValidIndex filters out -1 and positions past the end of the loaded list,
                    // in which case the loaded playlist keeps its own index.
                    if (loadedPlaylist.isValidIndex(playlistPos)) {
                        loadedPlaylist.setCurrentIndex(playlistPos);
                    }
                }
                // Copying the player state lets savePlaylistPosition store what the service is
                // actually doing.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, had this same object, or had the same
            // playlist identity; each case ends with the service owning the loaded instance and a
            // fresh retry count.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /*
     * Brings the cache state of every playlist item in line with the
     * files on disk and the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * doInBackground and onPostExecute reach the playlist, both services and the list view
         * only through this reference, so it has to be assigned before execute is called.
         */
        Audio583202 activity;

        @Override
        protected final Boolean doInBackground(Object...params)
        {
            // Runs off the main thread; the returned flag tells onPostExecute whether any cache
            // state changed and the list must redraw.
            boolean listNeedsUpdating = false;

            // Without a playlist or a connected cache service there is nothing to reconcile and
            // the result stays false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Both network preferences are read once per run, so a change made during the loop
                // applies from the next run.
                final boolean isCacheEnabled = NetworkPrefs.isKeepCachedEnabled();
                final boolean isDownloadEnabled = NetworkPrefs.isQueueDownloadEnabled();
                int cnt;

                // With a bound playback service the loop also reconciles playing states; without
                // one, the branch further down only handles retained and downloaded entries.
                if (activity.audioService != null) {
                    boolean thisIsCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = null;
                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(); every use of itemIsCurrentMediaFile below also requires
                    // thisIsCurrentPlaylist, so no row is then treated as the playing one.
                    if (thisIsCurrentPlaylist) {
                        serviceAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceAudioItem = AudioItem.empty();
                    }
                    cnt = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel(true) stops it
                    // between items; changes already written to the cache service stay.
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean itemIsCurrentMediaFile = item.matches(serviceAudioItem);
                            // Only entries the cache service reports as downloaded have their
                            // retained and downloaded flags checked.
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                // if retained, check file existence and set accordingly
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A retained entry keeps that mark only while caching is enabled
                                // and its file still exists. Example: caching on but the file
                                // deleted gives setRetained(uri, false) and a list refresh.
                                if (cacheItem.retained)
                                {
                                    if (!(isCacheEnabled &&
                                        activity.isCachedFileOnDisk(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setRetained(uri, false);
                                        listNeedsUpdating = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that is not yet retained becomes retained
                                    // when caching is on and its file exists; otherwise its state
                                    // is reset to NONE. Both outcomes mark the list for refresh.
                                    if (isCacheEnabled &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setRetained(uri, true);
                                    }
                                    else
                                    {
                                        // don't allow this item to remain in the cache
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdating = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // retry queued downloads if downloading is now allowed
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and items that cannot be downloaded stay
                                    // queued; only the rest are started again.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // check if player state says we're not playing this anymore.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current item of this playlist becomes STOPPED,
                                        // clearing markers left by an earlier track.
                                        if (!(thisIsCurrentPlaylist && itemIsCurrentMediaFile))
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            listNeedsUpdating = true;
                                        }
                                    }
                                }
                            }

                            // This runs for the service's current item whether or not it is
                            // downloaded, so a streamed track also gets a state.
                            if (thisIsCurrentPlaylist && itemIsCurrentMediaFile)
                            {
                                boolean setCacheState = true;
                                CacheItem.CacheState nextState = CacheItem.CacheState.NONE;

                                // Playing maps to STREAMING or PLAYING according to isStreaming,
                                // paused maps to PAUSED, and any other service state leaves the
                                // stored state as it was.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    nextState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    setCacheState = false;
                                }

                                if (setCacheState)
                                {
                                    activity.audioCacheService.setItemStatus(uri, nextState);
                                    listNeedsUpdating = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the retained and downloaded reconciliation
                    // runs; playing markers are left as they are.
                    cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                // if retained, check file existence and set accordingly
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.retained)
                                {
                                    if (!(isCacheEnabled &&
                                        activity.isCachedFileOnDisk(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setRetained(uri, false);
                                        listNeedsUpdating = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isCacheEnabled &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setRetained(uri, true);
                                    }
                                    else
                                    {
                                        // don't allow this item to remain in the cache
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdating = true;
                                }
                            }
                        }
                    }
                }
            }
            return listNeedsUpdating;
        }

        @Override
        protected final void onPostExecute(Boolean updateRequired)
        {
            // AsyncTask calls onPostExecute only for runs that were not cancelled; the extra check
            // keeps a late result from touching the list. Nothing redraws when no state changed.
            if (!isCancelled() && updateRequired)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled run leaves whatever cache states it already wrote; nothing is rolled back.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most callers check it for null because
     * the connection arrives only after onStart has returned.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * On connection the service's playlist and this screen's playlist are reconciled, a pending
     * auto-play runs and the controls and indicators are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the referenced service is checked for null
            // before each use below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A service paused on this playlist gets the blinking time restarted, since
                // updateControls does not start it.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with auto-resume off. A service already
                // holding the same playlist keeps it, and this screen adopts that instance so list
                // and service share one object and index changes made by the service appear in the
                // rows.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // if the service plays the same playlist, use its instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The AutoPlayTrack extra from the launching intent is played once the service and
                // playlist are both ready, then reset to -1 so a later reconnection does not start
                // it again; startPlaybackPending plays the first track in the same way.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, since the connection may arrive
            // after the first layout.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value, and onStop still
            // unbinds because serviceBindRequested stays set.
            serviceBound = false;
        }
    };
    /**
     * Connection for the download cache service; on connect it switches the service to the shared
     * audio_cache.dat file and then passes this activity's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio583202_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /*
     ****************************************************************
     * START UI MEMBERS
     ****************************************************************
     */

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null exactly when its receiver is not registered: onStart creates and
     * registers only null ones and onStop unregisters and clears them, so repeated starts never
     * register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate and read without null checks in many handlers, so the layout must provide
     * it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only while the options menu keeps the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The running metadata task for the track info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when a result or failure arrives.
     */
    TrackInfoTask audioLoadTask;
    /**
     * The track whose info is being loaded. It is saved under GettingTrackInfo, so after
     * recreation onPrepareDialog of the progress dialog can start loading again.
     */
    AudioItem pendingItem;
    /**
     * Written on the main thread and read through isNewHtml. It is saved under the key
     * "LastBad7Html", which onCreate must read back unchanged.
     */
    volatile String lastBadHtml;
    /**
     * These track info fields are filled by showTrackInfo or TrackInfoFallback202, read by
     * onPrepareDialog, and carried across recreation through the instance state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner then, and startRefreshAnimation clears the flag once it runs.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true together
     * with playlistExpandable.
     */
    private boolean needRefreshAction;

    // true if the playlist is expanded by the playlist manager
    private boolean playlistExpandable;

    /**
     * The list shown on screen. It can be replaced by the service's instance on connection or by
     * the manager's loaded instance, so a reference taken from it may go stale after those events.
     */
    private Playlist playlist;
    /**
     * Together with permissionRequestCode, carries the chosen track through the permission and
     * settings screens; both return to -1 whenever the flow ends.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors runs in onCreate. accentColor tints inactive shuffle and
     * repeat indicators, and primaryColor tints active ones and the other controls.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int swatchColor;

    private boolean configChangeRetained;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted from loader callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Looked up lazily and kept; setPlayButtonVisible shows exactly one of the two when both
     * exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the first track is played once the service and playlist are ready; onCreate sets
     * it false.
     */
    private boolean startPlaybackPending;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none or it has been
     * consumed.
     */
    private int pendingAutoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Set before bindService so a second onStart does not bind again while the connection is
     * pending; cleared with serviceBound in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * Phase of the blinking time: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;

    /**
     * seekBar and trackTitleView are cleared in onStop; the setters look a view up again when its
     * field is null, so the current layout's view is always used.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; handlers compare
     * it with the no-track string and it is saved under StatusText.
     */
    private String statusText;

    /**
     * Each flag decides whether its entry appears in the track context menu and whether a chosen
     * entry is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching the cases in
     * requestWritePermission and onRequestPermissionsResult; -1 means no flow is running.
     */
    private int permissionRequestCode = -1;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current phase and flips it: starting with blinkVisible false,
            // the first tick hides the time and the second shows it again. Nothing happens before
            // setCurrentTime has cached the view.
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

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms through the seek bar while the service reports playing,
            // and stops on its own otherwise. A position of -1 shows the text 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio583202_activity_title);

        // The controls bar comes from a stub. An inflated id of NO_ID lets the inflated root keep its
        // own id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All six control buttons send clicks to onClick, which tells them apart by view id; a
        // button missing from the layout is simply skipped.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that row changes do not alter its own size; rows come
        // from the PlaylistAdapter built in refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id is not yet known; it is resolved once here.
        if (sourceId == -1) {
            sourceId = AppUtils.getSourceId(this);
        }

        boolean trackInfoActive;
        // Restores the dialog and title state written by onSaveInstanceState. A saved pendingItem
        // counts as an active info request, so the playlist is then loaded with a maximum age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                // setTrackTitle also stores the text back into statusText.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra; a value of 0 or more is
            // played once the service and playlist are ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is idle, the playlist is either requested from the manager or built
        // here. While it is loading or expanding, nothing new is started and the result arrives
        // later through PlaylistManagerReceiver.
        if (!Audio583202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio583202_track_types,
                    R.array.Audio583202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no info dialog passes 86400000 ms, one day; with the
                // info dialog showing or pending, 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays;
                // the name here is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio583202/playlist_1022037_245788_583202";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio583202_track_files,
                        R.array.Audio583202_track_titles,
                        R.array.Audio583202_track_descriptions,
                        R.array.Audio583202_track_types);
                trackBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh create the flags are computed from the resources; on recreation the
            // bundle values restored above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio583202_track_types, R.array.Audio583202_track_files);
            }
            if (Audio583202_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the override or the toolbar theme, derives accentColor from it and
     * tints every control. An override of opaque white has the int value -1 and is treated as no
     * override. With no toolbar theme and no override, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int overrideColor)
    {
        // -1 means: take the text color from the toolbar theme
        if (overrideColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = overrideColor;
        }

        // accentColor starts equal to primaryColor and changes only when the toolbar theme
        // supplies a secondary color.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme),
                    primaryColor);
        }

        // Play, pause, previous, next, the title and both times use primaryColor; shuffle and
        // repeat start with accentColor until the indicator updates recolor them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overrideColor)
    {
        // -1 means no swatch color; the controls bar then keeps its background, but the controls
        // are still retinted with overrideColor.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(overrideColor);
    }

    /**
     * Returns the fixed string "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on every start, so a preference change takes effect when the screen is shown
        // again.
        playbackType = PodcastPreferences.getPlayerType(this);
        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed;
        // serviceBindRequested prevents a second bind while the first is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only if onStop cleared them, so a start after a stop registers
        // each exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls with whatever service state is known; before the connection
        // arrives they show the idle state until onServiceConnected calls this again.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
        // expansion and returns; SAVED reloads the file with the one-day maximum age; any other
        // status changes nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio583202_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position and current track each time the screen loses focus, so
        // refreshPlaylistView can scroll back later.
        savePlaylistPosition();
        configChangeRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, so a stop does
        // not start a second write alongside it.
        if (playlistExpandable && !Audio583202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        // Dropping these views makes updateControls and setTrackTitle look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        // The spinner is stopped even while the manager is still expanding; a recreated activity
        // starts it again in onCreate if the expansion is still running.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled before super.onDestroy; cancel(true) also interrupts its
        // worker thread. audioService is dropped so no later call from this activity reaches it.
        if (audioLoadTask != null) {
            audioLoadTask.cancel(true);
            audioLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while info loading is in progress, and onCreate treats its
        // presence as an active info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's current playlist with an empty playlist carrying the name and modes,
     * then asks the manager to fill it from the four resource arrays. SAVE_AFTER_EXPANDING is set
     * to true, and the EXPANDED handler does not call savePlaylist. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio583202_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio583202/playlist_1022037_245788_583202";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio583202_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio583202_track_files);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio583202_track_titles);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio583202_track_descriptions);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio583202_track_types);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583202_playlist.json");
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the scroll position and runs any pending
     * auto-play. The adapter is created once with this activity as selection listener and context
     * menu creator; later calls only swap its playlist.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio583202));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistPosition into the same activity-private
            // preferences; 0 scrolls to the top on first use.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // paused on another playlist. Example: paused on this playlist, nothing plays but
                // the request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending start the method returns here, before startPlaybackPending is
                // reset.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index and asks the service to play it. The item is read from the
     * adapter after the index is set, so adapter and playlist must share positions. Without a
     * service only the index changes. The request goes through startService, so playback keeps
     * running after this screen unbinds.
     */
    private void playTrack(int position)
    {
        final AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", position);
                startService(intent);

                // The title view is looked up again on the next update.
                trackTitleView = null;
                // If the connection is gone, the same play intent also binds; onServiceConnected
                // then refreshes the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /*
     ****************************************************************
     * Playlist repeat/shuffle variables
     ****************************************************************
     */

    private SharedPreferences getAudioPreferences()
    {
        // Shared by both mode preferences under the keys REPEAT_MODE and PLAYLIST_MODE, which
        // store enum names.
        return getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the UI playlist, the indicator and the preferences, in
     * that order. commit writes synchronously, so the next getRepeatMode already sees the new
     * value. The toast shows only for non-empty text; menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode toSet, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(toSet);
        }
        if (playlist != null) {
            playlist.repeatMode = toSet;
        }

        updateRepeatIndicator(toSet);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", toSet.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the UI playlist and on the service's playlist. On SHUFFLE the UI
     * playlist is shuffled, and the service's playlist only when playlist is null or hasSameOrder
     * returns false for it. Switching to SEQUENTIAL only changes the mode fields here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist bgPlaylist = null;
        if (audioService != null) {
            bgPlaylist = audioService.getPlaylist();
        }
        if (bgPlaylist != null) {
            bgPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !bgPlaylist.hasSameOrder(playlist)) {
                    bgPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored enum name always wins, with OFF as default; valueOf throws if the stored text is
     * not a RepeatMode name. The playlist and service fallbacks below run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode toReturn = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            toReturn = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (toReturn == null) {
            if (playlist != null) {
                toReturn = playlist.repeatMode;
            } else if (audioService != null) {
                toReturn = audioService.getRepeatMode();
            } else {
                toReturn = Playlist.RepeatMode.OFF;
            }
        }

        return toReturn;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode toReturn = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            toReturn = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (toReturn == null) {
            if (playlist != null) {
                toReturn = playlist.shuffleMode;
            } else if (audioService != null) {
                toReturn = audioService.getShuffleMode();
            } else {
                toReturn = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return toReturn;
    }

    /*
     ****************************************************************
     * Service methods
     ****************************************************************
     */

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Invalid positions produce no menu. Each entry's item id is the track position and its
        // group id names the action: 6 track info, Menu.FIRST ringtone, then notification, alarm
        // and share; onContextItemSelected reads the same pair.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem audioItem;

        // either a title, or the standard title
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; hasTelephony treats a missing TelephonyManager
        // as present.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // the item ID holds the track index
        final int trackIndex = item.getItemId();
        // An item id of -1 carries no track and goes straight to the base class.
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            // Group 6 is the track info entry and is handled after this switch; every other group
            // is dispatched below.
            if (groupId != 6) {
                Intent intent = null;
                boolean listChanged = false;
                AudioItem audioItem;

                switch (groupId)
                {
                    case (Menu.FIRST): // ringtone
                        if (ringtoneEnabled) {
                            // Each sound entry first needs permission to modify system settings,
                            // then the storage permission. With the settings permission held it
                            // goes straight to requestWritePermission; otherwise
                            // requestWriteSettings opens the settings page and onActivityResult
                            // resumes the flow. Codes 1, 2 and 3 select ringtone, notification and
                            // alarm.
                            if (canWriteSettings()) {
                                requestWritePermission(1, trackIndex);
                            } else {
                                requestWriteSettings(1, trackIndex);
                            }
                        }
                        break;

                    case (Menu.FIRST + 1): // notification
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestWritePermission(2, trackIndex);
                            } else {
                                requestWriteSettings(2, trackIndex);
                            }
                        }
                        break;

                    case (Menu.FIRST + 2): // alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestWritePermission(3, trackIndex);
                            } else {
                                requestWriteSettings(3, trackIndex);
                            }
                        }
                        break;

                    case (Menu.FIRST + 3): // share
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    // The share text includes title, artist, album, year and, when
                                    // shareable, the URI; if it comes back empty the app name is
                                    // shared instead.
                                    String sharedMsg = getListeningToText(audioItem);
                                    if (sharedMsg.length() == 0) {
                                        sharedMsg = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, sourceId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sharedMsg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Queues a download whose completion fires downloadCompleteIntent, a PLAY
                    // request for this track carrying the playlist id, the manager prefix, the
                    // title and a pending LOAD of the playlist file. Each PendingIntent gets a
                    // fresh IdGenerator request code, since pending intents with the same code and
                    // an equal intent would share one record.
                    case 11: // download and play when done
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                final int requestCode = IdGenerator.nextId();
                                final Playlist currentPlaylist = playlist;
                                final String title = audioItem.title;
                                final Intent onLoadIntent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.PLAY",
                                        null, this, AudioService.class);
                                onLoadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX", trackIndex);
                                onLoadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    onLoadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                onLoadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio583202_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    onLoadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TITLE", title);
                                }

                                Intent loadPlaylistIntent = Audio583202_PlaylistManager.createLoadIntent(this,
                                        "Audio583202_playlist.json");
                                onLoadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(),
                                                loadPlaylistIntent, 0));

                                final PendingIntent downloadCompleteIntent =
                                        PendingIntent.getService(this, requestCode, onLoadIntent, 0);

                                if (downloadCompleteIntent != null)
                                {
                                    // With the cache service connected the download is queued
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // starts the cache service with the same completion intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri,
                                                false, true, downloadCompleteIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY_INTENT",
                                                downloadCompleteIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // A plain download uses the same eligibility rule as above but asks for no
                    // playback afterwards.
                    case 12: // download
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    // fallback if the cache service is not connected
                                    final Intent serviceIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs a connected cache service; there is no intent fallback for
                    // it.
                    case 13: // cancel download
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 14:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 15:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only when the service holds this playlist and trackIndex
                    // is its current item; otherwise the choice is ignored.
                    case 16: // pause
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;

                    case 17: // stop
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;

                    // Restarts a track from zero: the current track is also seeked to 0, while any
                    // other track only has its stored progress reset. Example: choosing track 5
                    // while track 2 plays resets track 5's saved progress and leaves playback
                    // alone.
                    case 18: // start from the beginning
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                listChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                listChanged = true;
                            }
                            if (listChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19: // delete the offline copy
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    // fallback if the cache service is not connected
                                    Intent serviceIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;

                    // Unknown groups return the base class result; every handled group returns
                    // true below, even when nothing could be done.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // track info
                AudioItem audioItem = playlist.getItem(trackIndex);
                // The item is remembered as pendingItem and the progress dialog is shown; that
                // dialog's onPrepareDialog starts the metadata task.
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Second step of setting a sound: checks the storage permission and, when granted, calls
     * setRingtone at once. Otherwise it shows a reason dialog when the system asks for one, or
     * requests directly; the answer arrives in onRequestPermissionsResult under the same code.
     * Code and track are stored first so every path can use them.
     */
    private void requestWritePermission(final int requestCode, int trackPosition)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackPosition;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean requestPermission = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The dialog makes the request itself on OK, so the direct request below is
                // skipped.
                requestPermission = false;
                final String reason = getString(R.string.file_save_permission_request);
                showPermissionDialog(reason,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio583202.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the dialog ends the flow and
                                        // resets both fields.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            if (requestPermission) {
                // Request without showing a reason.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Permission already granted: set the sound now.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset after the immediate set, so a later permission result cannot reuse this track.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults)
    {
        // Each sound code sets its sound only when the first permission was granted; an empty
        // result array means the request was cancelled and nothing is set. The flow state is reset
        // afterwards in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Show a dialog asking the user to allow this app to modify system settings.
     * @param requestCode The code that is passed back to track what this is for.
     */
    private void requestWriteSettings(final int requestCode, int trackPosition) {
        // First step of setting a sound: stores the code and track, then asks the user to allow
        // modifying system settings. OK opens the system page, and onActivityResult continues with
        // the storage permission.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackPosition;
        final String reason = getString(R.string.write_settings_permission_request);
        showPermissionDialog(reason,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package. The answer comes back in
                                // onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The page opens for the package named in this URI.
                                intent.setData(Uri.parse("package:com.solmetix.nofinasia.offline2019"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Check if we can write settings
     */
    private boolean canWriteSettings() {
        // The write settings permission only exists from API 23
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is ignored and the permission is checked again on return. If it is
        // granted and the flow state is intact, the storage step starts; if not, the flow ends.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // Returns true when the TelephonyManager is missing, so only a device reporting
        // PHONE_TYPE_NONE counts as having no phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates and hands off: external storage must be mounted, a playlist must exist, the index
     * must be valid, the item must not be a live stream, and a ringtone needs telephony; each
     * failure shows a toast. Example: pendingTrackIndex -1 fails isValidIndex and shows the
     * could-not-get-item error. SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackPosition, int ringtoneType)
    {
        final String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState))
        {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other value
     * throws IllegalArgumentException, and callers in this class pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the share text. Artist, album and year follow the title in parentheses,
     * comma-separated and skipping empty parts; a shareable item adds a space and its URI.
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". With no title
     * only the URI is used. The result is always wrapped in the listening_to string, even when
     * empty.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        String listeningTo = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
        {
            String titleText = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear)
            {
                titleText = titleText + " (";
                if (haveArtist) {
                    titleText += artist;
                    if (haveAlbum) {
                        titleText += ", " + album;
                    }
                    if (haveYear) {
                        titleText += ", " + year;
                    }
                } else if (haveAlbum) {
                    titleText += album;
                    if (haveYear) {
                        titleText += ", " + year;
                    }
                } else if (haveYear) {
                    titleText += year;
                }
                titleText += ")";
            }
            listeningTo = titleText;

            if (audioItem.isShareable())
            {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += audioItem.uri;
            }
        } else if (audioItem != null) {
            String filename = audioItem.uri;
            if (filename != null && filename.length() > 0)
            {
                listeningTo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View v)
    {
        final Intent intent;

        // Views are told apart by id; the play, pause and stop cases do nothing while the service
        // is not connected.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.stop:
                    if (audioService == null) {
                        break;
                    }
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;

                case R.id.play:
                    if (audioService == null) {
                        break;
                    }
                    // Play hands the service the UI playlist first and starts at its current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case R.id.pause:
                    if (audioService == null) {
                        break;
                    }
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;

                case R.id.prev:
                    // When the service holds this playlist, previous and next are service actions;
                    // otherwise only the UI playlist's current index moves and the list redraws,
                    // without starting playback.
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_repeat:
                    final String toastText;
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                    // a toast naming the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                            toastText = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                            break;

                        case ONE_TRACK:
                            toastText = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                            break;

                        case ALL_TRACKS:
                            toastText = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.indicator_shuffle:
                    final String message;
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any non-sequential mode
                    // switches back to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = getString(R.string.audio_shuffle_is_on);
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    } else {
                        message = getString(R.string.audio_shuffle_is_off);
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    setPlaylistMode(shuffleMode, message);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the toolbar when room allows, or removed when shareVisible
        // is false.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio entries that match the stored modes each time the menu opens, so the
        // menu follows changes made through the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean performNormalAction = true;

        switch (item.getItemId())
        {
            // Refresh stores the scroll position first, then runs a full expansion with its
            // spinner.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                performNormalAction = false;
                break;

            case R.id.share:
                String listeningTo = "";
                // Prefers the service's now-playing text and item when the service is prepared,
                // even if that item belongs to another playlist; a title equal to the no-track
                // string is not shared. Otherwise the UI playlist's current item is described, and
                // empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    // nothing selected: share the app name instead
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                performNormalAction = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                performNormalAction = false;
                break;

            case R.id.goto_current_track:
                // This entry always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                performNormalAction = false;
                break;

            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performNormalAction = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performNormalAction = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performNormalAction = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        // performNormalAction false means this screen consumed the item; true passes it to the
        // base class.
        return performNormalAction ?
                super.onOptionsItemSelected(item) : true;
    }

    /**
     * True when the service holds this screen's playlist, whether playing, paused or stopped;
     * handlers use it to decide whether service actions and broadcasts concern this screen.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylistPosition()
    {
        if (layoutManager == null) return;
        // The first fully visible row is stored; -1, returned when no row is fully visible, is
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    // The player state and current index go into the same activity-private
                    // preferences as the scroll position.
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isCachedFileOnDisk(String path)
    {
        // The cache service turns the file name into a path; a null or empty name, or no connected
        // service, counts as not on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    void startRefreshAnimation()
    {
        // With the menu item present the spinner starts now; otherwise the flag defers it to
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // the menu isn't ready yet; start once it is created
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a start that was waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again on each call, and
     * if the layout lacks it nothing is updated.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist. A prepared service sets
            // the bar's range to the duration and fills in time and title; an unprepared one only
            // zeroes the bar.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used when the title view was dropped by onStop or
                    // playTrack, or when no real title is shown.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater, which reposts itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every update. Only user drags seek, and only while
                // this playlist is in the service; the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayButtonVisible(audioService.isPlaying());
                return;
            }
            // Idle state: bar disabled and zeroed, play shown, both times zeroed, title set to
            // no-track, blinking stopped and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio583202_playlist.json, passing the maximum age in milliseconds;
     * the result comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.action.LOAD", null, this,
                Audio583202_PlaylistManager.class);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583202_playlist.json");
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager.action.SAVE", null, this,
                Audio583202_PlaylistManager.class);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", "Audio583202_playlist.json");
        // setCurrentPlaylist is called before the SAVE request starts, since the intent carries
        // only the file name.
        Audio583202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the pause button while playing, the play button otherwise
    private void setPlayButtonVisible(boolean playing)
    {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows. When both buttons exist, exactly one is visible.
        final boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and uses primaryColor; SEQUENTIAL and any other value
            // reset the icon and use accentColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF shows the plain icon in accentColor, ONE_TRACK the repeat-one icon in
            // primaryColor, and ALL_TRACKS the plain icon in primaryColor, since the last
            // setColorFilter call decides the tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        // The view is looked up once and cached; the time setters do nothing if the layout lacks
        // it.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated before the view check, so comparisons and the saved bundle follow
        // the last requested title even without a view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    void stopTimeBlink()
    {
        // Nothing happens until setCurrentTime has cached currentTimeView. blinkVisible is left as
        // it is, so a later blink resumes from the last phase.
        if (blinkAnimator != null && currentTimeView != null) {
            blinkAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Base for loader listeners: onResult forwards the result, with the item given at
     * construction, to showTrackInfo.
     */
    abstract class AudioLoadTrackInfoCallback
        implements ItemLoader.AudioLoadListener
    {
        private AudioItem item;

        public AudioLoadTrackInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onResult(final AudioItemResult info)
        {
            showTrackInfo(item, info);
        }
    }

    /**
     * Clears the loader state on the calling thread, then builds the dialog fields and shows the
     * dialog on the UI thread through uiHandler.
     */
    void showTrackInfo(final AudioItem item, final AudioItemResult trackInfo)
    {
        audioLoadTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result, or the very AudioItemResult.empty() instance compared by
                    // reference, shows only the item title and no stream details.
                    if (trackInfo == null || trackInfo == AudioItemResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online. The details are five lines:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        String status = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL held in lastBadHtml; onPrepareDialog skips querying a
     * live stream in that case.
     */
    private boolean isNewHtml(final String currentUrl)
    {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    private class TrackInfoErrorRunnable202 implements Runnable
    {
        private Audio583202 activity;
        public TrackInfoErrorRunnable202(Audio583202 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Closes the progress dialog.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    // Shows the basic track info when the metadata could not be read
    private final class TrackInfoFallback202 implements Runnable
    {
        private Audio583202 activity;
        private AudioItem item;
        public TrackInfoFallback202(Audio583202 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows only the item's own title and description; the other sections are cleared and
            // stay hidden.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * On success the result goes to TrackInfoCallback202 with this item; on failure the loader
     * state is cleared and TrackInfoFallback202 is posted to the UI thread.
     */
    final class TrackInfoLoadCallback202
        implements DialogCallback
    {
        private AudioItem item;

        public TrackInfoLoadCallback202(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            new TrackInfoCallback202(Audio583202.this, item).onTrackInfo(trackInfo);
        }

        public final void onTrackInfoFailed()
        {
            audioLoadTask = null;
            pendingItem = null;
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoFallback202(Audio583202.this, item));
            }
        }
    }

    /*
     ****************************************************************
     * DIALOG METHOD IMPLEMENTATIONS
     ****************************************************************
     */

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each managed dialog is created once per id; ids other than the two below go to the base
        // class.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is inflated when this dialog is created, and onPrepareDialog fills it
                // on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // see onPrepareDialog for filling in the content.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Both ways of closing clear showingTrackInfo, which onPrepareDialog
                            // and onSaveInstanceState check.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the loader and removes the dialog; without a running
                        // task the cancel alone closes it.
                        if (audioLoadTask != null) {
                            audioLoadTask.cancel(true);
                            audioLoadTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Runs on every showDialog, so fields set just before the call are displayed.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section below shows its heading, divider and text when its value is
                // non-empty and hides all three otherwise. Example: trackInfoArtist "" sets
                // artist_heading, artist_line and artist_text to GONE.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position once laid out
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; it is restored only when a
                        // description exists.
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingItem;
                // Without a pending item there is nothing to load, so a posted runnable closes the
                // progress dialog instead of leaving it spinning.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new com.solmetix.nofinasia.offline2019.TrackInfoErrorRunnable202(this));
                    }
                    break;
                }

                // Live streams are queried by ItemLoader unless their URL matches lastBadHtml, in
                // which case only the basic info is shown at once.
                if (item.type.isLiveStream())
                {
                    // only query the stream when it hasn't failed before
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        final AudioLoadCallback202 streamCallback =
                                new AudioLoadCallback202(this, item);
                        final ItemLoader streamInfoTask =
                                new ItemLoader(streamCallback);
                        audioLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioItemResult.empty());
                    }
                } else {
                    // Other items read their metadata locally: assets through a file descriptor,
                    // anything else through MetadataTask.
                    pendingItem = item;
                    final TrackInfoCallback202 trackInfoCallback =
                            new TrackInfoCallback202(this, item);

                    // Assets resolve against playlist.folder; while the playlist is still loading
                    // after recreation, the URI is used as is.
                    // Example: folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses the URI as is.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask =
                                new AssetInfoTask(trackInfoCallback);
                        audioLoadTask = assetTask;
                        try {
                            final String fromUrl = item.uri;
                            final String dir = playlist != null ? playlist.folder : null;
                            final String path = dir != null && !"".equals(dir) ? dir + "/" + fromUrl : fromUrl;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, and the catch below shows the basic info instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // Loader state is cleared before the fallback is posted, as in the
                            // failure path of TrackInfoLoadCallback202.
                            audioLoadTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new com.solmetix.nofinasia.offline2019.TrackInfoFallback202(this, item));
                            }
                        }
                    }
                    else {
                        final MetadataTask localFileTask =
                                new MetadataTask(trackInfoCallback);
                        audioLoadTask = localFileTask;
                        // The URI is passed to the task as its single parameter.
                        localFileTask.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }
}
