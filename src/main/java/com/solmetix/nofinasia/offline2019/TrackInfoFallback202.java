package com.solmetix.nofinasia.offline2019;

final class TrackInfoFallback202 implements Runnable
{
    final Audio583202 activity;
    final AudioItem item;
    
    TrackInfoFallback202(final Audio583202 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTimeBlink();
        this.activity.startRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
