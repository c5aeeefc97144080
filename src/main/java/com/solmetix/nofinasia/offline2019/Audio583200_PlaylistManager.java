/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a fuller copy of the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a file, each reporting its outcome as a local broadcast. The
 * current playlist lives in a static field that outlives each service instance, and LOAD and
 * EXPAND replace it on success while EXPAND and SAVE read it, so one of them (or
 * setCurrentPlaylist) must run first. Every status change goes through setStatus, which also
 * commits it to private SharedPreferences so the static is* helpers can query progress from other
 * components. CANCEL is handled in onStartCommand on the main thread, which flags the worker and
 * cancels whichever loader or builder is active.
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

public class Audio583200_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate, which runs before any intent is handled; every result goes out through
     * it, so only receivers registered in this process hear it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so later LOAD or EXPAND intents handled by this instance also
     * report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Read by onDestroy on the main thread while the worker updates it; setStatus keeps it and the
     * stored preference in step.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the most recent load or save so that CANCEL and onDestroy can reach it;
     * each later load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The builder of the most recent EXPAND, kept so CANCEL and onDestroy can reach it; it stays
     * set after that EXPAND finishes.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so it survives the service stopping once its queue drains; it is read and written
     * only through the two package-private accessors below.
     */
    private static Playlist currentPlaylist;
    
    public Audio583200_PlaylistManager() {
        super("Audio583200_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio583200_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio583200_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Action and broadcast names below begin with this prefix, while extra keys use a shorter
     * prefix without Audio583200.
     */
    public static String getActionPrefix() {
        return "com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING, a running save is left to finish; otherwise a loader still
        // loading or saving is marked CANCELLED by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder still running or waiting to run is cancelled so an expansion does not go on
        // after the service is gone.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier intent instead of waiting its
        // turn.
        if (intent != null && "com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The CANCEL intent is still handed to super.onStartCommand below; if onHandleIntent
            // receives it, it matches no action and does nothing.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.LOAD".equals(action)) {
            // Storing LOADING first lets isLoadingOrExpanding report true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
            // always passes 0, which loadPlaylist treats as no limit.
            final long maxAgeMillis = intent.getLongExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null filename is left out of the error broadcast, while an empty one is sent as
            // is.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else {
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins over a result, so a playlist
                // that did load is dropped; a builder left cancelled by an earlier EXPAND on this
                // instance also counts.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist source = getCurrentPlaylist();
            // With no current playlist there is nothing to expand, so the error broadcast carries
            // neither filename nor playlist id.
            if (source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else {
                final String playlistId = source.id;
                // An absent resource-id extra yields 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so saveAfterExpanding can be true with no
                // filename; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                // A CANCEL received before building starts ends the intent here, without reading
                // the resources.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                }
                else if (source != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder is stored in the field before use so a CANCEL arriving
                        // mid-build can reach it; it takes the source id and name, and the lines
                        // below copy category, author, description and artwork.
                        this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder playlistExpander = this.playlistExpander;
                            playlistExpander.category = source.category;
                            playlistExpander.author = source.author;
                            playlistExpander.description = source.description;
                            playlistExpander.artwork = source.artwork;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    // EXPANDED is stored before AudioService is told and before the broadcast, so
                    // a receiver that checks isExpanding then sees false.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // From here on, a SAVE writes the expanded playlist rather than the one
                        // that was loaded.
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast and sends its own PLAYLIST_SAVED
                    // or ERROR broadcast, moving the status to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    // No playlist was built and the builder was not cancelled.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        }
        else if ("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and does all the checks, so a missing current
            // playlist or filename ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME"));
        }
        else {
            // Cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the saved
     * timestamp is within maxAgeMillis; otherwise it returns null with the status saying why,
     * except that a cancelled load leaves the status at LOADING. The loader is stored in the field
     * first so CANCEL can reach it during the load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    playlist = null;
                    if (this.playlistStore.hasFailed())
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the
                    // start, the age is 90000000 > 86400000, so STALE; a timestamp later than the
                    // start gives a negative age, which is also STALE.
                    final long age = currentTimeMillis - this.playlistStore.timestamp;
                    // A max age of zero or less disables the staleness check
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is told only about a fresh playlist; the caller may still
                        // drop it if a cancellation arrived meanwhile.
                        playlist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Saves by wrapping the playlist in a new loader; success sets SAVED and broadcasts
     * PLAYLIST_SAVED, and an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            // SAVING is set before the loader is stored, so onDestroy leaves this save alone.
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                // Returning here keeps the error path below for the IOException case only.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so by the time this returns the stored status matches the
     * field for readers in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
        }
        return unknown;
    }
    
    /**
     * These helpers read only the stored status, so they show the last committed value even when
     * no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 turns off the staleness check, so a load started from this intent accepts a
     * saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.action.LOAD", null, context, Audio583200_PlaylistManager.class);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The STATUS extra is read from the field, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.solmetix.nofinasia.offline2019.Audio583200.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.solmetix.nofinasia.offline2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
