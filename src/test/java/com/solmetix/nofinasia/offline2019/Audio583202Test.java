package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio583202Test {

    private Host host;
    private ActivityController<Audio583202> controller;
    private Audio583202 screen;
    private AudioService audio;

    private void launch(Intent extras) throws Exception {
        host = new Host();
        controller = host.launch(Audio583202.class, extras);
        screen = controller.get();
        audio = host.service(AudioService.class).get();
    }

    @After
    public void stop() {
        host.stop();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView rows() {
        return (RecyclerView) view(R.id.recycler);
    }

    private String row(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.track_name)).getText().toString();
    }

    private void tap(View view) {
        view.performClick();
        host.run();
    }

    private void assertControls(boolean playing, String title) {
        assertEquals(playing ? View.GONE : View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, view(R.id.pause).getVisibility());
        assertEquals(title, text(R.id.track_title));
    }

    private Toolbar toolbar() {
        return (Toolbar) view(android.support.v7.appcompat.R.id.action_bar);
    }

    private Menu menu() {
        return toolbar().getMenu();
    }

    private void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses a row and picks the context menu entry with that title, as the user does. */
    private void contextItem(int position, int titleResId) {
        rows().getChildAt(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(titleResId)))
                shadowOf(menu).clickOnItem(i);
        }
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String prefs(String key) {
        return screen.getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void startsWithTheTitleTheTracksAndTheControlsAtRest() throws Exception {
        launch(null);
        assertEquals("Counting Tracks", toolbar().getTitle());
        assertEquals(3, rows().getChildCount());
        assertEquals(List.of("One", "Two", "Three"), List.of(row(0), row(1), row(2)));
        assertControls(false, "No track");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns() throws Exception {
        launch(null);
        tap(rows().getChildAt(1));
        assertTrue(audio.isPlaying());
        assertEquals("Two", audio.getNowPlayingText());
        assertControls(true, "Two");

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(audio.getDuration(), seekBar.getMax());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() throws Exception {
        launch(null);
        tap(rows().getChildAt(0));
        tap(view(R.id.pause));
        assertTrue(audio.isPaused());
        assertControls(false, "One");

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        host.run();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), audio.getCurrentPosition());

        tap(view(R.id.play));
        assertTrue(audio.isPlaying());
        assertControls(true, "One");
        tap(view(R.id.next));
        assertControls(true, "Two");
        tap(view(R.id.prev));
        assertControls(true, "One");
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() throws Exception {
        launch(null);
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ImageView play = (ImageView) view(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        tap(shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        menuItem(R.id.shuffle_mode_off);
        menuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        launch(null);
        tap(rows().getChildAt(0));
        menuItem(R.id.share);
        assertEquals("Listening to One", shared());
        contextItem(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Three", shared());
    }

    @Test
    public void stopsFromTheMenu() throws Exception {
        launch(null);
        tap(rows().getChildAt(0));
        menuItem(R.id.stop);
        assertTrue(audio.isStopped());
        assertControls(false, "");
        assertEquals("0:00", text(R.id.time_current));
    }

    private Dialog awaitTrackInfo() throws Exception {
        host.await("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String info(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOrOnlyTheTitle() throws Exception {
        launch(null);
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = awaitTrackInfo();
        assertFalse(progress.isShowing());
        assertEquals(List.of("Two", "Voice of two.mp3", "Tiny tracks", "2019", "Count two"), List.of(info(info, R.id.title_text),
                info(info, R.id.artist_text), info(info, R.id.album_text), info(info, R.id.year_text), info(info, R.id.description_text)));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri = "missing.mp3";
        contextItem(2, R.string.audio_context_menu_track_info);
        host.run();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Three", info(info, R.id.title_text));
        assertEquals(null, info(info, R.id.artist_text));
        assertEquals("Count three", info(info, R.id.description_text));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsTheThreeSoundsThroughThePermissionPrompts() throws Exception {
        launch(null);
        List<String> replies = Host.localBroadcasts(screen, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);

        contextItem(0, R.string.audio_context_menu_ringtone);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await("the ringtone", () -> replies.size() == 1);

        contextItem(1, R.string.audio_context_menu_notification_sound);
        host.await("the notification sound", () -> replies.size() == 2);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        host.await("the alarm sound", () -> replies.size() == 3);
        assertEquals(Collections.nCopies(3, SetRingtoneService.BROADCAST_RINGTONE_SET), replies);
    }

    @Test
    public void settingASoundWithoutExternalStorageSaysSo() throws Exception {
        launch(null);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(audio.isPlaying());
        assertControls(true, "Three");
    }

    @Test
    public void aRotationBringsBackTheTrackInfoAndTheListPosition() throws Exception {
        RuntimeEnvironment.setQualifiers("w320dp-h250dp");  // room for about one row, so the list scrolls
        launch(null);
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog before = awaitTrackInfo();
        rows().scrollToPosition(2);
        host.run();
        assertEquals(2, ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(2, ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(before.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Two", info(info, R.id.title_text));
        assertEquals("Voice of two.mp3", info(info, R.id.artist_text));
    }
}
