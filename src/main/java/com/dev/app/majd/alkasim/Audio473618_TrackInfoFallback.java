package com.dev.app.majd.alkasim;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the info
 * callback, it calls prepareTrackInfoDisplay before setting the fields.
 */
final class Audio473618_TrackInfoFallback implements Runnable {
    final Audio473618 this$0;
    final AudioItem val$item;

    Audio473618_TrackInfoFallback(Audio473618 audio473618, AudioItem audioitem) {
        this$0 = audio473618;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopPlayback();
        this$0.prepareTrackInfoDisplay();
        this$0.mTrackInfoTitle = val$item.title;
        this$0.mTrackInfoArtist = "";
        this$0.mTrackInfoAlbum = "";
        this$0.mTrackInfoYear = "";
        this$0.mTrackInfoShoutcast = "";
        this$0.mTrackInfoDescription = val$item.description;
        this$0.formatTrackInfo();
        this$0.mShowingTrackInfo = true;
        this$0.showDialog(2);
    }
}
