package com.dev.app.majd.alkasim;

final class Audio473611_StreamInfoCallback implements StreamInfoTask.Callback
{
    final Audio473611 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(StreamMetadata track)
    {
        this$0.showTrackInfo(val$item, track);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only codes -3 and -1 record the returned HTML in lastBadHtml; any other error code is
        // dropped without effect.
        switch (responseCode)
        {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        this$0.lastBadHtml = html;
    }

    Audio473611_StreamInfoCallback(Audio473611 audio473611, AudioItem audioitem)
    {
        this$0 = audio473611;
        val$item = audioitem;
    }
}
