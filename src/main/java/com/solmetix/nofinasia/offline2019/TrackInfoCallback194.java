package com.solmetix.nofinasia.offline2019;

/**
 * Dialog callback that fills the activity's track fields from the returned track info.
 */
final class TrackInfoCallback194 implements DialogCallback
{
    final Audio583194 activity;
    final AudioItem   item;
    
    TrackInfoCallback194( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        this.activity.removeDialog( Audio583194.DIALOG_PROGRESS );
        
        this.activity.stopBlink();
        this.activity.trackTitleInfo = this.item.title;
        
        // Null info blanks artist, album and year, so values from a previous track are not kept.
        if ( trackInfo != null )
        {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else
        {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.refreshPlaylistView();
        // Set only after refreshPlaylistView, before the refresh and the track-info dialog.
        this.activity.showingTrackInfo = true;
        this.activity.startRefresh();
        this.activity.showDialog( Audio583194.DIALOG_TRACK_INFO );
    }
}
