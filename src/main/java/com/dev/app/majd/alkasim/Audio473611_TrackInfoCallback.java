package com.dev.app.majd.alkasim;

final class Audio473611_TrackInfoCallback implements InfoCallback
{
    final Audio473611 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Drops dialog 3 so it is rebuilt next time, then fills the track fields that
        // showDialog(2) displays.
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.trackTitle = val$item.title;
        if (track != null)
        {
            this$0.trackArtist = track.artist;
            this$0.trackAlbum = track.album;
            this$0.trackYear = track.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio473611_TrackInfoCallback(Audio473611 audio473611, AudioItem audioitem)
    {
        this$0 = audio473611;
        val$item = audioitem;
    }
}
