package com.solmetix.nofinasia.offline2019;

import android.widget.Toast;

/**
 * Runnable that closes the progress dialog and shows a long toast; track fields stay unchanged.
 */
final class TrackInfoErrorRunnable194 implements Runnable
{
    final Audio583194 activity;
    
    TrackInfoErrorRunnable194( final Audio583194 activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        this.activity.removeDialog( Audio583194.DIALOG_PROGRESS );
        Toast.makeText( this.activity , R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
