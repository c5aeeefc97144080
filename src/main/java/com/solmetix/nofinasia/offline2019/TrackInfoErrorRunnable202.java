/*
 * Closes the activity's getting-track-info dialog and shows a long toast saying track info could
 * not be fetched, leaving the track-info fields untouched.
 */
package com.solmetix.nofinasia.offline2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable202 implements Runnable
{
    final Audio583202 activity;
    
    TrackInfoErrorRunnable202(final Audio583202 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio583202.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
