package com.dev.app.majd.alkasim;

final class Audio473628_TrackInfoCallback implements InfoCallback {
    final Audio473628 this$0;
    final AudioItem val$item;

    Audio473628_TrackInfoCallback(Audio473628 audio473628, AudioItem audioitem) {
        super();
        this$0 = audio473628;
        val$item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown with the new track fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, whatever the track info holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
