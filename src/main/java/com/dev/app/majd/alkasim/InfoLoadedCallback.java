/*
 * Track-info callback that fills outer's track-info fields from item and the received trackInfo,
 * builds the message and shows dialog 2 after closing dialog 3.
 */
package com.dev.app.majd.alkasim;

final class InfoLoadedCallback implements InfoCallback {
    final Audio473629 outer;
    final AudioItem   item;

    InfoLoadedCallback(final Audio473629 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, only with empty artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Built only after every field is assigned, and before the showing flag is set and the
        // dialog is prepared and shown.
        outer.buildTrackInfoMessage();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
