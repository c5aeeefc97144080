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
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
