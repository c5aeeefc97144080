package com.solmetix.nofinasia.offline2019;

/**
 * Forwards a loaded audio item to the activity's track-info display. On failure, it keeps the
 * stream's uri only for certain error codes.
 */
final class AudioLoadCallback202 implements ItemLoader.AudioLoadListener
{
    final Audio583202 activity;
    final AudioItem item;
    
    AudioLoadCallback202(final Audio583202 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioItemResult audioItemResult) {
        this.activity.showTrackInfo(this.item, audioItemResult);
    }
    
    @Override
    public final void onError(final String uri, final int errorCode) {
        // Only error codes -3 and -1 store the stream's uri on the activity. Every other code is
        // dropped without any effect.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = uri;
        }
    }
}
