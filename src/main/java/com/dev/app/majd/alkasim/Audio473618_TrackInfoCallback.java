package com.dev.app.majd.alkasim;

/**
 * Replaces dialog 3 with dialog 2 showing the track info. A null trackinfo leaves artist, album
 * and year empty. Every field is set before formatTrackInfo runs.
 */
final class Audio473618_TrackInfoCallback implements InfoCallback {
    final Audio473618 this$0;
    final AudioItem val$item;

    Audio473618_TrackInfoCallback(Audio473618 audio473618, AudioItem audioitem) {
        this$0 = audio473618;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.stopPlayback();
        this$0.mTrackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.mTrackInfoArtist = trackinfo.artist;
            this$0.mTrackInfoAlbum = trackinfo.album;
            this$0.mTrackInfoYear = trackinfo.year;
        } else {
            this$0.mTrackInfoArtist = "";
            this$0.mTrackInfoAlbum = "";
            this$0.mTrackInfoYear = "";
        }
        this$0.mTrackInfoShoutcast = "";
        this$0.mTrackInfoDescription = val$item.description;
        this$0.formatTrackInfo();
        this$0.mShowingTrackInfo = true;
        this$0.prepareTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
