package com.solmetix.nofinasia.offline2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService: onHandleIntent runs one queued request at a time on a worker thread, while
 * onStartCommand runs on the main thread, so a cancel is seen during a running download.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onStartCommand, hence volatile; they describe the
     * download in progress.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressReporter listener;


    // Broadcast Constants and Extras
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_PROGRESS = "com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_ERROR = "com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.ERROR";

    /**
     * Same key string as EXTRA_FROM_URI (and TO_PATH matches EXTRA_TO_PATH), so results overwrite
     * the copied request value.
     */
    public static final String BROADCAST_EXTRA_FROM_URI = "com.solmetix.nofinasia.offline2019.extra.FROM_URI";
    public static final String BROADCAST_EXTRA_TO_PATH = "com.solmetix.nofinasia.offline2019.extra.TO_PATH";
    public static final String BROADCAST_EXTRA_PROGRESS_BYTES = "com.solmetix.nofinasia.offline2019.extra.PROGRESS_BYTES";
    public static final String BROADCAST_EXTRA_TOTAL_BYTES = "com.solmetix.nofinasia.offline2019.extra.TOTAL_BYTES";
    public static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.solmetix.nofinasia.offline2019.extra.ERROR_MESSAGE";

    // Service Constants and Extras
    public static final String ACTION_CANCEL = "com.solmetix.nofinasia.offline2019.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.solmetix.nofinasia.offline2019.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.solmetix.nofinasia.offline2019.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.solmetix.nofinasia.offline2019.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solmetix.nofinasia.offline2019.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.solmetix.nofinasia.offline2019.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.solmetix.nofinasia.offline2019.extra.TIMESTAMP";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set the cancelled flag for the background operations to catch
        cancelled = true;
        // The worker may still be downloading; flagging the reporter lets it stop at its next
        // onProgress call.
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // If we are asked to cancel then check the parameters
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean timestampOK = true;
                    // If both timestamps are set, the cancel request must not predate the current download
                    if (timestamp != 0 && this.timestamp != 0) {
                        // Equal timestamps pass, so a cancel stamped with the request's own
                        // timestamp still matches.
                        if (timestamp < this.timestamp) timestampOK = false;
                    }
                    // A null URI cancels whatever the current URI is
                    if ((uri == null || (uri.length() > 0 && uri.equals(fromUri))) && timestampOK) {
                        // Set the cancelled flag for the background operations to catch
                        cancelled = true;
                        // The downloader sees only the reporter's flag, through onProgress; the
                        // service flag is read once the download returns.
                        if (listener != null) listener.cancelled = true;
                        // Immediately send a cancelled notification
                        broadcastCancelled(fromUri, intent);
                        // Stop immediately
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel; the copy queued here is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Published before the download starts so cancel requests can be matched against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMIMETypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Throws IllegalArgumentException out of here when toPath is a directory and no filename
        // can be derived.
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMIMETypes, overwrite, intent);

        // Checked before success, so a download that finished after a cancel reports CANCELLED,
        // not DOWNLOADED. After a cancel from onStartCommand, receivers see CANCELLED twice.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means the IOException path already broadcast ERROR.
        if (toFile != null) {
            // Broadcast the success
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copy the original extras first
            if (intent != null) resultIntent.putExtras(intent.getExtras());
            // Ensure our following extras replace the original values from the above extras
            resultIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
            resultIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toFile.getAbsolutePath());

            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * Returns the target file, or null after an IOException with ERROR already sent. An existing
     * file with overwrite off is returned untouched: no DOWNLOADING is sent, but DOWNLOADED still
     * is.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMIMETypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // If the local path is a directory then just use the original filename
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // If the file exists and we cannot overwrite then return the existing file
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Hold a Wi-Fi lock while downloading
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio awake while the lock is held.
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Studio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many acquires
                // preceded it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws, the download proceeds without the lock and isHeld stays
                    // false for the release below.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Ignore
                    ex.printStackTrace();
                }
            }

            try {
                // Broadcast the starting event
                String toFilePath = toFile.getAbsolutePath();
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copy the original extras first
                if (intent != null) resultIntent.putExtras(intent.getExtras());
                // Ensure our following extras replace the original values from the above extras
                resultIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
                resultIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toFilePath);
                broadcastManager.sendBroadcast(resultIntent);

                // The progress callbacks get their own copy of the request intent
                Intent progressIntent = new Intent(intent);

                // Kept in a field so onStartCommand and onDestroy can set its cancelled flag.
                listener = new ProgressReporter(fromUri, progressIntent);
                // Do the actual download using the downloader class
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMIMETypes, listener);

            } catch (IOException ex) {
                ex.printStackTrace();
                // Broadcast the error
                broadcastError(fromUri, ex.getMessage(), intent);
                toFile = null;
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_CANCELLED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the original extras first
        if (intent != null) resultIntent.putExtras(intent.getExtras());
        // Ensure our following extras replace the original values from the above extras
        resultIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the original extras first
        if (intent != null) resultIntent.putExtras(intent.getExtras());
        // Ensure our following extras replace the original values from the above extras
        resultIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        resultIntent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(resultIntent);
    }


    /**
     * Called on the worker thread; its cancelled flag is set from the main thread by
     * onStartCommand or onDestroy.
     */
    private final class ProgressReporter implements Downloader.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private long total;
        private Intent baseIntent;

        ProgressReporter(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        @Override
        public final int chunkSize() {
            // Report every 5% of the total, but no more often than every 2MB
            final int MIN_CHUNK_SIZE = 1024 * 1024 * 2;
            // E.g. a 100 MB total gives 5 MB chunks; 10 MB gives 0.5 MB, raised to 2 MB. Before
            // setTotal, total is 0, so 2 MB. The int cast saturates above about 43 GB.
            return Math.max((int) (total * 0.05), MIN_CHUNK_SIZE);
        }

        @Override
        public final void setTotal(long total) {
            this.total = total;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Returning true tells the downloader to stop; no progress is broadcast once
            // cancelled.
            if (!cancelled) {
                // Broadcast the progress
                broadcastProgress(fromUri, progressBytes, total, baseIntent);
            }
            // Signal the downloader to cancel the progress if requested by caller
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_PROGRESS);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the original extras first
        if (intent != null) resultIntent.putExtras(intent.getExtras());
        // Ensure our following extras replace the original values from the above extras
        resultIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        resultIntent.putExtra(BROADCAST_EXTRA_PROGRESS_BYTES, progressBytes);
        resultIntent.putExtra(BROADCAST_EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
