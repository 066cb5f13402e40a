/*
 * Hands a StreamInfoTask's results to its Audio473623 screen: metadata goes to showTrackInfo with
 * the item, and the response is kept in lastBadHtml only for the two listed error codes.
 */
package com.dev.app.majd.alkasim;

final class Audio473623_StreamInfoCallback implements StreamInfoTask.Callback {
	
	final Audio473623 outer;
	final AudioItem item;

	Audio473623_StreamInfoCallback(Audio473623 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		outer.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String response, int status) {
		if (status != StreamInfoTask.ERROR_HTTP_STATUS && status != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			return;
		}
		outer.lastBadHtml = response;
	}

}
