/*
 * Applies a finished track-info lookup for one item to the activity's track-info fields and then
 * opens the info dialog.
 */
package com.dev.app.majd.alkasim;

final class Audio473628_TrackInfoCallback implements InfoCallback {
    final Audio473628 activity;
    final AudioItem item;

    Audio473628_TrackInfoCallback(Audio473628 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown with the new track fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.trackInfoTitle = item.title;
        // A null result writes empty strings, so these fields never become null and values from an
        // earlier track are replaced.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, whatever the track info holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after all six track-info fields have been set for this item.
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        // Unlike the fallback, prepareTrackInfoDialog runs here after the fields are bound, not
        // before they are set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
