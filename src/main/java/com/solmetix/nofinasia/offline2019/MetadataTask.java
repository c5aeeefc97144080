package com.solmetix.nofinasia.offline2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the artist, album and year tags of a file or a URL; delivers null when they cannot be read. */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final DialogCallback callback;

    public MetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return read(null, uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /** The tags of the asset, else of the file or URL at uri; null when they cannot be read. */
    static TrackInfo read(AssetFileDescriptor asset, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null)
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            else if (uri.contains("://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return trackInfo;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is left to release.
            }
        }
    }
}
