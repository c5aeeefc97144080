package com.solmetix.nofinasia.offline2019;

/** The statistics a stream server's status page gives for a live stream. */
public class AudioItemResult {

    private static final AudioItemResult EMPTY = new AudioItemResult("");

    /** Not 0 while the stream is on air. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    AudioItemResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one "no statistics" result, told apart by reference. */
    public static AudioItemResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
