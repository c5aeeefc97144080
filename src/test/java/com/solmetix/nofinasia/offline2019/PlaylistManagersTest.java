/*
 * Runs the LOAD, SAVE, EXPAND and CANCEL actions against five IntentService playlist managers,
 * with index m selecting the same manager in SCREENS, MANAGERS and SET_PLAYLIST. listen()
 * registers for five broadcast kinds of every screen. start() builds or reuses a service
 * controller and delivers the intent, the manager's worker thread does the work, and await() idles
 * the main looper until the named broadcast is recorded. stop() destroys every controller, and the
 * Host if one was made; files written into app storage are deleted within the loops so the next
 * manager starts without them.
 */
package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Each job runs on all five managers: their code is written five ways. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PREFIX = "com.solmetix.nofinasia.offline2019.";
    /**
     * Extras share one prefix across all managers, while actions and broadcasts carry the screen
     * name.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * The three lists are indexed together, so their orders must stay aligned.
     */
    private static final String[] SCREENS = {"Audio583194", "Audio583200", "Audio583202", "Audio583255", "Audio583263"};
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(Audio583194_PlaylistManager.class,
            Audio583200_PlaylistManager.class, Audio583202_PlaylistManager.class, Audio583255_PlaylistManager.class,
            Audio583263_PlaylistManager.class);
    /**
     * Audio583255's manager names its setter setPlaylist; the others use setCurrentPlaylist.
     */
    private static final List<Consumer<Playlist>> SET_PLAYLIST = Arrays.asList(Audio583194_PlaylistManager::setCurrentPlaylist,
            Audio583200_PlaylistManager::setCurrentPlaylist, Audio583202_PlaylistManager::setCurrentPlaylist,
            Audio583255_PlaylistManager::setPlaylist, Audio583263_PlaylistManager::setCurrentPlaylist);
    /**
     * Both the empty template and fixedPlaylist use this id, and broadcasts are checked against
     * it.
     */
    private static final String ID = "Audio583200/playlist_1022037_245788_583200";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private Host host;

    @Before
    public void listen() {
        List<String> actions = new ArrayList<>();
        for (String screen : SCREENS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                actions.add(PREFIX + screen + ".PlaylistManager.broadcast." + name);
        }
        Host.localBroadcasts(app, broadcasts::add, actions.toArray(new String[0]));
    }

    @After
    public void stop() {
        for (ServiceController<?> controller : controllers)
            controller.destroy();
        if (host != null)
            host.stop();
    }

    /** Starts the manager as Android does; its worker thread handles the intent. */
    private ServiceController<?> start(int m, ServiceController<?> running, String action, Intent extras) {
        Intent intent = new Intent(PREFIX + SCREENS[m] + ".PlaylistManager.action." + action, null, app, MANAGERS.get(m)).putExtras(extras);
        // With no running controller a new service is built; passing one delivers to the same
        // instance, which CANCEL needs to reach an EXPAND in progress.
        if (running == null) {
            running = Robolectric.buildService(MANAGERS.get(m), intent).create();
            controllers.add(running);
        }
        // The start id is the number of controllers so far.
        return running.withIntent(intent).startCommand(0, controllers.size());
    }

    /**
     * Polls for up to 10 s and returns the first match in broadcasts, so an older broadcast of the
     * same kind wins unless the list is cleared.
     */
    private Intent await(int m, String broadcast) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PREFIX + SCREENS[m] + ".PlaylistManager.broadcast." + broadcast))
                    return intent;
            }
            Thread.yield();
        }
        fail(SCREENS[m] + " sent no " + broadcast);
        return null;
    }

    /**
     * Reads STATUS from the manager's own preferences, or null when none was stored.
     */
    private String status(int m) {
        return app.getSharedPreferences(PREFIX + SCREENS[m] + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Expands the Audio583200 arrays; SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED follow
     * PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(String filename) {
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio583200_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio583200_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio583200_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio583200_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Carries the Audio583200 id but the Audio583194 tracks.
     */
    private Playlist fixedPlaylist() {
        return new Playlist.PlaylistBuilder(ID, "Audio583200").addTracks(app, R.array.Audio583194_track_files,
                R.array.Audio583194_track_titles, R.array.Audio583194_track_descriptions, R.array.Audio583194_track_types).build();
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesIt() throws Exception {
        // Media is served from stubs/media on port 8000.
        host = new Host().serveMedia();
        AudioService audio = host.service(AudioService.class).get();
        for (int m = 0; m < 5; m++) {
            // The empty template is given to both the manager and the audio service, so after
            // expanding the service holds the 4-track result.
            Playlist template = new Playlist.PlaylistBuilder(ID, "Audio583200").build();
            SET_PLAYLIST.get(m).accept(template);
            audio.setPlaylist(template);
            start(m, null, "EXPAND", expandIntent("expanded.json"));

            assertEquals(ID, await(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The audio service playing the playlist takes over its expanded form.
            assertEquals(4, audio.getPlaylist().size());
            await(m, "PLAYLIST_SAVED");
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "expanded.json");
            Playlist saved = loader.getPlaylist(app);
            assertEquals(4, saved.size());
            assertEquals("http://localhost:8000/Audio583200/first.mp3", saved.getUri(1));
            assertEquals("Second remote track", saved.getItem(2).title);
            // Removed so the next manager's save and load don't see this one's file.
            app.deleteFile("expanded.json");
        }
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        new Playlist.PlaylistLoader(fixedPlaylist()).save(app, "saved.json");
        try (OutputStream corrupt = app.openFileOutput("corrupt.json", 0)) {
            corrupt.write("{not a playlist".getBytes());
        }
        // Makes the saved file at least 1 ms old, so MAX_AGE_MILLISECS 1 below finds it stale.
        Thread.sleep(5);
        for (int m = 0; m < 5; m++) {
            start(m, null, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
            assertEquals(ID, await(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status(m));

            start(m, null, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // The same manager sends PLAYLIST_NOT_LOADED again next, and await would return this
            // one first.
            broadcasts.clear();

            start(m, null, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
            assertEquals("NOT_FOUND", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            broadcasts.clear();

            // Unparseable content gives ERROR_LOADING both in the broadcast and in the stored
            // status.
            start(m, null, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "corrupt.json"));
            assertEquals("ERROR_LOADING", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", status(m));
        }
    }

    @Test
    public void saveWritesTheFileAndCancelEndsAnExpand() throws Exception {
        for (int m = 0; m < 5; m++) {
            SET_PLAYLIST.get(m).accept(fixedPlaylist());
            start(m, null, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
            assertEquals("saved.json", await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // True only if the save actually wrote the file.
            assertTrue(app.deleteFile("saved.json"));

            // The media server's port takes the M3U request and never answers, so the CANCEL
            // arrives while the expand waits for the response.
            try (ServerSocket silent = new ServerSocket(8000, 50, InetAddress.getLoopbackAddress())) {
                ServiceController<?> manager = start(m, null, "EXPAND", expandIntent("expanded.json"));
                // Blocks until the manager connects; reading the first request line confirms the
                // expand is waiting for a response.
                Socket request = silent.accept();
                new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                // Goes to the same controller so the running expand is the one cancelled.
                start(m, manager, "CANCEL", new Intent());
                assertEquals("CANCELLED_EXPANDING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
                // The server socket is closed when the try block ends, freeing port 8000 for the
                // next manager's expand.
                request.close();
            }
        }
    }
}
