package com.solmetix.nofinasia.offline2019;

final class TrackInfoCallback263 implements DialogCallback {
    private final AudioItem item;
    private final Audio583263 audio;

    TrackInfoCallback263(Audio583263 base, AudioItem item) {
        this.audio = base;
        this.item = item;
    }

    /**
     * Fields are filled before showDialog so it sees them. A null info
     * blanks artist, album and year, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio583263.stopTimeBlink(audio);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio583263.refreshList(audio);
        audio.showingTrackInfo = true;
        Audio583263.showRefreshProgress(audio);
        audio.showDialog(2);
    }
}
