/*
 * Shows dialog 2 for an item using only its own title and description, after removing dialog 3 and
 * the loading state; artist, album, year and shoutcast are blanked.
 */
package com.dev.app.majd.alkasim;

final class Audio473611_TrackInfoFallback implements Runnable
{
    final Audio473611 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Every field is set before bindTrackInfo is called.
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio473611_TrackInfoFallback(Audio473611 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
