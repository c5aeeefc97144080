package com.solmetix.nofinasia.offline2019;

		final class TrackInfoLoadListener implements ItemLoader.AudioLoadListener {

			final Audio583255 this$0;
			final AudioItem item;

			TrackInfoLoadListener(Audio583255 audio583255, AudioItem audiolement) {
				this$0 = audio583255;
				item = audiolement;
			}

			@Override
			public final void onResult(AudioItemResult result) {
				this$0.fetchTrackInfo(item, result);
			}

			@Override
			public final void onError(String s, int i) {
				// Only the codes -3 and -1 store the HTML; every other code ignores it.
				if (i == -3 || i == -1)
					this$0.lastHtml = s;
			}
		}
