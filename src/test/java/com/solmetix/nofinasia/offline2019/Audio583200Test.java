/*
 * Robolectric tests that drive the Audio583200 screen, whose four tracks Opening, First remote
 * track, Second remote track and Closing sit in rows 0 to 3, with the media server started before
 * each test. Each launch clears the recorded events and waits until the list shows four rows and a
 * playlist save has been seen, so a test starts with its playlist ready. The events list records
 * the playlist manager's broadcasts and the ringtone-set reply in arrival order, and several tests
 * compare it whole, so they clear it right before the step they check.
 */
package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The screen started as the launcher starts it, with its real services, against the stubs/ media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio583200Test extends ScreenTestBase<Audio583200> {

    public Audio583200Test() {
        super(Audio583200.class);
    }

    @Before
    public void listen() throws Exception {
        // Both the server and the event listener are in place before any launch, so the first
        // playlist events of a launch are recorded.
        host.serveMedia();
        listenToThePlaylistManager(SetRingtoneService.BROADCAST_RINGTONE_SET);
    }

    @Override
    void launch(Intent extras) {
        // Clearing here leaves in events only what this launch produces, which the load-or-expand
        // checks compare.
        events.clear();
        super.launch(extras);
        // Waiting for the save as well as the four items means the start's events are complete
        // before a test reads them.
        host.await("the playlist", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4
                && events.contains("PLAYLIST_SAVED"));
    }

    @Test
    public void startShowsTitleRowsAndControlsAtRest() {
        launch(null);
        assertEquals("Remote Mix", screen.getTitle().toString());
        assertEquals("Opening", trackName(0));
        assertEquals("Second remote track", trackName(2));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void startExpandsAndSavesThePlaylistOnceThenLoadsIt() throws Exception {
        launch(null);
        // A first start finds no saved playlist, expands it and saves it, and all four items are
        // saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, saved().size());
        // Pausing, stopping and destroying the screen saves once more, which is the fourth event
        // awaited next.
        controller.pause().stop().destroy();
        host.await("the save on stop", () -> events.size() == 4);
        // The second start finds the saved playlist and loads it instead of expanding it, then
        // saves again.
        launch(null);
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() {
        launch(null);
        assertRefreshExpandsAgainWithProgress();
    }

    @Test
    public void stopSavesThePlaylistAndRestartLoadsOrExpandsIt() throws Exception {
        launch(null);
        assertStopSavesThePlaylistAndRestartLoadsOrExpandsIt(2);
    }

    @Test
    public void tapARowToPlayIt() {
        launch(null);
        tapRow(2);
        assertTrue(audio().isPlaying());
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Second remote track", text(R.id.track_title));
        // After one second of looper time the clock reads 0:01 and the bar, counted in
        // milliseconds, is at least 1000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseAndPlayNextAndPreviousAndSeek() {
        launch(null);
        // Row 1 is First remote track; next moves to the second remote track and prev comes back
        // to the first.
        tapRow(1);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Second remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First remote track", text(R.id.track_title));

        // The drag only has to move the bar past 600, and the service's position must then match
        // the bar exactly.
        SeekBar bar = dragSeekBar(0.25f, 0.75f);
        assertTrue(bar.getProgress() > 600);
        assertEquals(bar.getProgress(), audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        launch(null);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The tint with shuffle off is kept as the reference for the checks after each change.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        // Invalidating the menu and running the looper rebuilds it, so the checked items reflect
        // the modes the buttons just set.
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch(null);
        menu(R.id.share);
        // With nothing played yet, the share text names the app instead of a track.
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
        tapRow(1);
        menu(R.id.share);
        // The playing remote track is shared with its address after the title, while the context
        // item on row 3 shares Closing by title alone.
        assertEquals("Listening to First remote track http://localhost:8000/Audio583200/first.mp3", sharedText());
        contextItem(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Closing", sharedText());
    }

    @Test
    public void stopFromTheMenu() {
        launch(null);
        tapRow(2);
        menu(R.id.stop);
        // Stop brings the controls back to rest and the clock to 0:00.
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoFromTheTagsOrTitleOnly() {
        launch(null);
        // Row 0's asset opens, so the dialog lists its artist, album and year with the
        // description.
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Opening", dialogText(info, R.id.title_text));
        assertEquals("Voice of opening.mp3", dialogText(info, R.id.artist_text));
        assertEquals("Tiny tracks", dialogText(info, R.id.album_text));
        assertEquals("2019", dialogText(info, R.id.year_text));
        assertEquals("The first track", dialogText(info, R.id.description_text));
        info.dismiss();

        // The screen's playlist is the one its manager last handed over; its last track now names no asset.
        Audio583200_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "missing.mp3";
        // With no asset behind it, Closing falls back to its title and description, and the three
        // tag views read null.
        info = trackInfo(3);
        assertEquals("Closing", dialogText(info, R.id.title_text));
        assertEquals(null, dialogText(info, R.id.artist_text));
        assertEquals(null, dialogText(info, R.id.album_text));
        assertEquals(null, dialogText(info, R.id.year_text));
        assertEquals("The last track", dialogText(info, R.id.description_text));
        info.dismiss();

        // Recreated while an asset's info is read, before its playlist is loaded again: the info still comes.
        contextItem(0, R.string.audio_context_menu_track_info);
        recreate();
        assertEquals("Opening", dialogText(awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePrompts() {
        // Storage is mounted before launch here, so the screen starts with it present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(null);
        // Dropping the launch's playlist events leaves only ringtone replies to count.
        events.clear();
        writeSettings(AppOpsManager.MODE_ERRORED);
        setRingtoneThroughThePrompts(0);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        // The looper runs between the notification and alarm requests; the test then waits until
        // three ringtone replies have arrived.
        host.run();
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        host.await("the sounds", () -> events.size() == 3);
        // All three requests, the first of them through the prompts, must end in RINGTONE_SET.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), events);
    }

    @Test
    public void settingASoundWithoutExternalStorageSaysSo() {
        // Storage is unmounted before launch while the permission is granted, so the toast gives
        // missing storage as the reason, and it is up right after the context item, with no extra
        // looper run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        // Index 2 is Second remote track, which is playing by the time launch returns.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertEquals("Second remote track", text(R.id.track_title));
    }

    /**
     * The 320 dp square screen lets the four rows scroll; the rotation then saves the playlist,
     * loads it in the new screen and saves it again, in that order.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void rotationKeepsTheTrackInfoDialogAndListPosition() {
        launch(null);
        trackInfo(1);
        rows().scrollToPosition(3);
        host.run();
        // The first fully shown row after scrolling to the end must be past row 0, so the kept
        // position is one that differs from the start.
        int first = firstFullyShownRow();
        assertTrue(first > 0);
        // Clearing here leaves only the rotation's events to compare.
        events.clear();
        rotate("+land");
        host.await("the save, load and save", () -> events.size() == 3);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(first, firstFullyShownRow());
        // The info dialog for row 1, opened before the scroll, must be showing again after the
        // rotation with First remote track as its title.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First remote track", dialogText(info, R.id.title_text));
    }
}
