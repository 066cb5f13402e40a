/*
 * Passes stream metadata fetched for an AudioItem on to Audio473613.showTrackInfo; on error it
 * keeps the returned HTML in lastBadHtml for two result codes.
 */
package com.dev.app.majd.alkasim;

final class ShowTrackInfoFileCallback implements StreamInfoTask.Callback {
	final Audio473613 audio;
	final AudioItem item;
	ShowTrackInfoFileCallback(Audio473613 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

				@Override
				public final void onMetadata(StreamMetadata info) {
					audio.showTrackInfo(item, info);

				}

				/**
				 * Other error results leave lastBadHtml unchanged and show nothing.
				 */
				@Override
				public final void onError(String html, int result) {

					// Only results -3 and -1 keep the text.
					if (result == StreamInfoTask.ERROR_HTTP_STATUS)
						audio.lastBadHtml = html;

					else if (result == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
						audio.lastBadHtml = html;
				}

			}
