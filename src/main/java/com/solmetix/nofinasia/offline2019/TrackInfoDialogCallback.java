package com.solmetix.nofinasia.offline2019;

		final class TrackInfoDialogCallback implements DialogCallback {

			final Audio583255 this$0;
			final AudioItem item;

			TrackInfoDialogCallback(Audio583255 audio583255, AudioItem audiolement) {
				this$0 = audio583255;
				item = audiolement;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackinfo) {
				// The fields are filled before dialog 2 is shown. A null trackinfo gives empty
				// strings so no values from a previous track remain.
				this$0.removeDialog(3);
				this$0.startBlinking();
				this$0.trackInfoTitle = item.title;
				if (trackinfo != null) {
					this$0.trackInfoArtist = trackinfo.artist;
					this$0.trackInfoAlbum = trackinfo.album;
					this$0.trackInfoYear = trackinfo.year;
				} else {
					this$0.trackInfoArtist = "";
					this$0.trackInfoAlbum = "";
					this$0.trackInfoYear = "";
				}
				// Always cleared because this path has no source for it.
				this$0.trackInfoShoutcast = "";
				this$0.trackInfoDescription = item.description;
				this$0.refreshPlaylistView();
				this$0.showingTrackInfo = true;
				this$0.showRefreshAction();
				this$0.showDialog(2);
			}
		}
