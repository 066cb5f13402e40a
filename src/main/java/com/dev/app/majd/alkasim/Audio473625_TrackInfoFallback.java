/*
 * Shows dialog 2 for an item without fetched info: dialog 3 and the pending request are cleared,
 * and only the item's title and description are filled, with the other four fields blanked before
 * updateTrackInfo.
 */
package com.dev.app.majd.alkasim;

final class Audio473625_TrackInfoFallback implements Runnable {
    final Audio473625 outer;
    final AudioItem item;

	Audio473625_TrackInfoFallback(Audio473625 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoRequest();
		this.outer.resetTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
