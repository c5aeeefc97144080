package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio583255Test {

    private Host host;
    private ActivityController<Audio583255> controller;
    private Audio583255 screen;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void launch(Intent extras) {
        controller = host.launch(Audio583255.class, extras);
        screen = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class).get();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The service's state, the shown play/pause button and the now-playing title. */
    private String controls() {
        return service().getState() + (shown(R.id.play) ? " play" : "") + (shown(R.id.pause) ? " pause" : "") + " " + text(R.id.track_title);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    private Toolbar bar() {
        return screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    private void menu(int id) {
        bar().getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses the row and picks the context-menu entry labelled label. */
    private void contextMenu(int position, int label) {
        row(position).performLongClick();
        host.run();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(label)))
                shadowOf(menu).clickOnItem(i);
        }
    }

    /** The track-info dialog once it replaced the progress dialog: its title and the shown sections. */
    private String infoDialog() throws InterruptedException {
        host.await("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder info = new StringBuilder(text(dialog.getWindow().getDecorView(), R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                info.append(" | ").append(text(dialog.getWindow().getDecorView(), id));
        }
        return info.toString();
    }

    /** Presses OK on the track-info dialog. */
    private void closeInfoDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void startsWithTheTitleOneRowPerTrackAndTheControlsAtRest() {
        launch(null);
        assertEquals("Radio Tracks", screen.getTitle().toString());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Radio", text(rows.getChildAt(1), R.id.track_name));
        assertEquals("Stopped play No track 0:00 0:00", controls() + " " + text(R.id.time_current) + " " + text(R.id.time_total));
    }

    @Test
    public void aTappedRowPlaysWithPauseShownItsTitleAndRunningTime() {
        launch(null);
        tapRow(0);
        assertEquals("Hello", service().getCurrentItem().title);
        assertEquals("Playing pause Hello", controls());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.run();
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void pauseAndPlayNextAndPreviousAndTheSeekBarDriveTheService() {
        launch(null);
        tapRow(0);
        tap(R.id.pause);
        assertEquals("Paused play Hello", controls());
        tap(R.id.play);
        assertEquals("Playing pause Hello", controls());
        tap(R.id.next);
        assertEquals("Playing pause Radio", controls());
        tap(R.id.prev);
        assertEquals("Playing pause Hello", controls());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        host.run();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), service().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuChangeTheIconsPreferencesAndMenuChecks() {
        launch(null);
        SharedPreferences prefs = screen.getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        Object sequentialTint = shuffle.getColorFilter();

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(bar().getMenu().findItem(R.id.shuffle_mode_on).isChecked() && bar().getMenu().findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(sequentialTint, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SEQUENTIAL ALL_TRACKS", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(bar().getMenu().findItem(R.id.shuffle_mode_off).isChecked() && bar().getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsTheText() {
        launch(null);
        tapRow(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Hello", share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio " + Host.SERVER + "stream/radio.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        launch(null);
        tapRow(0);
        menu(R.id.stop);
        assertEquals("Stopped play ", controls());
    }

    @Test
    public void trackInfoShowsProgressThenTagsAndDescriptionOrTheTitleAloneForAnUnopenableAsset() throws Exception {
        launch(null);
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Hello | Voice of hello.mp3 | Tiny tracks | 2019 | A greeting", infoDialog());

        closeInfoDialog();
        service().getPlaylist().getItem(2).uri = "missing.mp3";
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Goodbye | A farewell", infoDialog());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatusAndAnUnreadableStatusPageIsNotAskedAgain() throws Exception {
        launch(null);
        // Port 8000 first closes each connection unanswered: the status page cannot be read.
        ServerSocket[] closing = new ServerSocket[1];
        host.await("port 8000", () -> {
            try {
                closing[0] = new ServerSocket(8000, 50, InetAddress.getLoopbackAddress());
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        new Thread(() -> {
            try {
                while (true)
                    closing[0].accept().close();
            } catch (IOException e) {
                // closed below
            }
        }).start();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio | The live stream", infoDialog());
        closeInfoDialog();
        closing[0].close();

        host.serveMedia();
        HttpURLConnection listener = (HttpURLConnection) new URL(Host.SERVER + "stream/radio.mp3").openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read();
            contextMenu(1, R.string.audio_context_menu_track_info);
            assertEquals("Radio | The live stream", infoDialog());

            launch(null);
            contextMenu(1, R.string.audio_context_menu_track_info);
            assertEquals("Radio\n\nradio | Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbit/s | The live stream",
                    infoDialog());
        } finally {
            listener.disconnect();
        }
    }

    private void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionPrompts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        launch(null);

        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await("the ringtone", () -> replies.size() == 1);

        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        host.await("the notification and alarm sounds", () -> replies.size() == 3);
        for (String sound : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT})
            assertTrue(Settings.System.getString(host.app.getContentResolver(), sound).startsWith("content://media/"));
    }

    @Test
    public void settingASoundWithNoExternalStorageShowsItsToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Playing pause Goodbye", controls());
    }

    private int firstFullRow() {
        return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange().visible();
        host.run();
        assertNotSame(screen, controller.get());
        screen = controller.get();
    }

    @Test
    public void theTrackInfoDialogAndTheListPositionComeBackAfterARotation() throws Exception {
        RuntimeEnvironment.setQualifiers("w300dp-h330dp-port");
        launch(null);
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(2);
        host.run();
        assertEquals(1, firstFullRow());
        rotate("+land");
        assertEquals(1, firstFullRow());

        contextMenu(2, R.string.audio_context_menu_track_info);
        infoDialog();
        rotate("+port");
        assertEquals("Goodbye | Voice of goodbye.mp3 | Tiny tracks | 2019 | A farewell", infoDialog());
        assertEquals(1, firstFullRow());
    }
}
