package com.dev.app.majd.alkasim;

final class Audio473628_TrackInfoFallback implements Runnable {
    final Audio473628 this$0;
    final AudioItem val$item;

    Audio473628_TrackInfoFallback(Audio473628 audio473628, AudioItem audioitem) {
        super();
        this$0 = audio473628;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
