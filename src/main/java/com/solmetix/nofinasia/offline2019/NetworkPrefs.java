package com.solmetix.nofinasia.offline2019;

/**
 * The download policy the audio cache consults. Its callers have no Context, so the policy is held
 * in statics; downloads are allowed from the start.
 */
public final class NetworkPrefs {

    private static boolean allowed = true;
    private static boolean keepCached = true;
    private static boolean queueDownload = true;

    public static boolean isAllowed() {
        return allowed;
    }

    public static boolean isKeepCachedEnabled() {
        return keepCached;
    }

    public static boolean isQueueDownloadEnabled() {
        return queueDownload;
    }
}
