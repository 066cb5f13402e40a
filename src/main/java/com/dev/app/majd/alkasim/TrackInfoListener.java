/*
 * Fills the audio object's track-info fields when a lookup finishes, then shows dialog 2. Title
 * and description always come from the item. Artist, album and year come from info, or are blank
 * when info is null, and shoutcast is always blank. The error runnable is removed only after the
 * fields are set and showingTrackInfo is true.
 */
package com.dev.app.majd.alkasim;

final class TrackInfoListener implements InfoCallback {

    final AudioItem item;
    final Audio473630 audio;

    TrackInfoListener(Audio473630 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.removeProgressRunnables();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.removeErrorRunnable();
        audio.showDialog(2);
    }
}
