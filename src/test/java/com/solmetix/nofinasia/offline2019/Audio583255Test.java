/*
 * Robolectric tests that drive the Audio583255 screen, whose rows are Hello, Radio and Goodbye,
 * with Radio pointing at a stream under Host.SERVER. Two helpers turn the screen into strings so
 * one assertion covers several views: controls joins the service state, whichever of play and
 * pause is shown and the now-playing title, and infoDialog waits for the track-info dialog and
 * joins its title with each section that has text. The stream test opens its own server socket and
 * a listening connection around its track-info requests, so it runs them in a fixed order and
 * closes both at the end.
 */
package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio583255Test extends ScreenTestBase<Audio583255> {

    public Audio583255Test() {
        super(Audio583255.class);
    }

    /** The service's state, the shown play/pause button and the now-playing title. */
    private String controls() {
        // Example: with the service playing and pause shown this gives "Playing pause Hello";
        // after stop the title is empty, giving "Stopped play " with a trailing space.
        return audio().getState() + (shown(R.id.play) ? " play" : "") + (shown(R.id.pause) ? " pause" : "") + " " + text(R.id.track_title);
    }

    /** The track-info dialog once it replaced the progress dialog: its title and the shown sections. */
    private String infoDialog() {
        Dialog dialog = awaitTrackInfo();
        // The title comes from the dialog's decor view; the sections follow in a fixed order:
        // artist, album, year, shoutcast and description.
        StringBuilder info = new StringBuilder(text(dialog.getWindow().getDecorView(), R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            // A section that reads null is left out, so "Goodbye | A farewell" means only the
            // title and the description were shown.
            if (dialogText(dialog, id) != null)
                info.append(" | ").append(dialogText(dialog, id));
        }
        return info.toString();
    }

    @Test
    public void startsWithTheTitleOneRowPerTrackAndTheControlsAtRest() {
        launch(null);
        assertEquals("Radio Tracks", screen.getTitle().toString());
        assertEquals(3, rows().getChildCount());
        assertEquals("Radio", trackName(1));
        // At rest both times read 0:00 after "No track", joined here into one string.
        assertEquals("Stopped play No track 0:00 0:00", controls() + " " + text(R.id.time_current) + " " + text(R.id.time_total));
    }

    @Test
    public void aTappedRowPlaysWithPauseShownItsTitleAndRunningTime() {
        launch(null);
        tapRow(0);
        assertEquals("Hello", audio().getCurrentItem().title);
        assertEquals("Playing pause Hello", controls());
        // After one second of looper time, a run of posted work lets the bar update before it is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.run();
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void pauseAndPlayNextAndPreviousAndTheSeekBarDriveTheService() {
        launch(null);
        tapRow(0);
        click(R.id.pause);
        assertEquals("Paused play Hello", controls());
        click(R.id.play);
        assertEquals("Playing pause Hello", controls());
        click(R.id.next);
        assertEquals("Playing pause Radio", controls());
        click(R.id.prev);
        assertEquals("Playing pause Hello", controls());

        SeekBar seekBar = dragSeekBar(0.5f, 0.5f);
        assertTrue(seekBar.getProgress() > 0);
        // The service's position must equal the bar's progress after the drag.
        assertEquals(seekBar.getProgress(), audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuChangeTheIconsPreferencesAndMenuChecks() {
        launch(null);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The starting tint, with shuffle off, is the reference for the checks below.
        Object sequentialTint = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE ONE_TRACK", preference("PLAYLIST_MODE") + " " + preference("REPEAT_MODE"));
        // Invalidating the menu and running the looper rebuilds it, so both checks reflect the
        // modes the buttons set.
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(sequentialTint, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SEQUENTIAL ALL_TRACKS", preference("PLAYLIST_MODE") + " " + preference("REPEAT_MODE"));
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_all));
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsTheText() {
        launch(null);
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Hello", sharedText());
        contextItem(1, R.string.audio_context_menu_share);
        // The stream row is shared with its address after its title, while the played Hello is
        // shared by title alone.
        assertEquals("Listening to Radio " + Host.SERVER + "stream/radio.mp3", sharedText());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        launch(null);
        tapRow(0);
        menu(R.id.stop);
        // Stop leaves the state Stopped, play shown and an empty title.
        assertEquals("Stopped play ", controls());
    }

    @Test
    public void trackInfoShowsProgressThenTagsAndDescriptionOrTheTitleAloneForAnUnopenableAsset() {
        launch(null);
        contextItem(0, R.string.audio_context_menu_track_info);
        // The progress dialog shows first; infoDialog then waits for the info dialog that replaces
        // it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Hello | Voice of hello.mp3 | Tiny tracks | 2019 | A greeting", infoDialog());

        pressOk();
        // Goodbye now names a missing asset, so only its title and description are shown.
        audio().getPlaylist().getItem(2).uri = "missing.mp3";
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Goodbye | A farewell", infoDialog());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatusAndAnUnreadableStatusPageIsNotAskedAgain() throws Exception {
        launch(null);
        // Port 8000 first closes each connection unanswered: the status page cannot be read.
        ServerSocket[] closing = new ServerSocket[1];
        // Binding is retried until the port is free, so the refusing socket is surely the one
        // listening.
        host.await("port 8000", () -> {
            try {
                closing[0] = new ServerSocket(8000, 50, InetAddress.getLoopbackAddress());
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // The thread accepts and closes connections until the socket is closed, when accept throws
        // and the loop ends.
        new Thread(() -> {
            try {
                while (true)
                    closing[0].accept().close();
            } catch (IOException e) {
                // closed below
            }
        }).start();
        contextItem(1, R.string.audio_context_menu_track_info);
        // With the status page unreadable, the stream's info has no shoutcast section, only its
        // title and description.
        assertEquals("Radio | The live stream", infoDialog());
        pressOk();
        closing[0].close();

        // serveMedia puts the media server on the port; reading one byte from the stream keeps one
        // listener connected while the next requests run.
        host.serveMedia();
        HttpURLConnection listener = (HttpURLConnection) new URL(Host.SERVER + "stream/radio.mp3").openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read();
            // The same screen still shows no status although the server now answers, because it
            // does not ask again after the earlier failure.
            contextItem(1, R.string.audio_context_menu_track_info);
            assertEquals("Radio | The live stream", infoDialog());

            // A new launch asks again, and the status now counts the one open listener.
            launch(null);
            contextItem(1, R.string.audio_context_menu_track_info);
            assertEquals("Radio\n\nradio | Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbit/s | The live stream",
                    infoDialog());
        } finally {
            // The listener is disconnected even when an assertion fails, so it does not stay
            // counted.
            listener.disconnect();
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionPrompts() {
        // Storage, the refused settings write and the reply listener are all set before launch,
        // and only RINGTONE_SET replies are counted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        List<String> replies = Host.localBroadcasts(host.app, SetRingtoneService.BROADCAST_RINGTONE_SET);
        launch(null);

        setRingtoneThroughThePrompts(0);
        host.await("the ringtone", () -> replies.size() == 1);

        contextItem(0, R.string.audio_context_menu_notification_sound);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        host.await("the notification and alarm sounds", () -> replies.size() == 3);
        // Each of the three system settings must now point into the media provider.
        for (String sound : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT})
            assertTrue(Settings.System.getString(host.app.getContentResolver(), sound).startsWith("content://media/"));
    }

    @Test
    public void settingASoundWithNoExternalStorageShowsItsToast() {
        // Permission granted and storage unmounted: the toast gives missing storage as the reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() {
        // Index 2 is Goodbye, which plays once the screen is bound.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Playing pause Goodbye", controls());
    }

    @Test
    public void theTrackInfoDialogAndTheListPositionComeBackAfterARotation() {
        // The fixed portrait size, 300 by 330 dp, is what the position checks below rely on.
        RuntimeEnvironment.setQualifiers("w300dp-h330dp-port");
        launch(null);
        // scrollToPosition only brings row 2 into view at the bottom, so row 1 is the first fully
        // shown, and that must still hold in landscape.
        rows().scrollToPosition(2);
        host.run();
        assertEquals(1, firstFullyShownRow());
        rotate("+land");
        assertEquals(1, firstFullyShownRow());

        contextItem(2, R.string.audio_context_menu_track_info);
        // Waits for the info dialog so the rotation back to portrait happens with it open; the
        // restored dialog must show the full tags and the list must still start at row 1.
        infoDialog();
        rotate("+port");
        assertEquals("Goodbye | Voice of goodbye.mp3 | Tiny tracks | 2019 | A farewell", infoDialog());
        assertEquals(1, firstFullyShownRow());
    }
}
