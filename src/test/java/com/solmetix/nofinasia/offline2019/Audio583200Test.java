package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen started as the launcher starts it, with its real services, against the stubs/ media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio583200Test {

    private static final String P = "com.solmetix.nofinasia.offline2019.";
    private static final String FILE = "Audio583200_playlist.json";

    private final List<String> events = new ArrayList<>();
    private Host host;
    private ActivityController<Audio583200> controller;
    private Audio583200 screen;
    private boolean watchRefresh;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            events.add(watchRefresh ? name + (refreshItem().isActionViewExpanded() ? " with progress" : "") : name);
        }
    };

    @Before
    public void start() throws Exception {
        host = new Host().serveMedia();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        for (String name : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
            filter.addAction(P + "Audio583200.PlaylistManager.broadcast.PLAYLIST_" + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen's receivers, so it sees each broadcast before the screen acts on it.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.stop();
    }

    private void launch(Intent extras) throws InterruptedException {
        events.clear();
        controller = host.launch(Audio583200.class, extras);
        screen = controller.get();
        host.await("the playlist", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4
                && events.contains("PLAYLIST_SAVED"));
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

    private android.view.MenuItem refreshItem() {
        return menu().findItem(R.id.refresh);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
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

    private void play(int row) {
        rows().getChildAt(row).performClick();
        host.run();
    }

    private Intent sent() {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    private Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return loader.getPlaylist(host.app);
    }

    @Test
    public void startShowsTitleRowsAndControlsAtRest() throws Exception {
        launch(null);
        assertEquals("Remote Mix", screen.getTitle().toString());
        assertEquals("Opening", ((TextView) rows().getChildAt(0).findViewById(R.id.track_name)).getText().toString());
        assertEquals("Second remote track", ((TextView) rows().getChildAt(2).findViewById(R.id.track_name)).getText().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void startExpandsAndSavesThePlaylistOnceThenLoadsIt() throws Exception {
        launch(null);
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, saved().size());
        controller.pause().stop().destroy();
        host.await("the save on stop", () -> events.size() == 4);
        launch(null);
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() throws Exception {
        launch(null);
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
        launch(null);
        play(2);
        events.clear();
        controller.pause().stop();
        host.await("the save", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(2, saved().getCurrentIndex());

        events.clear();
        controller.restart().resume();
        host.await("the load", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

        controller.pause().stop();
        host.await("the save", () -> events.size() == 3);
        // As the manager leaves it when the screen stops between its expansion and its save.
        screen.getSharedPreferences(P + "Audio583200.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        events.clear();
        controller.restart().resume();
        host.await("the expansion", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, rows().getChildCount());
    }

    @Test
    public void tapARowToPlayIt() throws Exception {
        launch(null);
        play(2);
        assertTrue(audio().isPlaying());
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Second remote track", text(R.id.track_title));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseAndPlayNextAndPreviousAndSeek() throws Exception {
        launch(null);
        play(1);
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

        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
        host.run();
        assertTrue(bar.getProgress() > 600);
        assertEquals(bar.getProgress(), audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() throws Exception {
        launch(null);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", 0);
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
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        launch(null);
        menu(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sent().getStringExtra(Intent.EXTRA_TEXT));
        play(1);
        menu(R.id.share);
        assertEquals("Listening to First remote track http://localhost:8000/Audio583200/first.mp3", sent().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Closing", sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        launch(null);
        play(2);
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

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

    @Test
    public void trackInfoFromTheTagsOrTitleOnly() throws Exception {
        launch(null);
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Opening", text(info, R.id.title_text));
        assertEquals("Voice of opening.mp3", text(info, R.id.artist_text));
        assertEquals("Tiny tracks", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("The first track", text(info, R.id.description_text));
        info.dismiss();

        // The screen's playlist is the one its manager last handed over; its last track now names no asset.
        Audio583200_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "missing.mp3";
        info = trackInfo(3);
        assertEquals("Closing", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text) + text(info, R.id.album_text) + text(info, R.id.year_text));
        assertEquals("The last track", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePrompts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(null);
        events.clear();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        contextItem(0, R.string.audio_context_menu_notification_sound);
        host.run();
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        host.await("the sounds", () -> events.size() == 3);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), events);
    }

    @Test
    public void settingASoundWithoutExternalStorageSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertEquals("Second remote track", text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void rotationKeepsTheTrackInfoDialogAndListPosition() throws Exception {
        launch(null);
        trackInfo(1);
        rows().scrollToPosition(3);
        host.run();
        int first = ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        events.clear();
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.configurationChange().visible().get();
        host.await("the save, load and save", () -> events.size() == 3);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(first, ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First remote track", text(info, R.id.title_text));
    }
}
