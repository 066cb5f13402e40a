/*
 * Takes fetched track info for an item, removes dialog 3 and the pending request, fills the
 * screen's track info fields and shows dialog 2.
 */
package com.dev.app.majd.alkasim;

final class Audio473625_TrackInfoCallback implements InfoCallback {
    final Audio473625 outer;
    final AudioItem item;

	Audio473625_TrackInfoCallback(Audio473625 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoRequest();
		this.outer.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year empty; title and description come from the
		// item either way.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;

		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";

		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.resetTrackInfoDialog();
		this.outer.showDialog(2);
	}

}
