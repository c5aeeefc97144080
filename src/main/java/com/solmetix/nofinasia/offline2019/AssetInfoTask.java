package com.solmetix.nofinasia.offline2019;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the artist, album and year tags of an asset, then closes its descriptor; delivers null when they cannot be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final DialogCallback callback;

    public AssetInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        try {
            return MetadataTask.read(assets[0], null);
        } finally {
            try {
                assets[0].close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
