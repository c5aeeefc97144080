package com.solmetix.nofinasia.offline2019;

final class TrackInfoFallback263 implements Runnable {
    private final AudioItem item;
    private final Audio583263 audio;

    TrackInfoFallback263(Audio583263 base, AudioItem item) {
        this.audio = base;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and description. Here showRefreshProgress runs right
     * after stopTimeBlink, before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio583263.stopTimeBlink(audio);
        Audio583263.showRefreshProgress(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio583263.refreshList(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
