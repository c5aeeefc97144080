/*
 * Drives the Audio583263 screen through its views, menus and dialogs under Robolectric. Setup
 * serves the media, records the playlist manager's events, launches the screen and waits for a
 * saved four-track playlist, so every test starts from the same rows. Tests then tap rows,
 * buttons, menu and context items, and check the player returned by audio(), the visible views,
 * toasts and stored preferences. Some tests edit items of the playlist held by audio() in place,
 * giving a track a stream type or a uri with no asset behind it, before asking for track info.
 */
package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The screen started as the launcher starts it, with its real services, against the stubs/ media
 * server: its shipped list North, the remote M3U of East and West, South. Tracks are turned into a
 * stream or a missing asset here to reach those track-info paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio583263Test extends ScreenTestBase<Audio583263> {

    /**
     * A fresh folder per test. The stream test serves it through a second MediaServer, so that
     * server has no status page until a file is written into the folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tells the base class which screen type these tests run.
     */
    public Audio583263Test() {
        super(Audio583263.class);
    }

    @Before
    public void start() throws Exception {
        host.serveMedia();
        // Listening starts before launch so the events raised while the screen starts are
        // recorded, including the first one, PLAYLIST_NOT_LOADED.
        listenToThePlaylistManager();
        launch(null);
        // Both conditions are awaited: four rows and the save event. This lets each test begin
        // after the expansion has finished and been saved, which the exact event list checked in
        // the first test relies on.
        host.await("the playlist", () -> rows().getChildCount() == 4 && events.contains("PLAYLIST_SAVED"));
    }

    /** A dialog's artist, album and year sections. */
    private static List<String> tags(Dialog dialog) {
        // The order is artist, album, year, matching the expected lists. A section with no text
        // reads as null, as the three nulls of the missing-asset case show.
        return Arrays.asList(dialogText(dialog, R.id.artist_text), dialogText(dialog, R.id.album_text), dialogText(dialog, R.id.year_text));
    }

    @Test
    public void startExpandsAndSavesThePlaylistIntoItsRows() {
        assertEquals("Compass Tracks", screen.getTitle().toString());
        // An exact list, so an extra expansion or save during start fails here, not only a missing
        // one.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("North East West South", trackName(0) + " " + trackName(1) + " " + trackName(2) + " " + trackName(3));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        // A collapsed refresh action view means no refresh progress is showing once the start is
        // complete.
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() {
        assertRefreshExpandsAgainWithProgress();
    }

    @Test
    public void stopSavesThePlaylistAndRestartLoadsOrExpandsIt() throws Exception {
        assertStopSavesThePlaylistAndRestartLoadsOrExpandsIt(3);
    }

    @Test
    public void tapARowToPlayIt() {
        tapRow(3);
        assertTrue(audio().isPlaying());
        assertEquals(3, audio().getPlaylist().getCurrentIndex());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("South", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(684, bar.getMax());
        assertEquals("0:00", text(R.id.time_total));

        // North lasts 684 ms, then East plays; the bar is polled once a second.
        tapRow(0);
        // One second of main-looper time covers North's end and a later poll, so the title has
        // moved to East. A progress above 200 shows the bar now follows East.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("East", text(R.id.track_title));
        assertTrue(bar.getProgress() > 200);
    }

    @Test
    public void pauseAndPlayNextAndPreviousAndSeek() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("East", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("North", text(R.id.track_title));

        // dragSeekBar returns the bar after the drag. Equality with getCurrentPosition shows that
        // the seek reached the player and not only the view.
        SeekBar bar = dragSeekBar(0.25f, 0.75f);
        assertTrue(bar.getProgress() > bar.getMax() / 2);
        assertEquals(bar.getProgress(), audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Kept only for comparison: turning shuffle off through the menu must restore this same
        // filter.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        // The checked items are read after the options menu is rebuilt and pending work has run,
        // so checked() sees the menu as prepared after the mode change.
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));

        // The menu path must update the same indicators and the same player as the buttons did,
        // which the following asserts check.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", audio().getRepeatMode().name());
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        menu(R.id.share);
        // With nothing played, the share text names the app. After North is tapped it names the
        // current track, and a row's context item names that row's track (South) rather than the
        // playing one.
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to North", sharedText());
        contextItem(3, R.string.audio_context_menu_share);
        assertEquals("Listening to South", sharedText());
    }

    @Test
    public void stopFromTheMenu() {
        tapRow(1);
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoFromTheTagsOfAnAssetOrAFileElseTitleOnly() {
        Dialog info = trackInfo(0);
        assertEquals("North", dialogText(info, R.id.title_text));
        assertEquals(List.of("Voice of north.mp3", "Tiny tracks", "2019"), tags(info));
        assertEquals("Heading north", dialogText(info, R.id.description_text));
        info.dismiss();
        assertEquals(List.of("Voice of east.mp3", "Tiny tracks", "2019"), tags(trackInfo(1)));

        // The screen's playlist, which its manager handed over and the screen handed to the service.
        audio().getPlaylist().getItem(3).uri = "missing.mp3";
        // The uri now matches no asset or file, so no tags can be read and only the title and
        // description appear.
        info = trackInfo(3);
        assertEquals("South", dialogText(info, R.id.title_text));
        assertEquals(Arrays.asList(null, null, null), tags(info));
        assertEquals("Heading south", dialogText(info, R.id.description_text));
        info.dismiss();

        // Recreated while an asset's info is read, before its playlist is loaded again: the info still comes.
        contextItem(0, R.string.audio_context_menu_track_info);
        // The screen is recreated while the lookup started by the context item is pending.
        // awaitTrackInfo then gets the dialog from the new screen.
        recreate();
        assertEquals("North", dialogText(awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerFiguresAndRemembersABadPage() throws Exception {
        // The item is changed inside the service's playlist, so the next trackInfo sees a stream
        // type and a server uri without any reload.
        AudioItem north = audio().getPlaylist().getItem(0);
        north.type = AudioItem.TrackType.STREAM;
        north.uri = Host.SERVER + "stream/radio.mp3";
        Dialog info = trackInfo(0);
        assertEquals("North", dialogText(info, R.id.title_text));
        // Only the tail is checked, where the listener and bitrate figures read from the stubs
        // server's status page appear.
        assertTrue(dialogText(info, R.id.shoutcast_text).endsWith("Max listeners: 32\nBitrate: 128 kbit/s"));
        info.dismiss();

        // A stream whose server has no status page yet: the title alone, and the page is not asked for again.
        MediaServer server = new MediaServer(folder.getRoot(), 0);
        try {
            north.uri = server.url() + "radio.mp3";
            info = trackInfo(0);
            assertEquals(null, dialogText(info, R.id.shoutcast_text));
            info.dismiss();
            // The page exists now, yet the next lookup still shows no figures. This proves the
            // earlier failure was remembered and the page was not fetched again.
            Files.write(folder.newFile("7.html").toPath(), "<body>1,1,1,32,1,128,Song</body>".getBytes());
            info = trackInfo(0);
            assertEquals("North", dialogText(info, R.id.title_text));
            assertEquals(null, dialogText(info, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so that a failing assert doesn't leave this server running.
            server.stop();
        }
    }

    @Test
    public void progressDialogWithNothingPendingSaysTheInfoIsUnavailable() {
        audio().getPlaylist().getItem(3).uri = "missing.mp3";
        // The missing uri makes the lookup fail, and its fallback has not run when the screen is
        // recreated on the next line.
        contextItem(3, R.string.audio_context_menu_track_info);
        // Turned before the failed lookup's fallback runs: the new screen restores the progress dialog with no item pending.
        recreate();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
