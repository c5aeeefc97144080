package com.solmetix.nofinasia.offline2019;

import android.widget.Toast;

		final class TrackInfoErrorTask implements Runnable {

			final Audio583255 this$0;

			TrackInfoErrorTask(Audio583255 audio583255) {
				this$0 = audio583255;
			}

			@Override
			public final void run() {
				// Closes dialog 3 before the toast; a duration of 1 is Toast.LENGTH_LONG.
				this$0.removeDialog(3);
				Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
			}
		}
