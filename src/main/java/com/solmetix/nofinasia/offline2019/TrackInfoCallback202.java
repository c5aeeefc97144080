package com.solmetix.nofinasia.offline2019;

/**
 * Fills the activity's track-info fields and swaps the getting-track-info dialog for the track-info
 * dialog once track info arrives. It also stops the blinking of the current time.
 */
final class TrackInfoCallback202 implements DialogCallback
{
    final Audio583202 activity;
    final AudioItem item;
    
    TrackInfoCallback202(final Audio583202 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The getting-track-info dialog is removed before the track-info dialog is shown, so the two
        // are never shown together from here.
        this.activity.removeDialog(Audio583202.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopTimeBlink();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year. Title and description always come from
        // the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshAnimation();
        this.activity.showDialog(Audio583202.DIALOG_TRACK_INFO);
    }
}
