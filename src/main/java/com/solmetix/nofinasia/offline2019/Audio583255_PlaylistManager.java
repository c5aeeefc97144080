/*
 * An IntentService that loads, expands and saves one shared Playlist, reports each outcome by
 * local broadcast, and records its progress as a PlaylistStatus in shared preferences. Load,
 * expand and save intents are handled one at a time on the worker thread in onHandleIntent. Cancel
 * is caught earlier, in onStartCommand on the main thread, which sets a volatile flag and cancels
 * whichever loader or builder the worker is using. Load keeps a file's playlist only if it is
 * fresh enough. Expand builds a new playlist from string-array resources using the current
 * playlist as a template, then may save it. Other components read progress through the static
 * status helpers, which read the stored value rather than an instance field.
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

public class Audio583255_PlaylistManager extends IntentService {

    /**
     * Shared by every service instance and by callers of setPlaylist and getPlaylist; successful
     * loads and expansions replace it, expand uses it as the template and save writes it out.
     */
    private static Playlist playlist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; each load and each save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio583255_PlaylistManager() {
        super("Audio583255_PlaylistManager");
    }

    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is delivered, and every broadcast
        // in onHandleIntent goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void  onDestroy()
    {
        // Stop any loading or saving still in progress, unless we are saving
        if( status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader above, the builder is cancelled whatever the current status is.
        if( builder != null &&
                (builder.isRunning() || builder.isPending()) ) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Mirrors the last value written by setStatus; broadcasts copy its name into extra_status, so
     * callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    // Constants for use with this service
    // =====================================
    // Playlist actions
    private static final String action_load
            = getActionPrefix() + "action.LOAD";
    /**
     * These actions are private, and createLoadIntent is the only method here that builds a
     * request with one of them.
     */
    private static final String action_cancel
            = getActionPrefix() + "action.CANCEL";
    private static final String action_expand
            = getActionPrefix() + "action.EXPAND";
    private static final String action_save
            = getActionPrefix() + "action.SAVE";
    // Extras
    public static final String extra_filename
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME";
    public static final String extra_playlist_id
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extra_status
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS";
    /**
     * Absent this extra, the load branch uses one day; zero or a negative value turns the age
     * check off, which is what createLoadIntent asks for.
     */
    public static final String extra_max_age_millisecs
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_files_resource_id
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_resource_id
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_resource_id
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_resource_id
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the expand intent's filename is the empty string.
     */
    public static final String extra_save_after_expanding
            = "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcasts
    public static final String broadcast_error
            = getActionPrefix() + "broadcast.ERROR";
    public static final String broadcast_playlist_loaded
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String broadcast_playlist_not_loaded
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcast_playlist_expanded
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    public static final String broadcast_playlist_saved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work already
        // running on the worker thread. The cancel intent is still passed to super and queued,
        // where onHandleIntent ignores it; stopSelf leads to onDestroy, which repeats the
        // cancellation.
        if (intent != null) {
            final String action = intent.getAction();
            if( action_cancel.equals(action) ) {
                cancelled = true;
                if( loader != null ) {
                    // Writes the loader's state field directly; this is the same object
                    // loadPlaylist or savePlaylist is using.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( builder != null ) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_filename);
                // The default is 86,400,000 ms; for example createLoadIntent passes 0L, so any
                // saved playlist is accepted however old.
                final long maxAge = intent.getLongExtra(extra_max_age_millisecs, 24*60*60*1000); // default to 1 day
                // A null filename yields an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked even when a playlist came back, so a cancel that arrived during
                    // loading discards the result and CANCELLED_LOADING replaces FRESH. The
                    // builder check also sees a builder left over from an earlier expand in this
                    // instance.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (builder!=null && builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // broadcast availability of playlist
                            Intent cast = new Intent();
                            cast.setAction(broadcast_playlist_loaded);
                            cast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced here, before its id is read for the
                            // broadcast.
                            playlist = loadedPlaylist;
                            cast.putExtra(extra_filename, filename);
                            cast.putExtra(extra_playlist_id, playlist.id);
                            broadcastManager.sendBroadcast(cast);
                        }
                    } else {
                        // broadcast that playlist is not available
                        Intent cast = new Intent();
                        cast.setAction(broadcast_playlist_not_loaded);
                        cast.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        cast.putExtra(extra_status, status.name());
                        cast.putExtra(extra_filename, filename);
                        broadcastManager.sendBroadcast(cast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // grab template playlist
                Playlist template = playlist;
                // Null when nothing has been loaded, expanded or set yet; the error broadcast then
                // carries neither filename nor id.
                if( template != null ) {
                    String templatePlaylistId = template.id;

                    // Extract all stashed bundle information
                    final int filesResId = intent.getIntExtra(extra_files_resource_id, 0);
                    // Each resource id defaults to 0 when its extra is absent.
                    final int titlesResId = intent.getIntExtra(extra_titles_resource_id, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_descriptions_resource_id, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_track_types_resource_id, 0);
                    final String expandedPlaylistFilename = intent.getStringExtra(extra_filename);
                    // Trace: filename null with save extra true gives save true; savePlaylist then
                    // rejects the null filename, sets ERROR_SAVING and broadcasts an error after
                    // the expanded broadcast.
                    final boolean save = ("".equals(expandedPlaylistFilename))?false:intent.getBooleanExtra(extra_save_after_expanding, false);

                    // Generate playlist from resources
                    Playlist generatedPlaylist = null;
                    // A cancel that already arrived skips reading resources altogether.
                    if( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while tracks are added; it starts from the template's id and name.
                            builder = new Playlist.PlaylistBuilder(template.id, template.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy over template's stuff to builder
                                builder.description = template.description;
                                builder.author = template.author;
                                builder.artwork = template.artwork;
                                builder.category = template.category;

                                // The four arrays are handed over as read; how addTracks pairs
                                // their entries is up to the builder.
                                generatedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // the builder may have been cancelled while expanding
                    if( builder != null && builder.isCancelled() ) {
                        // Checked after build, so a cancel during building discards
                        // generatedPlaylist even when it is non-null.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                        return;
                    }

                    // Order matters: status EXPANDED, then AudioService is told, then the
                    // broadcast and static playlist update, then the optional save, whose statuses
                    // follow EXPANDED.
                    if (generatedPlaylist != null) {
                        // successfully expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // Give the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(generatedPlaylist);

                        if (generatedPlaylist != null) {
                            // broadcast availability of playlist
                            Intent cast = new Intent();
                            cast.setAction(broadcast_playlist_expanded);
                            cast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = generatedPlaylist;
                            cast.putExtra(extra_playlist_id, generatedPlaylist.id);
                            broadcastManager.sendBroadcast(cast);
                        }

                        // savePlaylist moves status on to SAVING and then SAVED or ERROR_SAVING,
                        // and sends its own broadcast.
                        if (save) { // write playlist to JSON file
                            savePlaylist(generatedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_save.equals(action)) {
                // Saves whatever the static playlist holds; if it is null or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(extra_filename);

                savePlaylist(playlist, filename);
            } else if( action_cancel.equals(action) ) {
                // Don't do anything here -- our implementation of onStartCommand
                // takes care of cancel
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh; otherwise it returns null and leaves
     * status at ERROR_LOADING, STALE or NOT_FOUND. A cancelled load returns null without changing
     * status. The local variable shadows the static field, which is not assigned here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
                if( loader.isCancelled() || loader.hasFailed() ) return null;
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives deltaT
                // over maxAge, so the result is STALE. A timestamp in the future, which gives a
                // negative deltaT, is also STALE unless maxAge <= 0.
                long deltaT = now - loader.timestamp; // age of playlist
                if ((maxAge <= 0) || (deltaT >= 0 && deltaT <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, before this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, which
                // separates NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the field so a cancel can reach it; onDestroy
     * skips that cancel while status is SAVING. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast success
                Intent cast = new Intent();
                cast.setAction(broadcast_playlist_saved);
                cast.addCategory(Intent.CATEGORY_DEFAULT);
                cast.putExtra(extra_filename, filename);
                broadcastManager.sendBroadcast(cast);

                // Returning here keeps success out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and shared preferences together; commit is synchronous, so getStatus in
     * another component sees the value once this returns. The preferences name must match the one
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager", Context.MODE_PRIVATE);
        if( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the field, so it works without a service instance and sees
     * values left by earlier instances. A missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager", Context.MODE_PRIVATE);
        if( sharedPreferences != null ) {
            if( sharedPreferences.contains("STATUS") ) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and as working in isWorking, while LOADING counts only here
     * and SAVING only in isWorking.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * An explicit intent for this class, with max age 0 so the staleness check is off and any
     * saved copy of the file loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filenameRemote) {
        Intent intent = new Intent(action_load, null, context, Audio583255_PlaylistManager.class);
        intent.putExtra(Audio583255_PlaylistManager.extra_filename, filenameRemote);
        intent.putExtra(Audio583255_PlaylistManager.extra_max_age_millisecs, 0L);
        return intent;
    }

    /**
     * Filename and playlist id are added only when non-null, so an empty filename is still sent.
     */
    private void broadcastError(String filename, String templatePlaylistId) {
        // broadcast error
        Intent cast = new Intent();
        cast.setAction(broadcast_error);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(extra_status, status.name());
        if( filename != null ) {
            cast.putExtra(extra_filename, filename);
        }
        if( templatePlaylistId != null ) {
            cast.putExtra(extra_playlist_id, templatePlaylistId);
        }
        broadcastManager.sendBroadcast(cast);
    }

    /**
     * Called while the static action and broadcast constants are initialised; it returns a
     * literal, so their initialisation order doesn't matter.
     */
    public static String getActionPrefix() {
        return "com.solmetix.nofinasia.offline2019.Audio583255.PlaylistManager.";
    }

}
