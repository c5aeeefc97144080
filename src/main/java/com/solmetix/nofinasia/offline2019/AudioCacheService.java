/*
 * Runs an Android service that downloads audio files into an on-device cache and keeps the cache's
 * index, an AudioCacheMap, in step with saved cache files. Downloading, loading, saving and
 * cross-file updates are handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater as services. Four inner receivers turn those services' local broadcasts into
 * state changes on the current map and into this service's own BROADCAST_* events. Each download
 * started by enqueueDownload is counted in activeCount and pendingDownloads until a terminal
 * broadcast releases it; when the count reaches zero the map is saved if it changed and the
 * service leaves the foreground. Maps are shared by file name through a static registry, so
 * switchToFile, selectCache, startSave and the loader receiver swap, merge and register maps by
 * name, while pendingSave and loadingFile stop a save or load of the same name from starting
 * twice.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As a CacheStatusNotifier, status changes reported by the attached map are broadcast and then
 * passed to listener when it is set.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier {
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is running, "" when none; saver broadcasts for any other
	 * name are ignored, and startSave will not start a second save under this name.
	 */
	private String pendingSave;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file whose plain load is running, "" when none; only this name's
	 * CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file the current map belongs to; "" until a file is selected, and while
	 * empty saveIfChanged does nothing because startSave needs a non-empty name.
	 */
	private String currentFile = "";
	/**
	 * A load deferred until the running save ends; the saver receiver starts it after SAVED,
	 * CANCELLED or ERROR for pendingSave.
	 */
	private String pendingLoad = "";

	/**
	 * Turns FileDownloader broadcasts into map state, rebroadcasts and slot accounting; the cache
	 * file name each download was queued under decides whether it belongs to the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent;
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A null name is never current. Example: a download queued under "a.cache" gives true
			// while currentFile is "a.cache", and false after a switch to "b.cache".
			isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFile);
			if ("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Downloads for another file are still tracked here when the current map already
				// reports the URI as downloaded.
				if (fromUri != null && !fromUri.isEmpty() &&
						(isCurrent || downloadsCache.isDownloaded(fromUri))) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					downloadsCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Recording the URI as pending makes its terminal broadcast pass the
					// isCurrent-or-pending checks below.
					AudioCacheService.this.markPending(fromUri);
					AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
							.setAction(BROADCAST_DOWNLOADING)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_FROM_URI, fromUri)
							.putExtra(EXTRA_TO_PATH, path));
				}
			}
			if ("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && !fromUri.isEmpty()) {
					if (isCurrent || downloadsCache.isDownloaded(fromUri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// A finished download is retained and marked DOWNLOADED before any
						// listener hears of it.
						downloadsCache.setRetained(fromUri, true);
						downloadsCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Autoplay fires the caller's PendingIntent; a cancelled PendingIntent is
						// skipped and the rest of the handling goes on.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}
						// Read before the URI leaves pendingDownloads: computed after the removal,
						// a pending download for another file would give false and its slot would
						// not be released.
						boolean notify = isCurrent || AudioCacheService.this.isPending(fromUri);
						// The set drops to null when empty, matching markPending's lazy creation
						// and isPending's null check.
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, path);
						if (notify) {
							// The count is clamped at zero; when the last download ends the map is
							// saved if it changed and the foreground notification is removed.
							// Example: two queued downloads give 2, the first end leaves 1 and the
							// service stays in the foreground, the second reaches 0.
							AudioCacheService.this.activeCount--;
							if (AudioCacheService.this.activeCount <= 0) {
								AudioCacheService.this.activeCount = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					} else if (AudioCacheService.this.isPending(fromUri)) {
						// Its cache file was switched away while it ran: only its slot is released here.
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
						// Same release as above, without touching the map or broadcasting
						// DOWNLOADED.
						if (--AudioCacheService.this.activeCount <= 0) {
							AudioCacheService.this.activeCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					// Runs for every download that is not current, including those the current map
					// also updated above.
					if (!isCurrent) {
						// Download associated with some other audio cache file - queue an update request
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// File name, URI and path must all be non-empty or no update is queued.
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								path != null && !path.isEmpty()) {
							// AudioCacheUpdater gets the original extras plus the key and path;
							// its replies arrive at AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							// Put after putExtras so these values win over any copied extra with
							// the same key.
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename)
									.putExtra("com.solmetix.nofinasia.offline2019.extra.KEY", fromUri)
									.putExtra("com.solmetix.nofinasia.offline2019.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && !fromUri.isEmpty() &&
						(isCurrent || downloadsCache.isDownloaded(fromUri))) {
					// Missing byte counts default to 0.
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// Example: "/x/audio/track1.mp3" gives "track1.mp3", "dir\\b.mp3" falls back
					// to the backslash and gives "b.mp3", a path with neither separator is shown
					// whole, and a null path shows empty text.
					int slashIndex = 0;
					String filename = "";
					if (path != null) {
						slashIndex = path.lastIndexOf('/');
						if (slashIndex < 0)
							slashIndex = path.lastIndexOf('\\');
						if (slashIndex >= 0)
							filename = path.substring(slashIndex + 1);
						else
							filename = path;
					}
					// The shared builder is reused, so each update overwrites text and bar;
					// posting under the foreground notification's id updates that notification in
					// place.
					Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && !fromUri.isEmpty()) {
					// Only the item state changes here; no CANCELLED broadcast is sent for
					// downloads.
					if (isCurrent || downloadsCache.isDownloaded(fromUri))
						downloadsCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					// A pending download releases its slot even after its cache file was switched away.
					if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
						// The null check covers a current download that was never marked pending,
						// when the set may be null.
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.activeCount--;
						if (AudioCacheService.this.activeCount <= 0) {
							AudioCacheService.this.activeCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && !fromUri.isEmpty()) {
					if (isCurrent || downloadsCache.isDownloaded(fromUri)) {
						downloadsCache.setState(fromUri, CacheItem.CacheState.ERROR);
						// A downloader message is forwarded in EXTRA_FILE; without one,
						// broadcastError sends an empty EXTRA_FILE.
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							AudioCacheService.this.broadcastManager.sendBroadcast(
									new Intent()
											.setAction(AudioCacheService.BROADCAST_ERROR)
											.addCategory(Intent.CATEGORY_DEFAULT)
											.putExtra(AudioCacheService.EXTRA_FILE, errorMessage));
						} else {
							AudioCacheService.this.broadcastError();
						}
					}
					// A pending download releases its slot even after its cache file was switched away.
					if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
						// The null check covers a current download that was never marked pending.
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.activeCount--;
						if (AudioCacheService.this.activeCount <= 0) {
							AudioCacheService.this.activeCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Ends the running save: only broadcasts naming pendingSave count, and each outcome clears it
	 * and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.pendingSave)) {
					// Stamping lastSave makes hasUnsavedChanges false until the next status change
					// moves lastChange past it.
					AudioCacheService.this.lastSave = System.currentTimeMillis();
					AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
							.setAction(BROADCAST_SAVED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_FILENAME, filename));
					// Cleared after the broadcast so startSave accepts a new save under this name.
					AudioCacheService.this.pendingSave = "";
					if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
						// startLoad clears pendingLoad when it matches; the reset below also
						// covers the case where startLoad refused because that file was already
						// loading.
						startLoad(AudioCacheService.this.pendingLoad);
						AudioCacheService.this.pendingLoad = "";
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.pendingSave)) {
					// Save cancellations share BROADCAST_CANCELLED with load cancellations; the
					// file name tells them apart.
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.pendingSave = "";
					if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
						startLoad(AudioCacheService.this.pendingLoad);
						AudioCacheService.this.pendingLoad = "";
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.pendingSave)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.pendingSave = "";
					if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
						startLoad(AudioCacheService.this.pendingLoad);
						AudioCacheService.this.pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load, a plain load of the current file and a merge-and-delete load of
	 * another file, told apart by EXTRA_MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOADED without a name is dropped.
				if (filename == null || filename.isEmpty())
					return;
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// The current file is never merged into itself or deleted.
					if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
						// The loaded map is looked up by name in the static registry; with no
						// registered map the broadcast is ignored and nothing is deleted.
						AudioCacheMap map = getCache(filename);
						if (map != null) {
							// Listeners are attached so deletes and status changes of the adopted
							// map reach this service.
							map.deleteListener = AudioCacheService.this.mapListener;
							map.statusObserver = AudioCacheService.this.statusChangeListener;
							// The map in use is passed to the loaded map's mergeFrom, then the
							// loaded map becomes current.
							if (map != AudioCacheService.this.downloadsCache && AudioCacheService.this.downloadsCache != null)
								map.mergeFrom(AudioCacheService.this.downloadsCache);
							AudioCacheService.this.downloadsCache = map;
							// Registered under currentFile, so the merged map now stands for the
							// current file.
							AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.downloadsCache);
							// getFileStreamPath resolves the name in the app's private files
							// directory; the old file is deleted in the background and the outcome
							// is ignored.
							File file = AudioCacheService.this.getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleted(boolean successful) {
									}
								}).execute(path);
							}
							// Marked not found so mergeAndDelete will not load this file again,
							// and its registration is dropped.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && caches != null)
								caches.remove(filename);
							// Bumping lastChange marks the merged map unsaved, so the next
							// saveIfChanged writes it under currentFile.
							AudioCacheService.this.lastChange = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
				} else {
					// A plain LOADED for a file that is not current changes nothing.
					if (filename.equals(AudioCacheService.this.currentFile)) {
						// selectCache with true passes the map in use to the loaded map's
						// mergeFrom. loadingFile is cleared only afterwards; while it still equals
						// filename, the startLoad inside selectCache, taken when no map is
						// registered, returns without starting another load.
						selectCache(filename, true);
						if (filename.equals(AudioCacheService.this.pendingLoad))
							AudioCacheService.this.pendingLoad = "";
						AudioCacheService.this.lastChange = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						AudioCacheService.this.loadingFile = "";
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the running load can be cancelled; replies for an earlier load are ignored.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing merge source is remembered in preferences so mergeAndDelete skips it
				// from then on; nothing is broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFile = "";
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Merge-and-delete errors are dropped without a broadcast; for a plain load only
				// the running one reports.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
						filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	/**
	 * Completes downloads forwarded to AudioCacheUpdater for another cache file, reading the KEY
	 * and PATH extras rather than FROM_URI and TO_PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.KEY");
				if (key != null && !key.isEmpty()) {
					String path = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.PATH");
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					// A pending key releases its slot like a FileDownloader terminal broadcast; a
					// key not pending only gets the DOWNLOADED broadcast.
					if (AudioCacheService.this.isPending(key)) {
						// requested download is done
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeCount--;
						if (AudioCacheService.this.activeCount <= 0) {
							AudioCacheService.this.activeCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						// queued download is done
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.KEY");
				// Cancel and error release the slot of a pending key and broadcast nothing.
				if (key != null && !key.isEmpty() && AudioCacheService.this.isPending(key)) {
					// requested download is done
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					AudioCacheService.this.activeCount--;
					if (AudioCacheService.this.activeCount <= 0) {
						AudioCacheService.this.activeCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			} else if ("com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.KEY");
				if (key != null && !key.isEmpty() && AudioCacheService.this.isPending(key)) {
					// requested download is done
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					AudioCacheService.this.activeCount--;
					if (AudioCacheService.this.activeCount <= 0) {
						AudioCacheService.this.activeCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Local broadcasts stay inside this app's process; set in onCreate, so receivers and broadcast
	 * helpers need onCreate to have run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Declared before downloadsCache so that field's initializer receives a non-null listener; it
	 * reports the outcome of deletes the map performs.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map for currentFile; replaced by selectCache and the merge-and-delete path and set to null
	 * in onDestroy, which is why the public accessors check it.
	 */
	AudioCacheMap downloadsCache = new AudioCacheMap(mapListener);
	/**
	 * Millisecond timestamps; changes are unsaved while lastChange is later than lastSave, and
	 * both start at 0, so nothing is unsaved until a status change.
	 */
	private long lastChange;
	private long lastSave;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Static, so maps outlive this service instance and are shared with getCache and
	 * registerCache; created on first registration.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * URIs whose download this service is waiting on; null instead of empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * ACTION_START only gets the service running; the BROADCAST_ names below are what this service
	 * sends, each with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_START = "com.solmetix.nofinasia.offline2019.AudioCache.action.START";
	public static final String BROADCAST_LOADED = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast.DELETED";

	public static final String EXTRA_FILENAME = "com.solmetix.nofinasia.offline2019.extra.FILENAME";
	/**
	 * Carries a URI key in STATUS_CHANGE and broadcastErrorFor, a downloader error message, or ""
	 * in broadcastError.
	 */
	public static final String EXTRA_FILE = "com.solmetix.nofinasia.offline2019.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.solmetix.nofinasia.offline2019.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.solmetix.nofinasia.offline2019.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.solmetix.nofinasia.offline2019.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.solmetix.nofinasia.offline2019.extra.STATUS";
	public static final String EXTRA_PROGRESS_BYTES = "com.solmetix.nofinasia.offline2019.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.solmetix.nofinasia.offline2019.extra.TOTAL_BYTES";

	/**
	 * Actions dispatched by onStartCommand; ACTION_SET_ITEM does nothing there.
	 */
	public static final String ACTION_LOAD_CACHE = "com.solmetix.nofinasia.offline2019.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.solmetix.nofinasia.offline2019.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DOWNLOAD = "com.solmetix.nofinasia.offline2019.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.solmetix.nofinasia.offline2019.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.solmetix.nofinasia.offline2019.AudioCache.action.SET_ITEM";

	public static final String EXTRA_ONLY_IF_CHANGED = "com.solmetix.nofinasia.offline2019.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.solmetix.nofinasia.offline2019.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.solmetix.nofinasia.offline2019.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.solmetix.nofinasia.offline2019.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solmetix.nofinasia.offline2019.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Used only in intents this class sends to AudioCacheUpdater and AudioCacheLoader.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.solmetix.nofinasia.offline2019.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_MERGE_AND_DELETE = "com.solmetix.nofinasia.offline2019.extra.MERGE_AND_DELETE";

	/**
	 * SharedPreferences file holding the notfound_ flags.
	 */
	private static final String PREFS_KEY = "AudioCacheService";

	private CacheStatusNotifier.StatusObserver listener;
	/**
	 * Downloads this service started and has not seen end; the service stays in the foreground
	 * while it is above zero.
	 */
	private int activeCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	public AudioCacheService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id must match the "audio_cache" used in getNotificationBuilder, since on O
		// and later a notification needs an existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// A null or AudioCacheMap.EMPTY value is replaced so downloads have a map to write to.
		if (downloadsCache == null || downloadsCache == AudioCacheMap.EMPTY)
			downloadsCache = new AudioCacheMap(mapListener);
		downloadsCache.statusObserver = this.statusChangeListener;
		// Each receiver is registered only if not already held; adding CATEGORY_DEFAULT lets
		// broadcasts that carry it still match, since every category of an intent must be in the
		// filter.
		if (this.downloaderReceiver == null) {
			IntentFilter downloaderReceiverFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.DOWNLOADED");
			downloaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.DOWNLOADING");
			downloaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.PROGRESS");
			downloaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.CANCELLED");
			downloaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.ERROR");
			downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderReceiverFilter);
		}
		if (this.saverReceiver == null) {
			IntentFilter saverReceiverFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, saverReceiverFilter);
				// pendingSave and loadingFile become "" together with their receivers, and
				// onDestroy resets them when it unregisters.
				this.pendingSave = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter loaderReceiverFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, loaderReceiverFilter);
				this.loadingFile = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter updaterReceiverFilter = new IntentFilter("com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.broadcastManager.registerReceiver(this.updaterReceiver, updaterReceiverFilter);
		}
	}

	/**
	 * Dispatches on the intent's action; returning START_NOT_STICKY means the system does not
	 * restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// ACTION_START and ACTION_SET_ITEM only get the service running; no work follows.
		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to currentFile; if both are empty the save gets
			// an empty name and does nothing.
			if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
				filename = this.currentFile;
			// EXTRA_ONLY_IF_CHANGED skips the save when no status change came after the last
			// completed save.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
				saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
				filename = this.currentFile;
			// startLoad ignores an empty name and a file already loading.
			startLoad(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Called when the last download ends and from onDestroy.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges())
			startSave(currentFile, this.downloadsCache);
	}

	private void saveCache(String filename) {
		startSave(filename, this.downloadsCache);
	}

	/**
	 * Skips empty names, a null map and a name whose save is still running; a new name replaces
	 * pendingSave, so the saver receiver then ignores the earlier save's reply. The map is
	 * registered under the target name before the saver starts, so getCache finds it by that name.
	 */
	private void startSave(String targetName, AudioCacheMap cache) {
		if (targetName != null && targetName.length() > 0 && cache != null &&
				!targetName.equals(this.pendingSave)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(targetName, cache);
			intent.putExtra(EXTRA_FILENAME, targetName);
			this.pendingSave = targetName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A different name replaces loadingFile, so only the newest load's CANCELLED, FILE_NOT_FOUND
	 * and ERROR are acted on, while its LOADED reply is matched against currentFile instead.
	 */
	final void startLoad(String targetName) {
		if (targetName != null && targetName.length() > 0 &&
				!targetName.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, targetName);
			this.loadingFile = targetName;
			this.startService(intent);
			if (targetName.equals(this.pendingLoad))
				this.pendingLoad = "";
		}
	}

	/**
	 * A non-null map replaces any entry for the name, a null map removes it, and an empty or null
	 * name changes nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (AudioCacheService.caches == null)
				AudioCacheService.caches = new ConcurrentHashMap<>();
			if (AudioCacheService.caches != null) {
				if (cache != null)
					AudioCacheService.caches.put(filename, cache);
				else
					AudioCacheService.caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty or unregistered name, or before anything was registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && AudioCacheService.caches != null)
			return AudioCacheService.caches.get(filename);
		return null;
	}

	/**
	 * Starts a merge-and-delete load whose LOADED reply, in AudioCacheLoaderReceiver, adopts the
	 * file's map, merges the current one into it and deletes the file. Files flagged in
	 * preferences, e.g. key "notfound_old.cache" for "old.cache", and the current file are
	 * skipped.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean doNotAccess = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
				if (prefs != null)
					doNotAccess = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!doNotAccess && !filename.equals(this.currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				this.startService(intent);
			}
		}
	}

	/**
	 * With no registered map it starts from an empty one, registers it and starts a load whose
	 * LOADED reply selects again; otherwise it adopts the registered map, passing the map in use
	 * to its mergeFrom when saveLeaving is true. currentFile is set last in both cases.
	 */
	private void selectCache(String targetName, boolean saveLeaving) {
		AudioCacheMap newCache = getCache(targetName);
		if (newCache == null) {
			downloadsCache = new AudioCacheMap(mapListener);
			downloadsCache.statusObserver = this.statusChangeListener;
			registerCache(targetName, downloadsCache);
			startLoad(targetName);
		} else {
			newCache.deleteListener = this.mapListener;
			newCache.statusObserver = this.statusChangeListener;
			if (saveLeaving && downloadsCache != null && newCache != downloadsCache)
				newCache.mergeFrom(downloadsCache);
			downloadsCache = newCache;
		}
		this.currentFile = targetName;
	}

	/**
	 * Same name returns at once. With no current file the map in use is merged into the target's;
	 * otherwise the current map is registered and saved under its own name first, then the target
	 * is selected without merging. Example: switching from "a" to "b" saves the map as "a", then
	 * adopts or loads "b".
	 */
	public final void switchToFile(String targetName) {
		if (targetName.length() > 0) {
			if (downloadsCache != null) {
				if (targetName.equals(this.currentFile))
					return;
				if (this.currentFile == null || this.currentFile.length() <= 0) {
					selectCache(targetName, true);
					return;
				} else {
					registerCache(this.currentFile, downloadsCache);
					saveCache(this.currentFile);
				}
			}
			selectCache(targetName, false);
		}
	}

	private boolean hasUnsavedChanges() {
		return lastChange > lastSave;
	}

	/**
	 * The set is created on first use; adding a URI twice leaves one entry.
	 */
	private void markPending(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * False for a null URI or while no download is pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * No overwrite, no autoplay; returns enqueueDownload's result.
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused, so each caller sets its own content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null)
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached on disk or newly queued, and
	 * false for a missing map or URI or when NetworkPrefs.isAllowed() refuses. Each queued
	 * download adds one to activeCount and one URI to pendingDownloads; a terminal broadcast later
	 * takes both back.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
										 PendingIntent autoplayIntent) {
		boolean result = false;
		// A repeated request for a pending URI is accepted without queueing it again, so
		// activeCount is not raised twice.
		if (isPending(fromUri))
			return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		String toPath;
		if (downloadsCache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		boolean proceed = true;
		File file = null;
		// An index entry counts only if its file still exists; an entry whose file is gone is
		// downloaded again, and overwrite skips this check.
		if (!overwrite && downloadsCache.isInCache(fromUri)) {
			toPath = downloadsCache.getPath(fromUri);
			file = new File(toPath);
			if (file.exists()) {
				downloadsCache.setState(fromUri, CacheItem.CacheState.READY);
				broadcastManager.sendBroadcast(new Intent()
						.setAction(BROADCAST_ALREADY_IN_CACHE)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_FROM_URI, fromUri)
						.putExtra(EXTRA_TO_PATH, toPath));
				proceed = false;
				result = true;
			}
		}
		if (proceed) {
			// When downloads are not allowed the map is left as it was and false is returned.
			boolean allowDownload = NetworkPrefs.isAllowed();
			if (allowDownload) {
				downloadsCache.setState(fromUri, CacheItem.CacheState.QUEUED);
				File parent = new File(downloadsCache.getDirectory());
				// The cache directory is created first, then a new path is made and stored before
				// it is read back into the request.
				parent.mkdirs();
				toPath = downloadsCache.createPath(fromUri);
				downloadsCache.setPath(fromUri, toPath);
				Intent queueIntent = new Intent(this, FileDownloader.class);
				queueIntent.putExtra(EXTRA_FROM_URI, fromUri);
				queueIntent.putExtra(EXTRA_TO_PATH, downloadsCache.getPath(fromUri));
				queueIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.ACCEPT_HEADER", "audio/*");
				queueIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The receiver compares this cache file name on FileDownloader's broadcasts with
				// currentFile to decide isCurrent.
				queueIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
				queueIntent.putExtra("com.solmetix.nofinasia.offline2019.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					queueIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				// The downloader is always told not to overwrite; overwrite only decided above
				// whether the cached copy was reused.
				queueIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMIMEtypes = new ArrayList<>();
				unacceptableMIMEtypes.add("text/html");
				queueIntent.putStringArrayListExtra("com.solmetix.nofinasia.offline2019.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMIMEtypes);
				// The count rises before startForeground and the downloader start; startForeground
				// uses the id that progress updates post under.
				this.activeCount += 1;
				this.startForeground(R.id.audio_download_notification, notification);
				this.startService(queueIntent);
				markPending(fromUri);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the slot is released when the downloader's
	 * CANCELLED broadcast arrives, not here.
	 */
	public final void cancelDownload(final String fromUri) {
		if (downloadsCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = downloadsCache.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.solmetix.nofinasia.offline2019.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.solmetix.nofinasia.offline2019.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns false for a missing map or URI, when NetworkPrefs.isAllowed() is false, or when the
	 * URI is not in the cache; otherwise true, even before the background delete finishes or when
	 * the entry has no path.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (downloadsCache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		boolean allowDownload = NetworkPrefs.isAllowed();
		if (!allowDownload)
			return false;

		if (downloadsCache.isInCache(fromUri)) {

			final String path = downloadsCache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				// A present file is deleted in the background; success clears retained, resets the
				// item to READY and broadcasts DELETED, failure broadcasts an error naming the
				// path. A file already gone is reset at once with no broadcast.
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean successful) {
							if (successful) {
								AudioCacheService.this.downloadsCache.setRetained(fromUri, false);
								AudioCacheService.this.downloadsCache.setState(fromUri,
										CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(fromUri, path);
							} else {
								AudioCacheService.this.broadcastErrorFor(fromUri,
										getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					downloadsCache.setRetained(fromUri, false);
					downloadsCache.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This and the accessors below fall back to an empty item, false or "" once onDestroy has
	 * cleared downloadsCache.
	 */
	public final CacheItem getItem(String fromUri) {
		if (downloadsCache != null)
			return downloadsCache.getItem(fromUri);
		else
			return CacheItem.empty();
	}

	public final boolean isDownloaded(String fromUri) {
		if (downloadsCache != null)
			return downloadsCache.isDownloaded(fromUri);
		return false;
	}

	public final boolean isInCache(String fromUri) {
		if (downloadsCache != null)
			return downloadsCache.isInCache(fromUri);
		return false;
	}

	public final void setRetained(String fromUri, boolean value) {
		if (downloadsCache != null)
			downloadsCache.setRetained(fromUri, value);
	}

	public final void setProgress(String fromUri, int value) {
		if (downloadsCache != null)
			downloadsCache.setProgress(fromUri, value);
	}

	public final void setItemStatus(String fromUri, CacheItem.CacheState value) {
		if (downloadsCache != null)
			downloadsCache.setState(fromUri, value);
	}

	public final String getPath(String fromUri) {
		if (downloadsCache != null)
			return downloadsCache.getPath(fromUri);
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound
		return true;
	}

	/**
	 * Receivers are unregistered first; saveIfChanged then runs while downloadsCache is still set,
	 * since startSave skips a null map, and only after that are the listeners detached and the
	 * field cleared.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSave = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if (this.downloadsCache != null) {
			this.downloadsCache.statusObserver = null;
			this.downloadsCache.deleteListener = null;
		}
		downloadsCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Sent for current downloads, for pending downloads of another file and for updater
	 * completions.
	 */
	final void broadcastDownloaded(String fromUri, String path) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_DOWNLOADED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_TO_PATH, path));
	}

	final void broadcastLoaded(String target) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, target));
	}

	final void broadcastCancelled(String filename) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_CANCELLED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
	}

	final void broadcastDeleted(String fromUri, String path) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_DELETED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_TO_PATH, path));
	}

	/**
	 * Error with no subject: EXTRA_FILE is empty, unlike broadcastErrorFor, which names the URI
	 * there and puts the text in EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError() {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILE, ""));
	}

	final void broadcastErrorFor(String fromUri, String errorMessage) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
				.putExtra(EXTRA_FILE, fromUri));
	}

	/**
	 * apply writes the flag in the background, while the in-memory value read by mergeAndDelete
	 * changes at once; an empty or null name writes nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					AudioCacheService.PREFS_KEY, AudioCacheService.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Declared after downloadsCache, so it is still null while that field is initialized. onCreate
	 * attaches it to the map once construction is complete.
	 */
	private CacheStatusNotifier.StatusObserver statusChangeListener =
			new CacheStatusNotifier.StatusObserver() {
				// Each change stamps lastChange, so hasUnsavedChanges turns true, then is
				// broadcast as STATUS_CHANGE with the state's name and the key in EXTRA_FILE, and
				// finally passed to listener when one is set.
				@Override
				public void onStatusChanged(final String key, final CacheItem.CacheState newStatus) {
					AudioCacheService.this.lastChange = System.currentTimeMillis();
					AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
							.setAction(BROADCAST_STATUS_CHANGE)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_STATUS, newStatus.name())
							.putExtra(EXTRA_FILE, key));
					if (AudioCacheService.this.listener != null)
						AudioCacheService.this.listener.onStatusChanged(key, newStatus);
				}
			};
}
