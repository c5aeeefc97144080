/*
 * An IntentService that loads a playlist from a file, expands it into tracks from resource string
 * arrays, and saves it back. It keeps the result in a static field that other code reads through
 * getCurrentPlaylist. Load, expand and save run one at a time on the worker thread in
 * onHandleIntent. Cancel is caught in onStartCommand on the main thread, so it can flag the
 * running loader or builder before the queue reaches it. Every step records its state through
 * setStatus, which also writes it to SharedPreferences for the static is... queries. Outcomes go
 * out as LocalBroadcastManager broadcasts, and AudioService is told directly when a playlist is
 * loaded or expanded.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583194_PlaylistManager extends IntentService
{
    /**
     * The status is volatile because the worker thread writes it and onDestroy reads it on the
     * main thread. It is also the value that broadcastError reports.
     */
    private volatile PlaylistStatus           status           = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand in this service
     * instance reports cancellation.
     */
    private volatile boolean                  cancelled;
    private LocalBroadcastManager             localBroadcastManager;
    /**
     * The worker thread creates the builder and loader, while onStartCommand and onDestroy cancel
     * them from the main thread; volatile makes the newest one visible there.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader  loader;

    public Audio583194_PlaylistManager(){
        super("Audio583194_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader that is still working is cancelled on destroy, unless the status is SAVING,
        // which lets a save in progress run to its end.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            final String action = intent.getAction();

            // The cancel intent is handled before super.onStartCommand queues it. The flag and the
            // cancellations take effect at once, and the queued copy later reaches onHandleIntent,
            // which ignores it.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                stopSelf();
            }}

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)){
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The file may be at most one day old by default; createLoadIntent passes 0, which
            // turns off the age check in loadPlaylist.
            final long   ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);    //reload if file is 1 day old
            Playlist pl = null;

            // A missing or empty filename fails at once, and the error broadcast then carries no
            // filename extra when the name is null.
            if (filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                pl = loadPlaylist(filename, ttl);

                // Cancellation is checked after the load returns. A playlist read in the meantime
                // is dropped here, although loadPlaylist has already passed it to AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (pl != null){
                    // Storing the playlist in the static field makes it available to
                    // getCurrentPlaylist and to a later expand or save intent.
                    currentPlaylist = pl;

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist pl = currentPlaylist;
            Playlist expandedPl = null;

            if (pl != null){
                // A missing id defaults to 0. Each id must name a string-array resource, because
                // getStringArray throws Resources.NotFoundException otherwise and nothing here
                // catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when asked for and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag is tested only before the build; a cancel during the build is
                // seen through builder.isCancelled below.
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else if (pl != null){
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The builder starts from the current playlist's id and name and copies
                        // its metadata. addTracks then appends tracks from the four parallel
                        // arrays before build produces the new playlist.
                        builder = new Playlist.PlaylistBuilder(pl.id, pl.name);

                        if (builder != null){
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            builder.category = pl.category;
                            builder.description = pl.description;
                            builder.author = pl.author;
                            builder.artwork = pl.artwork;

                            expandedPl = builder.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled during the build takes precedence over any playlist it
                // returned, so nothing is stored or broadcast.
                if (builder != null && builder.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                }
                else if (expandedPl != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is replaced
                    // only below.
                    AudioService.onPlaylistExpanded(expandedPl);

                    if (expandedPl != null){
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expandedPl;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, and savePlaylist then moves the
                    // status on to SAVING and SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expandedPl, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pl.id);
                }}
            else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds; a null playlist or an empty filename leads to
            // ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
            return;
    }

    private Playlist loadPlaylist(String filename, long ttl){
        // Each load gets a fresh loader held in the field, so cancel and onDestroy act on the one
        // now running.
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;

        if (loader != null){
            try{
                // The age is measured from before the read. For example, with a ttl of 86400000
                // and a file timestamp 10 hours earlier, the age is 36000000, which is within the
                // ttl, so the playlist is used. A timestamp in the future gives a negative age and
                // counts as STALE, while a ttl of 0 or less skips the check.
                final long readStart = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loaded = false;

                if (!loader.isCancelled() && !loader.hasFailed()){
                    final long fileAge = readStart - loader.timestamp;

                    //if ttl not specified or file is still valid then build playlist
                    if (ttl <= 0 || !(fileAge < 0 || fileAge > ttl))
                        loaded = true;
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                // A cancelled load returns null and leaves status unchanged here.
                if (loaded) {
                    // FRESH is set only after the playlist is built, and AudioService is told
                    // before the caller checks for cancellation.
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            }
            catch (FileNotFoundException e){
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }}

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename){
        if (pl == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field, so a later onDestroy checks this save loader and
            // not the earlier load.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader != null) {
                try{
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only when save returns without an
                    // exception.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e){
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }}}
    }

    /**
     * The field and the preference are both updated. commit writes synchronously, so a readStatus
     * call right after sees the new value even from another component.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null){
            final SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null){
                settingsEditor.putString(SETTING_STATUS, status.name());
                settingsEditor.commit();
            }}
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored value stays in preferences
     * after the service stops, so it reflects the last recorded step.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(SETTING_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename){
        // This builds an explicit intent for this service. The max age of 0 makes the load ignore
        // the file's age.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio583194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * A static setter, so other code can replace the playlist that expand and save will act on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Every error broadcast reports the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio583194_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    //constants
    public static final String ACTION_PREFIX = "com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager.";

    /**
     * Actions are compared with equals in onStartCommand and onHandleIntent, so senders must use
     * these exact strings.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_STATUS = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //sources for playlist array fields
    public static final String EXTRA_FILES_RES_ID = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These broadcasts go only through LocalBroadcastManager, so receivers must register with it
     * in this process.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so the playlist outlives any one service instance and is shared with the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Preference file that holds the persisted status under SETTING_STATUS.
     */
    private static final String PREFS_NAME = "com.solmetix.nofinasia.offline2019.Audio583194.PlaylistManager";
    private static final String SETTING_STATUS = "STATUS";
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
}
