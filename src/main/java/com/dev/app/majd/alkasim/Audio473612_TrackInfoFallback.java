package com.dev.app.majd.alkasim;

final class Audio473612_TrackInfoFallback implements Runnable
{
    final Audio473612 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fallback when no track info is available: only the item's own title and description are
        // shown, the others blanked.
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio473612_TrackInfoFallback(Audio473612 audio473612, AudioItem audioitem)
    {
        this$0 = audio473612;
        val$item = audioitem;
    }
}
