/*
 * Passes StreamInfoTask results to the audio object: metadata goes straight to showTrackInfo
 * together with the stored item, while an error only stores its html in lastBadHtml, and only for
 * two specific codes.
 */
package com.dev.app.majd.alkasim;

final class TrackMetadataCallback implements StreamInfoTask.Callback {

    final AudioItem item;
    final Audio473630 audio;

    TrackMetadataCallback(Audio473630 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String html, int code) {
        // Only codes -3 and -1 keep the stream url in lastBadHtml; every other code is ignored.
        switch (code) {
            case StreamInfoTask.ERROR_HTTP_STATUS:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                audio.lastBadHtml = html;
                break;
        }
    }
}
