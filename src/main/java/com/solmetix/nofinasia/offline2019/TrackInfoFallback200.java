/*
 * Shows track info for an item without fetched details: it removes dialog 3, stops the time blink,
 * fills only the title and description while clearing the other fields, refreshes the list and
 * shows dialog 2.
 */
package com.solmetix.nofinasia.offline2019;

final class TrackInfoFallback200 implements Runnable {
	final Audio583200 activity;
	final AudioItem item;

	TrackInfoFallback200(final Audio583200 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.showRefreshProgress();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
