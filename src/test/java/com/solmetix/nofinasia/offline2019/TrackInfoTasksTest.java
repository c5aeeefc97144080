/*
 * Runs the ItemLoader, MetadataTask and AssetInfoTask background tasks against a MediaServer or
 * temporary files. The shared listener and callback record what each task delivers: errors and
 * results go into events in arrival order, and the last TrackInfo is kept. Every task goes through
 * run, which waits for the background work and then idles the main looper. ItemLoader must report
 * a stream's listener statistics, and for an unreadable page or a down server it must report an
 * error code followed by the shared empty result. The metadata tasks must deliver null when the
 * tags cannot be read.
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Errors are recorded as "uri code" and results as "result", so each test can assert their
     * order.
     */
    private final List<String> events = new ArrayList<>();
    private AudioItemResult result;
    /**
     * Starts out non-null, so a later null proves the callback delivered null.
     */
    private TrackInfo trackInfo = new TrackInfo();
    private MediaServer server;

    private final ItemLoader.AudioLoadListener listener = new ItemLoader.AudioLoadListener() {
        @Override
        public void onResult(AudioItemResult r) {
            result = r;
            events.add("result");
        }

        @Override
        public void onError(String uri, int errorCode) {
            events.add(uri + " " + errorCode);
        }
    };

    private final DialogCallback callback = new DialogCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfo = info;
        }
    };

    @After
    public void stopServer() {
        // Only the ItemLoader tests start a server.
        if (server != null)
            server.stop();
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get waits up to 10 seconds for the background work, and idling the main looper then runs
        // the result delivery that reaches the listener or callback.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemLoaderReadsTheStreamStatusBesideTheStream() throws Exception {
        // 40000 zero bytes stand in for the stream's audio.
        Files.write(folder.newFile("Radio One.mp3").toPath(), new byte[40000]);
        server = new MediaServer(folder.getRoot(), 0);
        String stream = server.url() + "stream/Radio%20One.mp3";
        HttpURLConnection listening = (HttpURLConnection) new URL(stream).openConnection();
        try (InputStream in = listening.getInputStream()) {
            // Keeps a connection open and reads one byte, so the server counts one listener while
            // ItemLoader asks for the status.
            in.read();
            run(new ItemLoader(listener), stream);
        } finally {
            listening.disconnect();
        }
        assertEquals(Arrays.asList("result"), events);
        assertEquals(1, result.status);
        // One listener gives 1 for the current, unique and peak counts, while the maximum and the
        // bitrate come from MediaServer's constants.
        assertEquals(Arrays.asList(1, 1, 1, MediaServer.MAX_LISTENERS, MediaServer.BITRATE),
                Arrays.asList(result.currentListeners, result.uniqueListeners, result.peakListeners, result.maxListeners, result.bitrate));
        // The song title is the file name without its extension.
        assertEquals("Radio One", result.getSongTitle());
    }

    @Test
    public void itemLoaderReportsAnUnreadablePageAndADownServerThenTheEmptyResult() throws Exception {
        File bad = new File(folder.getRoot(), "bad");
        bad.mkdir();
        Files.write(new File(bad, "7.html").toPath(), "<html><body>no statistics</body></html>".getBytes("UTF-8"));
        server = new MediaServer(folder.getRoot(), 0);
        String unreadable = server.url() + "bad/live";
        run(new ItemLoader(listener), unreadable);
        // The unreadable page is reported as -3, and the error arrives before the result, which is
        // the shared empty instance.
        assertEquals(Arrays.asList(unreadable + " -3", "result"), events);
        assertSame(AudioItemResult.empty(), result);

        events.clear();
        // With the server stopped, the connection fails and is reported as -1.
        server.stop();
        String down = server.url() + "stream/live.mp3";
        run(new ItemLoader(listener), down);
        assertEquals(Arrays.asList(down + " -1", "result"), events);
        assertSame(AudioItemResult.empty(), result);
    }

    @Test
    public void metadataAndAssetInfoTasksDeliverNullWhenTheTagsCannotBeRead() throws Exception {
        File track = folder.newFile("broken.mp3");
        // Makes the shadow retriever throw for this path, as it would for a file whose tags cannot
        // be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track.getPath()), new IllegalArgumentException());
        run(new MetadataTask(callback), track.getPath());
        assertEquals(null, trackInfo);

        trackInfo = new TrackInfo();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 0, 100);
        // The descriptor is registered with the same offset 0 and length 100 that the
        // AssetFileDescriptor passes on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(pfd.getFileDescriptor(), 0, 100), new IllegalArgumentException());
        run(new AssetInfoTask(callback), asset);
        assertEquals(null, trackInfo);
        // The task closes the descriptor even though reading it failed.
        assertFalse(pfd.getFileDescriptor().valid());
    }
}
