/*
 * Drives a music-player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in the play/pause buttons, seek bar, time texts and
 * track title. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio583255_PlaylistManager, which
 * reports back through local broadcasts handled by PlaylistManagerReceiver. Whenever the service
 * connects or a new list arrives, the local playlist and the service's playlist are reconciled, so
 * both refer to one list where they describe the same playlist. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both lists. Context-menu actions set a track as
 * ringtone, notification or alarm sound after a permission chain, share it, control the cache
 * service, or open track-info dialogs.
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
 * The activity is the click listener for every transport button and is passed to PlaylistAdapter
 * as both the item-select callback and the context-menu creator. Row taps therefore arrive in
 * onTrackSelected, and row menus are built in onCreateTrackContextMenu and handled in
 * onContextItemSelected.
 */
public class Audio583255 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;
    /**
     * -1 means the source id has not been resolved yet. onCreate fills it from
     * AppUtils.getSourceId, and it is later passed to AppUtils.getAppName to build the fallback
     * share text when no track description is available.
     */
    int contentId = -1;
    /**
     * Together with pendingRequestArg, this holds the permission request that is in flight. The
     * code is 1, 2 or 3 for ringtone, notification or alarm, and the argument is the playlist
     * index. Both fields return to -1 whenever the request finishes, is cancelled or is refused.
     */
    private int pendingRequestCode = -1;
    /**
     * This is read back by onRequestPermissionsResult and onActivityResult, because those
     * callbacks receive only the request code and not the track index.
     */
    private int pendingRequestArg = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each shuffle or repeat message
     * replaces the text of the previous one instead of making a new Toast.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * The primary tint is used for the play, pause, prev and next buttons and for the title and
     * time texts; the secondary tint marks shuffle and repeat while they are off. Both keep these
     * defaults until applyToolbarColors recomputes them from the toolbar theme or from a palette
     * swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * This becomes true only in onServiceConnected. bindPending covers the gap between bindService
     * and the connection callback, so onStart does not bind twice and onStop unbinds in either
     * state.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * This is the visibility the blink runnable applies on its next tick. It flips after each
     * tick, so the current-time text alternates while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is created together with the activity, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra; -1 means no request.
     * Whichever of onServiceConnected or refreshPlaylistView handles it first resets it to -1, so
     * the track is not started again on a later bind.
     */
    private int autoPlayTrack = -1;

    /**
     * The last swatch colour applied to the music-controls background. It is set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * The three receivers below are non-null exactly while they are registered with this manager,
     * from onStart until onStop. Those null checks keep each receiver registered once per
     * start/stop cycle.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheStatusNotifier loadTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Handles the AudioService bind. In order, it refreshes the controls, starts the pause blink
     * if needed, reconciles the playlist with the service, and finally honours any pending
     * auto-play request.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef is dereferenced with get(), which can yield null. For that reason every
            // use below checks audioService first.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The refresh happens before any playlist is handed over. If the service holds a
            // different playlist, the controls show the no-track state until a track from this
            // list is played.
            refreshPlaybackUi();
            // A paused service on this playlist gets the blinking time display at once, the same
            // as a Paused broadcast would give in AudioServiceReceiver.
            if (audioService != null && isActivePlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it. If that list is the same
                // playlist, the activity adopts the service's instance, so the current index and
                // player state shown in the list match the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter has to be pointed at the adopted instance as well. Otherwise
                        // the rows would keep drawing the old local object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track index takes precedence over autoPlayPending. For example,
                // AutoPlayTrack=2 plays index 2 and then clears both flags; with no index and
                // autoPlayPending true, track 0 plays instead.
                if(autoPlayTrack>=0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored preferences, because the service may have been
            // running with other modes before this screen bound to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference. Callers rely on
        // isActivePlaylist and the null checks rather than on this flag.
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. When it binds, the service is switched to the shared cache
     * file "audio_cache.dat", and then this screen's own cache file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The switch must happen before the merge, so that the entries read from
            // "Audio583255_cache.dat" land in the shared file rather than in whichever file was
            // open before.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio583255_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // loadTask is dropped together with the binding, so a later status check does not use
            // a task tied to the old service instance.
            loadTask = null;
        }
    };

    /**
     * Background pass that brings cache entries in line with the playlist and the playback state.
     * doInBackground returns a Boolean that says whether any entry changed, and onPostExecute
     * redraws the list only in that case. The loops check isCancelled on every item, so onStop's
     * cancel(true) ends a pass early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio583255 activity;

        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if(activity.playlist!=null && activity.audioCacheService!=null)
            {
                // With the keep-cached preference on, a cached file is kept only if its file name
                // is non-empty and the file exists under the cache service's path. With the
                // preference off, every retained entry is released and every downloaded entry is
                // reset.
                boolean validateCacheContent = NetworkPrefs.isKeepCachedEnabled();
                boolean downloadQueuedItems = NetworkPrefs.isQueueDownloadEnabled();
                if(activity.audioService!=null)
                {
                    // currentPlaylist and serviceItem decide which single row mirrors the
                    // service's live state. When another playlist is playing, serviceItem is
                    // AudioItem.empty(), so item.matches compares against that placeholder instead
                    // of the service's track.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    int count;
                    AudioItem serviceItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for(int i = 0; (i<count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item!=null)
                        {
                            String url = item.uri;
                            boolean currentItem = item.matches(serviceItem);
                            if(activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Retained entry: without validation, or when its file is gone, it
                                // is un-retained. For example, with keep-cached on and "x.mp3"
                                // present, it stays retained and nothing changes.
                                if(cacheItem.retained)
                                {
                                    boolean removeFromCache = true;
                                    if(validateCacheContent && activity.audioCacheService!=null)
                                    {
                                        if((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
                                        {
                                            if(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
                                            {
                                                removeFromCache = false;
                                            }
                                        }
                                    }
                                    if(removeFromCache)
                                    {
                                        activity.audioCacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state== CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean restartDownload = true;
                                    if(validateCacheContent && activity.audioCacheService!=null)
                                    {
                                        if((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
                                        {
                                            if(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
                                            {
                                                restartDownload = false;
                                            }
                                        }
                                    }
                                    if(restartDownload)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setRetained(url, true);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // iteration, not fetched again after the setItemStatus calls
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only when the queue-download
                                // preference is on, and only for downloadable items that are not
                                // live streams.
                                if(downloadQueuedItems&& (state== CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isDownloadable())
                                    {
                                        if(!item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if(((state== CacheItem.CacheState.PLAYING) || (state== CacheItem.CacheState.STREAMING)))
                                {
                                    if(!currentPlaylist || !currentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the track the service is on, the cache state copies the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state skips to the next item without setting changed.
                            if(currentPlaylist && currentItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count;
                    count = activity.playlist.size();
                    for(int i = 0; (i<count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item!=null)
                        {
                            String url = item.uri;
                            if(activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.retained)
                                {
                                    boolean removeFromCache = true;
                                    if(validateCacheContent && activity.audioCacheService!=null)
                                    {
                                        if((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
                                        {
                                            if(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
                                            {
                                                removeFromCache = false;
                                            }
                                        }
                                    }
                                    if(!removeFromCache)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(url, false);
                                    changed = true;
                                }
                                else if(cacheItem.state== CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean restartDownload = true;
                                    if(validateCacheContent && activity.audioCacheService!=null)
                                    {
                                        if((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
                                        {
                                            if(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
                                            {
                                                restartDownload = false;
                                            }
                                        }
                                    }
                                    if(restartDownload)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setRetained(url, true);
                                    }
                                    changed = true;
                                }
                                else
                                {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist!=null)
            {
                AudioCacheService subService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * The result is unboxed from the Boolean returned by doInBackground. A cancelled pass, or
         * one that changed nothing, leaves the list as it is.
         */
        protected final void onPostExecute(Object res)
        {
            boolean changed = (Boolean)res;
            if(!isCancelled() && changed)
            {
                if(activity.recyclerView!=null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }

    /**
     * Each tick toggles the current-time text between VISIBLE and INVISIBLE. INVISIBLE
     * keeps its layout space, so the controls do not shift. blinkVisible holds the state for the
     * next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run()
        {
            if(currentTimeView!=null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

/**
 * Polls the service once per second while it plays, moving the seek bar and the current-time text.
 * It reschedules itself only while isPlaying is true, so it stops by itself on pause or stop and
 * is started again by refreshPlaybackUi. onStop sets seekBar to null, which makes any queued tick
 * do nothing.
 */
private Runnable progressUpdater = new Runnable() {
        public final void run()
        {
            if(audioService!=null)
            {
                if(seekBar!=null)
                {
                    int pos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means the service has no position, and the time
                    // text then shows "0:00".
                    if(pos!=-1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A single static checker is shared by every instance of this activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String getEventName()
    {
        String base = "Audio";
        return base.toLowerCase()+"_event";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio583255_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order: inflate the music-controls stub, wire the buttons, set up the
     * RecyclerView, restore saved dialog and refresh state, read the intent, then choose where the
     * playlist comes from. Binding to the service is left to onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio583255_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub!=null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later looks it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If the stub produces no view, the stub itself is hidden. The button lookups below
            // then return null and are skipped.
            if(stub.inflate()==null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton==null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton==null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton!=null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton!=null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton!=null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton!=null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The recyclerView lookup is not null-checked. refreshPlaylistView and playTrack both
        // assume it was set here.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(contentId==-1)
        {
            contentId = AppUtils.getSourceId(this);
        }
        boolean dialogInProgress = false;
        // A restored pendingItem means the "getting track info" progress dialog was open when the
        // activity was destroyed. That makes the playlist load below ask for a maximum age of 0.
        if(savedInstanceState!=null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem!=null)
            {
                dialogInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText!=null)
            {
                setTrackTitle(statusText);
            }
            // These three flags let the refresh spinner and the refresh menu item survive
            // recreation. onCreateOptionsMenu reads them when it builds the menu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent!=null)
        {
            // The auto-play index is read on every creation. It is used once the service connects
            // or the playlist view is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is busy, no new load is started; the running job's broadcasts
        // will bring the list. Otherwise the list is loaded from file when expandable, or built
        // right here from resources.
        if(!Audio583255_PlaylistManager.isBusyLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio583255_track_types, R.array.Audio583255_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // maxAge 0 is used while a track-info dialog or its progress dialog is being
                // restored; otherwise the limit is 86400000 ms. The value is passed to the manager
                // as MAX_AGE_MILLISECS.
                if(showingTrackInfo || dialogInProgress)
                {
                    maxAge = 0;
                }
                else
                {
                    // one day
                    maxAge = 86400000L;
                }
                loadPlaylistFile(maxAge);
            }
            else
            {
                // The non-expandable list is built synchronously from the four parallel resource
                // arrays. It uses the same name, source type and stored modes as expandPlaylist,
                // and is shown at once through refreshPlaylistView.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Audio583255/playlist_1022037_245788_583255";
                b = b.addTracks(this, R.array.Audio583255_track_files, R.array.Audio583255_track_titles, R.array.Audio583255_track_descriptions, R.array.Audio583255_track_types);
                b.sourceType = Playlist.SourceType.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.activityClassName = getClass().getName();
                playlist = b.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags here; after recreation the restored values
            // stay. The spinner is shown only while the manager reports it is expanding.
            if(savedInstanceState==null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio583255_track_types, R.array.Audio583255_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio583255_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, content);
        // "window" is the WINDOW_SERVICE name. The rotation is recorded once, at creation.
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display!=null)
        {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme until a palette
        // swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * swatchColor -1 means the primary colour comes from the text colour of the toolbar_theme
     * attribute, when that attribute resolves to a theme. Any other value is used directly.
     * secondaryColor starts equal to primaryColor and is then derived from the theme; if the
     * attribute resolves to 0, both tints are the same colour.
     */
    private void applyToolbarColors(int swatchColor)
    {
        int toolbarTheme;
        if(swatchColor==-1)
        {
            toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme!=0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme!=0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), primaryColor);
        }
        // SRC_IN keeps each icon's alpha and replaces its colour, so the vector icons take the
        // tint exactly.
        ImageView btn = (ImageView)findViewById(R.id.play);
        if(btn!=null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if(btn!=null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText!=null)
        {
            titleText.setTextColor(primaryColor);
        }
        titleText = (TextView)findViewById(R.id.time_current);
        if(titleText!=null)
        {
            titleText.setTextColor(primaryColor);
        }
        btn = (ImageView)findViewById(R.id.prev);
        if(btn!=null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if(btn!=null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if(btn!=null)
        {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if(btn!=null)
        {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        titleText = (TextView)findViewById(R.id.time_total);
        if(titleText!=null)
        {
            titleText.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. appBarColor is always passed on, so
     * the icon and text tints follow the app bar, with -1 again meaning the theme colours.
     */
    protected void onToolbarSwatchReady(int swatchColor, int appBarColor)
    {
        if(swatchColor!=-1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout!=null)
            {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(appBarColor);
    }

    /**
     * Binds to AudioService and registers the three local receivers on every start; onStop undoes
     * all of this. The bind uses BIND_AUTO_CREATE, so the service is created if it is not running.
     */
    protected void onStart()
    {
        super.onStart();
        // The preferred player type is re-read on every start, so a change made elsewhere is
        // picked up when the screen comes back.
        streamType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent startIntent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver==null)
        {
            // The service reports its state, now-playing text, seek position, track changes and
            // errors through these local broadcasts. AudioServiceReceiver acts on them only when
            // this screen's playlist is the service's.
            IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.solmetix.nofinasia.offline2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver==null)
        {
            // These are the playlist manager's results for this screen; the action names carry the
            // Audio583255 prefix, so other screens' managers are not received.
            IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This runs before the bind completes, so the controls first show the idle state.
        // onServiceConnected refreshes them again once audioService is set.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are re-synced on return. An EXPANDED status from the manager
     * triggers a new expand, and a SAVED status reloads the file with the one-day maximum age.
     */
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Audio583255_PlaylistManager.getStatus(this);
            if(playlistStatus== PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(playlistStatus== PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    protected void onResume()
    {
        super.onResume();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll position and player state are saved on every pause, so refreshPlaylistView can
     * scroll back to the same row later.
     */
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, content);
    }

    /**
     * The playlist is saved only when it is expandable and the manager is idle. A save while the
     * manager is still working could hand it a list it is about to replace.
     */
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio583255_PlaylistManager.isWorking(this))
        {
            savePlaylist();
        }
        // cancel(true) makes the running sync pass stop at its next isCancelled check and skip its
        // post-execute redraw.
        if(cacheSyncTask!=null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if(serviceBound || bindPending)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioServiceReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek-bar views are cleared so the next refresh looks them up again.
        // A pending progressUpdater tick then finds seekBar null and stops.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * An unfinished track-info task is cancelled before the activity goes, and the service
     * reference is dropped.
     */
    protected void onDestroy()
    {
        if(currentTask!=null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Set when the system asks for a non-configuration instance, which happens on recreation;
     * onPause clears it again.
     */
    private boolean retainingConfig;
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The track-info scroll offset is
     * captured only while that dialog is showing and its view exists.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem!=null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView!=null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as
     * "Audio583255_playlist.json" afterwards. The manager is first given an empty playlist with
     * this screen's name, modes and activity class through the static setPlaylist. The refresh
     * spinner then stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio583255_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Audio583255/playlist_1022037_245788_583255";
        b.sourceType = Playlist.SourceType.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.activityClassName = getClass().getName();
        Audio583255_PlaylistManager.setPlaylist(b.build());
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID" , R.array.Audio583255_track_files);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID" , R.array.Audio583255_track_titles);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , R.array.Audio583255_track_descriptions);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID" , R.array.Audio583255_track_types);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME" , "Audio583255_playlist.json");
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Attaches an adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the row saved under "listIndex". Auto-play runs only when the service is stopped, or paused
     * on another playlist. For example, AutoPlayTrack=3 with the service playing something else
     * leaves playback alone and just clears the request.
     */
    void refreshPlaylistView()
    {
        if(recyclerView==null)
        {
            return;
        }
        if(recyclerView.getAdapter()==null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio583255));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter!=null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings!=null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager!=null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist!=null && audioService!=null)
        {
            if(autoPlayTrack>=0)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if(autoPlayPending)
                {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With no auto-play request there is nothing left to do; autoPlayPending is
                    // already false.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if(position<0)
        {
            return;
        }
        playTrack(position);
        String event_name = getEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the service receives the list already pointing
     * at the chosen track. The item is looked up through the adapter; if the adapter has none at
     * that position, nothing starts.
     */
    private void playTrack(int position)
    {
        if(playlist!=null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item!=null)
        {
            if(audioService!=null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The play action and class come from the running service, and the index goes in
                // the TRACK_INDEX extra. The same intent is reused for bindService when the
                // activity is not bound yet.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Clearing titleView lets refreshPlaybackUi replace the title with the service's
                // now-playing text.
                titleView = null;
                if(!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file. The list position uses
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, redraws the icon, and stores the enum
     * name under "REPEAT_MODE". commit writes synchronously, so getRepeatMode reads the new value
     * straight away. A null or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService!=null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist!=null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getActivityPreferences();
        if(settings!=null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor!=null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((message!=null) && (message.length()>0))
        {
            showToast(message);
        }
    }

    /**
     * The local list is reshuffled each time SHUFFLE is chosen. The service's list is reshuffled
     * only when hasSameOrder reports that its order differs from the local list's, or when there
     * is no local list. SEQUENTIAL just sets the mode on both lists.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist = null;
        if(playlist!=null)
        {
            playlist.shuffleMode = mode;
            if(mode== Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if(audioService!=null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist!=null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode== Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist!=null)
                {
                    if(!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getActivityPreferences();
        if(settings!=null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor!=null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if((message!=null) && (message.length()>0))
        {
            showToast(message);
        }
    }

    /**
     * The stored string must be a RepeatMode constant name, because valueOf throws
     * IllegalArgumentException on any other text. OFF is the default when nothing has been stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getActivityPreferences();
        if(settings!=null)
        {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode==null)
        {
            if(playlist!=null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService!=null)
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
     * Mirrors getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getActivityPreferences();
        if(settings!=null)
        {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode==null)
        {
            if(playlist!=null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService!=null)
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

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, so 0 is stored instead. The player state name and current index are stored
     * only when a playlist exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager!=null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible==-1)
            {
                firstVisible = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings!=null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if(editor!=null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist!=null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either pinned to the toolbar with its icon or removed from the menu
        // entirely.
        if(shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem!=null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem!=null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If showRefreshAction was asked
        // for before the menu existed, refreshPending makes the spinner appear as soon as the item
        // is found.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * SEQUENTIAL checks the shuffle_mode_off entry and any other mode checks shuffle_mode_on. In
     * the repeat submenu, any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem!=null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu!=null)
            {
                boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem checkItem = shuffleMenu.findItem(on ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkItem!=null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem!=null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu!=null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch(mode)
                {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkItem = repeatMenu.findItem(id);
                if(checkItem!=null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item not marked handled falls through to the superclass. The shuffle entries leave
        // handled false after applying the mode, and the repeat entries do the same when there is
        // no playlist.
        boolean handled = false;
        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if(playlist!=null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist!=null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist!=null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
        {
            // The share text is built from the first source that works: the service's now-playing
            // text plus the track URI if the item is shareable, then describeItem of the local
            // current track, and finally the app name. For example, now playing "Song" with a
            // shareable item becomes the listening_to text for "Song", a space and the item's URI.
            String message = "";
            if(audioService!=null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying!=null && (nowPlaying.length()>0) && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem!=null)
                {
                    if(currentItem.isShareable())
                    {
                        if(message.length()>0)
                        {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
            }
            else if(playlist!=null && playlist.getCurrentIndex()!=-1)
            {
                message = describeItem(playlist.getCurrentItem());
            }
            if(message.length()==0)
            {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, contentId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", message);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // Stop is sent as a service action even when this screen's playlist is not the one the
        // service plays.
        case R.id.stop:
            if(audioService!=null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The list position is saved before the expand starts, so the view can scroll back once
        // the new list arrives.
        case R.id.refresh:
        {
            savePlaybackState();
            expandPlaylist();
            String event_name = getEventName();
            String title = getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        }
        return handled?handled:super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is set and holds the same playlist as this screen. Transport
     * controls and broadcasts check this before acting.
     */
    private boolean isActivePlaylist()
    {
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the track index. onContextItemSelected decodes both.
     * Ringtone is offered only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex)
    {
        if(playlist!=null)
        {
            if(playlist.isValidIndex(selectedIndex))
            {
                AudioItem selectedItem = playlist.getItem(selectedIndex);
                if(selectedItem!=null)
                {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneAllowed && isPhoneDevice())
                {
                    menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationAllowed)
                {
                    menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmAllowed)
                {
                    menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareAllowed)
                {
                    menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id picks the action. Besides the groups
     * added above, groups 11 to 19 for play, pause, stop, restart, download and delete are handled
     * here too. An id of -1 or an unknown group goes to the superclass; every other case returns
     * true.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int rawIndex = item.getItemId();
        if(rawIndex!= -1)
        {
            AudioItem selectedItem = null;
            Intent intent = null;
            switch(item.getGroupId())
            {
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the right loader.
            case 6:
                if(playlist!=null)
                {
                    selectedItem = playlist.getItem(rawIndex);
                    if(selectedItem!=null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound needs two grants in turn: first the write-settings permission
            // through the system screen, then storage. canWriteSettings decides which step starts.
            case 1:
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, rawIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, rawIndex);
                    }
                }
                break;
            case 2:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, rawIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, rawIndex);
                    }
                }
                break;
            case 3:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, rawIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, rawIndex);
                    }
                }
                break;
            // Share builds its text with describeItem. A missing item or playlist shows an error
            // toast instead of starting the share sheet.
            case 4:
                if(shareAllowed)
                {
                    if(playlist!=null)
                    {
                        selectedItem = playlist.getItem(rawIndex);
                        if(selectedItem!=null)
                        {
                            String message = describeItem(selectedItem);
                            if(message.length()==0)
                            {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, contentId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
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
                    if(intent!=null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Pause and stop apply only when the service plays this playlist and the chosen row is
            // its current track; other rows are ignored.
            case 16:
                if(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rawIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                }
                break;
            case 17:
                if(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rawIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                break;
            // Restart seeks the playing track to 0 and clears its stored cache progress. For a
            // track that is not playing, only the stored progress is reset, and only when the
            // cache service is bound.
            case 18:
                if(audioService!=null && playlist!=null)
                {
                    boolean updated = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rawIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService!=null)
                        {
                            audioCacheService.setProgress(playlist.getUri(rawIndex), 0);
                        }
                        updated = true;
                    }
                    else if(audioCacheService!=null)
                    {
                        audioCacheService.setProgress(playlist.getUri(rawIndex), 0);
                        updated = true;
                    }
                    if(updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 14:
                playTrack(rawIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(rawIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download-and-play: a PendingIntent for the PLAY action, carrying the index, playlist
            // id and optional title, is handed to the cache service to fire when the download
            // completes. Both PendingIntents use new IdGenerator request codes, so they stay
            // distinct from earlier ones.
            case 11:
                if(playlist!=null)
                {
                    String url = null;
                    selectedItem = playlist.getItem(rawIndex);
                    if(selectedItem!=null)
                    {
                        url = selectedItem.uri;
                        if(selectedItem.isDownloadable())
                        {
                            if(!selectedItem.type.isLiveStream())
                            {
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = selectedItem.title;
                                Intent playIntent = new Intent("com.solmetix.nofinasia.offline2019.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX",
                                        rawIndex);
                                playIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist!=null)
                                {
                                    playIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_MANAGER_PREFIX" , Audio583255_PlaylistManager.getActionPrefix());
                                if((trackTitle!=null) && !trackTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TITLE", trackTitle);
                                }
                                // The load intent for this screen's playlist file travels inside
                                // the play intent, so the service can reload the list when it
                                // handles the play.
                                intent = Audio583255_PlaylistManager.createLoadIntent(this, "Audio583255_playlist.json");
                                playIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(pendingIntent!=null)
                                {
                                    // A bound cache service is called directly. Otherwise the
                                    // request is sent as a DOWNLOAD action with AUTOPLAY true and
                                    // the same pending intent.
                                    if(audioCacheService!=null)
                                    {
                                        audioCacheService.enqueueDownload(url, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent serviceIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", url);
                                        serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Plain download follows the same bound-or-intent split with AUTOPLAY false. Live
            // streams and non-downloadable items are skipped.
            case 12:
                if(playlist!=null)
                {
                    String url = null;
                    selectedItem = playlist.getItem(rawIndex);
                    if(selectedItem!=null)
                    {
                        url = selectedItem.uri;
                        if(selectedItem.isDownloadable())
                        {
                            if(!selectedItem.type.isLiveStream())
                            {
                                if(audioCacheService!=null)
                                {
                                    audioCacheService.download(url);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", url);
                                    serviceIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 19:
                if(playlist!=null)
                {
                    String url = null;
                    selectedItem = playlist.getItem(rawIndex);
                    if(selectedItem!=null)
                    {
                        url = selectedItem.uri;
                        if(audioCacheService!=null)
                        {
                            audioCacheService.deleteCached(url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.solmetix.nofinasia.offline2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.FROM_URI", url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the request is
            // dropped.
            case 13:
                if(playlist!=null)
                {
                    String url = null;
                    if(audioCacheService!=null)
                    {
                        selectedItem = playlist.getItem(rawIndex);
                        if(selectedItem!=null)
                        {
                            url = selectedItem.uri;
                            audioCacheService.cancelDownload(url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The request is stored first, because onRequestPermissionsResult and the dialog listeners
     * read pendingRequestArg, not a parameter. When storage is already granted it acts at once.
     * Request code 3 maps to TYPE_ALARM, which getRingtoneLabel names the alarm sound.
     */
    private void requestStoragePermission(int requestCode, int requestArg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // One listener serves both dialog buttons. The negative button clears the pending
                // request; the positive button asks the system, using the stored code.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio583255.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                // The request code is passed to requestPermissions as the permission request code,
                // so onRequestPermissionsResult receives 1, 2 or 3 and can map it to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // Already granted: the sound is set immediately and the pending request is cleared, as
            // no callback will follow.
            switch(requestCode)
            {
            case 1:
                setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The same click listener is attached to both buttons and tells them apart by the which
     * argument. Dismissing the dialog by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, which is what an interrupted request returns, sets nothing. The
     * pending fields are cleared for every request code, including those passed on to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Only the dialog is shown here. The positive button opens the system write-settings screen
     * with request code 50, and onActivityResult picks the chain up from there using the stored
     * code and argument.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestArg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.solmetix.nofinasia.offline2019"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                }
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it always counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT<Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * These fields hold the track-info dialog's content. They are saved and restored with the
     * instance state, so a rotated dialog shows the same text and scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Clears the running task and the pending item, then does the UI work through handler so the
     * dialog calls run on the main thread whichever thread calls this method. The progress dialog
     * is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioItemResult result)
    {
        currentTask = null;
        pendingItem = null;
        if(handler!=null)
        {
            handler.post(new Runnable() {
                public final void run()
                {
                    removeDialog(3);
                    // A null result, or the AudioItemResult.empty() instance itself, shows only
                    // the item's own title and hides the stream section.
                    if(result!=null && result!=AudioItemResult.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        if(result.getSongTitle().length()>0)
                        {
                            // With a song title the heading has two lines separated by a blank
                            // line, for example "Radio One", an empty line, then "Artist - Song";
                            // otherwise just the item's title.
                            trackInfoTitle = item.title+eol+eol+result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+eol+getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)+eol+getString(R.string.metadata_peak_listeners, result.peakListeners)+eol+getString(R.string.metadata_max_listeners, result.maxListeners)+eol+getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    TrackInfoTask currentTask;
    /**
     * True for a non-null string that differs from lastHtml. onPrepareDialog uses it to decide
     * whether a live stream's URI needs a new ItemLoader run.
     */
    private boolean isNewHtml(String html)
    {
        return html!=null && !html.equals(lastHtml);
    }

    boolean showingTrackInfo;
    volatile String lastHtml;
    /**
     * The managed dialogs are created once per id and then reused, so the content is filled in
     * onPrepareDialog every time one is shown. Both ways of closing the info dialog clear
     * showingTrackInfo, so it is not reopened after recreation.
     */
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
        {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dlg, int btn)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dlg)
                {
                    showingTrackInfo = false;
                }
            }).create();
        }
        case 3:
        {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                // Cancelling the progress dialog also cancels the loader and forgets the pending
                // item. removeDialog drops the cached instance, so the next request builds a new
                // one.
                public final void onCancel(DialogInterface dlg)
                {
                    if(currentTask!=null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dlg;
        }
        default:return super.onCreateDialog(id);
        }
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields. Id 3 starts the loader for
     * pendingItem: ItemLoader for live streams, AssetInfoTask for bundled assets, MetadataTask for
     * everything else.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id==2)
        {
            if(showingTrackInfo && trackInfoView!=null)
            {
                final ScrollView scrollView;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText!=null)
                {
                    if(trackInfoTitle!=null && trackInfoTitle.length()>0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, line and text together (GONE) when its value
                // is empty, and shows them (VISIBLE) otherwise.
                if(trackInfoArtist!=null && trackInfoArtist.length()>0)
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(descText!=null)
                    {
                        descText.setText(trackInfoArtist);
                        descText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(descText!=null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                descText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum!=null && trackInfoAlbum.length()>0)
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(descText!=null)
                    {
                        descText.setText(trackInfoAlbum);
                        descText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(descText!=null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                descText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear!=null && trackInfoYear.length()>0)
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(descText!=null)
                    {
                        descText.setText(trackInfoYear);
                        descText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(descText!=null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                descText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(descText!=null)
                    {
                        descText.setText(trackInfoShoutcast);
                        descText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(descText!=null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription!=null && trackInfoDescription.length()>0)
                {
                    if(heading!=null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(descText!=null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the view has been laid
                        // out; scrolling earlier would be clamped to the height before layout.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView!=null)
                        {
                            scrollView.post(new Runnable() {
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
                    if(heading!=null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(lineView!=null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(descText!=null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                    // An empty description ends here, so the scroll offset is not restored.
                    return;
                }
            }
        }
        else if(id==3)
        {
            final AudioItem item = pendingItem;
            if(item!=null)
            {
                // A live stream whose URI equals lastHtml is not loaded again; it goes straight to
                // showTrackInfo with the empty result, which shows just its title.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        ItemLoader.AudioLoadListener listener = new TrackInfoLoadListener(this, item);
                        ItemLoader loader = new ItemLoader(listener);
                        currentTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, AudioItemResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    DialogCallback listener = new TrackInfoDialogCallback(this, item);
                    // Assets are opened relative to the playlist's folder when one is set. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3", while an empty
                    // folder opens "a.mp3".
                    if(item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder!=null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException ex)
                        {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and TrackInfoDisplayTask is posted instead of running a loader.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if(handler!=null)
                            {
                                handler.post(new TrackInfoDisplayTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog is closed and a toast says the track
                // info could not be got.
                if(handler!=null)
                {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Request 50 is the write-settings screen. If the grant is now in place and a request is still
     * pending, the chain continues with the storage step; otherwise the pending request is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode!=-1 && pendingRequestArg!=-1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as having no
     * radio.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager==null || telephonyManager.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * External storage must be mounted, live streams are refused, and a ringtone is refused on a
     * device without a phone radio.
     */
    private void setAsSound(int index, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist!=null)
            {
                AudioItem item = null;
                // An index outside the playlist leaves item null, which shows the
                // could-not-get-item toast.
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if(item!=null)
                {
                    if(item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneDevice() && type==RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // reports its result through the RINGTONE_SET and ERROR broadcasts
                        // received by SetRingtoneReceiver.
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; 3, for example, throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type)
    {
        String label = null;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        default:
            if(type != RingtoneManager.TYPE_ALARM)
            {
                throw new IllegalArgumentException("Invalid type: "+type);
            }
            label = getString(R.string.alarm_sound);
            break;
        }
        return label;
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, then appends the URI for
     * shareable items, and wraps the result in the listening_to string. For example, title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title, the URI alone is
     * used, or an empty value.
     */
    private String describeItem(AudioItem item)
    {
        String listeningTo = "";
        if(item!=null)
        {
            String trackTitle = item.title;
            if(trackTitle!=null && trackTitle.length()>0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if(artist!=null && artist.length()>0)
                {
                    hasArtist = true;
                }
                if(album!=null && album.length()>0)
                {
                    hasAlbum = true;
                }
                if(year!=null && year.length()>0)
                {
                    hasYear = true;
                }
                if(hasArtist|| hasAlbum|| hasYear)
                {
                    trackTitle = trackTitle + " (";
                    if(hasArtist)
                    {
                        trackTitle = trackTitle + artist;
                        if(hasAlbum)
                        {
                            trackTitle = trackTitle + ", " + album;
                            if(hasYear)
                            {
                                trackTitle = trackTitle + ", " + year;
                            }
                        }
                        else if(hasYear)
                        {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        trackTitle = trackTitle + album;
                        if(hasYear)
                        {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if(item.isShareable())
                {
                    if(trackTitle.length()>0)
                    {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
                listeningTo = trackTitle;
            }
            else
            {
                String itemUrl = item.uri;
                if(itemUrl!=null && itemUrl.length()>0)
                {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Handles the transport buttons. Play and the toggles act through the service or the stored
     * preferences; prev and next use the service only when it plays this playlist, and otherwise
     * just move the local list's current row.
     */
    public void onClick(View view)
    {
        if(view==null)
        {
            return;
        }
        int id = view.getId();
        if(id==R.id.play)
        {
            if(audioService==null)
            {
                return;
            }
            // Play first hands this playlist to the service, so the index sent in TRACK_INDEX
            // refers to this list. A null playlist sends index 0.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solmetix.nofinasia.offline2019.extra.TRACK_INDEX",
                    (playlist!=null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
            startService(intent);
            String event_name = getEventName();
            String title = getActivityTitleForAnalytics();
        }
        else if(id==R.id.pause)
        {
            if(audioService!=null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id==R.id.stop)
        {
            if(audioService!=null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id==R.id.prev)
        {
            if(isActivePlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist!=null)
            {
                // While another list plays, prev and next only move this list's current index and
                // redraw the rows; playback is untouched.
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id==R.id.next)
        {
            if(isActivePlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist!=null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id==R.id.indicator_shuffle)
        {
            // The shuffle button switches between SEQUENTIAL and SHUFFLE and toasts the new state.
            if(getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id==R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * refreshPending remembers a spinner request made while no refresh menu item existed.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Expanding the refresh item's action view shows the progress indicator. Without a menu item
     * yet, the request is kept in refreshPending, which onCreateOptionsMenu and the saved instance
     * state carry forward.
     */
    void showRefreshAction()
    {
        if(refreshMenuItem!=null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapsing the action view ends the indicator. refreshPending is cleared in every case, so
     * an old request does not show a spinner when the menu is rebuilt.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem!=null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private Playlist playlist;

    /**
     * Re-finds the seek bar on each call, because onStop nulls it. With this screen's playlist
     * active, the bar is enabled and sized to the duration, the times and title are filled, and
     * polling starts while playing. Otherwise everything resets to the no-track state and the
     * blink stops.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar!=null)
        {
            if(audioService!=null && isActivePlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title unless a title view is
                    // already cached and statusText holds a real title other than no_track. For
                    // example, after onStop has cleared titleView, the service's text is always
                    // written.
                    if(!(titleView!=null && statusText!=null && !statusText.equals(getString(R.string.no_track))))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    if(pos!=-1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if(dur!=-1)
                    {
                        setTotalTimeText(TimeFormat.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is attached on every refresh. Only drags by the user seek the
                // service, and only while this playlist is active; programmatic setProgress calls
                // arrive with fromUser false and are ignored.
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService!=null)
                        {
                            if(isActivePlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                };
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load "Audio583255_playlist.json". The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case falls back to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.action.LOAD", null, this, Audio583255_PlaylistManager.class);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME" , "Audio583255_playlist.json");
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static setPlaylist before the SAVE action
     * starts, so the manager has it when the intent is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.action.SAVE", null, this, Audio583255_PlaylistManager.class);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME" , "Audio583255_playlist.json");
        Audio583255_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands the reloaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService!=null && newPlaylist!=null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList!=null)
            {
                Playlist.validate();
                // A service list identical to the current local one only needs the player state
                // copied across. A service playing a different playlist is left alone, with no
                // handover.
                if(!serviceList.isIdenticalTo(playlist))
                {
                    if(!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // If the service list's current index does not point at the service's current
                    // item, that item is looked up in the new list, first as an item and then by
                    // URI. For example, a track reordered from row 2 to row 5 keeps playing with
                    // index 5.
                    int index = serviceList.getCurrentIndex();
                    if((index==-1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item!=null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index==-1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so its rows show playing or paused
                // correctly before the handover.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Pause is shown only when playing and this playlist is active; in every other case play is
     * shown. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean active = playing ? isActivePlaylist() : false;
        if(playButton==null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null)
        {
            if(active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            if(active)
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
     * SHUFFLE keeps the button's current drawable and only applies the primary tint. SEQUENTIAL,
     * and any other mode, resets the shuffle drawable and applies the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button!=null)
        {
            switch(mode)
            {
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, tinted
     * primary when active and secondary when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button!=null)
        {
            switch(mode)
            {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages show nothing. The single Toast is created on first use and its text
     * is then replaced on each call.
     */
    private void showToast(String message)
    {
        if(message!=null && message.length()>0)
        {
            if(toast==null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast!=null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * These views are looked up lazily on first use and cached. onStop nulls titleView and
     * seekBar, so those two are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTotalTimeText(String text)
    {
        if(totalTimeView==null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView!=null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView==null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView!=null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText even when no title view exists, so it is saved with the
     * instance state and restored in onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(titleView==null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView!=null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The text is forced back to VISIBLE, so a blink stopped on its invisible phase does not leave
     * the time hidden.
     */
    void stopBlink()
    {
        if(blinkTimer!=null && currentTimeView!=null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. After a
     * STATE_CHANGED broadcast, the rows are redrawn so the current-track marker follows the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isActivePlaylist())
            {
                if("com.solmetix.nofinasia.offline2019.broadcast.STATE_CHANGED".equals(action))
                {
                    String name = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.STATE");
                    intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a State constant name; valueOf throws on any other
                    // value, including null.
                    AudioService.State state = AudioService.State.valueOf(name);
                    switch(state)
                    {
                    // During Preparing, the pause button is already shown and the position reset
                    // to 0:00, so the controls react before playback actually begins.
                    case Preparing:
                        if(audioService!=null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if(blinkTimer!=null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped resets the position and clears the title to an empty string, unless
                    // the title is already the no_track text.
                    case Stopped:
                        if(seekBar==null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlink();
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.solmetix.nofinasia.offline2019.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar!=null)
                    {
                        int seekPosition = intent.getIntExtra("com.solmetix.nofinasia.offline2019.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if("com.solmetix.nofinasia.offline2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty now-playing text becomes no_track. While the service is stopped and
                    // a real title is shown, the new text is blanked instead, matching the Stopped
                    // handling above.
                    String nowPlayingText = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText==null || nowPlayingText.length()==0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if(audioService!=null && audioService.getState()== AudioService.State.Stopped)
                    {
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if("com.solmetix.nofinasia.offline2019.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("com.solmetix.nofinasia.offline2019.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.ERROR_MESSAGE");
                    if(errorMessage!=null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes results from the playlist manager. Both the loaded and expanded cases adopt the
     * manager's list, reapply the stored modes, sync the service, and redraw. A failed load falls
     * back to expanding the list, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent)
        {
            Playlist servicePlaylist = null;
            boolean currentPlaylist = false;
            String action = intent.getAction();
            if("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                currentPlaylist = false;
                // currentPlaylist is true when the service holds no list or this same playlist;
                // only then is the new list pushed to the service after syncServicePlaylist.
                if(audioService!=null)
                {
                    servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist==null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        currentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                servicePlaylist = Audio583255_PlaylistManager.getPlaylist();
                if(servicePlaylist!=null)
                {
                    playlist = servicePlaylist;
                    // The loaded list's modes are overwritten with the stored preferences, so the
                    // saved file cannot change the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is saved back to the file straight away.
                    savePlaylist();
                    if(currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // After adoption, the controls are refreshed, and a paused service on this
                    // list gets the blinking time display again.
                    refreshPlaybackUi();
                    if(audioService!=null && isActivePlaylist() && audioService.getState()== AudioService.State.Paused)
                    {
                        if(blinkTimer!=null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                currentPlaylist = false;
                if(audioService!=null)
                {
                    servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist==null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        currentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                servicePlaylist = Audio583255_PlaylistManager.getPlaylist();
                if(servicePlaylist!=null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be a PlaylistStatus constant name, because valueOf throws on
                // anything else. Only ERROR_EXPANDING has a visible effect, which is hiding the
                // spinner.
                String statusStr = intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if(statusStr!=null)
                {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch(status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }
}
