package com.dev.app.majd.alkasim;

final class Audio473628_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio473628 this$0;
    final AudioItem val$item;

    Audio473628_StreamInfoCallback(Audio473628 audio473628, AudioItem audioitem) {
        super();
        this$0 = audio473628;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        this$0.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the stream url in lastBadHtml; other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
        }
    }
}
