package com.solmetix.nofinasia.offline2019;

/** Receives, on the main thread, the tags MetadataTask or AssetInfoTask read for the track info dialog. */
public interface DialogCallback {
    /** trackInfo is null when the tags could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
