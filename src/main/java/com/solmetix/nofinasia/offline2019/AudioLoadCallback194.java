package com.solmetix.nofinasia.offline2019;

/**
 * Load listener for one item that hands successful results to the activity.
 */
final class AudioLoadCallback194 implements ItemLoader.AudioLoadListener
{
    final Audio583194 activity;
    
    final AudioItem item;
    
    @Override
    public final void onResult( final AudioItemResult aupr )
    {
        this.activity.showTrackInfo( this.item , aupr );
    }
    
    @Override
    public final void onError( final String s , final int n )
    {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if ( n == -3 || n == -1 )
        {
            this.activity.lastBadHtml = s;
        }
    }
    
    AudioLoadCallback194( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
}
