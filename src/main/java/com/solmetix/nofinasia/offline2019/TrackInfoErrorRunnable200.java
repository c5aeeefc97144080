/*
 * Removes the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.solmetix.nofinasia.offline2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable200 implements Runnable {
    final Audio583200 activity;

    TrackInfoErrorRunnable200(final Audio583200 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
