package com.solmetix.nofinasia.offline2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable263 implements Runnable {
    private final Audio583263 audio;

    TrackInfoErrorRunnable263(Audio583263 base) {
        this.audio = base;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // This replaces dialog 3 with a message instead of the track dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
