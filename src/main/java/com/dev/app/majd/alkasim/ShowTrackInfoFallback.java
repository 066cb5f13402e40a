/*
 * Fills an Audio473613's track-info fields from an AudioItem alone, without fetched metadata, then
 * refreshes the views and shows dialog 2 when run.
 */
package com.dev.app.majd.alkasim;

final class ShowTrackInfoFallback implements Runnable {
	final Audio473613 audio;
	final AudioItem item;
	ShowTrackInfoFallback(Audio473613 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

		@Override
		public final void run() {

			audio.removeDialog(3);
			audio.stopBlinking();

			audio.resetTrackInfoState();

			audio.trackInfoTitle = item.title;

			// The chained assignment gives artist, album, year and shoutcast the same empty
			// string.
			audio.trackInfoArtist =
			audio.trackInfoAlbum =
			audio.trackInfoYear =

			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.updateTrackInfoViews();

			audio.showingTrackInfo = true;
			audio.showDialog(2);

		}	// Fallback info
	}
