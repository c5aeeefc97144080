package com.solmetix.nofinasia.offline2019;

/**
 * Load listener for one item that hands successful results to the activity.
 */
final class Audio583194$16 implements AudioLoader.AudioLoadListener
{
    final Audio583194 activity;
    
    final AudioItem item;
    
    @Override
    public final void onLoaded( final AudioItemResult aupr )
    {
        Audio583194.onItemLoaded( this.activity , this.item , aupr );
    }
    
    @Override
    public final void onError( final String s , final int n )
    {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if ( n == -3 || n == -1 )
        {
            this.activity.errorMessage = s;
        }
    }
    
    Audio583194$16( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
}
