/*
 * Runnable that shows track info built only from the item's own title and description, with
 * artist, album, year and shoutcast blanked. It first removes dialog 3 and the pending progress
 * and error runnables, then refreshes the fields and shows dialog 2.
 */
package com.dev.app.majd.alkasim;

final class TrackInfoFallbackTask implements Runnable {

    final AudioItem item;
    final Audio473630 audio;

    TrackInfoFallbackTask(Audio473630 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.removeProgressRunnables();
        audio.removeErrorRunnable();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
