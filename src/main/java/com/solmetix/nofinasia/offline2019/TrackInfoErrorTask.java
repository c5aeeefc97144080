/*
 * Runnable that shows the unable_to_get_track_info string as a long toast over the activity.
 */
package com.solmetix.nofinasia.offline2019;

import android.widget.Toast;

		final class TrackInfoErrorTask implements Runnable {

			final Audio583255 activity;

			TrackInfoErrorTask(Audio583255 activity) {
				this.activity = activity;
			}

			@Override
			public final void run() {
				// Closes dialog 3 before the toast.
				activity.removeDialog(3);
				// The activity serves as the toast's Context.
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}
