package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests share: the screen started through Host as the launcher starts it, and the
 * user's part on it (rows, menus, dialogs, the seek bar, turning the device, the permission prompts).
 */
public abstract class ScreenTestBase<T extends Activity> {

    private final Class<T> type;
    Host host;
    ActivityController<T> controller;
    T screen;
    /** The last part of each action the screen's playlist manager broadcasts, once listened to. */
    final List<String> events = new ArrayList<>();
    /** While set, events heard while the refresh item shows its progress say " with progress". */
    boolean watchRefresh;
    private BroadcastReceiver managerEvents;

    ScreenTestBase(Class<T> type) {
        this.type = type;
    }

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        if (managerEvents != null)
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(managerEvents);
        host.stop();
    }

    void launch(Intent extras) {
        controller = host.launch(type, extras);
        screen = controller.get();
    }

    AudioService audio() {
        return host.service(AudioService.class).get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row that shows the track at this position of the list. */
    View row(int position) {
        return rows().getLayoutManager().findViewByPosition(position);
    }

    String trackName(int row) {
        return text(row(row), R.id.track_name);
    }

    void tapRow(int row) {
        row(row).performClick();
        host.run();
    }

    int firstFullyShownRow() {
        return ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    Toolbar toolbar() {
        return screen.findViewById(R.id.action_bar);
    }

    /** The options menu as the screen last prepared it. */
    Menu menu() {
        return toolbar().getMenu();
    }

    /** Picks an item of the options menu, as the user does. */
    void menu(int id) {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    MenuItem refreshItem() {
        return menu().findItem(R.id.refresh);
    }

    boolean checked(int menuItem) {
        return menu().findItem(menuItem).isChecked();
    }

    /** Long-presses a row and picks the item of its context menu with that title, as the user does. */
    void contextItem(int row, String title) {
        row(row).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(String.valueOf(items.getItemAtPosition(i)));
        assertTrue(titles + " has " + title, titles.contains(title));
        shadowOf(items).performItemClick(titles.indexOf(title));
    }

    void contextItem(int row, int title) {
        contextItem(row, screen.getString(title));
    }

    /** Presses OK on the dialog shown last. */
    void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    Dialog awaitTrackInfo() {
        host.await("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Asks for a row's track info, which shows a progress dialog, then waits for the track info dialog. */
    Dialog trackInfo(int row) {
        contextItem(row, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return awaitTrackInfo();
    }

    /** A section of a dialog, or null where the dialog does not show it. */
    static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text of the share the screen sent last. */
    String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A setting of the player screens (playlist and repeat mode). */
    String preference(String key) {
        return screen.getSharedPreferences("com.solmetix.nofinasia.offline2019.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Drags the seek bar's thumb from one fraction of its width to another. */
    SeekBar dragSeekBar(float from, float to) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
        host.run();
        return bar;
    }

    /** Turns the device: Android recreates the screen from its saved state. */
    void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange().visible();
        host.run();
        assertNotSame(screen, controller.get());
        screen = controller.get();
    }

    /** Android recreates the screen, as on a configuration change, keeping the configuration. */
    void recreate() {
        screen = controller.recreate().get();
        host.run();
    }

    /** The user's switch on the system's "modify system settings" screen. */
    void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Picks "Set as ringtone" on a row while the app may not write settings, and goes through the
     * prompts as the user does: OK, the system's settings screen switched on, storage granted.
     */
    void setRingtoneThroughThePrompts(int row) {
        contextItem(row, R.string.audio_context_menu_ringtone);
        pressOk();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
    }

    /**
     * Listens to the screen's playlist manager and to these other broadcasts into events; registered
     * before the screen's receivers, it hears each broadcast before the screen acts on it.
     */
    void listenToThePlaylistManager(String... others) {
        List<String> actions = new ArrayList<>(List.of(others));
        for (String name : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
            actions.add(type.getName() + ".PlaylistManager.broadcast.PLAYLIST_" + name);
        managerEvents = Host.localBroadcasts(host.app, intent -> {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            events.add(watchRefresh && refreshItem().isActionViewExpanded() ? name + " with progress" : name);
        }, actions.toArray(new String[0]));
    }

    /** Refresh expands the playlist again, its item showing progress until the manager has expanded it. */
    void assertRefreshExpandsAgainWithProgress() {
        events.clear();
        watchRefresh = true;
        menu(R.id.refresh);
        host.await("the expansion", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED with progress", "PLAYLIST_SAVED"), events);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(4, rows().getChildCount());
    }

    /**
     * Plays a row, then stopping the screen saves the playlist at that track, and restarting it loads
     * the playlist, or expands it again where the manager was left between its expansion and its save.
     */
    void assertStopSavesThePlaylistAndRestartLoadsOrExpandsIt(int row) throws Exception {
        tapRow(row);
        events.clear();
        controller.pause().stop();
        host.await("the save", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(row, saved().getCurrentIndex());
        events.clear();
        controller.restart().resume();
        host.await("the load", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

        controller.pause().stop();
        host.await("the save", () -> events.size() == 3);
        screen.getSharedPreferences(type.getName() + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDED").commit();
        events.clear();
        controller.restart().resume();
        host.await("the expansion", () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, rows().getChildCount());
    }

    /** The playlist as the screen's manager saved it. */
    Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, type.getSimpleName() + "_playlist.json");
        return loader.getPlaylist(host.app);
    }
}
