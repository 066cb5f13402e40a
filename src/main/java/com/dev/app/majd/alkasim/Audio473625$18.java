package com.dev.app.majd.alkasim;

/**
 * Shows track info with only the item's title and description. All other fields are emptied, and
 * the reset happens before the fields are set.
 */
final class Audio473625$18 implements Runnable {
    final Audio473625 outer;
    final AudioItem item;

	Audio473625$18(Audio473625 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		Audio473625.clearTrackInfoRequest(this.outer);
		Audio473625.resetTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio473625.updateTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
