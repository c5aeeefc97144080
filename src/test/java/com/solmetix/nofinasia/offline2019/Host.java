package com.solmetix.nofinasia.offline2019;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The Android host's part, for tests and the run command: it starts a screen from its launcher
 * entry, runs the services the app starts and binds (one instance each, as Android does), and
 * gives MediaPlayer and MediaMetadataRetriever the durations and tags of the shipped media. The
 * assets and stubs/media are 16 kbit/s MP3s, so a duration is the file's size at that rate.
 */
final class Host {

    static final String SERVER = "http://localhost:8000/";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private final Map<Long, String> assetOffsets = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private MediaServer server;
    private int startId;

    Host() throws IOException {
        for (File folder : new File("src/main/assets").listFiles()) {
            for (String name : folder.list()) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder.getName() + "/" + name)) {
                    assetOffsets.put(fd.getStartOffset(), "asset:" + folder.getName() + "/" + name);
                    addMedia(DataSource.toDataSource("asset:" + folder.getName() + "/" + name), fd.getLength(), name);
                }
            }
        }
        for (File folder : new File("stubs/media").listFiles(File::isDirectory)) {
            for (File file : folder.listFiles())
                addMedia(DataSource.toDataSource(SERVER + folder.getName() + "/" + file.getName()), file.length(), file.getName());
        }
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // A live stream has no duration and does not end.
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        media.put(DataSource.toDataSource(SERVER + "stream/radio.mp3"), live);
        DataSource.setFileDescriptorTransform((fd, offset) -> assetOffsets.getOrDefault(offset, fd + ":" + offset));
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        AudioService audio = (AudioService) service(AudioService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    private void addMedia(DataSource source, long bytes, String name) {
        media.put(source, new ShadowMediaPlayer.MediaInfo((int) (bytes * 8 / 16), 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Voice of " + name);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tiny tracks");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** Serves stubs/media on localhost:8000, where the shipped playlists point; waits while another run holds the port. */
    Host serveMedia() throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = new MediaServer(new File("stubs/media"), 8000);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
        return this;
    }

    /** Starts the activity as the launcher does, then lets its services run. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        if (extras != null)
            intent.putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    /** Runs the main looper and starts the services the app started, until nothing is left to do. */
    void run() {
        do {
            shadowOf(getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(getMainLooper()).isIdle());
    }

    /** Runs the host until done holds, for work on other threads (IntentService workers, HTTP). */
    void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); LockSupport.parkNanos(20_000_000)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            run();
        }
    }

    /** The actions of the local broadcasts with these actions, as they arrive. */
    static List<String> localBroadcasts(Context context, String... actions) {
        List<String> received = new ArrayList<>();
        localBroadcasts(context, intent -> received.add(intent.getAction()), actions);
        return received;
    }

    /** Hands each local broadcast with one of these actions to heard as it arrives; gives the receiver. */
    static BroadcastReceiver localBroadcasts(Context context, Consumer<Intent> heard, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /** Closes the screens, as leaving them does, so none of them hears the next run's broadcasts. */
    void stop() {
        for (ActivityController<?> screen : screens)
            screen.close();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        if (server != null)
            server.stop();
    }
}
