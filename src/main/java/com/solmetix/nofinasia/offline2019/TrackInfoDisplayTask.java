/*
 * Closes dialog 3 and stops the blink, then fills the activity's track-info fields from the item
 * alone and shows dialog 2.
 */
package com.solmetix.nofinasia.offline2019;

		final class TrackInfoDisplayTask implements Runnable {

			final Audio583255 activity;
			final AudioItem item;

			TrackInfoDisplayTask(Audio583255 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void run() {
				activity.removeDialog(3);
				activity.stopBlink();
				activity.showRefreshAction();
				activity.trackInfoTitle = item.title;
				// Blanked so that values from a previous track don't remain.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.refreshPlaylistView();
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
