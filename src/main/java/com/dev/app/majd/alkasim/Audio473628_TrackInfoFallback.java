/*
 * Shows the track-info dialog for one item when no track details are available, using only its
 * title and description.
 */
package com.dev.app.majd.alkasim;

final class Audio473628_TrackInfoFallback implements Runnable {
    final Audio473628 activity;
    final AudioItem item;

    Audio473628_TrackInfoFallback(Audio473628 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        // Here the dialog is prepared before the fields are set, the reverse of the order in the
        // info callback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
