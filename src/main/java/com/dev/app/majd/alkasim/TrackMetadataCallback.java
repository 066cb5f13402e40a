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
    public void onError(String html, int port) {
        // Only codes -3 and -1 keep the stream url in lastBadHtml; every other code is ignored.
        switch (port) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
