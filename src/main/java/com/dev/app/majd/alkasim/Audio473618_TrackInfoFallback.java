/*
 * Shows the DIALOG_TRACK_INFO dialog for an item without fetched info: the wait dialog is removed,
 * playback is stopped, and only the item's title and description are filled, with the other fields
 * blanked.
 */
package com.dev.app.majd.alkasim;

final class Audio473618_TrackInfoFallback implements Runnable {
    final Audio473618 activity;
    final AudioItem item;

    Audio473618_TrackInfoFallback(Audio473618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio473618.DIALOG_WAIT_TRACK_INFO);
        activity.stopPlayback();
        activity.prepareTrackInfoDisplay();
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        // Called once every field holds this item's values.
        activity.formatTrackInfo();
        activity.mShowingTrackInfo = true;
        activity.showDialog(Audio473618.DIALOG_TRACK_INFO);
    }
}
