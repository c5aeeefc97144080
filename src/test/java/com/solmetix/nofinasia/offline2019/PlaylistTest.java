/*
 * Robolectric tests of Playlist and its helpers: stepping with next and moveToPrevious under each
 * repeat mode and under shuffle, saving and loading through PlaylistLoader, expanding remote M3U
 * and PLS entries through PlaylistBuilder, and passing an AudioItem through a Parcel. Most tests
 * start from the fourTracks fixture, which is built through the builder helper, and walk records
 * where each step lands. The navigation tests use one playlist throughout and change repeatMode or
 * shuffleMode between walks, so each walk starts from wherever the one before it stopped.
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.solmetix.nofinasia.offline2019.AudioItem.TrackType;
import com.solmetix.nofinasia.offline2019.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the arguments as (type, file) pairs, and each track gets the title "title i" and the
     * description "description i". Because n is length / 2, an odd last argument is dropped:
     * builder("asset", "a.mp3") gives one track titled "title 0". The id's part before the slash
     * is what later shows up as the playlist folder.
     */
    private static Playlist.PlaylistBuilder builder(String... typesAndFiles) {
        int n = typesAndFiles.length / 2;
        String[] types = new String[n], files = new String[n], titles = new String[n], descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndFiles[2 * i];
            files[i] = typesAndFiles[2 * i + 1];
            titles[i] = "title " + i;
            descriptions[i] = "description " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio583194/playlist_1", "Playlist 1");
        return builder.addTracks(files, titles, descriptions, types);
    }

    private static Playlist fourTracks() {
        // Four tracks, one of each type: asset, file, url and stream.
        return builder("asset", "a.mp3", "file", "/sdcard/b.mp3", "url", "http://x/c.mp3", "stream", "http://x/d").build();
    }

    /** Steps n times (next when forward, else moveToPrevious) and lists the current index after each. */
    private static List<Integer> walk(Playlist playlist, boolean forward, int n) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (forward)
                playlist.next(Playlist.AdvanceReason.MANUAL);
            else
                playlist.moveToPrevious();
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void nextAndPreviousWalkThePlainOrderUnderEachRepeatMode() {
        Playlist playlist = fourTracks();
        // On a fresh playlist, the first next lands on 0. Under the default repeat mode, the walk
        // stops at the last index, 3, and the fifth step stays there.
        assertEquals(Arrays.asList(0, 1, 2, 3, 3), walk(playlist, true, 5));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        // Stepping back from 3 gives 2, 1, 0, and the fourth step stays at 0 without wrapping.
        assertEquals(Arrays.asList(2, 1, 0, 0), walk(playlist, false, 4));
        assertFalse(playlist.moveToPrevious());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps backwards, so from 0 the walk goes to 3 and then to 2.
        assertEquals(Arrays.asList(3, 2), walk(playlist, false, 2));
        // Going forward from 2, the walk reaches 3 and then wraps to 0 and 1.
        assertEquals(Arrays.asList(3, 0, 1), walk(playlist, true, 3));

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK holds the current index, 1, in both directions.
        assertEquals(Arrays.asList(1, 1), walk(playlist, true, 2));
        assertEquals(Arrays.asList(1), walk(playlist, false, 1));
    }

    @Test
    public void nextAndPreviousWalkTheShuffledOrderWhichASamePlaylistCopies() {
        Playlist playlist = fourTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = walk(playlist, true, 4);
        // Sorting and deduplicating through a TreeSet gives [0, 1, 2, 3] only if the four shuffled
        // steps visited each track once.
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(new java.util.TreeSet<>(order)));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        // Going back from order[3] retraces the shuffled order, not the index order.
        assertEquals(Arrays.asList(order.get(2), order.get(1), order.get(0)), walk(playlist, false, 3));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // From the first shuffled track, ALL_TRACKS wraps back to the last shuffled track.
        assertEquals(order.get(3), walk(playlist, false, 1).get(0));

        Playlist copy = fourTracks();
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(copy.hasSameOrder(playlist));
        // A second playlist with the same tracks walks the same shuffled order, so that order
        // depends on the contents and not on the instance. A one-track playlist does not share it.
        assertEquals(order, walk(copy, true, 4));
        assertFalse(copy.hasSameOrder(builder("asset", "a.mp3").build()));
    }

    @Test
    public void loaderSavesAndLoadsThePlaylist() throws Exception {
        Playlist playlist = fourTracks();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.getItem(0).year = "2019";
        // Taken before the save, so the saved timestamp must fall between this and the time read
        // after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals("Audio583194/playlist_1", loaded.id);
        assertEquals("Playlist 1", loaded.name);
        // The folder comes back as the id's part before the slash.
        assertEquals("Audio583194", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++)
            assertArrayEquals(playlist.getItem(i).toArray(), loaded.getItem(i).toArray());
    }

    @Test
    public void loaderReportsAMissingFileUnparsableContentAndCancellation() throws Exception {
        try {
            // A missing file throws, unlike unparsable content, which only sets the failed state.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // The JSON is cut off mid-array, so it cannot be parsed.
            out.write("{\"id\": \"x\", \"items\": [".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));

        new Playlist.PlaylistLoader(fourTracks()).save(context, "list.json");
        loader = new Playlist.PlaylistLoader();
        // A loader already in the CANCELLED state loads no playlist.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void builderExpandsRemoteM3uAndPlsFilesInPlace() throws Exception {
        MediaServer server = new MediaServer(new File(getClass().getResource("/playlists").toURI()), 0);
        try {
            String base = server.url();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio583194/playlist_1", "Playlist 1");
            // A builder is pending until build runs, and it is neither pending nor running
            // afterwards.
            assertTrue(builder.isPending());
            Playlist playlist = builder.addTracks(new String[]{"a.mp3", base + "radio.m3u", base + "radio.pls"},
                    new String[]{"A", "M3U", "PLS"}, new String[]{"d0", "d1", "d2"}, new String[]{"asset", "playlist", " Playlist "}).build();
            assertFalse(builder.isPending() || builder.isRunning());

            // Each playlist entry is replaced in place by its tracks, which keep that entry's
            // description. Relative entries resolve against the server URL. The PLS song without a
            // title of its own takes the entry's title, "PLS".
            String[][] expected = {
                    {"a.mp3", "A", "d0", "ASSET"},
                    {base + "live", "Live One", "d1", "STREAM"},
                    {"http://example.com/two.mp3", "Song Two", "d1", "URL"},
                    {base + "stream", "Radio", "d2", "STREAM"},
                    {base + "song.mp3", "PLS", "d2", "URL"}};
            assertEquals(expected.length, playlist.size());
            for (int i = 0; i < expected.length; i++) {
                AudioItem item = playlist.getItem(i);
                assertArrayEquals(expected[i], new String[]{item.uri, item.title, item.description, item.type.name()});
            }
            assertEquals("Audio583194", playlist.folder);

            // An entry whose playlist file is not on the server makes build return null.
            assertNull(builder("asset", "a.mp3", "playlist", base + "missing.m3u").build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = fourTracks().getItem(3);
        item.artist = "Artist";
        item.composer = "Composer";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so it is read from the position where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertArrayEquals(item.toArray(), copy.toArray());
        // Item 3 is the stream track, so its type must still be a live stream after the round
        // trip.
        assertTrue(copy.type.isLiveStream() && copy.matches(item));
    }
}
