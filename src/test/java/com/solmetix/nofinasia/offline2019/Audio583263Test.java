package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen started as the launcher starts it, with its real services, against the stubs/ media
 * server: its shipped list North, the remote M3U of East and West, South. Tracks are turned into a
 * stream or a missing asset here to reach those track-info paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio583263Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private Host host;
    private ActivityController<Audio583263> controller;
    private Audio583263 screen;
    private boolean watchRefresh;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            events.add(watchRefresh && refreshItem().isActionViewExpanded() ? name + " with progress" : name);
        }
    };

    @Before
    public void start() throws Exception {
        host = new Host().serveMedia();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
            filter.addAction("com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager.broadcast.PLAYLIST_" + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen's receivers, so it sees each broadcast before the screen acts on it.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        controller = host.launch(Audio583263.class, null);
        screen = controller.get();
        host.await("the playlist", () -> rows().getChildCount() == 4 && events.contains("PLAYLIST_SAVED"));
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.stop();
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService audio() {
        return host.service(AudioService.class).get();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private MenuItem refreshItem() {
        return menu().findItem(R.id.refresh);
    }

    private String name(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.track_name)).getText().toString();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void play(int row) {
        rows().getChildAt(row).performClick();
        host.run();
    }

    /** Long-presses a row and picks an item of its context menu, as the user does. */
    private void contextItem(int row, int title) {
        rows().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(title).equals(items.getItemAtPosition(i).toString()))
                shadowOf(items).performItemClick(i);
        }
    }

    private String shared() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for a row's track info and waits for the dialog that follows the progress dialog. */
    private Dialog trackInfo(int row) throws InterruptedException {
        contextItem(row, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await("the track info", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String tags(Dialog dialog) {
        return text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text);
    }

    private Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "Audio583263_playlist.json");
        return loader.getPlaylist(host.app);
    }

    @Test
    public void startExpandsAndSavesThePlaylistIntoItsRows() {
        assertEquals("Compass Tracks", screen.getTitle().toString());
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("North East West South", name(0) + " " + name(1) + " " + name(2) + " " + name(3));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() throws Exception {
        events.clear();
        watchRefresh = true;
        menu(R.id.refresh);
        host.await("the expansion", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED with progress", "PLAYLIST_SAVED"), events);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(4, rows().getChildCount());
    }

    @Test
    public void stopSavesThePlaylistAndRestartLoadsOrExpandsIt() throws Exception {
        play(3);
        events.clear();
        controller.pause().stop();
        host.await("the save", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(3, saved().getCurrentIndex());
        events.clear();
        controller.restart().resume();
        host.await("the load", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

        controller.pause().stop();
        host.await("the save", () -> events.size() == 3);
        // As the manager leaves it when the screen stops between its expansion and its save.
        screen.getSharedPreferences("com.solmetix.nofinasia.offline2019.Audio583263.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        events.clear();
        controller.restart().resume();
        host.await("the expansion", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, rows().getChildCount());
    }

    @Test
    public void tapARowToPlayIt() {
        play(3);
        assertTrue(audio().isPlaying());
        assertEquals(3, audio().getPlaylist().getCurrentIndex());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("South", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(684, bar.getMax());
        assertEquals("0:00", text(R.id.time_total));

        // North lasts 684 ms, then East plays; the bar is polled once a second.
        play(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("East", text(R.id.track_title));
        assertTrue(bar.getProgress() > 200);
    }

    @Test
    public void pauseAndPlayNextAndPreviousAndSeek() {
        play(0);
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

        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
        host.run();
        assertTrue(bar.getProgress() > bar.getMax() / 2);
        assertEquals(bar.getProgress(), audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = screen.getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", audio().getRepeatMode().name());
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        menu(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared());
        play(0);
        menu(R.id.share);
        assertEquals("Listening to North", shared());
        contextItem(3, R.string.audio_context_menu_share);
        assertEquals("Listening to South", shared());
    }

    @Test
    public void stopFromTheMenu() {
        play(1);
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoFromTheTagsOfAnAssetOrAFileElseTitleOnly() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("North", text(info, R.id.title_text));
        assertEquals("Voice of north.mp3|Tiny tracks|2019", tags(info));
        assertEquals("Heading north", text(info, R.id.description_text));
        info.dismiss();
        assertEquals("Voice of east.mp3|Tiny tracks|2019", tags(trackInfo(1)));

        // The screen's playlist, which its manager handed over and the screen handed to the service.
        audio().getPlaylist().getItem(3).uri = "missing.mp3";
        info = trackInfo(3);
        assertEquals("South", text(info, R.id.title_text));
        assertEquals("||", tags(info));
        assertEquals("Heading south", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerFiguresAndRemembersABadPage() throws Exception {
        AudioItem north = audio().getPlaylist().getItem(0);
        north.type = AudioItem.TrackType.STREAM;
        north.uri = Host.SERVER + "stream/radio.mp3";
        Dialog info = trackInfo(0);
        assertEquals("North", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Max listeners: 32\nBitrate: 128 kbit/s"));
        info.dismiss();

        // A stream whose server has no status page yet: the title alone, and the page is not asked for again.
        MediaServer server = new MediaServer(folder.getRoot(), 0);
        try {
            north.uri = server.url() + "radio.mp3";
            info = trackInfo(0);
            assertEquals("", text(info, R.id.shoutcast_text));
            info.dismiss();
            Files.write(folder.newFile("7.html").toPath(), "<body>1,1,1,32,1,128,Song</body>".getBytes());
            info = trackInfo(0);
            assertEquals("North", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void progressDialogWithNothingPendingSaysTheInfoIsUnavailable() {
        audio().getPlaylist().getItem(3).uri = "missing.mp3";
        contextItem(3, R.string.audio_context_menu_track_info);
        // Turned before the failed lookup's fallback runs: the new screen restores the progress dialog with no item pending.
        screen = controller.recreate().get();
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
