/*
 * Robolectric tests that drive the Audio583194 screen through its rows, buttons, menus and
 * dialogs, and check both what it shows and the state of the audio service behind it. Each test
 * calls launch first, then acts through shared helpers such as tapRow, click, menu, contextItem
 * and dragSeekBar, and reads results through text, shown, checked and preference. The screen holds
 * three tracks, Sunrise, River and Night, in rows 0 to 2. The tests that read the clock call
 * longTracks after launch and before the first tap, so the player they start reports a 90 second
 * track.
 */
package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The jobs of the Audio583194 screen, started from its launcher entry with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio583194Test extends ScreenTestBase<Audio583194> {

    /**
     * Passes the screen class so that launch starts this screen.
     */
    public Audio583194Test() {
        super(Audio583194.class);
    }

    /** Tracks of a minute and a half, so that the clock shows the time running. */
    private void longTracks() {
        // Every player created from here on reports 90000 ms with no preparation delay, which the
        // clock shows as 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    /**
     * Checks one playing state from both sides: the service's state and current item, and on the
     * screen the title and the play/pause pair, where pause replaces play while a track plays.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, audio().getState());
        assertEquals(title, audio().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    /** Opens the overflow menu, which prepares it, as a tap on its button does. */
    @Override
    Menu menu() {
        // Hiding first means a menu left open by an earlier call is opened afresh and so prepared
        // again with the current shuffle and repeat modes; host.run lets the posted open happen
        // before the menu is read.
        toolbar().hideOverflowMenu();
        toolbar().showOverflowMenu();
        host.run();
        return toolbar().getMenu();
    }

    @Test
    public void startShowsTheTitleTheTracksAndTheControlsAtRest() {
        launch(null);

        assertEquals("Morning Tracks", screen.getTitle().toString());
        assertEquals(3, rows().getChildCount());
        // Three rows, one per track, with Night last at row 2.
        assertEquals("Night", trackName(2));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Before any track plays, the title reads "No track" and the clock reads 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns() {
        launch(null);
        longTracks();
        tapRow(1);

        assertPlaying("River");
        // 2500 ms of looper time shows 0:02, so the clock drops the part second; the total reads
        // 1:30 from the 90000 ms set by longTracks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:30", text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        launch(null);
        longTracks();
        tapRow(1);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertPlaying("River");
        click(R.id.next);
        assertPlaying("Night");
        // From Night, the third row, two prev clicks step back through River to Sunrise, the
        // first.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Sunrise");

        // On the 90000 ms track the drag must land strictly between a third and two thirds of the
        // bar; the service's position must then equal the bar's progress, and the clock must show
        // that value through TimeFormat.
        SeekBar bar = dragSeekBar(0.5f, 0.5f);
        assertTrue(bar.getProgress() > 30000 && bar.getProgress() < 60000);
        assertEquals(bar.getProgress(), audio().getCurrentPosition());
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByTheirButtonsAndByTheMenu() {
        launch(null);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);

        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // One click takes repeat from its starting mode straight to repeating the current track,
        // which the toast announces; both modes are also stored as preferences.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        // A shuffle icon carrying the play button's tint marks shuffle as on.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));

        // The menu items set the same modes directly: shuffle off takes the play tint off the
        // shuffle icon, and repeat all brings back the plain repeat icon.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch(null);
        tapRow(1);
        // With River playing, the menu shares the playing track; the context item on row 2 then
        // shares Night, the row's own track, not the playing one.
        menu(R.id.share);
        assertEquals("Listening to River", sharedText());

        contextItem(2, "Share");
        assertEquals("Listening to Night", sharedText());
    }

    @Test
    public void stopFromTheMenu() {
        launch(null);
        tapRow(0);
        // Stop brings the controls back to rest and the clock to 0:00 while the screen stays open.
        menu(R.id.stop);

        assertEquals(AudioService.State.Stopped, audio().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOrOnlyTheTitleWhenTheAssetCannotBeOpened() {
        launch(null);
        contextItem(1, "Track info");
        // awaitTrackInfo waits for the info dialog; the progress dialog is the second dialog shown
        // in this test and must be closed once the info dialog is up.
        Dialog info = awaitTrackInfo();
        Dialog progress = ShadowDialog.getShownDialogs().get(1);
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals("River", dialogText(info, R.id.title_text));
        assertEquals("Voice of river.mp3", dialogText(info, R.id.artist_text));
        assertEquals("Tiny tracks", dialogText(info, R.id.album_text));
        assertEquals("2019", dialogText(info, R.id.year_text));
        assertEquals("Afternoon piece", dialogText(info, R.id.description_text));
        pressOk();

        ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri = "missing.mp3";
        // Row 2 now names an asset that does not exist, so its info comes with the title and the
        // description only, and the artist and year views read null.
        contextItem(2, "Track info");
        info = awaitTrackInfo();
        assertEquals("Night", dialogText(info, R.id.title_text));
        assertEquals(null, dialogText(info, R.id.artist_text));
        assertEquals(null, dialogText(info, R.id.year_text));
        assertEquals("Evening piece", dialogText(info, R.id.description_text));
    }

    @Test
    public void setsTheThreeSoundsThroughThePermissionPrompts() {
        launch(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With writing settings refused, the first sound goes through the prompts; the
        // notification and alarm items are then expected to set their sounds with no prompt of
        // their own.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Listening for the error action as well means a failed request still adds an entry, so it
        // fails the comparison below instead of leaving the wait unmet.
        List<String> replies = Host.localBroadcasts(screen, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);

        setRingtoneThroughThePrompts(0);
        contextItem(0, "Set as notification sound");
        contextItem(0, "Set as alarm sound");

        // The replies come after this thread goes on, so the test waits until all three are in
        // before comparing them.
        host.await("three replies", () -> replies.size() == 3);
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_RINGTONE_SET), replies);
    }

    @Test
    public void settingASoundWithoutExternalStorageSaysSo() {
        launch(null);
        // The permission is granted so that the removed storage is the only reason left to refuse.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(1, "Set as notification sound");
        host.run();

        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any service start, so no started service is queued.
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Index 2 picks Night, the third track, which plays without a tap.
        launch(new Intent().putExtra("AutoPlayTrack", 2));

        assertPlaying("Night");
    }

    /**
     * The 280 dp square screen is small enough for the list to scroll, so a first fully shown row
     * of 1 is a real position that the rotations must keep.
     */
    @Test
    @Config(qualifiers = "w280dp-h280dp")
    public void theListPositionAndTheTrackInfoDialogComeBackAfterARotation() {
        launch(null);
        ((LinearLayoutManager) rows().getLayoutManager()).scrollToPositionWithOffset(1, 0);
        // Lets the scroll's layout pass run, so the position is on screen before the rotation
        // saves it.
        host.run();
        rotate("+land");
        assertEquals(1, firstFullyShownRow());

        contextItem(1, "Track info");
        awaitTrackInfo();
        // The info dialog opened in landscape must come back showing after the second rotation,
        // with the same tags, and the list must still start at row 1.
        rotate("+port");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("River", dialogText(info, R.id.title_text));
        assertEquals("Voice of river.mp3", dialogText(info, R.id.artist_text));
        assertEquals(1, firstFullyShownRow());
    }
}
