/*
 * Runnable that shows dialog 2 for item with only its title and description, with artist, album,
 * year and shoutcast fields set to empty strings.
 */
package com.dev.app.majd.alkasim;

final class ShowTrackInfoTask implements Runnable {
    final Audio473629 outer;
    final AudioItem   item;

    ShowTrackInfoTask(final Audio473629 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike InfoLoadedCallback, the dialog is prepared here before the fields are filled;
        // only the message is built after them.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.buildTrackInfoMessage();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
