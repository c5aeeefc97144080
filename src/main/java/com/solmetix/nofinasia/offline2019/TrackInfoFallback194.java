package com.solmetix.nofinasia.offline2019;

/**
 * Runnable that shows the item without track metadata: title and description come from the item, and
 * every other text field is blanked.
 */
final class TrackInfoFallback194 implements Runnable
{
    final Audio583194 activity;
    final AudioItem   item;
    
    TrackInfoFallback194( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.activity.removeDialog( Audio583194.DIALOG_PROGRESS );
        this.activity.stopBlink();
        this.activity.startRefresh();
        this.activity.trackTitleInfo = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog( Audio583194.DIALOG_TRACK_INFO );
    }
}
