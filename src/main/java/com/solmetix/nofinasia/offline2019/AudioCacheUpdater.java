/*
 * Looks up the map registered under EXTRA_AUDIO_CACHE_FILENAME, or loads it from its file, or
 * starts an empty one when no file exists. It then marks the KEY entry and saves the whole map
 * back. The service stays in the foreground while working and leaves it before replying with the
 * request's extras.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the entry
 * KEY gets PATH, is retained and DOWNLOADED, and the file is saved. Replies SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground must come first; super queues the intent for onHandleIntent on
        // the worker thread.
        AudioCacheSaver.startForeground(this, R.id.audio_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so the service's in-memory copy gets the
            // update and its observer is told of the new state.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            try {
                if (map == null)
                    map = AudioCacheMap.load(this, filename);
            } catch (FileNotFoundException e) {
                // Any IOException from load other than a missing file reaches the outer catch and
                // replies ERROR.
                map = new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.solmetix.nofinasia.offline2019.extra.PATH"));
            map.setRetained(key, true);
            // State is set last, so an observer notified by setState sees the path and retained
            // flag already in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        // Runs after both success and failure, removing the notification before the reply.
        stopForeground(true);
        AudioCacheSaver.reply(this, "com.solmetix.nofinasia.offline2019.AudioCacheUpdater.broadcast." + result, intent);
    }
}
