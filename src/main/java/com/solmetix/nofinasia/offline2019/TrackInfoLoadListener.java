package com.solmetix.nofinasia.offline2019;

		final class TrackInfoLoadListener implements ItemLoader.AudioLoadListener {

			final Audio583255 activity;
			final AudioItem item;

			TrackInfoLoadListener(Audio583255 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onResult(AudioItemResult result) {
				activity.showTrackInfo(item, result);
			}

			@Override
			public final void onError(String uri, int errorCode) {
				// Only the codes -3 and -1 store the stream's uri; every other code ignores it.
				if (errorCode == -3 || errorCode == -1)
					activity.lastHtml = uri;
			}
		}
