package com.solmetix.nofinasia.offline2019;

		final class TrackInfoDialogCallback implements DialogCallback {

			final Audio583255 activity;
			final AudioItem item;

			TrackInfoDialogCallback(Audio583255 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				// The fields are filled before dialog 2 is shown. A null trackInfo gives empty
				// strings so no values from a previous track remain.
				activity.removeDialog(3);
				activity.stopBlink();
				activity.trackInfoTitle = item.title;
				if (trackInfo != null) {
					activity.trackInfoArtist = trackInfo.artist;
					activity.trackInfoAlbum = trackInfo.album;
					activity.trackInfoYear = trackInfo.year;
				} else {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				// Always cleared because this path has no source for it.
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.refreshPlaylistView();
				activity.showingTrackInfo = true;
				activity.showRefreshAction();
				activity.showDialog(2);
			}
		}
