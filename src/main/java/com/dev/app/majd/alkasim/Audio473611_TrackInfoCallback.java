/*
 * Turns the result of a track info task into Audio473611's track fields and shows the info dialog.
 * A null result still opens the dialog, with the item's own title and description and blank tag
 * fields.
 */
package com.dev.app.majd.alkasim;

final class Audio473611_TrackInfoCallback implements InfoCallback
{
    final Audio473611 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Drops dialog 3 so it is rebuilt next time, then fills the track fields that
        // showDialog(2) displays.
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.trackTitle = item.title;
        // Null means no tags could be read; the fields become empty strings, not null.
        if (track != null)
        {
            activity.trackArtist = track.artist;
            activity.trackAlbum = track.album;
            activity.trackYear = track.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast data belongs to live streams, so it is blank for file and asset tracks.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.bindTrackInfo();
        // The flag and fields are all set before showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio473611_TrackInfoCallback(Audio473611 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
