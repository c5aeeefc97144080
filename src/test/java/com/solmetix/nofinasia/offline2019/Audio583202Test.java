/*
 * Robolectric tests that drive the Audio583202 screen, whose tracks One, Two and Three sit in rows
 * 0 to 2, and check both the service behind it and what its views show. assertControls reads the
 * play and pause buttons by visibility, play GONE and pause VISIBLE while a track plays and the
 * reverse otherwise, and checks the now-playing title with them. The menu checks here call
 * onPrepareOptionsMenu on the menu directly before reading which items are checked, and the sound
 * test waits for each reply before asking for the next sound.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio583202Test extends ScreenTestBase<Audio583202> {

    public Audio583202Test() {
        super(Audio583202.class);
    }

    private void assertControls(boolean playing, String title) {
        // The two buttons swap, so checking both catches a state where both show or neither does.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void startsWithTheTitleTheTracksAndTheControlsAtRest() {
        launch(null);
        // The title is read from the toolbar rather than from the activity.
        assertEquals("Counting Tracks", toolbar().getTitle());
        assertEquals(3, rows().getChildCount());
        assertEquals(List.of("One", "Two", "Three"), List.of(trackName(0), trackName(1), trackName(2)));
        assertControls(false, "No track");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns() {
        launch(null);
        tapRow(1);
        assertTrue(audio().isPlaying());
        // The service's now-playing text and the screen's title both name the tapped row's track.
        assertEquals("Two", audio().getNowPlayingText());
        assertControls(true, "Two");

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // One second of looper time moves the bar off zero, and its maximum equals the track's
        // duration, so progress and duration share one unit.
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(audio().getDuration(), seekBar.getMax());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        launch(null);
        tapRow(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertControls(false, "One");

        // Seeking works while paused: the bar's new progress becomes the service's position before
        // playback resumes.
        SeekBar seekBar = dragSeekBar(0, 0.5f);
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), audio().getCurrentPosition());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertControls(true, "One");
        click(R.id.next);
        assertControls(true, "Two");
        click(R.id.prev);
        assertControls(true, "One");
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() {
        launch(null);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // At start shuffle is off, so the shuffle icon does not carry the play button's tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The button also announces shuffle with a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Preparing the menu directly brings its checked items up to date with the modes the
        // buttons just set.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The repeat mode reaches the service as well as the preference.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        screen.onPrepareOptionsMenu(menu());
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        launch(null);
        tapRow(0);
        menu(R.id.share);
        // With One playing, the menu shares it, and the context item on row 2 shares Three.
        assertEquals("Listening to One", sharedText());
        contextItem(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Three", sharedText());
    }

    @Test
    public void stopsFromTheMenu() {
        launch(null);
        tapRow(0);
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        // Stop clears the now-playing title to an empty string, not to the "No track" shown at
        // start.
        assertControls(false, "");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOrOnlyTheTitle() {
        launch(null);
        contextItem(1, R.string.audio_context_menu_track_info);
        // Right after the context item a progress dialog is showing; it must be gone once the info
        // dialog is up.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = awaitTrackInfo();
        assertFalse(progress.isShowing());
        // Row 1's asset opens, so title, artist, album, year and description are all filled.
        assertEquals(List.of("Two", "Voice of two.mp3", "Tiny tracks", "2019", "Count two"), List.of(dialogText(info, R.id.title_text),
                dialogText(info, R.id.artist_text), dialogText(info, R.id.album_text), dialogText(info, R.id.year_text),
                dialogText(info, R.id.description_text)));
        pressOk();

        ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri = "missing.mp3";
        contextItem(2, R.string.audio_context_menu_track_info);
        // For the missing asset one looper run is enough for the info dialog to be up, so no wait
        // is used.
        host.run();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Three", dialogText(info, R.id.title_text));
        assertEquals(null, dialogText(info, R.id.artist_text));
        assertEquals("Count three", dialogText(info, R.id.description_text));
    }

    @Test
    public void setsTheThreeSoundsThroughThePermissionPrompts() {
        launch(null);
        // The error action is listened for too, so an error reply would be counted and then fail
        // the final comparison.
        List<String> replies = Host.localBroadcasts(screen, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);

        // Each sound is asked for only after the previous reply arrived, from a different row each
        // time: 0, then 1, then 2.
        setRingtoneThroughThePrompts(0);
        host.await("the ringtone", () -> replies.size() == 1);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        host.await("the notification sound", () -> replies.size() == 2);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        host.await("the alarm sound", () -> replies.size() == 3);
        assertEquals(Collections.nCopies(3, SetRingtoneService.BROADCAST_RINGTONE_SET), replies);
    }

    @Test
    public void settingASoundWithoutExternalStorageSaysSo() {
        launch(null);
        // With the permission granted, only the unmounted storage stops the alarm sound, and no
        // service is started for it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Index 2 is Three, which plays without a tap.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertControls(true, "Three");
    }

    @Test
    public void aRotationBringsBackTheTrackInfoAndTheListPosition() {
        RuntimeEnvironment.setQualifiers("w320dp-h250dp");  // room for about one row, so the list scrolls
        launch(null);
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog before = awaitTrackInfo();
        // Scrolling to row 2 on this short screen leaves it as the first fully shown row.
        rows().scrollToPosition(2);
        host.run();
        assertEquals(2, firstFullyShownRow());

        // After the recreate the list still starts at row 2, and a new info dialog for Two
        // replaces the old one, which is no longer showing.
        recreate();
        assertEquals(2, firstFullyShownRow());
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(before.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Two", dialogText(info, R.id.title_text));
        assertEquals("Voice of two.mp3", dialogText(info, R.id.artist_text));
    }
}
