/*
 * Shows looked-up TrackInfo for an AudioItem in dialog 2, with title and description from the item
 * and artist, album and year from the result.
 */
package com.dev.app.majd.alkasim;

final class TrackInfoCallback implements InfoCallback {
	final Audio473613 audio;
	final AudioItem item;
	TrackInfoCallback(Audio473613 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

				@Override
				public final void onTrackInfo(TrackInfo trackInfo) {

	    			audio.removeDialog(3);
					audio.stopBlinking();

					audio.trackInfoTitle = item.title;

					// A null result still shows the dialog, with those three fields empty.
					if (trackInfo == null) {
						audio.trackInfoArtist =
						audio.trackInfoAlbum =
						audio.trackInfoYear = "";
					}
					else {
						audio.trackInfoArtist = trackInfo.artist;
						audio.trackInfoAlbum = trackInfo.album;
						audio.trackInfoYear = trackInfo.year;
					}

					audio.trackInfoShoutcast = "";
					audio.trackInfoDescription = item.description;

					audio.updateTrackInfoViews();

					audio.showingTrackInfo = true;
					// Unlike the fallback, the reset here runs after the fields are filled.
					audio.resetTrackInfoState();
	    			audio.showDialog(2);
	    			
				}

			}
