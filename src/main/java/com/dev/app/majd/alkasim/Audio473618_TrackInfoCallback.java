package com.dev.app.majd.alkasim;

/**
 * Replaces dialog 3 with dialog 2 showing the track info. A null info leaves artist, album
 * and year empty. Every field is set before formatTrackInfo runs.
 */
final class Audio473618_TrackInfoCallback implements InfoCallback {
    final Audio473618 activity;
    final AudioItem item;

    Audio473618_TrackInfoCallback(Audio473618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio473618.DIALOG_WAIT_TRACK_INFO);
        activity.stopPlayback();
        activity.mTrackInfoTitle = item.title;
        if (info != null) {
            activity.mTrackInfoArtist = info.artist;
            activity.mTrackInfoAlbum = info.album;
            activity.mTrackInfoYear = info.year;
        } else {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.formatTrackInfo();
        activity.mShowingTrackInfo = true;
        activity.prepareTrackInfoDisplay();
        activity.showDialog(Audio473618.DIALOG_TRACK_INFO);
    }
}
