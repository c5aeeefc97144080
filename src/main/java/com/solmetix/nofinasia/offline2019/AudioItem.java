package com.solmetix.nofinasia.offline2019;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist. Its uri is a web URL, a file path, or (for an asset) a path relative to
 * the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. In the Audio5832xx_track_types string-arrays each kind is named by its
     * constant in lower case: "asset" (a file in the playlist's asset folder), "file" (a local file
     * path), "url" (a remote audio file that can be downloaded), "stream" (a live stream) and
     * "playlist" (a remote M3U or PLS file, expanded into its entries).
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String uri, title, description, artist, album;
    public String year;
    public String composer;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isShareable() {
        return URLUtil.isNetworkUrl(uri);
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The fields in a fixed order, as a Parcel and a saved playlist hold them. */
    String[] toArray() {
        return new String[]{uri, title, description, artist, album, year, composer, type.name()};
    }

    static AudioItem fromArray(String[] fields) {
        AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[7]));
        item.artist = fields[3];
        item.album = fields[4];
        item.year = fields[5];
        item.composer = fields[6];
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(toArray());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return fromArray(source.createStringArray());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
