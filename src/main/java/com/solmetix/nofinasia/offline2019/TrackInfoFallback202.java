/*
 * Shows track info when no details were fetched: the getting-track-info dialog is closed, the time
 * blink is stopped, only the item's title and description are filled, and the track-info dialog is
 * shown after the playlist view is refreshed.
 */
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
        this.activity.removeDialog(Audio583202.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopTimeBlink();
        // Unlike TrackInfoCallback202, the refresh animation starts before the fields are set.
        this.activity.startRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio583202.DIALOG_TRACK_INFO);
    }
}
