/*
 * Exercises AudioCacheService, FileDownloader and AudioCacheMap together under Robolectric. setUp
 * points java.io.tmpdir at a temporary cache folder and starts a MediaServer over a "served"
 * folder of files made by serve(). It also creates the cache service and records each local
 * broadcast of the downloader and the cache in arrival order. Robolectric only records the
 * services the app starts, so await() keeps delivering those intents to services it builds on
 * demand, and idles the main looper, until a condition holds or 20 seconds pass. Cache commands go
 * through startCache. tearDown destroys every built service, stops the server and restores tmpdir.
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as Android runs it: services built by Robolectric's service controller, the
 * intents they start delivered to their services, IntentService workers on their own threads, and
 * downloads from the stubs/ media server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the downloader's broadcast actions; the event names are appended to it in setUp
     * and in the asserts.
     */
    private static final String DOWNLOADER_BROADCAST = "com.solmetix.nofinasia.offline2019.FileDownloader.broadcast.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services built by deliverStartedServices, keyed by class name. Each class is created once,
     * and later intents go to the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Taken at the latest PROGRESS broadcast, because the live notification is gone once a
     * download ends, as the asserts on it show.
     */
    private Notification progressNotification;
    /**
     * An optional hook run inside the PROGRESS receiver, letting a test act while a download is
     * under way.
     */
    private Runnable onProgress;
    private MediaServer server;
    private File served;
    private String tmpdir;
    /**
     * One counter for the startCommand ids of the cache service and of every delivered service, so
     * no two commands share an id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache directory, where the audio cache lives.
        tmpdir = System.getProperty("java.io.tmpdir");
        // A JVM-wide property, so tearDown must restore the saved value or later tests would see
        // this folder.
        System.setProperty("java.io.tmpdir", temp.newFolder("cache").getPath());
        served = temp.newFolder("served");
        server = new MediaServer(served, 0);
        List<String> actions = new ArrayList<>();
        for (String event : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"))
            actions.add(DOWNLOADER_BROADCAST + event);
        for (String event : Arrays.asList("LOADED", "SAVED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED"))
            actions.add("com.solmetix.nofinasia.offline2019.AudioCache.broadcast." + event);
        // Registered once the cache service is created, so it hears each event after the service.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Records every matching intent; count() and last() read this list.
        Host.localBroadcasts(app, intent -> {
            broadcasts.add(intent);
            if ((DOWNLOADER_BROADCAST + "PROGRESS").equals(intent.getAction())) {
                progressNotification = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                if (onProgress != null)
                    onProgress.run();
            }
        }, actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        cacheController.destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AudioCacheService cache() {
        // Reaches the service through the binder returned by onBind and its serviceRef. The cast
        // requires that binder to be a ServiceBinder.
        return (AudioCacheService) ((ServiceBinder<?>) cacheController.get().onBind(new Intent())).serviceRef.get();
    }

    private void startCache(String action, String extra, String value) {
        cacheController.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, ++startId);
    }

    /**
     * setLength alone gives the file its size, and no content is written. The tests check
     * downloads only by length and outcome. Returns the file's url on the server.
     */
    private String serve(String name, int size) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File(served, name), "rw");
        file.setLength(size);
        file.close();
        return server.url() + name;
    }

    /** Starts the services that the app started, as Android would. */
    private void deliverStartedServices() {
        // getNextStartedService removes each intent it returns, so each start is delivered once.
        // The loop re-checks the queue, so starts queued by a service during delivery are also
        // handled before it ends.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // A component class that can't be found fails the test as an AssertionError.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is tested first, then pending starts are delivered and the main looper is
        // idled so receivers run. The 2 ms sleep gives worker threads time between passes. After
        // 20 seconds the test fails, naming what it waited for.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action))
                n++;
        return n;
    }

    /**
     * The most recent intent with that action, or null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action))
                found = intent;
        return found;
    }

    private Intent awaitCache(String event) throws InterruptedException {
        String action = "com.solmetix.nofinasia.offline2019.AudioCache.broadcast." + event;
        // Waits for at least one such event. A test that expects a second event of the same kind
        // must count instead, as the downloader tests do.
        await(event, () -> count(action) > 0);
        return last(action);
    }

    private File download(String uri) throws InterruptedException {
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // The last DOWNLOADED broadcast's EXTRA_TO_PATH names the file in the cache.
        return new File(awaitCache("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void aDownloadLandsInTheCacheWithProgressAndTheIndexIsSaved() throws Exception {
        // The index file is chosen before the download, so the later save writes index.dat.
        cache().switchToFile("index.dat");
        String uri = serve("song.mp3", 5000);
        File file = download(uri);
        assertEquals(5000, file.length());
        assertEquals(cache().getPath(uri), file.getPath());
        // A fresh map's directory lies under the redirected tmpdir, so the file sits in this
        // test's cache folder.
        assertEquals(new AudioCacheMap(null).getDirectory(), file.getParent());
        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(5000, last(DOWNLOADER_BROADCAST + "PROGRESS").getLongExtra(FileDownloader.BROADCAST_EXTRA_PROGRESS_BYTES, 0));
        // The snapshot is used because, by this point, the live notification has been removed, as
        // the next line checks.
        assertEquals(5000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertTrue(cache().getItem(uri).retained);
        // The save may follow DOWNLOADED, so SAVED is awaited before index.dat is read back from
        // disk.
        awaitCache("SAVED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheMap.load(app, "index.dat").getState(uri));
    }

    @Test
    public void theSameUriAgainIsAlreadyInCache() throws Exception {
        String uri = serve("song.mp3", 100);
        File file = download(uri);
        // Pending starts are delivered first, so a null below shows that the second request queued
        // no new service start.
        deliverStartedServices();
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(file.getPath(), awaitCache("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.CacheState.READY, cache().getItem(uri).state);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aPageServedAsHtmlIsAnErrorWithTheDownloadersMessage() throws Exception {
        String uri = serve("page.html", 100);
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        String message = awaitCache("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE);
        assertEquals(last(DOWNLOADER_BROADCAST + "ERROR").getStringExtra(FileDownloader.BROADCAST_EXTRA_ERROR_MESSAGE), message);
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(uri).state);
    }

    @Test
    public void cancelDownloadDuringADownloadCancelsIt() throws Exception {
        // 20 << 20 is 20,971,520 bytes, giving the transfer time to send PROGRESS, where
        // onProgress cancels it.
        String uri = serve("long.mp3", 20 << 20);
        onProgress = () -> {
            cache().cancelDownload(uri);
            // Any service start that cancelDownload queues is delivered at once, while the
            // download is still running.
            deliverStartedServices();
        };
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        await("CANCELLED", () -> count(DOWNLOADER_BROADCAST + "CANCELLED") > 0);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntryReady() throws Exception {
        String uri = serve("song.mp3", 100);
        File file = download(uri);
        startCache(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        assertEquals(uri, awaitCache("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        CacheItem item = cache().getItem(uri);
        // After a delete, the entry stays known to the cache with state READY, but it is no longer
        // retained and its file is gone.
        assertTrue(cache().isInCache(uri));
        assertFalse(item.retained);
        assertEquals(CacheItem.CacheState.READY, item.state);
    }

    @Test
    public void aSavedIndexIsLoadedBackByANewServiceInstance() throws Exception {
        cache().switchToFile("index.dat");
        cache().setItemStatus("http://example.com/a.mp3", CacheItem.CacheState.DOWNLOADED);
        startCache(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "index.dat");
        awaitCache("SAVED");
        cacheController.destroy();
        // A new process starts with no registered maps.
        AudioCacheService.registerCache("index.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Loading runs asynchronously. Right after the switch the entry is absent, and it appears
        // only once LOADED has been received.
        startCache(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "index.dat");
        cache().switchToFile("index.dat");
        assertFalse(cache().isInCache("http://example.com/a.mp3"));
        assertEquals("index.dat", awaitCache("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem("http://example.com/a.mp3").state);
    }

    @Test
    public void mergeAndDeleteJoinsAnOldIndexAndDeletesIt() throws Exception {
        // An index saved straight from a map, with no service involved, for mergeAndDelete to
        // read.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://example.com/old.mp3", CacheItem.CacheState.DOWNLOADED);
        old.save(app, "old.dat");
        cache().switchToFile("current.dat");
        cache().setItemStatus("http://example.com/new.mp3", CacheItem.CacheState.QUEUED);
        cache().mergeAndDelete("old.dat");
        assertEquals("old.dat", awaitCache("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache().isInCache("http://example.com/old.mp3"));
        assertTrue(cache().isInCache("http://example.com/new.mp3"));
        // Deleting old.dat happens after LOADED, so its absence is awaited rather than asserted.
        await("old.dat deleted", () -> !app.getFileStreamPath("old.dat").exists());
        cache().mergeAndDelete("missing.dat");
        // A file that doesn't exist is remembered as a notfound_ flag in the AudioCacheService
        // preferences, and that flag is awaited here.
        await("missing.dat remembered", () -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_missing.dat", false));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedInThatIndex() throws Exception {
        String uri = serve("song.mp3", 100);
        cache().switchToFile("other.dat");
        // The download starts while other.dat is current, and the cache switches away before it
        // ends. Its result must still go to other.dat and not to current.dat.
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        cache().switchToFile("current.dat");
        String path = awaitCache("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        CacheItem item = AudioCacheMap.load(app, "other.dat").getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.retained);
        assertEquals(path, item.fileName);
        assertFalse(cache().isInCache(uri));
        // Its slot is released all the same, and so is that of one that fails: the notification goes.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // A page served as HTML fails the download. It is also started for other.dat, to show that
        // its notification is released as well.
        String page = serve("page.html", 100);
        cache().switchToFile("other.dat");
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, page);
        cache().switchToFile("current.dat");
        await("ERROR", () -> count(DOWNLOADER_BROADCAST + "ERROR") > 0);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    /**
     * The timestamp marks the request, and a cancel must carry a matching one to take effect, as
     * the next test shows.
     */
    private Intent fileDownload(String uri, File target, long timestamp) {
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    private Intent fileDownloadCancel(String uri, long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    @Test
    public void fileDownloaderCancelsOnlyTheCurrentUriAndNotAnOlderRequest() throws Exception {
        String uri = serve("song.mp3", 100);
        app.startService(fileDownload(uri, temp.newFile(), 100));
        await("DOWNLOADED", () -> count(DOWNLOADER_BROADCAST + "DOWNLOADED") == 1);
        // A cancel for a different uri, and one for this uri with an older timestamp, are queued
        // before the second download and must not stop it.
        app.startService(fileDownloadCancel(server.url() + "other.mp3", 200));
        app.startService(fileDownloadCancel(uri, 50));
        app.startService(fileDownload(uri, temp.newFile(), 100));
        await("DOWNLOADED", () -> count(DOWNLOADER_BROADCAST + "DOWNLOADED") == 2);
        assertEquals(0, count(DOWNLOADER_BROADCAST + "CANCELLED"));
        assertEquals(0, count(DOWNLOADER_BROADCAST + "ERROR"));
        // Only a cancel with the same uri and timestamp 100 yields CANCELLED, even though both
        // downloads have already finished.
        app.startService(fileDownloadCancel(uri, 100));
        await("CANCELLED", () -> count(DOWNLOADER_BROADCAST + "CANCELLED") == 1);
    }

    @Test
    public void fileDownloaderKeepsAnExistingFileUnlessOverwriting() throws Exception {
        String uri = serve("song.mp3", 100);
        File target = temp.newFile();
        Files.write(target.toPath(), "old".getBytes());
        // With overwrite false, the 3-byte file stays and DOWNLOADED comes without any
        // DOWNLOADING. The request without the extra replaces it with the 100 served bytes.
        app.startService(fileDownload(uri, target, 0).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        await("DOWNLOADED", () -> count(DOWNLOADER_BROADCAST + "DOWNLOADED") == 1);
        assertEquals(3, target.length());
        assertEquals(0, count(DOWNLOADER_BROADCAST + "DOWNLOADING"));
        app.startService(fileDownload(uri, target, 0));
        await("DOWNLOADED", () -> count(DOWNLOADER_BROADCAST + "DOWNLOADED") == 2);
        assertEquals(100, target.length());
    }

    @Test
    public void audioCacheMapReportsChangesMergesAndSurvivesAFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        // Records each change the map reports as "key state", in order.
        map.statusObserver = (key, state) -> changes.add(key + " " + state);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("b", CacheItem.CacheState.ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("a", CacheItem.CacheState.DOWNLOADED);
        other.setRetained("a", true);
        other.setPath("a", "/cache/a.mp3");
        other.setProgress("a", 7);
        map.mergeFrom(other);
        // The merge reports nothing to the observer, so only the two setState calls appear. The
        // merged values for a are still what save writes.
        assertEquals(Arrays.asList("a QUEUED", "b ERROR"), changes);

        map.save(app, "map.dat");
        AudioCacheMap loaded = AudioCacheMap.load(app, "map.dat");
        CacheItem a = loaded.getItem("a");
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertTrue(a.retained);
        assertEquals("/cache/a.mp3", a.fileName);
        assertEquals(7, a.progress);
        assertEquals(CacheItem.CacheState.ERROR, loaded.getState("b"));
        assertFalse(loaded.isInCache("c"));
        // A name with no file throws FileNotFoundException rather than giving an empty map.
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.load(app, "none.dat"));
    }
}
