package com.solmetix.nofinasia.offline2019;

/**
 * Runnable that shows the item without track metadata: title and path come from the item, and
 * every other text field is blanked.
 */
final class Audio583194$18 implements Runnable
{
    final Audio583194 activity;
    final AudioItem   item;
    
    Audio583194$18( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.activity.removeDialog( 3 );
        Audio583194.resetLoadState( this.activity );
        Audio583194.refreshPlayerView( this.activity );
        this.activity.trackName = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.notes = "";
        this.activity.itemPath = this.item.path;
        Audio583194.updateTrackFields( this.activity );
        this.activity.dataLoaded = true;
        this.activity.showDialog( 2 );
    }
}
