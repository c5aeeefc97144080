package com.solmetix.nofinasia.offline2019;

		final class TrackInfoDisplayTask implements Runnable {

			final Audio583255 this$0;
			final AudioItem item;

			TrackInfoDisplayTask(Audio583255 audio583255, AudioItem audiolement) {
				this$0 = audio583255;
				item = audiolement;
			}

			@Override
			public final void run() {
				// Same display as TrackInfoDialogCallback, but without lookup data, so artist,
				// album and year are blanked.
				this$0.removeDialog(3);
				this$0.startBlinking();
				this$0.showRefreshAction();
				this$0.trackInfoTitle = item.title;
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
				this$0.trackInfoShoutcast = "";
				this$0.trackInfoDescription = item.description;
				this$0.refreshPlaylistView();
				this$0.showingTrackInfo = true;
				this$0.showDialog(2);
			}
		}
