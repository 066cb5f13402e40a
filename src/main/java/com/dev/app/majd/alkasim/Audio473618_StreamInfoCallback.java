/*
 * Hands a StreamInfoTask's results to its Audio473618 screen: metadata goes to subscribe with the
 * item, and for the two listed error codes the reported string is stored in currentBadPlaylist;
 * other codes are ignored.
 */
package com.dev.app.majd.alkasim;

final class Audio473618_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio473618 activity;
    final AudioItem item;

    Audio473618_StreamInfoCallback(Audio473618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.subscribe(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            activity.currentBadPlaylist = url;
    }
}
