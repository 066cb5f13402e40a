package com.dev.app.majd.alkasim;

final class Audio473611_TrackInfoFallback implements Runnable
{
    final Audio473611 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fallback when no track info is available: only the item's own title and description are
        // shown, the rest blanked.
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio473611_TrackInfoFallback(Audio473611 audio473611, AudioItem audioitem)
    {
        this$0 = audio473611;
        val$item = audioitem;
    }
}
