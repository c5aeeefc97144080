package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the Audio583194 screen, started from its launcher entry with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio583194Test {

    private Host host;
    private ActivityController<Audio583194> controller;
    private Audio583194 screen;
    private AudioService audio;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        host.stop();
    }

    private void launch(Intent extras) {
        controller = host.launch(Audio583194.class, extras);
        screen = controller.get();
        audio = host.service(AudioService.class).get();
    }

    /** Tracks of a minute and a half, so that the clock shows the time running. */
    private void longTracks() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        host.run();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    /** Opens the overflow menu, which prepares it, as a tap on its button does. */
    private Menu optionsMenu() {
        Toolbar bar = screen.findViewById(R.id.action_bar);
        bar.hideOverflowMenu();
        bar.showOverflowMenu();
        host.run();
        return bar.getMenu();
    }

    private void menu(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses a row and picks the entry with that title from its context menu. */
    private void contextMenu(int row, String entry) {
        list().getLayoutManager().findViewByPosition(row).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(String.valueOf(entries.getItem(i)));
        assertTrue(titles + " has " + entry, titles.contains(entry));
        shadowOf(menu).clickOnItem(titles.indexOf(entry));
        host.run();
    }

    /** The user's switch on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private Dialog awaitTrackInfo() throws InterruptedException {
        host.await("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Turns the device: Android recreates the screen from its saved state. */
    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        controller.visible();
        screen = controller.get();
        host.run();
    }

    private int firstRow() {
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void startShowsTheTitleTheTracksAndTheControlsAtRest() {
        launch(null);

        assertEquals("Morning Tracks", screen.getTitle().toString());
        assertEquals(3, list().getChildCount());
        assertEquals("Night", ((TextView) list().getChildAt(2).findViewById(R.id.track_name)).getText().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns() {
        launch(null);
        longTracks();
        tap(1);

        assertPlaying("River");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:30", text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        launch(null);
        longTracks();
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertPlaying("River");
        click(R.id.next);
        assertPlaying("Night");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Sunrise");

        SeekBar bar = screen.findViewById(R.id.seekbar);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        host.run();
        assertTrue(bar.getProgress() > 30000 && bar.getProgress() < 60000);
        assertEquals(bar.getProgress(), audio.getCurrentPosition());
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByTheirButtonsAndByTheMenu() {
        launch(null);
        SharedPreferences prefs = screen.getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);

        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch(null);
        tap(1);
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to River", shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(2, "Share");
        assertEquals("Listening to Night", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromTheMenu() {
        launch(null);
        tap(0);
        menu(R.id.stop);

        assertEquals(AudioService.State.Stopped, audio.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOrOnlyTheTitleWhenTheAssetCannotBeOpened() throws Exception {
        launch(null);
        contextMenu(1, "Track info");
        Dialog info = awaitTrackInfo();
        Dialog progress = ShadowDialog.getShownDialogs().get(1);
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals("River", dialogText(info, R.id.title_text));
        assertEquals("Voice of river.mp3", dialogText(info, R.id.artist_text));
        assertEquals("Tiny tracks", dialogText(info, R.id.album_text));
        assertEquals("2019", dialogText(info, R.id.year_text));
        assertEquals("Afternoon piece", dialogText(info, R.id.description_text));
        ok(info);

        ((PlaylistAdapter) list().getAdapter()).getItem(2).uri = "missing.mp3";
        contextMenu(2, "Track info");
        info = awaitTrackInfo();
        assertEquals("Night", dialogText(info, R.id.title_text));
        assertEquals(null, dialogText(info, R.id.artist_text));
        assertEquals(null, dialogText(info, R.id.year_text));
        assertEquals("Evening piece", dialogText(info, R.id.description_text));
    }

    @Test
    public void setsTheThreeSoundsThroughThePermissionPrompts() throws Exception {
        launch(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        contextMenu(0, "Set as ringtone");
        ok(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        contextMenu(0, "Set as notification sound");
        contextMenu(0, "Set as alarm sound");

        host.await("three replies", () -> replies.size() == 3);
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_RINGTONE_SET), replies);
    }

    @Test
    public void settingASoundWithoutExternalStorageSaysSo() {
        launch(null);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(1, "Set as notification sound");

        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent().putExtra("AutoPlayTrack", 2));

        assertPlaying("Night");
    }

    @Test
    @Config(qualifiers = "w280dp-h280dp")
    public void theListPositionAndTheTrackInfoDialogComeBackAfterARotation() throws Exception {
        launch(null);
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(1, 0);
        host.run();
        rotate("+land");
        assertEquals(1, firstRow());

        contextMenu(1, "Track info");
        awaitTrackInfo();
        rotate("+port");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("River", dialogText(info, R.id.title_text));
        assertEquals("Voice of river.mp3", dialogText(info, R.id.artist_text));
        assertEquals(1, firstRow());
    }
}
