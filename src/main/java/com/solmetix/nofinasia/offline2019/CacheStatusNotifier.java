package com.solmetix.nofinasia.offline2019;

/**
 * Marks a holder of cache status; StatusObserver hears every state change of a cache entry.
 */
public interface CacheStatusNotifier {

    interface StatusObserver {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
