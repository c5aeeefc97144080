package com.solmetix.nofinasia.offline2019;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under EXTRA_FILENAME into the app-private file of that name, and
 * replies SAVED, ERROR, or CANCELLED when no map is registered under that name any more.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, R.id.audio_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (map == null)
                result = "CANCELLED";
            else
                map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        reply(this, "com.solmetix.nofinasia.offline2019.AudioCacheSaver.broadcast." + result, intent);
    }

    /** Enters the foreground, as a service started with startForegroundService must. */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Replies with a local broadcast that carries all the request's extras. */
    static void reply(Context context, String action, Intent request) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
