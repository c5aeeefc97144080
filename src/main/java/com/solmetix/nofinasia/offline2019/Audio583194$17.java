package com.solmetix.nofinasia.offline2019;

/**
 * Dialog callback that fills the activity's track fields from the returned track info.
 */
final class Audio583194$17 implements DialogCallback
{
    final Audio583194 activity;
    final AudioItem   item;
    
    Audio583194$17( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo( final TrackInfo ti )
    {
        this.activity.removeDialog( 3 );
        
        Audio583194.resetLoadState( this.activity );
        this.activity.trackName = this.item.title;
        
        // Null info blanks artist, album and genre, so values from a previous track are not kept.
        if ( ti != null )
        {
            this.activity.artist = ti.artist;
            this.activity.album = ti.album;
            this.activity.genre = ti.genre;
        }
        else
        {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        
        this.activity.notes = "";
        this.activity.itemPath = this.item.path;
        Audio583194.updateTrackFields( this.activity );
        // Set only after updateTrackFields, before the view refresh and showDialog(2).
        this.activity.dataLoaded = true;
        Audio583194.refreshPlayerView( this.activity );
        this.activity.showDialog( 2 );
    }
}
