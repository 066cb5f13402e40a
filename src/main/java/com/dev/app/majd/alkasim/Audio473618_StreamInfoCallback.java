package com.dev.app.majd.alkasim;

/**
 * Hands the metadata for one item to subscribe. Only error codes -3 and -1 record the playlist as
 * bad; other codes are ignored.
 */
final class Audio473618_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio473618 this$0;
    final AudioItem val$item;

    Audio473618_StreamInfoCallback(Audio473618 audio473618, AudioItem audioitem) {
        this$0 = audio473618;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        this$0.subscribe(val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            this$0.currentBadPlaylist = s;
    }
}
