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

/**
 * This class manages the loading, expanding and saving of playlists.<br />
 * It is an IntentService that supports the actions:
 * <ul>
 * <li>LOAD</li>
 * <li>EXPAND</li>
 * <li>SAVE</li>
 * <li>CANCEL</li>
 * </ul>
 * </p><p>
 * If an action cannot be completed, or completes successfully, then a Local Broadcast Intent is sent indicating success or <br />
 * failure.
 * </p><p>
 * Use the convenience method createLoadIntent to start loading a playlist.
 * </p>
 * <p><h3>Broadcast actions:</h3><ul>
 * <li>PLAYLIST_LOADED</li>
 * <li>PLAYLIST_NOT_LOADED</li>
 * <li>PLAYLIST_EXPANDED</li>
 * <li>PLAYLIST_SAVED</li>
 * <li>ERROR</li></ul>
 * </p>
 *
 */
public class Audio583202_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read the playlist a previous
	 * LOAD or EXPAND stored here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFS_NAME = "com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager";

	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extras use a different prefix from actions, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	static final String EXTRA_STATUS         = getBroadcastPrefix() + "extra.STATUS";
	static final String EXTRA_FILENAME       = getBroadcastPrefix() + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID    = getBroadcastPrefix() + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING  = getBroadcastPrefix() + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLIS = getBroadcastPrefix() + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID   = getBroadcastPrefix() + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID  = getBroadcastPrefix() + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = getBroadcastPrefix() + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = getBroadcastPrefix() + "extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix()     { return "com.solmetix.nofinasia.offline2019.Audio583202.PlaylistManager."; }
	private static String getBroadcastPrefix() { return "com.solmetix.nofinasia.offline2019.PlaylistManager.";         }

	public Audio583202_PlaylistManager() {
		super("Audio583202_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is left running so that destroying the service does not abort a
		// save part way through.
		if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
		 storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isRunning()|| builder.isPending())) builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent processes intents
			// one at a time, so a queued CANCEL would only be seen after the running job ends. The
			// flag is never cleared, so later work queued in this instance also sees it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		boolean saveAfterExpanding; // boolean indicating whether to save the expanded playlist
		Intent broadcastIntent;
		Playlist result = null;

		if (workIntent != null) {
			final String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); return;
				}

				result = loadPlaylist(filename, maxAgeMillis);
				// Cancellation may be recorded on the flag, the loader or the builder, so all
				// three are checked.
				if (!cancelled && (storage == null || !storage.isCancelled()) && (builder == null || !builder.isCancelled())) {
					// Not cancelled: report whether the playlist could be loaded
					if (result != null) { // Playlist was loaded successfully
						if (result != null) {
							// Send local broadcast indicating successful loading of playlist
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else { // Playlist could not be loaded
						// send local broadcast indicating unsuccessful loading of playlist
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // Status provides detail
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// If we get here then we were cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist to expand from the "current" playlist
				Playlist unexplodedPlaylist = Audio583202_PlaylistManager.getCurrentPlaylist();
				if (unexplodedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); return;
				}
				String unexplodedPlaylistId = unexplodedPlaylist.id;

				// Get the resource IDs of the playlist item arrays
				int filesResID       = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID      = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID  = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get name to save playlist if in save mode
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) { // If cancelled, report it and skip expanding.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexplodedPlaylist.id); return;
				} else if (unexplodedPlaylist != null) {
					// Get an Android Resources object from the service Context in order to load the resources
					Resources resources = this.getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(unexplodedPlaylist.id, unexplodedPlaylist.name);
						if (builder != null) {
							String[] files        = resources.getStringArray(filesResID);
							String[] titles       = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes   = resources.getStringArray(trackTypesResID);
							builder.category = unexplodedPlaylist.category;
							builder.author = unexplodedPlaylist.author;
							builder.description = unexplodedPlaylist.description;
							builder.artwork = unexplodedPlaylist.artwork;
							result = builder.addTracks(files, titles, descriptions, trackTypes)
								  .build();
						}
					}
				} // Else fall through to null check.

				// Checked after build so that a cancel arriving during expansion is reported as
				// CANCELLED_EXPANDING instead of as a result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexplodedPlaylistId); return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before the current playlist
					// is replaced.
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						// Send local broadcast indicating successful expansion of playlist
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes the
						// expanded form.
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED before
					// SAVED or ERROR.
					if (saveAfterExpanding) savePlaylist(result, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexplodedPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Get the unexpanded playlist to be saved
				Playlist playlistToBeSaved = Audio583202_PlaylistManager.getCurrentPlaylist();
				// Get the file name
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlistToBeSaved, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}

		}
	}

	// ---------- Helper Methods -----------------------------------------------

	/**
	 * This is a blocking method and should only be called from background threads.
	 * @param maxAgeMillis	If > 0 and the retrieved playlist is older than maxAgeMillis then no playlist is returned.
	 * @return The loaded playlist, or null if it is stale, was not found or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Taken before loading so that time spent reading does not count toward the playlist's
		// age.
		final long now = System.currentTimeMillis();
		final long age;
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}
		try {
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasFailed()) {
				age = now - storage.timestamp;
				// A negative age means the timestamp lies in the future, and it is treated as
				// stale. For example, with a limit of 86400000, a file saved 25 hours ago has age
				// 90000000 and is STALE. A limit of 0 or less skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // If playlist is older than limit or age is invalid
					setStatus(PlaylistStatus.STALE);
				} else {
					result = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfEx) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Replaces storage with a saving loader; onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save playlist to file
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send local broadcast indicating successful saving of playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus in a new instance sees this value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * @return PlaylistStatus from a previous instance of this service. Useful for detecting a service's
	 *         transient state. If no state has ever been set, then UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant, so enum
			// names must stay stable.
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio583202_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio583202_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio583202_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio583202_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set it before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ---------- Utility Methods ----------------------------------------------

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
