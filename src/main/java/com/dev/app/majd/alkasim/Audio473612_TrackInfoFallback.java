/*
 * Replaces the getting-track-info dialog with the track info dialog for an item, filled with only
 * the item's own title and description; the other four fields are blanked rather than left holding
 * an earlier track's values.
 */
package com.dev.app.majd.alkasim;

final class Audio473612_TrackInfoFallback implements Runnable
{
    final Audio473612 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio473612.DIALOG_GETTING_TRACK_INFO);
        activity.dismissLoadingState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only once every field is set.
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio473612.DIALOG_TRACK_INFO_ID);
    }

    Audio473612_TrackInfoFallback(Audio473612 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
