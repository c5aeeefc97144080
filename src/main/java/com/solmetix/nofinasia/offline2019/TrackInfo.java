package com.solmetix.nofinasia.offline2019;

/** The tags of an audio file; each may be null. */
public class TrackInfo {
    public String artist, album;
    public String year;
}
