/*
 * Callback bound to one activity and one item; metadata goes to showTrackInfo with the captured
 * item, and selected error strings are stored on the activity.
 */
package com.dev.app.majd.alkasim;

final class Audio473628_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio473628 activity;
    final AudioItem item;

    Audio473628_StreamInfoCallback(Audio473628 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS_PAGE keep the stream url in lastBadHtml; other codes are ignored.
        switch (i) {
            case StreamInfoTask.ERROR_HTTP_STATUS:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                // Each matching error overwrites the earlier value, while other codes leave it as
                // it was.
                activity.lastBadHtml = s;
                break;
        }
    }
}
