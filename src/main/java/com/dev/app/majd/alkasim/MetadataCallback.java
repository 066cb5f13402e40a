/*
 * Stream-metadata callback bound to one item: metadata goes to outer.showTrackInfo, and some
 * errors leave the returned html in outer.lastBadHtml.
 */
package com.dev.app.majd.alkasim;

final class MetadataCallback implements StreamInfoTask.Callback {
    final Audio473629 outer;
    final AudioItem   item;

    MetadataCallback(final Audio473629 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // item is passed along with the metadata, so outer knows which entry the data belongs to.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the stream url in lastBadHtml. Other errors are ignored.
        if ((errorCode == StreamInfoTask.ERROR_HTTP_STATUS) || (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) {
            outer.lastBadHtml = html;
        }
    }
}
