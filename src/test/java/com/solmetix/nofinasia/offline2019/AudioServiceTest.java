/*
 * Exercises AudioService under Robolectric, where every data source reports a 1000 ms duration
 * unless a test swaps the media info provider. bind() starts the service with a START intent,
 * reaches the instance through its binder and gives it the Audio583194 playlist, whose tracks 0, 1
 * and 2 are titled Sunrise, River and Night by these assertions. Each test drives the service by
 * sending action intents through the controller and idling the main looper. It then checks the
 * getters and the latest recorded local broadcast of each kind, and destroy() tears the service
 * down afterwards.
 */
package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action, broadcast and extra name below is built by concatenating onto this prefix, so
     * a renamed key has to change here and in each concatenation.
     */
    private static final String PREFIX = "com.solmetix.nofinasia.offline2019.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every matching local broadcast in arrival order and is never cleared, so last() sees
     * only the newest of each kind.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        // Duration 1000 ms and preparation delay 0, so prepare completes as soon as the looper
        // runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the service is created so broadcasts sent during create and the first
        // command are captured too.
        Host.localBroadcasts(app, broadcasts::add, Stream.of("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")
                .map(name -> PREFIX + "broadcast." + name).toArray(String[]::new));
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder is cast to ServiceBinder, and the running instance is taken from its
        // serviceRef.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist("Audio583194"));
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Finds the four arrays by name, e.g. Audio583194_track_titles; the ids must reach addTracks
     * in files, titles, descriptions, types order.
     */
    private Playlist playlist(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screen + "/playlist_test";
        int[] ids = new int[4];
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++)
            ids[i] = app.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", app.getPackageName());
        return builder.addTracks(app, ids[0], ids[1], ids[2], ids[3]).build();
    }

    /**
     * A negative trackIndex sends the bare action with no TRACK_INDEX extra, as next, previous,
     * pause and stop do here.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        send(trackIndex >= 0 ? intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex) : intent);
    }

    private void send(Intent intent) {
        // Every command uses start id 1; idling afterwards runs the posted work, so state and
        // broadcasts are settled before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the newest broadcast of that kind or null; callers dereference it directly, so a
     * missing broadcast fails with an exception.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast))
                found = intent;
        }
        return found;
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(title, service.getNowPlayingText());
    }

    /**
     * Track 1 is River; 400 ms of looper time moves the shadow player to position 400 of its 1000.
     */
    @Test
    public void playsTheChosenAssetAndReportsIt() {
        send(service.getPlayAction(), 1);

        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals("River", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPrepared());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        // Pausing after 300 ms reports 300 in POSITION_CHANGED, and playing the same index resumes
        // there instead of restarting at 0.
        send(service.getPlayAction(), 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(300, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        send(service.getPlayAction(), 1);
        assertPlaying("River");
        assertEquals(300, service.getCurrentPosition());
    }

    /**
     * With the default repeat mode, next from the last track (2) stops; with ALL_TRACKS it wraps 2
     * to 0, and previous from 0 goes back to 2.
     */
    @Test
    public void nextAndPreviousFollowTheOrderAndStopOrWrapAtTheEnd() {
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertPlaying("Night");
        send(service.getNextAction(), -1);
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertPlaying("Sunrise");
        send(service.getPreviousAction(), -1);
        assertPlaying("Night");
    }

    @Test
    public void aCompletedTrackRepeatsOrMovesOnAndStopsAtTheEnd() {
        // ONE_TRACK restarts Sunrise at 1000 ms, so at 1100 it is at 100; after OFF it ends 900 ms
        // later and River has run 100 ms; River then ends at 900, Night plays 1000 and ends by
        // 1900, and the list stops.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertPlaying("Sunrise");
        assertEquals(100, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying("River");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void stopReportsStopped() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aFailingDataSourceIsReportedAsAnError() {
        service.setPlaylist(playlist("Audio583255"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream/radio.mp3"), new IOException("unreachable"));
        send(service.getPlayAction(), 1);

        assertEquals("Radio: unreachable", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void anErrorWhilePlayingIsRetriedThriceThenReported() {
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(1000, 0);
        breaks.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Replaced after bind so it applies to the players created when play is sent.
        ShadowMediaPlayer.setMediaInfoProvider(source -> breaks);
        send(service.getPlayAction(), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(4, broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());
        assertEquals("Sunrise: playback error 1/-1004", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aTransientLossOfAudioFocusPausesUntilItReturns() {
        send(service.getPlayAction(), 0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Set after the loss, so the flag is read when focus returns, not when it is lost.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void aPlaylistFromItsManagerIsTakenOverKeepingTheTrack() throws IOException {
        send(service.getPlayAction(), 2);
        Playlist saved = playlist("Audio583194");
        new Playlist.PlaylistLoader(saved).save(app, "Audio583194_playlist.json");
        AudioService.onPlaylistLoaded(saved);
        shadowOf(getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        assertEquals(2, saved.getCurrentIndex());

        // A play for a playlist the service lacks loads it through the manager, then plays.
        service.setPlaylist(null);
        // With no playlist, the play intent names the playlist id and a PendingIntent to load it;
        // the service starts that load instead of playing.
        Intent load = Audio583194_PlaylistManager.createLoadIntent(app, "Audio583194_playlist.json");
        send(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 0).putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // The manager's work is run directly on the test thread, so the loaded broadcast is
        // pending once the looper idles, and playback then starts at track 0.
        Robolectric.buildService(Audio583194_PlaylistManager.class, started).create().get().onHandleIntent(started);
        shadowOf(getMainLooper()).idle();
        assertPlaying("Sunrise");
        assertEquals(saved.id, service.getPlaylist().id);
    }

}
