package com.solmetix.nofinasia.offline2019;

import android.os.AsyncTask;

/** The tasks that gather a track's info for the track info dialog, so that one field holds and cancels any of them. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
