/*
 * A listener tied to one activity and one item. A result is passed with the item to
 * activity.showTrackInfo. An error with code -3 or -1 stores the uri in activity.lastBadHtml, and
 * any other code is ignored.
 */
package com.solmetix.nofinasia.offline2019;

final class AudioLoadCallback194 implements ItemLoader.AudioLoadListener
{
    final Audio583194 activity;
    
    final AudioItem item;
    
    @Override
    public final void onResult( final AudioItemResult result )
    {
        this.activity.showTrackInfo( this.item , result );
    }
    
    @Override
    public final void onError( final String uri , final int code )
    {
        if ( code == -3 || code == -1 )
        {
            this.activity.lastBadHtml = uri;
        }
    }
    
    AudioLoadCallback194( final Audio583194 activity , final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
}
