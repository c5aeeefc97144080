package com.solmetix.nofinasia.offline2019;

/**
 * One entry of the audio cache: the state of a URI, whether its downloaded file is kept, the
 * file's path and a progress value.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
                             PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean retained;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
