/*
 * Turns the result of a track info task into Audio473612's track fields and shows the dialog named
 * by DIALOG_TRACK_INFO_ID. A null result still opens the dialog, with the item's title and
 * description and blank artist, album and year.
 */
package com.dev.app.majd.alkasim;

final class Audio473612_TrackInfoCallback implements InfoCallback
{
    final Audio473612 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Drops dialog 3 so it is rebuilt next time, then fills the track fields that
        // showDialog(2) displays.
        activity.removeDialog(Audio473612.DIALOG_GETTING_TRACK_INFO);
        activity.dismissLoadingState();
        activity.trackInfoTitle = item.title;
        // Null means no tags could be read; empty strings are used so no field is left null.
        if (track != null)
        {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text comes only from live-stream metadata, so it is blank for file and asset
        // tracks.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfo();
        // Set together with the fields, before showDialog runs.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio473612.DIALOG_TRACK_INFO_ID);
    }

    Audio473612_TrackInfoCallback(Audio473612 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
