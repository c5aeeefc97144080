/*
 * Runs playlist work on a background worker: intents ask it to load a playlist file, to expand the
 * current playlist with tracks drawn from string-array resources, or to save the current playlist
 * to a file. Each request updates a status that is kept both in a volatile field and in private
 * shared preferences, so other components can poll it through the static readers. Results go out
 * as local broadcasts carrying the filename, playlist ID or status name. Loaded or expanded
 * playlists become the static current playlist that later expand and save requests work on. A
 * cancel intent is caught before it is queued and flags the loader and builder so running work
 * stops early.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists
 */

public class Audio583263_PlaylistManager extends IntentService {

    // Sends local broadcasts to listeners
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Intent actions handled by this service
    private static final String ACTION_LOAD =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.action.CANCEL";

    // Local broadcast actions

    // Indicates Playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Indicates Playlist has not been loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Indicates Playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Indicates Playlist has been saved
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Indicates an error has occurred
    public static final String BROADCAST_ERROR =
            "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.broadcast.ERROR";

    // Intent extra keys
    // Status as a String representation of a PlaylistStatus
    public static final String EXTRA_STATUS =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.STATUS";

    // Contains the Playlist ID
    public static final String EXTRA_PLAYLIST_ID =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.PLAYLIST_ID";

    // Filename of Playlist file
    public static final String EXTRA_FILENAME =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILENAME";

    // Playlist file is not more stale than this amount of millisecs
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource IDs of string arrays
    public static final String EXTRA_TITLES_RES_ID =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Whether to save the expanded playlist to the given file
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solmetix.nofinasia.offline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Current playlist
    private static Playlist currentPlaylist = null;

    // Loads and saves playlists
    private volatile Playlist.PlaylistLoader storage;

    // Builds new playlist from an existing one
    private volatile Playlist.PlaylistBuilder expander;

    // Indicates an operation should be cancelled
    private volatile boolean cancelled;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it also supplies the status name put into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio583263_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio583263_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared by all callers in
     * the process; inside this class it is replaced only through this setter or after a successful
     * load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist)  {currentPlaylist = playlist;}
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, because every result path
        // sends through it.
        super.onCreate();
        // Instantiate a Local Broadcast Manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }




    @Override
    public void onDestroy() {

        // While a save is running the loader is left alone, so a destroy during SAVING lets the
        // write finish; in other states a loader that is loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {

            // Cancel background loader if we know we can
            if ((storage != null) && (storage.isLoading() || storage.isSaving()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel background expander if we know we can
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // Perform normal action
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intercept and handle cancel requests from the user
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the request it means to stop. The
            // flag is never cleared, so any load or expand handled later by this same instance
            // reports cancellation.
            cancelled = true;
            if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // The cancel intent is still handed to the default behaviour below, and if it reaches
            // onHandleIntent its cancel branch does nothing.
            stopSelf();
        }

        // Pass the intent to the default behaviour
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread one intent at a time, so load, expand and save never overlap
     * within one instance; each branch sets a starting status first so readers of the preferences
     * see the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // instead passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // an error broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns, because a cancel can arrive
                    // while load runs; a cancelled loader yields a null playlist with status still
                    // LOADING, and this check turns that into CANCELLED_LOADING instead of a
                    // not-loaded broadcast.
                    if ((! cancelled)
                            && ((storage == null) || !storage.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver reacting to
                            // PLAYLIST_LOADED already finds the new playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        else {
                            // Playlist not found or loaded - tell the world about it
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells listeners why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // The loaded result is dropped in this case and the current playlist keeps
                        // its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first; with none, status becomes ERROR_EXPANDING
                // and the error carries neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    final String oldId = oldPlaylist.id;
                    // Each missing resource ID defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that names no array, so callers need
                    // to supply all four extras.
                    final int filesResourceId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty;
                    // a null filename still passes here, and savePlaylist then rejects it, ending
                    // in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancel flag is checked before any resources are read, so a pending
                    // cancel skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is given the old ID and name, and it is stored in the
                            // field so that a cancel or onDestroy can reach it during the build.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Carry the settings over from the old playlist
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so a build cancelled partway reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if (newPlaylist != null) {
                        // successful expanding - tell the service about it
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the new playlist before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Notify any listener
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough;
     * otherwise it returns null and leaves a status that explains why, except on cancellation,
     * where status stays LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before load, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = now - storage.timestamp;
                    // A max age of 0 or less disables the check. Example: with the 86400000
                    // default, a file stamped one hour ago has age 3600000 and is FRESH, one
                    // stamped 25 hours ago has age 90000000 and is STALE, and a timestamp later
                    // than now gives a negative age, also STALE.
                    if ((maxAgeMillisecs > 0) &&
                            ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService gets the playlist as soon as it loads, before the caller
                        // checks for cancellation and before the current playlist changes.
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                // Caught before the general IOException, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every path that does not reach the early return, whether from a null playlist, an empty
     * filename or an IOException, falls through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with a loader that wraps this playlist makes it the one that
            // cancel and onDestroy see; onDestroy leaves it running because status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify any listener
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // Returning here keeps a successful save from reaching the error reporting
                    // below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and mirrors it into private preferences so other components see the state
     * through readStatus; commit writes synchronously on this worker thread, so the stored value
     * is current before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status, not the field, so they work from any context without
     * holding a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds a load request with the age check turned off, so a file of any age loads; the outcome
     * arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context,Audio583263_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age
        return intent;
    }

    /**
     * Sends the current status name so receivers can tell which operation failed and why; the
     * filename and ID extras are added only when known, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String id) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Matches the prefix of the action and broadcast strings above, but not of the EXTRA keys,
     * which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.";
    }
}
