/*
 * Hands a StreamInfoTask's results to its Audio473625 screen; metadata goes to showTrackInfo
 * together with the item the callback was made for, and any other error code leaves lastBadHtml
 * unchanged.
 */
package com.dev.app.majd.alkasim;

final class Audio473625_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio473625 outer;
    final AudioItem item;

	Audio473625_StreamInfoCallback(Audio473625 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(final StreamMetadata individualMetadata) {
		this.outer.showTrackInfo(this.item, individualMetadata);
		
	}

	@Override
	public void onError(final String html, final int httpStatus) {
		// The returned page is kept only for these two codes.
		if (httpStatus == StreamInfoTask.ERROR_HTTP_STATUS || httpStatus == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			this.outer.lastBadHtml = html;
		}
		
	}
}
