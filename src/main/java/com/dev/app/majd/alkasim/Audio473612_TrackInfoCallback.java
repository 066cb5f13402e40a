package com.dev.app.majd.alkasim;

final class Audio473612_TrackInfoCallback implements InfoCallback
{
    final Audio473612 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Drops dialog 3 so it is rebuilt next time, then fills the track fields that
        // showDialog(2) displays.
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.trackInfoTitle = val$item.title;
        if (track != null)
        {
            this$0.trackInfoArtist = track.artist;
            this$0.trackInfoAlbum = track.album;
            this$0.trackInfoYear = track.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio473612_TrackInfoCallback(Audio473612 audio473612, AudioItem audioitem)
    {
        this$0 = audio473612;
        val$item = audioitem;
    }
}
